/*
 * Feeds an AbstractWorker from one IQueue, with two removal modes chosen by safe. In unsafe mode
 * fetchElement polls, so an element leaves the queue before execution and a failed one is only
 * logged. In safe mode it peeks and polls only after executeSuccess, so a failed element is not
 * removed and a later peek can return it again. queueCounter is raised by addToQueue and lowered
 * once per element in either mode.
 */
package com.jalvalor.zcf.dispatcher;

import com.jalvalor.zcf.queue.IQueue;
import com.jalvalor.zcf.util.Counter;
import com.jalvalor.zcf.util.LogUtils;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 以队列为数据源的工作者
 * @param <T> 待处理的对象
 */
public class QueueWorker<T> extends AbstractWorker<T>{
    private static Logger logger = Logger.getLogger(QueueWorker.class);
    private static Logger workerLogger = LogUtils.createLogger("worker", "worker");


    private Counter queueCounter = new Counter();
    private IQueue<T> queue;
    private boolean safe;


    public QueueWorker(IExecutor<T> executor, IQueue<T> queue) {
        this(executor, queue, false);
    }

    public QueueWorker(IExecutor<T> executor, IQueue<T> queue, boolean safe) {
        super(executor);
        this.queue = queue;
        this.safe = safe;
    }

    @Override
    protected T fetchElement() {
        if(this.safe) {
			/* 防止重复消费 */
            return this.queue.peek();
        } else {
            T t = this.queue.poll();
            if(t != null) this.queueCounter.dec();
            return t;
        }
    }

    protected void executeSuccess(T t) {
        LogUtils.debug(workerLogger, "[{0}] - QueueWorker({1}) executed successfully '{2}'.", new Object[]{new Date().toLocaleString(), getWorkerId(), t});
        if(this.safe) {
            queueCounter.dec();

            /* 执行成功后才从队列中移除 */
            queue.poll();
        }
    }

    @Override
    protected void exceptionCaught(Throwable e, T t) {
        LogUtils.error(logger, e, "QueueWorker run error, element: {0}", new Object[]{t});
    }

    /**
     * The counter is raised before the add and whatever add returns, so a refused element still
     * counts.
     */
    public boolean addToQueue(T t) {
        queueCounter.inc();
        return this.queue.add(t);
    }

    public IQueue<T> getQueue() {
        return queue;
    }

    public Counter getQueueCounter() {
        return queueCounter;
    }

    public void setQueueCounter(Counter queueCounter) {
        this.queueCounter = queueCounter;
    }
}
