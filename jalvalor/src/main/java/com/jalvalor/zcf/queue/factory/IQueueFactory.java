/*
 * Builds one queue per call; each implementation decides what the name means.
 */
package com.jalvalor.zcf.queue.factory;

import com.jalvalor.zcf.queue.IQueue;

/**
 * <p>
 * IQueue工厂
 * </p>
 */
public interface IQueueFactory<T> {
    IQueue<T> create(String name);
}
