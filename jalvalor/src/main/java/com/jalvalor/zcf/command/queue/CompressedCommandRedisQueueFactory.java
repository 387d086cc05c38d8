/*
 * Creates compressed command Redis queues that share one Redis DAO, each stored under the key
 * prefix followed by the queue name.
 */
package com.jalvalor.zcf.command.queue;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.queue.IQueue;
import com.jalvalor.zcf.queue.factory.IQueueFactory;

public class CompressedCommandRedisQueueFactory implements IQueueFactory<Command> {
	private IRedisDao redisDao;
	private String keyPrefix;
	
	public CompressedCommandRedisQueueFactory(IRedisDao redisDao, String keyPrefix) {
		this.redisDao = redisDao;
		// A null prefix becomes empty, so the key is the bare name rather than one starting with
		// "null".
		this.keyPrefix = keyPrefix == null ? "" : keyPrefix;
	}

	@Override
	public IQueue<Command> create(String name) {
		return new CompressedCommandRedisQueue(this.redisDao, this.keyPrefix + name);
	}

}
