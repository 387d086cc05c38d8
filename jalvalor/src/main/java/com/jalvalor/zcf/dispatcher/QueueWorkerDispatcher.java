/*
 * Spreads elements over a fixed set of QueueWorker threads, each with its own queue from the
 * factory. The worker is chosen from a hash, so equal hash codes always land on the same worker.
 * Workers are created, numbered from zero and started in the constructor, and the shorter
 * constructor turns safe removal on. The remaining methods read live state across workers, or give
 * every worker the same counters so that totals can be read in one place.
 */
package com.jalvalor.zcf.dispatcher;

import com.jalvalor.zcf.queue.factory.IQueueFactory;
import com.jalvalor.zcf.util.Counter;
import com.jalvalor.zcf.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 由QueueWorker工作者队列组成的调度器
 * @param <T> 待处理对象
 */
public class QueueWorkerDispatcher<T> {
    private static Logger logger = Logger.getLogger(QueueWorkerDispatcher.class);
    private static String DISPATCH_LOG = "hashCode:{0}, workerCount:{1}, workerNo:{2}, t: {3}";

    private Counter queueCounter;
    private Counter errorCounter;

    private int workerCount;
    private Map<Integer, QueueWorker<T>> workers = new HashMap<Integer, QueueWorker<T>>();
    private IQueueFactory<T> cmdQueueFactory;
    private boolean safe;

    public QueueWorkerDispatcher(int workerCount, IExecutor<T> executor, IQueueFactory<T> queueFactory) {
        this(workerCount, executor, queueFactory, true);
    }

    /**
     * The queue names passed to the factory are the worker indexes as strings, so three workers
     * ask for queues "0", "1" and "2".
     */
    public QueueWorkerDispatcher(int workerCount, IExecutor<T> executor, IQueueFactory<T> queueFactory, boolean safe) {
        this.workerCount = workerCount;
        this.safe = safe;
        this.cmdQueueFactory = queueFactory;
        for(int i=0; i<workerCount; i++) {
            QueueWorker<T> worker = new QueueWorker<T>(executor, queueFactory.create(i + ""), this.safe);
            worker.setWorkerId(i);
            worker.start();
            workers.put(i, worker);
        }
    }

    /**
     * Only clears each worker's running flag; threads end after their current pass.
     */
    public void stop() {
        for(QueueWorker<T> worker : workers.values()) {
            worker.stop();
        }
    }

    public boolean dispatch(T t) {
        if(t == null) return false;
        return dispatch(t.hashCode(), t);
    }

    /**
     * A workerCount of zero makes the modulo throw ArithmeticException. The result is true even
     * when the queue refuses the element.
     */
    public boolean dispatch(int hashCode, T t) {
        /* 根据hashCode选择worker */
        int workerNo = Math.abs(hashCode % workerCount);
        // Java's remainder keeps the sign of hashCode, hence the abs: -7 % 3 is -1, which gives
        // worker 1.
        QueueWorker<T> worker = workers.get(workerNo);
        worker.addToQueue(t);

        LogUtils.debug(logger, DISPATCH_LOG, new Object[]{hashCode, workerCount, workerNo, t});
        return true;
    }

    public int getHasQueueWorkerCount() {
        int count = 0;
        for (QueueWorker<T> worker : workers.values()) {
            if(worker.getQueue().size() > 0) count++;
        }
        return count;
    }

    public int getWorkingWorkerCount() {
        int count = 0;
        for (QueueWorker<T> worker : workers.values()) {
            if(worker.isWorking() && worker.isAlive()) count++;
        }
        return count;
    }

    /**
     * Counts live threads, not the configured workerCount, so stopped workers drop out.
     */
    public int getWorkerCount() {
        int count = 0;
        for(QueueWorker<T> worker : workers.values()) {
            if(worker.isAlive()) count++;
        }
        return count;
    }

    public IQueueFactory<T> getCmdQueueFactory() {
        return cmdQueueFactory;
    }

    public int getTotalQueueCount() {
        int count = 0;
        for(QueueWorker<T> worker : workers.values()) {
            count += worker.getQueue().size();
        }
        return count;
    }

    public Counter getQueueCounter() {
        return queueCounter;
    }

    /**
     * Each worker switches to the shared counter, which is then raised by that worker's current
     * queue size so that elements queued before the switch are included.
     */
    public void setQueueCounter(Counter queueCounter) {
        this.queueCounter = queueCounter;
        for (QueueWorker<T> worker : workers.values()) {
            worker.setQueueCounter(queueCounter);
            queueCounter.inc(worker.getQueue().size());
        }
    }

    public void setErrorCounter(Counter errorCounter) {
        this.errorCounter = errorCounter;
        for (QueueWorker<T> worker : workers.values()) {
            worker.setErrorCounter(errorCounter);
        }
    }

    public Counter getErrorCounter() {
        return errorCounter;
    }
}
