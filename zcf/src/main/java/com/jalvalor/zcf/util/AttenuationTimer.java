/*
 * Throttles repeated events per object. The first call for an object passes; later calls pass only
 * once its stored next time is reached, and each pass doubles the wait up to the maximum. State is
 * a two-element array per object, updated inside the synchronized isOnTime. reset forgets an
 * object so it starts again from the minimum.
 */
package com.jalvalor.zcf.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 衰减计时器: 同一对象重复出现时, 放行的间隔从 minSecond 起逐次翻倍, 最长 maxSecond
 */
public class AttenuationTimer<T> {

    private final long minInterval;

    private final long maxInterval;

    /**
     * 对象 -> {下次放行时间, 当前间隔}
     */
    private final Map<T, long[]> recorder = new ConcurrentHashMap<T, long[]>();

    public AttenuationTimer() {
        this(1, 60);
    }

    public AttenuationTimer(int minSecond, int maxSecond) {
        // Multiplying by 1000L does the conversion in long arithmetic, so large second counts do
        // not overflow int.
        this.minInterval = minSecond * 1000L;
        this.maxInterval = maxSecond * 1000L;
    }

    public synchronized boolean isOnTime(T t) {
        long now = System.currentTimeMillis();
        long[] record = recorder.get(t);
        if (record == null) {
            recorder.put(t, new long[]{now + minInterval, minInterval});
            return true;
        }
        if (now < record[0]) {
            return false;
        }
        // With the defaults of 1 s and 60 s, the waits run 1, 2, 4, 8, 16, 32, then 60 s and stay
        // there.
        record[1] = Math.min(record[1] * 2, maxInterval);
        record[0] = now + record[1];
        return true;
    }

    public void reset(T t) {
        recorder.remove(t);
    }
}
