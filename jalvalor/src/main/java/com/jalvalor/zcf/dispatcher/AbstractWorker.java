/*
 * Runs a polling loop on its own thread: each pass asks the subclass for an element with
 * fetchElement, passes it to the IExecutor, and reports the outcome through executeSuccess or
 * exceptionCaught. An empty fetch causes a doubling sleep capped at maxSleepTime, and any fetched
 * element resets that backoff. Failures, including a false result from execute, add one error,
 * reach exceptionCaught with the element, and pause the loop for one second. Call start once to
 * launch the thread.
 */
package com.jalvalor.zcf.dispatcher;

import com.jalvalor.zcf.util.Counter;
import com.jalvalor.zcf.util.ThreadUtils;

public abstract class AbstractWorker<T> implements Runnable {
    private int workerId;
    /**
     * Volatile so that a stop from another thread is seen. It is tested only at the top of each
     * pass, so the current element and any sleep finish before the thread ends.
     */
    protected volatile boolean running;
    protected volatile boolean isWorking;
    private long minSleepTime = 100;
    private long maxSleepTime = 1000;
    private IExecutor<T> executor;
    private Counter errorCounter = new Counter();

    private Thread thread;

    public AbstractWorker(IExecutor<T> executor) {
        this.executor = executor;
        running = true;
    }

    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        running = false;
    }

    public boolean isAlive() {
        return thread.isAlive();
    }

    @Override
    public void run() {
        while(running) {
            T t = null;
            try {
                t = fetchElement();
                if(t == null) {
                    ThreadUtils.sleep(getSleepTime());
                    continue;
                }
                resetSleepTime();

                isWorking = true;
                if(!this.executor.execute(t)) {
                    // Turning a false result into an exception sends it through the same catch as
                    // thrown errors, so both are counted.
                    throw new IllegalStateException("execute failed");
                }
                executeSuccess(t);
                t = null;
            } catch(Throwable e) {
                errorCounter.inc();
                exceptionCaught(e, t);
                ThreadUtils.sleep(1000);
            } finally {
                isWorking = false;
            }
        }
    }

    protected abstract T fetchElement();
    protected abstract void executeSuccess(T t);
    protected abstract void exceptionCaught(Throwable e, T t);

    /**
     * Doubles the stored delay and then caps it. From the initial 100, idle sleeps are 200, 400,
     * 800 and then 1000 ms under the default cap.
     */
    private long getSleepTime() {
        minSleepTime *= 2;
        if(minSleepTime > maxSleepTime) minSleepTime = maxSleepTime;

        return minSleepTime;
    }

    private void resetSleepTime() {
        // The next idle sleep after work is therefore 100 ms.
        minSleepTime = 50;
    }

    public boolean isWorking() {
        return isWorking;
    }

    public int getWorkerId() {
        return workerId;
    }

    public AbstractWorker<T> setWorkerId(int workerId) {
        this.workerId = workerId;
        return this;
    }

    public IExecutor<T> getExecutor() {
        return executor;
    }

    public AbstractWorker<T> setExecutor(IExecutor<T> executor) {
        this.executor = executor;
        return this;
    }

    public AbstractWorker<T> setMaxSleepTime(long maxSleepTime) {
        this.maxSleepTime = maxSleepTime;
        return this;
    }

    public long getMaxSleepTime() {
        return this.maxSleepTime;
    }

    public Counter getErrorCounter() {
        return errorCounter;
    }

    public AbstractWorker<T> setErrorCounter(Counter errorCounter) {
        this.errorCounter = errorCounter;
        return this;
    }
}
