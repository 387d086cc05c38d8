/*
 * Builds PersistCounter instances, each a DailyPersistCounter, that share one
 * RedisCounterPersistDao wrapped around the IRedisDao given at construction. Each public method
 * picks a period constant (day, hour or minute) and either the default interval or one the caller
 * gives. It then delegates to create, which maps one or two persist values onto the new counter.
 */
package com.jalvalor.zcf.util.counter;

import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.util.LogUtils;

import org.apache.log4j.Logger;

/**
 * RedisCounter工厂类, 用来产生PersistCounter实例
 */
public class RedisCounterFactory {
	
	private static final Logger logger = Logger.getLogger(RedisCounterFactory.class);
	
	/**
	 * Built once in the constructor and passed to every counter, so all counters from this factory
	 * write through the same Redis access object.
	 */
	private RedisCounterPersistDao redisCounterPersistDao;
	
	public RedisCounterFactory(IRedisDao redisDao) {
		redisCounterPersistDao = new RedisCounterPersistDao(redisDao);
	}
	
	public PersistCounter createDailyCounter(String... persistValues) {
		return create(DailyPersistCounter.DEFAULT_PERSIST_INTERVAL, DailyPersistCounter.DAY, persistValues);
	}
	
	public PersistCounter createDaliyCounter(Long persistInterval, String... persistValues) {
		return create(persistInterval, DailyPersistCounter.DAY, persistValues);
	}
	
	public PersistCounter createHourCounter(String... persistValues) {
		return create(DailyPersistCounter.DEFAULT_PERSIST_INTERVAL, DailyPersistCounter.HOUR, persistValues);
	}
	
	public PersistCounter createHourCounter(Long persistInterval, String... persistValues) {
		return create(persistInterval, DailyPersistCounter.HOUR, persistValues);
	}
	
	public PersistCounter createMinuteCounter(String... persistValues) {
		return create(DailyPersistCounter.DEFAULT_PERSIST_INTERVAL, DailyPersistCounter.MINUTE, persistValues);
	}
	
	public PersistCounter createMinuteCounter(Long persistInterval, String... persistValues) {
		return create(persistInterval, DailyPersistCounter.MINUTE, persistValues);
	}
	
	/**
	 * persistType: 0 按天, 1 按小时, 2 按分钟
	 * persistValues: 一个或两个值, 第二个值缺省为空字符串
	 */
	private PersistCounter create(Long persistInterval, int persistType, String... persistValues) {
		// Bad arguments return null rather than throwing, so callers must check the result. This
		// covers a null array and any count other than one or two, e.g. createHourCounter() with
		// no values or with three values logs an error and returns null.
		if (persistValues == null) {
			LogUtils.error(logger, "PersistCounter create error : persistValues can't be null");
			return null;
		} else if (persistValues.length == 1) {
			return new DailyPersistCounter(persistInterval, persistValues[0], "", persistType, redisCounterPersistDao);
		} else if (persistValues.length == 2) {
			return new DailyPersistCounter(persistInterval, persistValues[0], persistValues[1], persistType, redisCounterPersistDao);
		} else {
			LogUtils.error(logger, "PersistCounter create error : persistValues arguments error ");
			return null;
		}
	}

	
}
