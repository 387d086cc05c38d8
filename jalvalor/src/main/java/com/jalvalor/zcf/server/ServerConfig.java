/*
 * Mutable holder for a thread count, a Redis key string and a command executor; it has no
 * behaviour of its own beyond getters and setters.
 */
package com.jalvalor.zcf.server;

import com.jalvalor.zcf.command.executor.ICommandExecutor;

/**
 * Configuration of a server
 *
 */
public class ServerConfig {
    
    /**
     * Starts at zero until setThreadNum is called.
     */
    private int threadNum = 0;
    
    private String redisKey;
    
    private ICommandExecutor executor;
    
    public int getThreadNum() {
        return threadNum;
    }

    public void setThreadNum(int threadNum) {
        this.threadNum = threadNum;
    }

    public String getRedisKey() {
        return redisKey;
    }

    public void setRedisKey(String redisKey) {
        this.redisKey = redisKey;
    }

    public ICommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(ICommandExecutor executor) {
        this.executor = executor;
    }

}
