/*
 * Redis list queue of plain strings. encode and decode return their input unchanged, so the stored
 * text and the returned text are identical.
 */
package com.jalvalor.zcf.queue;

import com.jalvalor.zcf.dao.redis.IRedisDao;

public class StringRedisQueue extends AbstractRedisQueue<String> {

    public StringRedisQueue(IRedisDao redisDao, String redisQueueKey) {
        super(redisDao, redisQueueKey);
    }

    @Override
    protected String encode(String t) {
        return t;
    }

    @Override
    protected String decode(String val) {
        return val;
    }

}
