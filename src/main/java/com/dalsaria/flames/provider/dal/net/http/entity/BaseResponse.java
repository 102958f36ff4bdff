package com.dalsaria.flames.provider.dal.net.http.entity;

import java.io.Serializable;

/**
 * 统计服务器的应答, 调用方只关心是否成功返回
 */
public class BaseResponse implements Serializable {
}
