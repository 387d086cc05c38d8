/*
 * Accumulates increments in memory while a background task, started by the constructor, flushes
 * them. Each round it takes and resets the count under the counter's lock. It then sends the count
 * through hinc, using the key and field the subclass computes at that moment, and sleeps
 * persistInterval. This repeats until stop.
 */
package com.jalvalor.zcf.util.counter;

import com.jalvalor.zcf.util.Counter;
import com.jalvalor.zcf.util.ThreadUtils;

import org.apache.log4j.Logger;

public abstract class PersistCounter {
    
    private static final Logger logger = Logger.getLogger(PersistCounter.class);

    private Counter counter = new Counter();
    
    private volatile boolean running;
    
    private long persistInterval;

    private ICounterPersistDao persistDao;
    
    public PersistCounter(long persistInterval, ICounterPersistDao persistDao) {
        this.persistInterval = persistInterval;
        this.persistDao = persistDao;
        init();
    }
    
    protected abstract String getCounterKey();
    
    protected abstract String getCounterField();
    
    private void init(){
        running = true;
        
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                while(running){
                    long count;
                    // Reading and clearing under one lock means no inc landing between the two
                    // steps is lost.
                    synchronized (counter) {
                        count = counter.getCount();
                        counter.clear();
                    }
                    try {
                        // Runs every round, even when count is 0.
                        persistDao.hinc(getCounterKey(), getCounterField(), count);
                    } catch (Exception e) {
                        logger.error("Persiste counter failed",e);
                        // put the unpersisted amount back so it is retried next round
                        inc(count);
                    }
                    ThreadUtils.sleep(persistInterval);
                }
            }
        });
    }
    
    /**
     * The volatile flag is checked once per round, so the task exits after its current flush and
     * sleep, and counts added afterwards are not persisted.
     */
    public void stop(){
        running = false;
    }
    
    public long inc(){
        synchronized (counter) {
            return counter.inc();
        }
    }
    
    public long inc(long i){
        synchronized (counter) {
            return counter.inc(i);
        }
    }
    
    
}
