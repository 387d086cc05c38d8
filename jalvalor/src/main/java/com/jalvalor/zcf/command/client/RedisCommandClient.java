/*
 * Queues commands in Redis: each command is stamped with this machine's LAN address and server
 * port, serialized to JSON and appended to a list on the shard that the hash key selects. The
 * shards come from a ShardedRedisDao using Ketama hashing, wrapped in a TimeLoggerProxy that feeds
 * the command-client counters. Commands without a key get a random integer key, and no reply is
 * ever read back.
 */
package com.jalvalor.zcf.command.client;

import static com.jalvalor.zcf.command.McfConst.CMDQ_KEY_TEMPLATE;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.dao.redis.IShardedRedisDao;
import com.jalvalor.zcf.dao.redis.ShardedRedisDao;
import com.jalvalor.zcf.manager.hash.HashAlgorithm;
import com.jalvalor.zcf.reflection.TimeLoggerProxy;
import com.jalvalor.zcf.server.McfServer;
import com.jalvalor.zcf.util.HostPort;
import com.jalvalor.zcf.util.IpUtils;
import com.jalvalor.zcf.util.LogUtils;
import com.jalvalor.zcf.util.RandomUtils;
import com.jalvalor.zcf.util.StringUtils;
import com.jalvalor.zcf.util.counter.McfCounterManager;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * cmdq redis sender client.
 * 
 * @see com.jalvalor.zcf.manager.hash.HashAlgorithm
 */
@Deprecated
public class RedisCommandClient implements ICommandClient
{
    
    private static Logger logger = Logger.getLogger(RedisCommandClient.class);
    
    private static final String SEND_CMD_HASH_LOG = "SendHashCommand, hashKey: {0}, cmd: {1}";
    
    private IShardedRedisDao cmdqShardedRedisDao;
    
    /**
     * List name for every push, built from the key template with "default" and "main";
     * setRedisMainKey replaces the prefix.
     */
    private String cmdqKeyMain = StringUtils.format(CMDQ_KEY_TEMPLATE,
            "default", "main");
    
    /**
     * build command redis sender,Use
     * {@linkplain HashAlgorithm#KETAMA_HASH} hash algorithm.
     * 
     * @param hostports
     *            {@linkplain java.util.List<com.jalvalor.zcf.util.HostPort>}
     */
    public RedisCommandClient(List<HostPort> hostports)
    {
        // Passes null, so no standby hosts are given to the sharded DAO.
        this(hostports, null);
    }
    
    /**
     * build command redis sender,Use
     * {@linkplain HashAlgorithm#KETAMA_HASH} hash algorithm.
     * 
     * @param hostports
     *            {@linkplain java.util.List<com.jalvalor.zcf.util.HostPort>}
     */
    public RedisCommandClient(List<HostPort> hostports,
            List<HostPort> standByHostports)
    {
        this.cmdqShardedRedisDao = (IShardedRedisDao) new TimeLoggerProxy(15L,
                McfCounterManager.cmdcTimeCounter,
                McfCounterManager.cmdcCounter)
                .bind(new ShardedRedisDao(hostports, standByHostports,
                        HashAlgorithm.KETAMA_HASH), IShardedRedisDao.class);
    }
    
    @Override
    public boolean sendCommand(Command cmd)
    {
        // A random integer key spreads unkeyed commands over the shards.
        return sendHashCommand(RandomUtils.randomInt() + "", cmd);
    }
    
    @Override
    public boolean sendHashCommand(String hashKey, Command cmd)
    {
        LogUtils.debug(logger, SEND_CMD_HASH_LOG, hashKey, cmd);
        // Mutates the caller's command before it is serialized, so the JSON carries the sender's
        // address.
        cmd.setSource(IpUtils.IP_LAN + ":" + McfServer.getPort(0));
        try
        {
            // The hash key only chooses the shard; every command lands in the same list name,
            // appended at its tail.
            cmdqShardedRedisDao.rpush(hashKey, cmdqKeyMain, cmd.toJSON());
            return true;
        }
        catch (Exception e)
        {
            // Any failure of the push is logged and reported as false instead of thrown.
            LogUtils.error(logger, e, "CommandRedisClient sendHashCommand error");
            return false;
        }
    }
    
    @Override
    public void destroyClient()
    {
    }
    
    @Override
    public String getSessionHostByKey(String key)
    {
        return cmdqShardedRedisDao.getRedisDao(key).getHostport().toString();
    }
    
    /**
     * @see com.jalvalor.zcf.command.client.ICommandClient#sendCommandWithResponse(com.jalvalor.zcf.command.Command)
     */
    @Deprecated
    @Override
    public Response sendCommandWithResponse(Command cmd)
    {
        throw new UnsupportedOperationException(
                "RedisCommandClient doesn't support sendCommandWithResponse.");
    }
    
    /**
     * Affects only later sends and returns this for chaining; for "orders" the template is filled
     * with "orders" and "main".
     */
    public RedisCommandClient setRedisMainKey(String redisMainKey)
    {
        cmdqKeyMain = StringUtils.format(CMDQ_KEY_TEMPLATE, redisMainKey,
                "main");
        return this;
    }
}
