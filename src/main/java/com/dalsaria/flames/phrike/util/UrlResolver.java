package com.dalsaria.flames.phrike.util;

import java.nio.charset.StandardCharsets;

public class UrlResolver {

    /** 把下载地址转成可请求的形式：空格、控制字符和非ASCII字符按UTF-8编码，URL的保留字符和已有的%编码不变 */
    public static String resolve(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c > 0x20 && c < 0x7f) {
                sb.append((char) c);
            } else {
                sb.append(String.format("%%%02X", c));
            }
        }
        return sb.toString();
    }
}
