/*
 * Thin front for a RedisCluster: every method hands off to the cluster, which maps a hash key to
 * one IRedisDao node and tracks node changes.
 */
package com.jalvalor.zcf.dao.redis;

import com.jalvalor.zcf.dao.redis.factory.RedisDaoFactory;
import com.jalvalor.zcf.manager.hash.HashAlgorithm;
import com.jalvalor.zcf.manager.hash.listener.INodeChangeListener;
import com.jalvalor.zcf.sharding.redis.RedisCluster;
import com.jalvalor.zcf.util.HostPort;

import java.util.List;

import redis.clients.jedis.JedisPoolConfig;

/**
 * 分片 redis 访问, 由 RedisCluster 按 hashKey 选择节点
 */
public class ShardedRedisDao implements IShardedRedisDao {

    private RedisCluster cluster;

    public ShardedRedisDao(List<HostPort> hostports, List<HostPort> standbyHostports, HashAlgorithm hashAlg) {
        // Shorter constructors fill defaults: autoRehash false, then
        // RedisDaoFactory.DEFAULT_POOL_CONFIG, and the last RedisCluster argument is null along
        // this chain.
        this(hostports, standbyHostports, hashAlg, false);
    }

    public ShardedRedisDao(List<HostPort> hostports, List<HostPort> standbyHostports, HashAlgorithm hashAlg, boolean autoRehash) {
        this(hostports, standbyHostports, hashAlg, autoRehash, RedisDaoFactory.DEFAULT_POOL_CONFIG);
    }

    public ShardedRedisDao(List<HostPort> hostports, List<HostPort> standbyHostports, HashAlgorithm hashAlg, boolean autoRehash,
                           JedisPoolConfig poolConfig) {
        this(new RedisCluster(hostports, standbyHostports, hashAlg, autoRehash, poolConfig, null));
    }

    public ShardedRedisDao(RedisCluster cluster) {
        this.cluster = cluster;
    }

    @Override
    public List<IRedisDao> getAllRedisDao() {
        // Returns whatever node list the cluster gives, without copying it here.
        return cluster.getNodes();
    }

    @Override
    public IRedisDao getRedisDao(String hashKey) {
        return cluster.getNode(hashKey);
    }

    @Override
    public long rpush(String hashKey, String key, String value) {
        // The hash key only picks the node; the list named by key is then pushed on that node, so
        // one key under different hash keys can land on different nodes.
        return getRedisDao(hashKey).rpush(key, value);
    }

    @Override
    public void addNodeChangeListener(INodeChangeListener listener) {
        cluster.addNodeChangeListener(listener);
    }

    @Override
    public String toString() {
        return "ShardedRedisDao [cluster=" + cluster + "]";
    }
}
