/*
 * True only for null or empty strings.
 */
package com.jsmframe.utils;

/**
 * Stand-in for the jsmframe framework's StringUtil.
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
