/*
 * Thread-safe long counter that also remembers the value seen by the previous getCountChange, so a
 * periodic reader gets the delta since its last read; clear resets both.
 */
package com.jalvalor.zcf.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 线程安全的计数器
 */
public class Counter {

    private final AtomicLong count = new AtomicLong();

    private final AtomicLong lastCount = new AtomicLong();

    public long inc() {
        return count.incrementAndGet();
    }

    public long inc(long i) {
        return count.addAndGet(i);
    }

    public long dec() {
        return count.decrementAndGet();
    }

    public long getCount() {
        return count.get();
    }

    /**
     * 自上次调用以来的变化量
     */
    public long getCountChange() {
        long current = count.get();
        // getAndSet swaps in the current value atomically; e.g. reading at counts 10 and then 15
        // returns 10, then 5.
        return current - lastCount.getAndSet(current);
    }

    public void clear() {
        count.set(0);
        lastCount.set(0);
    }
}
