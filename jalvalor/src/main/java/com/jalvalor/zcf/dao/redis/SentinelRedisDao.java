/*
 * Connects through Redis Sentinel instead of a fixed address. The inherited pool-based operations
 * run on a JedisSentinelPool, and the address reported is asked from that pool on every call.
 */
package com.jalvalor.zcf.dao.redis;

import com.jalvalor.zcf.dao.redis.factory.RedisDaoFactory;
import com.jalvalor.zcf.util.HostPort;
import com.jalvalor.zcf.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisSentinelPool;

/**
 * 通过 Sentinel 连接当前主节点的 redis 访问
 */
public class SentinelRedisDao extends SimpleRedisDao implements ISentinelRedisDao {

    private static final int TIMEOUT = 2000;

    /**
     * @param masterName Sentinel 中的主节点名称
     * @param sentinels  host:port,host:port
     */
    public SentinelRedisDao(String masterName, String sentinels, String password) {
        // A blank password is passed as null rather than as an empty string; TIMEOUT is the Jedis
        // timeout in milliseconds.
        super(new JedisSentinelPool(masterName, toSet(sentinels), RedisDaoFactory.DEFAULT_POOL_CONFIG, TIMEOUT,
                StringUtils.isNotBlank(password) ? password : null));
    }

    private static Set<String> toSet(String sentinels) {
        Set<String> set = new HashSet<String>();
        // Entries are trimmed and duplicates collapse in the set, e.g. "h1:26379, h1:26379" gives
        // one entry.
        for (String sentinel : StringUtils.split(sentinels, ",")) {
            set.add(sentinel.trim());
        }
        return set;
    }

    /**
     * @return 当前主节点
     */
    @Override
    public HostPort getHostport() {
        HostAndPort master = ((JedisSentinelPool) pool).getCurrentHostMaster();
        return new HostPort(master.getHost(), master.getPort());
    }

    @Override
    public String toString() {
        return "SentinelRedisDao [master=" + getHostport() + "]";
    }
}
