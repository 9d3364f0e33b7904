/*
 * Holds small static helpers; asString gives back null for null rather than the text "null".
 */
package com.torrorex.actuator.common;

/**
 * 通用工具
 */
public class Utils {

    /**
     * 转换为字符串，null 时返回 null
     */
    public static String asString(Object value) {
        return value == null ? null : value.toString();
    }
}
