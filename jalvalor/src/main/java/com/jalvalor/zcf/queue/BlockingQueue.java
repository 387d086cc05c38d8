/*
 * Unlike the Redis queues, poll here waits for an element and add waits for free space. An
 * interrupt restores the thread's interrupt flag, and the call then returns null or false.
 */
package com.jalvalor.zcf.queue;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * <p>
 * 对linkedBlockingQueue的包装，使其符合IQueue接口规范
 * </p>
 */
public class BlockingQueue<T> implements IQueue<T> {

    private LinkedBlockingQueue<T> queue;

    public BlockingQueue() {
        // Capacity Integer.MAX_VALUE, so add does not block in practice.
        this(Integer.MAX_VALUE);
    }

    public BlockingQueue(int size) {
        queue = new LinkedBlockingQueue<T>(size);
    }

    /**
     * Does not block; returns null when the queue is empty.
     */
    public T peek() {
        return queue.peek();
    }

    public T poll() {
        try {
            // Blocks until an element arrives, so null comes back only after an interrupt.
            return queue.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public boolean add(T t) {
        try {
            // Blocks while the queue is at capacity.
            queue.put(t);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public int size() {
        return queue.size();
    }

}
