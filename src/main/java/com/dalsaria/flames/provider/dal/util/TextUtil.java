/*
 * Null-tolerant string checks: emptiness treats null as empty, and equality treats two nulls as
 * equal.
 */
package com.dalsaria.flames.provider.dal.util;

public class TextUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * 两个都为 null 时也相等
     */
    public static boolean isEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
