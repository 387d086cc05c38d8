/*
 * Spreads Redis access over several IRedisDao nodes: a hash key selects the node, and listeners
 * can be told when the node set changes.
 */
package com.jalvalor.zcf.dao.redis;

import com.jalvalor.zcf.manager.hash.listener.INodeChangeListener;

import java.util.List;

/**
 * 分片 redis 访问接口, hashKey 决定使用的节点
 */
public interface IShardedRedisDao {

    List<IRedisDao> getAllRedisDao();

    IRedisDao getRedisDao(String hashKey);

    long rpush(String hashKey, String key, String value);

    void addNodeChangeListener(INodeChangeListener listener);
}
