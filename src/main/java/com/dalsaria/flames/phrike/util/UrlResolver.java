/*
 * Single pass-through that hands a download url to UrlUtils.encodeUrl and returns its result.
 */
package com.dalsaria.flames.phrike.util;

import com.bridelor.downloader.utilities.UrlUtils;

public class UrlResolver {

    /** 把下载地址转成可请求的形式，与 bridelor 的 UrlUtils.encodeUrl 是同一件事 */
    public static String resolve(String url) {
        return UrlUtils.encodeUrl(url);
    }
}
