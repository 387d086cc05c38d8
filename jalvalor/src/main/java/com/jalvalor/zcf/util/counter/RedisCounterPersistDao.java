/*
 * Adapts IRedisDao to ICounterPersistDao by passing each hash-field or plain-key increment
 * straight through, so counter code depends only on the persist interface.
 */
package com.jalvalor.zcf.util.counter;

import com.jalvalor.zcf.dao.redis.IRedisDao;

/**
 * 使用redis作为PersistCounter的持久化媒介
 */
public class RedisCounterPersistDao implements ICounterPersistDao {

	private IRedisDao redisDao;
	
	public RedisCounterPersistDao(IRedisDao redisDao) {
		this.redisDao = redisDao;
	}
	
	@Override
	public void hinc(String key, String field, Long value) throws Exception {
		redisDao.hinc(key, field, value);
	}

	@Override
	public void inc(String key, Long value) throws Exception {
		redisDao.inc(key, value);
	}

}
