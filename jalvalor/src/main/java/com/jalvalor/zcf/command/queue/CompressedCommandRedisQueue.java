/*
 * Binary Redis queue that stores each Command compressed: encode zips its JSON text and decode
 * unzips the bytes and parses the JSON.
 */
package com.jalvalor.zcf.command.queue;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.queue.BinaryRedisQueue;
import com.jalvalor.zcf.util.CompressUtils;

public class CompressedCommandRedisQueue extends BinaryRedisQueue<Command> {

	public CompressedCommandRedisQueue(IRedisDao redisDao, String redisQueueKey) {
		super(redisDao, redisQueueKey);
	}

	@Override
	protected byte[] encode(Command e) {
		String json = e.toJSON();
		return CompressUtils.zip(json);
	}

	@Override
	protected Command decode(byte[] bytes) {
		// Unzip must come before parsing, undoing encode's steps in reverse order.
		String json = CompressUtils.unzip(bytes);
		return Command.parse(json);
	}

}
