/*
 * Two named default response kinds, with no fields or behavior of their own.
 */
package com.dalsaria.flames.provider.download.control.bridge;

/**
 * RequestRegistry 登记的请求所返回的默认应答
 */
public enum DefaultResponses {
    REPORT,
    REQUEST
}
