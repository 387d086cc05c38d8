package com.jalvalor.zcf.dao.redis;

/**
 * 通过 Sentinel 找到主节点的 redis 访问接口
 */
public interface ISentinelRedisDao extends IRedisDao {
}
