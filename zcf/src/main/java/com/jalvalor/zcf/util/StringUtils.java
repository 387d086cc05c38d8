/*
 * Adds {0}-style formatting to commons-lang StringUtils: each argument replaces its placeholder
 * via String.valueOf, and a null pattern or args array returns the pattern unchanged.
 */
package com.jalvalor.zcf.util;

/**
 * 字符串工具类, 在 commons-lang 之上增加 {0} 占位符格式化
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {

    /**
     * 用参数依次替换 {0}, {1} ...
     */
    public static String format(String pattern, Object... args) {
        if (pattern == null || args == null) {
            return pattern;
        }
        String result = pattern;
        for (int i = 0; i < args.length; i++) {
            // A null argument becomes "null", and placeholders without an argument stay; e.g.
            // format("a{0}{2}", "x") gives "ax{2}".
            result = replace(result, "{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
