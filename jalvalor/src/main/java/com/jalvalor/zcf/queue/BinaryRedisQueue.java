/*
 * Provides the same first-in first-out Redis-list queue as the string variant, but stores raw
 * bytes, with subclasses supplying the byte encoding. The key is kept as a string for log messages
 * and as bytes for every Redis call. Failures are logged and yield null, false or 0 instead of an
 * exception.
 */
package com.jalvalor.zcf.queue;

import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.util.LogUtils;

import org.apache.log4j.Logger;

public abstract class BinaryRedisQueue<T> implements IQueue<T> {
    private static Logger logger = Logger.getLogger(BinaryRedisQueue.class);

    private IRedisDao redisDao;
    private String redisQueueKey;
    /**
     * Byte form of the key, built with the platform default charset; it must always match
     * redisQueueKey.
     */
    private byte[] redisQueueKeyBytes;

    public BinaryRedisQueue(IRedisDao redisDao, String redisQueueKey) {
        this.redisDao = redisDao;
        this.redisQueueKey = redisQueueKey;
        // A null key fails here with a NullPointerException.
        this.redisQueueKeyBytes = redisQueueKey.getBytes();
    }

    public T peek() {
        try {
            // Index 0 is the head, the element poll would remove next.
            byte[] bytes = redisDao.lindex(redisQueueKeyBytes, 0);
            if (bytes == null) {
                return null;
            } else {
                return decode(bytes);
            }
        } catch (Exception e) {
            LogUtils.error(logger, e, "BinaryRedisQueue.peek error, key: {0}", redisQueueKey);
            return null;
        }
    }

    public T poll() {
        try {
            // A null result covers both an empty list and a logged error.
            byte[] bytes = redisDao.lpop(redisQueueKeyBytes);
            if (bytes == null) {
                return null;
            } else {
                return decode(bytes);
            }
        } catch (Exception e) {
            LogUtils.error(logger, e, "BinaryRedisQueue.poll error, key: {0}", redisQueueKey);
            return null;
        }
    }

    public boolean add(T t) {
        try {
            // rpush at the tail and lpop at the head give first-in first-out order.
            redisDao.rpush(redisQueueKeyBytes, encode(t));
            return true;
        } catch (Exception e) {
            LogUtils.error(logger, e, "BinaryRedisQueue.add error, key: {0}", redisQueueKey);
            return false;
        }
    }

    public int size() {
        try {
            return (int) redisDao.llen(redisQueueKeyBytes);
        } catch (Exception e) {
            LogUtils.error(logger, e, "BinaryRedisQueue.size error, key: {0}", redisQueueKey);
            return 0;
        }
    }

    /**
     * Subclasses must make decode(encode(t)) give back an equal t.
     */
    protected abstract byte[] encode(T t);

    protected abstract T decode(byte[] bytes);

    public IRedisDao getRedisDao() {
        return redisDao;
    }

    public BinaryRedisQueue<T> setRedisDao(IRedisDao redisDao) {
        this.redisDao = redisDao;
        return this;
    }

    public String getRedisQueueKey() {
        return redisQueueKey;
    }

    public BinaryRedisQueue<T> setRedisQueueKey(String redisQueueKey) {
        this.redisQueueKey = redisQueueKey;
        // Both key forms are updated together, so Redis calls and log messages refer to the same
        // list.
        this.redisQueueKeyBytes = redisQueueKey.getBytes();
        return this;
    }

}
