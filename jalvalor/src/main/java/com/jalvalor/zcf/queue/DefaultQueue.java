/*
 * IQueue's four methods are met directly by the inherited ConcurrentLinkedQueue methods, none of
 * which block.
 */
package com.jalvalor.zcf.queue;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <p>
 * 默认队列(就是ConcurrentLinkedQueue)
 * </p>
 */
public class DefaultQueue<T> extends ConcurrentLinkedQueue<T> implements IQueue<T> {
    private static final long serialVersionUID = 1L;
}
