/*
 * Redis shard that maps hash keys to Redis DAOs through a NodeHashLocator. One constructor takes
 * explicit primary and standby host lists and sets up at once; the other reads a property map and
 * either sets up at once or waits until the first getNode or getNodes call. Lazy setup is guarded
 * by a volatile flag checked twice around a lock, so setUp runs at most once even with concurrent
 * callers. After setup, the locator returns a host-port string that is looked up in nodeMap to get
 * the DAO.
 */
package com.jalvalor.zcf.sharding.redis;

import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.dao.redis.factory.RedisDaoFactory;
import com.jalvalor.zcf.manager.hash.HashAlgorithm;
import com.jalvalor.zcf.manager.hash.NodeHashLocator;
import com.jalvalor.zcf.sharding.AbstractShard;
import com.jalvalor.zcf.sharding.AddressingRange;
import com.jalvalor.zcf.sharding.ClusterContext;
import com.jalvalor.zcf.sharding.Constants;
import com.jalvalor.zcf.util.HostPort;
import com.jalvalor.zcf.util.LogUtils;
import com.jalvalor.zcf.util.MapUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import redis.clients.jedis.JedisPoolConfig;

public class RedisShard extends AbstractShard<IRedisDao> {
	private static Logger logger = Logger.getLogger(RedisShard.class);

    private String password;
    private Map shardConfig = null;
    /**
     * Volatile so a thread that sees true also sees the nodes and locator written by setUp.
     */
    private volatile boolean inited = false;
    private final Lock lock = new ReentrantLock(false);

    public RedisShard(List<HostPort> hostports, List<HostPort> standbyHostports, HashAlgorithm hashAlg, boolean autoRehash, JedisPoolConfig config,
            ClusterContext<IRedisDao> clusterContext, String password) {
        super(clusterContext);
        // Default shard covers 0 to Long.MAX_VALUE
        addressingRange = new AddressingRange(DEFAULT_START, DEFAULT_END);
        // Count equals the number of primaries; standbys are not counted.
        count = hostports.size();
        for (int i=0; i<hostports.size(); i++) {
            HostPort hostport = hostports.get(i);
            IRedisDao redisDao = RedisDaoFactory.getRedisDao(hostport.getHost(), hostport.getPort(), password);
            // A non-null standby list needs at least as many entries as the primaries, since it is
            // read at every index; a null entry leaves that primary without a slave.
            if(standbyHostports != null && standbyHostports.get(i) != null){
                hostport = standbyHostports.get(i);
                IRedisDao slaveRedisDao = RedisDaoFactory.getRedisDao(hostport.getHost(), hostport.getPort(), password);
                addNode(redisDao, slaveRedisDao);
            }else{
                addNode(redisDao);
            }
        }
        this.nodeLocator =  new NodeHashLocator(HostPort.toString(hostports), HostPort.toString(standbyHostports), hashAlg, autoRehash);
        this.nodeLocator.setClusterContext(clusterContext);
        // Set true here, so initShard does nothing later for shards built from host lists.
        this.inited = true;
        this.password = password;
    }

    public RedisShard(final String shardName, final Map shardConfig, String lazyAll,  ClusterContext<IRedisDao> clusterContext) {
        super(clusterContext);
        this.id = shardName;
        this.shardConfig = shardConfig;
        // The range comes from the start and end properties, read via MapUtils.getLongValue.
        long start = MapUtils.getLongValue(shardConfig, Constants.KEY_START);
        long end = MapUtils.getLongValue(shardConfig, Constants.KEY_END);
        addressingRange = new AddressingRange(start, end);
        count = MapUtils.getIntValue(shardConfig, Constants.KEY_COUNT);
        String lazy = MapUtils.getString(shardConfig, Constants.KEY_LAZY);
        // lazyAll overrides the shard's own lazy setting
        if (Constants.VALUE_TRUE.equals(lazyAll) || (!Constants.VALUE_FALSE.equals(lazyAll) && Constants.VALUE_TRUE.equals(lazy))) {
            LogUtils.info(logger, "Lazy to initialize redis shard : " + id);
        } else {
            initShard();
        }
    }
    
    @Override
    public IRedisDao getNode(final String hashKey) {
        // Ensures a lazy shard is set up before the locator is used.
        initShard();
        // Returns null if the locator yields a host-port string that is not in nodeMap.
        return nodeMap.get(nodeLocator.getNodeByKey(hashKey));
    }
    
    @Override
    public List<IRedisDao> getNodes() {
        initShard();
        // Returns the live internal list, not a copy.
        return this.nodes;
    }
    
    private void initShard(){
        // The first check skips the lock once set up; the second, under the lock, stops a thread
        // that waited on the lock from running setUp again.
        if(!inited){
            lock.lock();
            try{
                if(!inited){
                    setUp();
                    // Stays false if setUp throws, so the next call tries setup again.
                    inited = true;
                }
            }finally{
                lock.unlock();
            }
        }
    }
    
    private void setUp() {
        LogUtils.info(logger, "Set up redis shard: " + id);

        String domainTemplate = MapUtils.getString(shardConfig, Constants.KEY_HOST);
        int startPort = MapUtils.getIntValue(shardConfig, Constants.KEY_PORT);
        String config = MapUtils.getString(shardConfig, Constants.KEY_CONFIG);
        // The hash algorithm defaults to the name of MOD and autoRehash to false when the
        // properties are absent.
        String hashAlgorithm = MapUtils.getString(shardConfig, Constants.KEY_HASH_ALG, HashAlgorithm.MOD.name());
        boolean autoRehash = MapUtils.getBooleanValue(shardConfig, Constants.KEY_AUTO_REHASH, false);
        
        JedisPoolConfig poolConfig = RedisDaoFactory.getPoolConfig(config);

        // Expands the host template and starting port into getCount() host-ports, one DAO each; no
        // standby nodes are created on this path.
        List<HostPort> hostports = HostPort.parseTemplate(domainTemplate, startPort, getCount());
        for (HostPort hostport : hostports) {
            IRedisDao redisDao = RedisDaoFactory.getRedisDao(hostport, poolConfig, password);
            addNode(redisDao);
        }
        
        // The standby list given to the locator is always empty here, matching that no slaves were
        // added.
        this.nodeLocator =  new NodeHashLocator(HostPort.toString(hostports), Collections.EMPTY_LIST,  HashAlgorithm.valueOf(hashAlgorithm), autoRehash);
        this.nodeLocator.setClusterContext(clusterContext);
    }
    
    @Override
    public String toString() {
        return "RedisShard [id=" + id + ", nodes=" + nodes + ", slaveNodes=" + slaveNodes + "]";
    }
}
