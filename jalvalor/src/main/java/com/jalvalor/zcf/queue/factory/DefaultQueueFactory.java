/*
 * Each create call returns a new, unshared, non-blocking in-memory queue; the name argument is
 * ignored.
 */
package com.jalvalor.zcf.queue.factory;

import com.jalvalor.zcf.queue.DefaultQueue;
import com.jalvalor.zcf.queue.IQueue;

/**
 * <p>
 * 默认队列工厂
 * </p>
 */
public class DefaultQueueFactory<T> implements IQueueFactory<T> {

    public IQueue<T> create(String name) {
        return new DefaultQueue<T>();
    }

}
