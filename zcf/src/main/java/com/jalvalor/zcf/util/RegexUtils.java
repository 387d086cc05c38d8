/*
 * Tests strings against regexes, compiling each distinct regex once into a shared cache.
 */
package com.jalvalor.zcf.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class RegexUtils {

    /**
     * 正则缓存池
     */
    private static Map<String, Pattern> regexMap = new ConcurrentHashMap<String, Pattern>();

    public static boolean isMatch(String regex, String str) {
        Pattern p = getPattern(regex);
        // find searches anywhere, so only an anchor ties a match to the start: in main ^h.* fails
        // on eeehello but ^h* succeeds by matching empty at position 0.
        return p.matcher(str).find();
    }

    private static Pattern getPattern(String regex) {
        Pattern p = regexMap.get(regex);
        if (p == null) {
            regexMap.put(regex, Pattern.compile(regex));
        }
        return regexMap.get(regex);
    }

    public static void main(String[] args) {
        System.out.println(isMatch("^h.*", "eeehello"));
        System.out.println(isMatch("^h*", "eeehello"));
    }
}
