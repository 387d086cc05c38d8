/*
 * Each create call returns a new queue with its own bound.
 */
package com.jalvalor.zcf.queue.factory;

import com.jalvalor.zcf.queue.BlockingQueue;
import com.jalvalor.zcf.queue.IQueue;

/**
 * <p>
 * LinkedBlockingQueue工厂
 * </p>
 */
public class BlockingQueueFactory<T> implements IQueueFactory<T> {

    /**
     * Capacity given to every queue this factory creates; create ignores the name.
     */
    private int blockSize;

    public BlockingQueueFactory(int blockSize) {
        this.blockSize = blockSize;
    }

    public IQueue<T> create(String name) {
        return new BlockingQueue<T>(blockSize);
    }

}
