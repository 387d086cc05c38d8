/*
 * Builds a cluster of Redis DAO shards, either from a properties file or from explicit host lists.
 * The property-based constructor loads every entry under the cluster name prefix and turns each
 * one whose name is the cluster name plus an underscore and one or two digits into a RedisShard;
 * the list-based constructor creates one shard spanning the default range. Shards whose ranges
 * collide are logged and left out rather than failing construction.
 */
package com.jalvalor.zcf.sharding.redis;

import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.manager.hash.HashAlgorithm;
import com.jalvalor.zcf.sharding.Cluster;
import com.jalvalor.zcf.util.HostPort;
import com.jalvalor.zcf.util.LogUtils;
import com.jalvalor.zcf.util.PropertiesManager;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import redis.clients.jedis.JedisPoolConfig;

public class RedisCluster extends Cluster<IRedisDao> {
	private static final Logger logger = Logger.getLogger(RedisCluster.class);

    public RedisCluster(String propertyFile, String clusterName, HashAlgorithm hashAlgorithm, String lazyAll) {
        PropertiesManager propertyManager = new PropertiesManager(propertyFile);
        Map<String, Object> clusterConfig = propertyManager.getPropsByPrefix(clusterName);
        for (String shardName : clusterConfig.keySet()) {
            // The cluster name is part of the regular expression unquoted; for a cluster named
            // "c", keys "c_0" to "c_99" match while "c_100" and "c_x" are skipped.
            if(shardName != null && Pattern.matches(clusterName + "_[0-9]{1,2}", shardName)){
                // Each matching entry must be a nested Map of shard properties, or the cast throws
                // ClassCastException.
                Map shardConfig = (Map) clusterConfig.get(shardName);
                RedisShard shard = new RedisShard(shardName, shardConfig, lazyAll,
                        clusterContext);
                if(!addShard(shard)){
                    LogUtils.warn(logger, "Add shard: {0} in cluster: {1} failed!", shard.getId(), clusterName);
                }
            }
        }
    }

    /**
     * Builds a single shard from explicit host lists; the standby list, if given, is matched to
     * the primaries by index.
     */
    public RedisCluster(List<HostPort> hostports, List<HostPort> standbyHostports, HashAlgorithm hashAlgorithm, boolean autoRehash, 
    		JedisPoolConfig config, String password) {
        RedisShard shard = new RedisShard(hostports, standbyHostports, hashAlgorithm, autoRehash, config,
        		clusterContext, password);
        if(!addShard(shard)){
        	LogUtils.warn(logger, "Add shard: {0} in cluster: {1} failed!", shard.getId(), "default");
        }
    }
}
