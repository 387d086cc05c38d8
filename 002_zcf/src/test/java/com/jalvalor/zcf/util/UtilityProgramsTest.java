package com.jalvalor.zcf.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class UtilityProgramsTest {

    private static String[] runMain(Class<?> clazz) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            clazz.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            System.setOut(out);
        }
        return buffer.toString().trim().split("\\r?\\n");
    }

    @Test
    public void mainsPrintWhatTheyCompute() throws Exception {
        assertArrayEquals(new String[]{"[1]", "[1, 2]", "[1, 2, 3]", "[2, 3, 4]", "[2, 3, 4]", "[4, 5, 6]", "[4, 6]", "[]"},
                runMain(ValueListMap.class));
        assertArrayEquals(new String[]{"false", "true"}, runMain(RegexUtils.class));
    }

    @Test
    public void valueListMapWithDuplicatesKeepsTheNewestUpToItsBound() {
        ValueListMap<String, String> map = new ValueListMap<String, String>(2);
        map.put("k", "1");
        map.put("k", "1");
        assertEquals("[1, 1]", map.get("k").toString());
        map.put("k", "2");
        assertEquals("[1, 2]", map.get("k").toString());
    }

    @Test
    public void intervalTimerFiresOncePerInterval() throws Exception {
        IntervalTimer<String> timer = new IntervalTimer<String>(1);
        assertTrue(timer.isOnTime("a"));
        assertFalse(timer.isOnTime("a"));
        Thread.sleep(1100);
        assertTrue(timer.isOnTime("a"));
        assertEquals(2, timer.count("a"));
    }

    @Test
    public void msgPackRoundTripAndBadInput() {
        assertEquals("消息 message", MsgPackUtils.decode(MsgPackUtils.encode("消息 message"), String.class));
        long errors = LogUtils.errorCounter.getCount();
        assertNull(MsgPackUtils.decode(new byte[]{(byte) 0xc1}, String.class));
        assertEquals(errors + 1, LogUtils.errorCounter.getCount());
    }
}
