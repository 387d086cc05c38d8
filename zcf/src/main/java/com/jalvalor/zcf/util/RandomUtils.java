/*
 * A shared Random producing ints in [0, Integer.MAX_VALUE) and their decimal strings.
 */
package com.jalvalor.zcf.util;

import java.util.Random;

public class RandomUtils {

    private static final Random RANDOM = new Random();

    /**
     * 非负随机整数
     */
    public static int randomInt() {
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    /**
     * 数字形式的随机字符串, 可作为分片的 hash key
     */
    public static String randomString() {
        return String.valueOf(randomInt());
    }
}
