package com.dalsaria.flames.phrike.util;

import java.nio.charset.StandardCharsets;

public class UrlResolver {

    /** 把下载地址转成可请求的形式：空格、非ASCII等字符按UTF-8编码，URL的保留字符和已有的%编码不变 */
    public static String resolve(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }
}
