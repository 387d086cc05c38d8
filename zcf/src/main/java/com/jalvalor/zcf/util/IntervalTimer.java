/*
 * Rate-limits actions per key: isOnTime answers true at most once per interval for each key,
 * recording the last firing time per key and counting firings. With isFistTimeOnFire false, the
 * first check for a key only arms it and returns false.
 */
package com.jalvalor.zcf.util;

public class IntervalTimer<T> {

    private LRUMap<T, Long> recorder;
    private LRUMap<T, Integer> counter;

    private long interval;
    private long defaultTime = 0;

    public IntervalTimer(int intervalSecond) {
        this(intervalSecond, true);
    }

    public IntervalTimer(int intervalSecond, boolean isFistTimeOnFire) {
        this.recorder = new LRUMap<T, Long>(10 * 1000);
        this.counter = new LRUMap<T, Integer>(10 * 1000);
        this.interval = intervalSecond * 1000;
        if (!isFistTimeOnFire) {
            this.defaultTime = Long.MAX_VALUE;
        }

    }

    public boolean isOnTime(T t) {
        long currentTime = System.currentTimeMillis();
        long lastTime = recorder.containsKey(t) ? recorder.get(t) : defaultTime;
        // As in main, with a 5 s interval and no first firing: the first call sees Long.MAX_VALUE,
        // the difference is negative, so it records now and returns false. A call 1 s later is
        // false, one 5.5 s after the first is true, and count becomes 1.
        if (currentTime - lastTime >= interval) {
            recorder.put(t, currentTime);
            incCount(t);
            return true;
        }

        if (lastTime == Long.MAX_VALUE) {
            recorder.put(t, currentTime);
        }

        return false;
    }

    /**
     * Measures from the caller's firstTime rather than the last firing and records no firings, so
     * once due it returns true and counts on every call.
     */
    public boolean isOnTime(T t, long firstTime) {
        long currentTime = System.currentTimeMillis();
        long lastTime = recorder.containsKey(t) ? recorder.get(t) : defaultTime;

        if (lastTime == Long.MAX_VALUE) {
            recorder.put(t, currentTime);
            return false;
        }
        if (currentTime - firstTime >= interval) {
            incCount(t);
            return true;
        }

        return false;
    }
    /**
     * inc count
     *
     * @param t instance
     */
    private void incCount(T t) {
        Integer count = this.counter.get(t);
        if (count == null) {
            count = 0;
        }
        this.counter.put(t, ++count);
    }
    /**
     * 统计一个instance 一共执行了多少次
     *
     * @param t instance
     * @return int
     */
    public int count(T t) {
        return counter.get(t) == null ? 0 : counter.get(t);
    }

    public static void main(String[] args) throws Exception {

        IntervalTimer<Class> timer = new IntervalTimer<Class>(5, false);
        System.out.println(timer.isOnTime(IntervalTimer.class));
        Thread.sleep(1000);
        System.out.println(timer.isOnTime(IntervalTimer.class));
        Thread.sleep(4500);
        System.out.println(timer.isOnTime(IntervalTimer.class));
        System.out.println(timer.count(IntervalTimer.class));
    }

}
