/*
 * Presents a Redis list as an IQueue of any element type, with subclasses supplying the string
 * encoding. Elements are pushed on the right and read from the left, which gives first-in
 * first-out order. Every Redis failure is logged and turned into a neutral result (null, false or
 * 0) instead of an exception.
 */
package com.jalvalor.zcf.queue;

import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.util.LogUtils;

import org.apache.log4j.Logger;

public abstract class AbstractRedisQueue<T> implements IQueue<T> {
    private static Logger logger = Logger.getLogger(StringRedisQueue.class);

    private IRedisDao redisDao;
    private String redisQueueKey;

    public AbstractRedisQueue(IRedisDao redisDao, String redisQueueKey) {
        this.redisDao = redisDao;
        this.redisQueueKey = redisQueueKey;
    }

    /**
     * Reads the head without removing it; index 0 is the element poll would take next.
     */
    public T peek() {
        try {
            String val = redisDao.lindex(redisQueueKey, 0);
            if (val == null) {
                return null;
            } else {
                return decode(val);
            }
        } catch (Exception e) {
            LogUtils.error(logger, e, "AbstractRedisQueue.peek error, key: {0}", redisQueueKey);
            return null;
        }
    }

    /**
     * Removes and returns the head; null means either an empty list or a logged error, and callers
     * cannot tell these apart.
     */
    public T poll() {
        try {
            String val = redisDao.lpop(redisQueueKey);
            if (val == null) {
                return null;
            } else {
                return decode(val);
            }
        } catch (Exception e) {
            LogUtils.error(logger, e, "AbstractRedisQueue.poll error, key: {0}", redisQueueKey);
            return null;
        }
    }

    /**
     * Appends at the tail, the end opposite to the one poll reads.
     */
    public boolean add(T t) {
        try {
            redisDao.rpush(redisQueueKey, encode(t));
            return true;
        } catch (Exception e) {
            LogUtils.error(logger, e, "AbstractRedisQueue.add error, key: {0}", redisQueueKey);
            return false;
        }
    }

    public int size() {
        try {
            // Redis reports the length as a long, which is cast to int here.
            return (int) redisDao.llen(redisQueueKey);
        } catch (Exception e) {
            LogUtils.error(logger, e, "AbstractRedisQueue.size error, key: {0}", redisQueueKey);
            return 0;
        }
    }

    /**
     * encode and decode must be inverses for poll to return what add stored.
     */
    protected abstract String encode(T t);

    protected abstract T decode(String val);

    public IRedisDao getRedisDao() {
        return redisDao;
    }

    public AbstractRedisQueue<T> setRedisDao(IRedisDao redisDao) {
        this.redisDao = redisDao;
        return this;
    }

    public String getRedisQueueKey() {
        return redisQueueKey;
    }

    public AbstractRedisQueue<T> setRedisQueueKey(String redisQueueKey) {
        this.redisQueueKey = redisQueueKey;
        return this;
    }

}
