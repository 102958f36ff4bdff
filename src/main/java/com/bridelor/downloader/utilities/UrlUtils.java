package com.bridelor.downloader.utilities;

import java.nio.charset.StandardCharsets;

public class UrlUtils {

    /**
     * Makes a download url safe to request: spaces, control and non-ASCII characters are
     * percent-encoded as UTF-8; the url's own reserved characters and escapes stay.
     */
    public static String encodeUrl(String url) {
        StringBuilder out = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c > 0x20 && c < 0x7f) {
                out.append((char) c);
            } else {
                out.append(String.format("%%%02X", c));
            }
        }
        return out.toString();
    }
}
