/*
 * Pools instances of a class built through its public no-argument constructor. Idle instances wait
 * in a queue capped at maxPoolSize, and totalInstanceSize tracks how many pooled instances exist.
 * A borrow creates a new instance while the idle count is below corePoolSize and the total is
 * below maxPoolSize. Otherwise it waits up to 1000 ms for an idle one and then throws
 * TimeoutException. Borrows share a read lock, and releases take the write lock.
 */
package com.jalvalor.zcf.util.pool;

import java.lang.reflect.Constructor;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.httpclient.HttpClient;

public class ObjectPool<T> implements IPool<T>{

    private int corePoolSize;
    private int maxPoolSize;

    private Class<T> poolClazz;

    private BlockingQueue<T> instancePool;
    /**
     * Counts instances created by the pool and not yet dropped by releaseObj, whether idle or
     * borrowed.
     */
    private AtomicInteger totalInstanceSize = new AtomicInteger(0);
    
    private final ReadWriteLock LOCK = new ReentrantReadWriteLock(false);
    private final Lock readLock = LOCK.readLock();
    private final Lock writeLock = LOCK.writeLock();

    public ObjectPool(Class<T> clazz, int minPoolSize, int corePoolSize, int maxPoolSize) {
        this.poolClazz = clazz;
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.instancePool = new LinkedBlockingQueue<T>(maxPoolSize);
        this.initCorePool(corePoolSize);
    }
    
    private void initCorePool(int corePool){
        // Failed creations are printed and skipped, and an object refused by a full queue goes
        // uncounted. Either way the pool can start with fewer than corePoolSize idle instances.
        for (int i = 0; i < corePool; i++) {
            T obj = null;
            try {
                obj = createInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (obj != null && this.instancePool.offer(obj)) {
                totalInstanceSize.incrementAndGet();
            }
        }
    }
    
    private T createInstance() throws Exception{
        T instance = null;
        try {
            // Needs a public no-argument constructor, and reflection failures propagate to the
            // caller.
            Constructor<T> constructor = poolClazz.getConstructor();
            instance = constructor.newInstance();
        } catch (Exception e) {
            throw e;
        }
        return instance;
    }

    @Override
    public T borrowObject() throws Exception {
        T obj = null;
        try {
            readLock.lock();
            // New instances are built whenever fewer than corePoolSize sit idle, even if some are
            // idle. With core 20 and 5 idle, a borrow creates one and the 5 stay queued. If
            // createInstance throws, the total is not raised.
            if (instancePool.size() < corePoolSize && totalInstanceSize.get() < maxPoolSize) {
                obj = createInstance();
                totalInstanceSize.incrementAndGet();
            } else {
                obj = instancePool.poll(1000, TimeUnit.MILLISECONDS);
                if (obj == null) {
                    throw new TimeoutException("No idle " + poolClazz.getName() + " in the pool after 1000 ms");
                }
            }
        } finally {
            readLock.unlock();
        }
        return obj;
    }

    @Override
    public void releaseObj(T obj) {
        try {
            writeLock.lock();
            // Refills the idle queue up to corePoolSize. Beyond that the object is dropped and the
            // total is lowered so later borrows may create again.
            if (instancePool.size() < corePoolSize) {
                instancePool.offer(obj);
            } else {
                totalInstanceSize.decrementAndGet(); 
            }
        } finally {
            writeLock.unlock();
        }        
    }

    public static void main(String[] args) throws Exception {
        // The constructor queues 20 instances, so each borrow polls an idle one and each release
        // puts it back. The second loop times plain construction for comparison.
        ObjectPool<HttpClient> pool = new ObjectPool<HttpClient>(HttpClient.class, 1, 20, 50);
        long curr = System.currentTimeMillis();
        for (int i = 0; i < 1000000; i++) {
            HttpClient client = pool.borrowObject();
            pool.releaseObj(client);
        }
        System.out.println("----------" + (System.currentTimeMillis() - curr));
        curr = System.currentTimeMillis();
        for (int i = 0; i < 1000000; i++) {
            new HttpClient();
        }
        System.out.println(System.currentTimeMillis() - curr);

    }

}
