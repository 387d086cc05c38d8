/*
 * Declares single-node Redis operations: string reads, list push, pop, index and length in both
 * String and byte[] forms, hash-field and key increments, and pub/sub, with getHostport giving the
 * node's address.
 */
package com.jalvalor.zcf.dao.redis;

import com.jalvalor.zcf.sharding.INode;
import com.jalvalor.zcf.util.HostPort;

import redis.clients.jedis.JedisPubSub;

/**
 * 单个 redis 节点的访问接口
 */
public interface IRedisDao extends INode {

    HostPort getHostport();

    String get(String key);

    long lpush(String key, String value);

    long rpush(String key, String value);

    long rpush(byte[] key, byte[] value);

    String lpop(String key);

    byte[] lpop(byte[] key);

    String lindex(String key, int index);

    byte[] lindex(byte[] key, int index);

    long llen(String key);

    long llen(byte[] key);

    /**
     * 订阅在后台线程中进行, 立即返回
     */
    void subscribe(JedisPubSub jedisPubSub, String... channels);

    long hinc(String key, String field, Long value);

    long inc(String key, Long value);
}
