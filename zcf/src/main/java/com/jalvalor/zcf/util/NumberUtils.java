/*
 * Shortens digit-only strings for display with M or K suffixes.
 */
package com.jalvalor.zcf.util;

/**
 * 数字工具类
 */
public class NumberUtils {

    public static String formatValue(String value) {
        if (org.apache.commons.lang.StringUtils.isEmpty(value)) {
            return "";
        }
        if (org.apache.commons.lang.StringUtils.isNumeric(value)) {
            Long v = Long.valueOf(value);
            // Integer division truncates: 2500000000 gives 2500M and 1999999 gives 1999K, while
            // exactly 1000000000 falls to the K branch.
            if (v > 1000000000) {
                value = (v / 1000000) + "M";
            } else if (v > 1000000) {
                value = (v / 1000) + "K";
            } else if (v > 1000) {

            }
        }

        return value;
    }
}
