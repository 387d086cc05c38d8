/*
 * Minimal queue contract implemented by the in-memory and Redis-backed queues.
 */
package com.jalvalor.zcf.queue;

public interface IQueue<T> {
    T peek();

    T poll();

    boolean add(T t);

    int size();
}
