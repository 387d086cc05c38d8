/*
 * Subscribes to Redis pub/sub channels and turns each received JSON message into a command that is
 * handed to one shared executor. The public constructors reduce either a single DAO or every DAO
 * of a sharded DAO to one collection, so start() treats both cases alike and subscribes each DAO
 * to each channel. CommandSubscriber is the callback that receives messages; it reaches the outer
 * executor and logger. The server can be started but not stopped.
 */
package com.jalvalor.zcf.server;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.executor.ICommandExecutor;
import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.dao.redis.IShardedRedisDao;
import com.jalvalor.zcf.util.ListUtils;
import com.jalvalor.zcf.util.LogUtils;

import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;

import redis.clients.jedis.JedisPubSub;

/**
 * Subscribes to redis channels
 * and executes the commands received from redis with the executor.
 *
 */
public class RedisSubServer implements IServer {
    /**
     * Shared by the outer class and every CommandSubscriber instance for error logging.
     */
    private static Logger logger = Logger.getLogger(RedisSubServer.class);
    
    /**
     * Becomes true only after start() returns without error; stop() resets it just before
     * throwing.
     */
    private boolean isRunning;
    
    /**
     * Holds one element for the single-DAO constructor, or every DAO of a sharded DAO, so a
     * sharded setup hears messages published on any shard.
     */
    private Collection<IRedisDao> allRedisDao;
    
    private String[] channels;
    private ICommandExecutor executor;

    public RedisSubServer(ICommandExecutor executor, IRedisDao redisDao, String... channel) {
        // Wraps the one DAO in a list so start() can loop the same way as in the sharded case.
        this(executor, ListUtils.toList(new IRedisDao[]{redisDao}), channel);
    }
    
    public RedisSubServer(ICommandExecutor executor, IShardedRedisDao shardedRedisDao, String... channel) {
        this(executor, shardedRedisDao.getAllRedisDao(), channel);
    }
    
    /**
     * Shared by both public constructors; an empty channel array makes start() subscribe nothing
     * and still report running.
     */
    private RedisSubServer(ICommandExecutor executor, Collection<IRedisDao> allRedisDao, String... channel) {
        this.allRedisDao = allRedisDao;
        this.channels = channel;
        this.executor = executor;
    }
    
    @Override
    public void start() {
        LogUtils.info(logger, "start RedisSubscribeServer, channel: {0}", Arrays.toString(channels));
        
        try {
            // Each DAO gets its own subscription per channel, each with a fresh subscriber; two
            // DAOs and three channels give six subscribe calls.
            for (IRedisDao redisDao : allRedisDao) {
                for (String channel : channels) {
                    redisDao.subscribe(new CommandSubscriber(), channel);
                }                
            }
        } catch (Exception e) {
            LogUtils.error(logger, e, "RedisSubscribeServer start error");
            throw new RuntimeException("RedisSubscribeServer start error, channel: " + Arrays.toString(channels));
        }
        
        isRunning = true;
        LogUtils.info(logger, "successfully start RedisSubscribeServer, channel: {0}", Arrays.toString(channels));
    }
    
    /**
     * Only plain channel messages are handled; the pattern and subscription callbacks are
     * overridden to do nothing.
     */
    class CommandSubscriber extends JedisPubSub {

        @Override
        public void onMessage(String channel, String json) {
            try {
                Command cmd = Command.parse(json);
                // Adds the receiving channel to the command's parameters, so the executor can tell
                // which channel the command came from.
                cmd.setParam("channel", channel);
                cmd.sync();
                executor.execute(cmd);
            } catch (Exception e) {
                LogUtils.error(logger, e, "Command execute error! {0}: {1}", channel, json);
            }
        }

        @Override
        public void onPMessage(String pattern, String channel, String message) {
            //ignore
        }

        @Override
        public void onSubscribe(String channel, int subscribedChannels) {
            //ignore
        }

        @Override
        public void onUnsubscribe(String channel, int subscribedChannels) {
            //ignore
        }

        @Override
        public void onPSubscribe(String pattern, int subscribedChannels) {
            //ignore
        }

        @Override
        public void onPUnsubscribe(String pattern, int subscribedChannels) {
            //ignore
        }
        
    }
    
    @Override
    public void stop() {
        // The flag is cleared before the exception, so isRunning() returns false after a stop
        // attempt.
        isRunning = false;
        throw new UnsupportedOperationException("RedisSubscribeServer doesn't support stop");
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

}
