/*
 * Redis queue that stores each Command as its JSON text and rebuilds it with Command.parse when
 * read, so both methods must stay inverse.
 */
package com.jalvalor.zcf.command.queue;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.queue.AbstractRedisQueue;

public class CommandRedisQueue extends AbstractRedisQueue<Command> {

	public CommandRedisQueue(IRedisDao redisDao, String redisQueueKey) {
		super(redisDao, redisQueueKey);
	}

	@Override
	protected String encode(Command e) {
		return e.toJSON();
	}

	@Override
	protected Command decode(String str) {
		return Command.parse(str);
	}

}
