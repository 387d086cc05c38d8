/*
 * Boot template specialised for Redis. Each DAO and ServerConfig pair gets a command queue on that
 * DAO under the config's Redis key. A QueueServer consumes that queue, using the config's thread
 * count and executor.
 */
package com.jalvalor.zcf.server;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.queue.CommandRedisQueue;
import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.queue.IQueue;

import org.apache.log4j.Logger;

public abstract class AbstractRedisQueueServers extends AbstractBootQueueServers<IRedisDao, ServerConfig> {

    protected Logger logger = Logger.getLogger(AbstractRedisQueueServers.class);

    @Override
    protected IQueue<Command> buildQueue(IRedisDao queueDao, ServerConfig bean) {
        // The same key is used on every DAO.
        return new CommandRedisQueue(queueDao, bean.getRedisKey());
    }

    @Override
    protected IServer buildServer(ServerConfig bean, IQueue<Command> queue) {
        return new QueueServer(bean.getThreadNum(), bean.getExecutor(), queue);
    }

}
