/*
 * Spreads commands over many Redis-backed queues. The constructor builds, for every Redis DAO the
 * sharded DAO reports, cmdqKeyCount queues (100 through the public constructors) from a
 * CommandRedisQueueFactory, named by the prefix and the indexes counting up from "0". sendCommand
 * picks first a shard's queue list and then a queue from the command's hashCode; sendHashCommand
 * first records the key as the command's thread.
 */
package com.jalvalor.zcf.command.client;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.command.queue.CommandRedisQueueFactory;
import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.dao.redis.IShardedRedisDao;
import com.jalvalor.zcf.dao.redis.ShardedRedisDao;
import com.jalvalor.zcf.manager.hash.HashAlgorithm;
import com.jalvalor.zcf.queue.IQueue;
import com.jalvalor.zcf.queue.factory.IQueueFactory;
import com.jalvalor.zcf.reflection.TimeLoggerProxy;
import com.jalvalor.zcf.util.HostPort;
import com.jalvalor.zcf.util.IpUtils;
import com.jalvalor.zcf.util.ListUtils;
import com.jalvalor.zcf.util.counter.McfCounterManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持redis分区的command client
 *
 */
public class RedisDispatchCommandClient implements ICommandClient
{

    /**
     * The outer index is the position in getAllRedisDao order, the inner index the queue number.
     */
    private List<List<IQueue<Command>>> redisQueues = new ArrayList<List<IQueue<Command>>>();

    private IShardedRedisDao cmdqShardedRedisDao;

    private int cmdqKeyCount;

    public RedisDispatchCommandClient(HostPort hostport, String cmdqKeyPrefix)
    {
        this(ListUtils.toList(hostport), cmdqKeyPrefix);
    }

    public RedisDispatchCommandClient(IShardedRedisDao cmdqRedisDao, String cmdqKeyPrefix)
    {
        this(cmdqRedisDao, cmdqKeyPrefix, 100);
    }

    public RedisDispatchCommandClient(List<HostPort> hostports, String cmdqKeyPrefix)
    {
        // Uses MOD hashing and no standby hosts, wrapped in the timing proxy that feeds the
        // command-client counters.
        this((IShardedRedisDao) new TimeLoggerProxy(15L,
                McfCounterManager.cmdcTimeCounter,
                McfCounterManager.cmdcCounter)
                .bind(new ShardedRedisDao(hostports, null,
                        HashAlgorithm.MOD), IShardedRedisDao.class), cmdqKeyPrefix, 100);
    }

    private RedisDispatchCommandClient(IShardedRedisDao cmdqShardedRedisDao,
                                       String cmdqKeyPrefix, int cmdqKeyCount)
    {
        this.cmdqShardedRedisDao = cmdqShardedRedisDao;
        this.cmdqKeyCount = cmdqKeyCount;
        // At least one DAO and a positive cmdqKeyCount are needed, otherwise the modulo in
        // sendCommand divides by zero.
        for (IRedisDao redisDao : cmdqShardedRedisDao.getAllRedisDao())
        {
            IQueueFactory<Command> queueFactory = new CommandRedisQueueFactory(
                    redisDao, cmdqKeyPrefix);

            List<IQueue<Command>> queues = new ArrayList<IQueue<Command>>();
            for (int i = 0; i < cmdqKeyCount; i++)
            {
                queues.add(queueFactory.create("" + i));
            }

            redisQueues.add(queues);
        }

    }

    @Override
    public void destroyClient()
    {
    }

    public int getCmdqKeyCount()
    {
        return cmdqKeyCount;
    }
    
    @Override
    public String getSessionHostByKey(String key)
    {
        // Uses the sharded DAO's own key routing, which is separate from the hashCode routing that
        // sendCommand applies.
        return cmdqShardedRedisDao.getRedisDao(key).getHostport().toString();
    }

    @Override
    public boolean sendCommand(Command cmd)
    {
        // Only the LAN IP is set as the source, without a port.
        cmd.setSource(IpUtils.IP_LAN);
        int hashCode = cmd.hashCode();
        // Example: hashCode 1234 with two shards picks shard 0 and then queue 1234 % 100 = 34.
        int redisNum = hashCode % redisQueues.size();
        List<IQueue<Command>> queues = redisQueues.get(redisNum);
        int queueNum = hashCode % queues.size();
        IQueue<Command> queue = queues.get(queueNum);
        return queue.add(cmd);
    }

    @Override
    public Response sendCommandWithResponse(Command cmd)
    {
        throw new UnsupportedOperationException(
                "RedisDispatchCommandClient doesn't support sendCommandWithResponse.");
    }

    @Override
    public boolean sendHashCommand(String hashKey, Command cmd)
    {
        cmd.setThread(hashKey);
        return sendCommand(cmd);
    }

}
