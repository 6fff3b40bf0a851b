/*
 * A null-safe emptiness test; a string of spaces counts as not empty.
 */
package com.talnenix.commonsdk.base.utils;

public class StringUtils {

    /**
     * null 或者空字符串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
