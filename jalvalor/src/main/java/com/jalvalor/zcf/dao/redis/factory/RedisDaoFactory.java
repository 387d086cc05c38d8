/*
 * Builds and caches Redis access objects: single-node and sentinel DAOs share redisDaoMap, keyed
 * by "host:port", the sentinel list string or a configured node name, while configured clusters go
 * into shardedRedisDaoMap. Creation uses a lock-free map read, then a second read and the build
 * under the shared lock, so concurrent callers for one key get a single instance. Each new
 * single-node or sentinel DAO is wrapped in a timing proxy before it is cached. loadProperties
 * fills configMap, connects nodes or parks them in lazyMap for connection on the first
 * getRedisDaoByName, and builds one sharded DAO per cluster. Creation failures return null and are
 * logged only when attenuationTimer allows.
 */
package com.jalvalor.zcf.dao.redis.factory;

import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.dao.redis.ISentinelRedisDao;
import com.jalvalor.zcf.dao.redis.IShardedRedisDao;
import com.jalvalor.zcf.dao.redis.SentinelRedisDao;
import com.jalvalor.zcf.dao.redis.ShardedRedisDao;
import com.jalvalor.zcf.dao.redis.SimpleRedisDao;
import com.jalvalor.zcf.manager.hash.HashAlgorithm;
import com.jalvalor.zcf.reflection.TimeLoggerProxy;
import com.jalvalor.zcf.sharding.redis.RedisCluster;
import com.jalvalor.zcf.util.AttenuationTimer;
import com.jalvalor.zcf.util.HostPort;
import com.jalvalor.zcf.util.LogUtils;
import com.jalvalor.zcf.util.MapUtils;
import com.jalvalor.zcf.util.PropertiesManager;
import com.jalvalor.zcf.util.StringUtils;
import com.jalvalor.zcf.util.ThreadUtils;
import com.jalvalor.zcf.util.counter.McfCounterManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.LogManager;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * 
 * Redis Dao factory.
 * 
 */
public class RedisDaoFactory {
	private static Logger logger = Logger.getLogger(RedisDaoFactory.class);
	
	private static final int MAX_ACTIVE = 200; 		// 最大活动连接数 
	private static final int MAX_IDLE = 30; 		// 最大空闲连接数
	private static final long MAX_WAIT = 2000; 		// 超时等待时间，超时抛异常JedisConnectionException，以毫秒为单位
	private static final boolean TEST_ON_BORROW = true; 	// 在获取连接的时候检查是否有效
	
	/**
	 * Compared case-insensitively with the sentinel name; on a match getSentinelRedisDao skips
	 * Sentinel and connects straight to one host:port.
	 */
	private static final String DEV = "dev";
	
	/** 默认redis连接池配置*/
	public static final JedisPoolConfig DEFAULT_POOL_CONFIG = new JedisPoolConfig();
	
	/** 记录耗时执行超过15ms的调用日志 */
	private static final long LOG_TIME_THRESHOLD = 15;
	
	/**
	 * Passed as the Jedis timeout, in milliseconds, to every pool built here.
	 */
	private static final int REDIS_TIMEOUT_VALUE = 2000;
	/**
	 * A single lock guards both single-node and sentinel creation, so a slow connect to one host
	 * blocks creation for every other key until it finishes.
	 */
	private static Lock lock;
	/** 配置信息 MAP */
	private static Map<String, JedisPoolConfig> configMap;
	/** redis 实例缓存，若为分片或集群实例则放在另一个 MAP 中 */
	private static Map<String, IRedisDao> redisDaoMap;
	/** redis Sentinel 实例缓存  */
	private static Map<String, ISentinelRedisDao> redisSentinelDaoMap;
	/** redis 分片或集群实例缓存 */
	private static Map<String, IShardedRedisDao> shardedRedisDaoMap;
	/** 若为延时加载，配置信息临时放入 MAP */
	private static Map<String, Object> lazyMap;
	/**
	 * Keyed by the same strings as redisDaoMap: reset when an instance is built, and consulted
	 * before error logging so that repeated failures for one key are not logged every time.
	 */
	private static AttenuationTimer<String> attenuationTimer;	
	
	static {
        // 参数设置
		DEFAULT_POOL_CONFIG.setMaxTotal(MAX_ACTIVE);
		DEFAULT_POOL_CONFIG.setMaxIdle(MAX_IDLE);
		DEFAULT_POOL_CONFIG.setMaxWaitMillis(MAX_WAIT);
		DEFAULT_POOL_CONFIG.setTestOnBorrow(TEST_ON_BORROW);
		
		lock = new ReentrantLock();
		// Concurrent maps let the unlocked reads in the getters see entries that other threads put
		// under the lock.
		configMap = new ConcurrentHashMap<String, JedisPoolConfig>();
		redisDaoMap = new ConcurrentHashMap<String, IRedisDao>();
		redisSentinelDaoMap = new ConcurrentHashMap<String, ISentinelRedisDao>();
		shardedRedisDaoMap = new ConcurrentHashMap<String, IShardedRedisDao>();
		lazyMap = new ConcurrentHashMap<String, Object>();
		attenuationTimer = new AttenuationTimer<String>(1, 60);
	}

	// **************************************************************************
	// **************************************************************************
	// * Default Util Methods
	// **************************************************************************
	// **************************************************************************

	public static JedisPoolConfig getPoolConfig(String configKey) {
		// A null key or a key not loaded from a config_ group falls back to the shared default
		// config.
		if (configKey != null && configMap.containsKey(configKey)) {
			return configMap.get(configKey);
		}
		return DEFAULT_POOL_CONFIG;
	}
	
	/**
	 * 得到普通 Redis 实例
	 * 
	 * @param hostport
	 * @return
	 */
	public static IRedisDao getRedisDao(HostPort hostport, String password) {
		return getRedisDao(hostport.getHost(), hostport.getPort(), DEFAULT_POOL_CONFIG, password);
	}
	
	/**
	 * 得到普通 Redis 实例
	 * 
	 * @param hostport
	 * @param poolConfig
	 * @return
	 */	
	public static IRedisDao getRedisDao(HostPort hostport, JedisPoolConfig poolConfig, String password) {
		return getRedisDao(hostport.getHost(), hostport.getPort(), poolConfig, password);
	}
	
	/**
	 * 得到普通 Redis 实例
	 * 
	 * @param host
	 * @param port
	 * @return
	 */
	public static IRedisDao getRedisDao(String host, int port, String password) {
		return getRedisDao(host, port, DEFAULT_POOL_CONFIG, password);
	}
	
	/**
	 * 得到普通 Redis 实例
	 * 
	 * @param host
	 * @param port
	 * @param poolConfig
	 * @return
	 */
	public static IRedisDao getRedisDao(String host, int port, JedisPoolConfig poolConfig, String password) {
		IRedisDao redisDao = null;
		String hostPort = host + ":" + port;
		// Fast path without the lock; a key such as "cache:6379" returns the already-wrapped
		// cached instance.
		redisDao = redisDaoMap.get(hostPort);
		if (redisDao == null) {
			lock.lock();
			JedisPool pool = null;
			try {
				// Re-read under the lock, so two threads that both missed above build only one
				// pool.
				redisDao = redisDaoMap.get(hostPort);
				if (redisDao != null) {
					// Returning here still runs the finally block, which releases the lock.
					return redisDao;
				}
				// 构建socket pool
				if (StringUtils.isNotBlank(password)) {
					try {
						pool = new JedisPool(poolConfig, host, port, REDIS_TIMEOUT_VALUE, password);
						Jedis jedis = pool.getResource();
						pool.returnResource(jedis);
					}
					catch (Exception ex) {
						// The authenticated pool is discarded and a pool without a password is
						// tried; if that also fails, the outer catch handles it.
						pool.destroy();
						pool = new JedisPool(poolConfig, host, port, REDIS_TIMEOUT_VALUE);
						Jedis jedis = pool.getResource();
						pool.returnResource(jedis);
					}
				}
				else {
					pool = new JedisPool(poolConfig, host, port, REDIS_TIMEOUT_VALUE);
					Jedis jedis = pool.getResource();
					pool.returnResource(jedis);
				}
				if (pool != null) {
					// The DAO is given the password even when the fallback pool without a password
					// was used.
					redisDao = new SimpleRedisDao(pool, password).setHostport(new HostPort(host, port));
					if (redisDao != null) {
						// The proxy, not the raw DAO, is what gets cached, so every later caller
						// gets timed calls.
						redisDao = wrapperTimeLogger(redisDao);
						redisDaoMap.put(hostPort, redisDao);
						attenuationTimer.reset(hostPort);
					}
				}
			} catch (Exception e) {
				// The failed pool's connections are released; the method then returns null, which
				// reconnect treats as a failed attempt.
				if (pool != null) {
					pool.destroy();
				}
				if (attenuationTimer.isOnTime(hostPort)){
					LogUtils.error(logger, "Get redis instance error: {0}, error message: {1}.", hostPort, e.getMessage());
				}
			} finally {
				lock.unlock();
			}
		}
		return redisDao;
	}
	
	/**
	 * 得到普通 Redis 实例
	 * 
	 * @param redisName
	 * @return
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static IRedisDao getRedisDaoByName(String redisName) {
		// 有可能延时加载到这里完成连接
		Map nodeConfigMap = (Map)lazyMap.get(redisName);
		// A lazy node is connected on its first lookup; the lazyMap entry is removed only if the
		// connect succeeded, so a failed connect is tried again on the next call.
		if (MapUtils.isNotEmpty(nodeConfigMap)) {
			setUpRedisNode(redisName, nodeConfigMap);
			if (redisDaoMap.containsKey(redisName)) {
				lazyMap.remove(redisName);
			}
		}
		// Null for an unknown name or a node whose connection failed.
		return redisDaoMap.get(redisName);
	}	
	
	/**
	 * 得到 Redis Sentinel 实例
	 * 
	 * @param hostports
	 * @return
	 */
	public static IRedisDao getSentinelRedisDao(String sentinelName, String hostports, String password) {
		// 如果是开发环境，直接走普通链接
		if (StringUtils.equalsIgnoreCase(sentinelName, DEV)) {
			// In dev mode hostports must be a single "host:port"; "localhost:6379" gives host
			// localhost and port 6379.
			String host = hostports.split(":")[0];
			int port = 	Integer.parseInt(hostports.split(":")[1]);
			return getRedisDao(host, port, password);
		}
		IRedisDao redisDao = null;
		// 这里仍然用 redisDaoMap 来缓存
		redisDao = redisDaoMap.get(hostports);
		if (redisDao == null) {
			lock.lock();
			try {
				redisDao = redisDaoMap.get(hostports);
				if (redisDao != null) {
					return redisDao;
				}
				// Any exception from building the sentinel DAO is caught below, logged when the
				// timer allows, and null is returned.
				redisDao = new SentinelRedisDao(sentinelName, hostports, password);
				if (redisDao != null) {
					redisDao = wrapperTimeLogger(redisDao);
					redisDaoMap.put(hostports, redisDao);
					attenuationTimer.reset(hostports);
				}				
			} catch (Exception e) {
				if (attenuationTimer.isOnTime(hostports)){
					LogUtils.error(logger, "Get redis instance error: {0}, error message: {1}.", hostports, e.getMessage());
				}
			} finally {
				lock.unlock();
			}			
		}
		return redisDao;
	}	
	
	// **************************************************************************
	// **************************************************************************
	// * 未经配置的分片或集群接口，需参数传入
	// **************************************************************************
	// **************************************************************************	
	
	/**
	 * 得到 Redis 分片或集群实例，使用取模式 hash
	 * 
	 * @param hostports                   节点列表
	 * @return
	 */
	public static IShardedRedisDao getShardedRedisDao(List<HostPort> hostports) {
		// Sharded DAOs built from arguments are never cached: each call creates a new instance
		// with MOD hashing, no standby nodes and no auto rehash.
		return new ShardedRedisDao(hostports, null, HashAlgorithm.MOD, false);
	}	
	
	/**
	 * @param hostports                   节点列表
	 * @param standbyHostports            备用节点列表
	 * @param hashAlg                    选择节点散列算法: 取模、一致性哈希
	 * @return
	 */
	public static IShardedRedisDao getShardedRedisDao(List<HostPort> hostports, List<HostPort> standbyHostports, HashAlgorithm hashAlg) {
		// autoRehash is not passed, so ShardedRedisDao's own choice applies.
		return new ShardedRedisDao(hostports, standbyHostports, hashAlg);
	}	
	
	/**
	 * @param hostports                   节点列表
	 * @param standbyHostports            备用节点列表
	 * @param hashAlg                     选择节点散列算法
	 * @param autoRehash                  是否自动重哈希   
	 * @return
	 */		
	public static IShardedRedisDao getShardedRedisDao(List<HostPort> hostports, List<HostPort> standbyHostports, HashAlgorithm hashAlg, boolean autoRehash) {
		return new ShardedRedisDao(hostports, standbyHostports, hashAlg, autoRehash);
	}	
	
	/**
	 * @param hostports                   节点列表
	 * @param standbyHostports            备用节点列表
	 * @param hashAlg                     选择节点散列算法 
	 * @param autoRehash                  是否自动重哈希
	 * @param poolConfig                  每个redis的连接池配置                    
	 * @return
	 */			
	public static IShardedRedisDao getShardedRedisDao(List<HostPort> hostports, List<HostPort> standbyHostports, HashAlgorithm hashAlg, boolean autoRehash, JedisPoolConfig poolConfig) {
		return new ShardedRedisDao(hostports, standbyHostports, hashAlg, autoRehash, poolConfig);
	}	
	
	/**
	 * @param domainTemplate              节点 DOMAIN 模版
	 * @param startPort                   起始 PORT
	 * @param count                       主机个数
	 * @return
	 */
	public static IShardedRedisDao getShardedRedisDao(String domainTemplate, int startPort, int count) {
		// The node list comes from HostPort.parseTemplate; the result is an uncached MOD-hashed
		// instance.
		List<HostPort> hostports = HostPort.parseTemplate(domainTemplate, startPort, count);
		return getShardedRedisDao(hostports);	
	}

	/**
	 * @param domainTemplate              节点 DOMAIN 模版
	 * @param startPort                   起始 PORT
	 * @param count                       主机个数
	 * @param autoRehash                  是否自动重哈希
	 * @param poolConfig                  每个redis的连接池配置 
	 * @return
	 */			
	public static IShardedRedisDao getShardedRedisDao(String domainTemplate, int startPort, int count, boolean autoRehash, JedisPoolConfig poolConfig) {
		List<HostPort> hostports = HostPort.parseTemplate(domainTemplate, startPort, count);
		return getShardedRedisDao(hostports, null, HashAlgorithm.MOD, autoRehash, poolConfig);
	}
	
	/**
	 * @param domainTemplate              节点 DOMAIN 模版
	 * @param startPort                   起始 PORT
	 * @param count                       主机个数                    
	 * @param poolConfig                  每个redis的连接池配置 
	 * @return
	 */			
	public static IShardedRedisDao getShardedRedisDao(String domainTemplate, int startPort, int count, JedisPoolConfig poolConfig) {
		List<HostPort> hostports = HostPort.parseTemplate(domainTemplate, startPort, count);
		return getShardedRedisDao(hostports, null, HashAlgorithm.MOD, false, poolConfig);
	}	
	

	
	/**
	 * 得到已配置的 Redis 分片或集群实例
	 * 
	 * @param redisClusterName
	 * @return
	 */	
	public static IShardedRedisDao getShardedRedisDaoByName(String redisClusterName) {
		// Only clusters registered by loadProperties are found; any other name gives null.
		return shardedRedisDaoMap.get(redisClusterName);
	}
	
	/**
	 * 根据一组配置生成 Redis 分片实例
	 * 
	 * @param redisNames
	 * @param autoRehash
	 * @return
	 */	
	public static IShardedRedisDao getShardedRedisDaoByNames(List<String> redisNames, boolean autoRehash) {
		List<HostPort> hostports = new ArrayList<HostPort>();
		for (String redisName : redisNames) {
			// Lookup by name may trigger a lazy connect; every name must resolve to a connected
			// node, otherwise redisDao is null and getHostport throws.
			IRedisDao redisDao = RedisDaoFactory.getRedisDaoByName(redisName);
			hostports.add(redisDao.getHostport());
		}
		// Auto rehash selects ketama hashing; without it nodes are picked by modulo.
		HashAlgorithm hashAlg = (autoRehash ? HashAlgorithm.KETAMA_HASH : HashAlgorithm.MOD);
		return RedisDaoFactory.getShardedRedisDao(hostports, null, hashAlg, autoRehash);
	}
	
	// **************************************************************************
	// **************************************************************************
	// * 通过配置文件领会配置
	// **************************************************************************
	// **************************************************************************	
	
	/**
	 * 静态加载 properties 配置文件
	 * 
	 * @param propertyFile
	 * @throws Exception
	 */
	public static void loadProperties(String propertyFile) throws Exception {
		// "default" is neither "true" nor "false", so each node's own lazy flag decides whether it
		// connects now.
		loadProperties(propertyFile, "default");
	}
	
	
	/**
	 * 静态加载 properties 配置文件
	 * 
	 * @param propertyFile
	 * @throws Exception
	 */
	public static void loadPropertiesLazy(String propertyFile) throws Exception {
		// "true" defers every node until its first getRedisDaoByName call.
		loadProperties(propertyFile, "true");
	}	
	
	/**
	 * Each attempt sleeps 1 s, evicts the cached entry and rebuilds; retryCount reaches 4 after
	 * the fourth failed attempt, so it throws after at most four tries, about 4 s of sleep.
	 */
	public static IRedisDao reconnect(HostPort hostport, String password) throws Exception {
		IRedisDao redisDao = null;
		int retryCount = 0;
		while (redisDao == null) {
			ThreadUtils.sleep(1000);
			// Without the eviction getRedisDao would return the cached instance instead of
			// building a new pool.
			redisDaoMap.remove(hostport.toString());
			redisDao = getRedisDao(hostport, password);
			// Logged at error level on every attempt, including the one that succeeds.
			LogUtils.error(logger, "Reconnecting to redis: {0}, retry count: {1}.", hostport.toString(), retryCount);
			retryCount++;
			if (redisDao == null && retryCount > 3) {
				throw new Exception("Reconnect to redis: " + hostport.toString() + " failed!");
			}
		}
		return redisDao;
	}
	
	/**
	 * Same retry scheme as reconnect: up to four one-second-spaced attempts on the sentinel key,
	 * then an exception.
	 */
	public static IRedisDao reconnectSentinel(String sentinelName, String hostports, String password) throws Exception {
		IRedisDao redisDao = null;
		int retryCount = 0;
		while (redisDao == null) {
			ThreadUtils.sleep(1000);
			redisDaoMap.remove(hostports.toString());
			redisDao = getSentinelRedisDao(sentinelName, hostports, password);
			LogUtils.error(logger, "Reconnecting to redis: {0}, retry count: {1}.", hostports, retryCount);
			retryCount++;
			if (redisDao == null && retryCount > 3) {
				throw new Exception("Reconnect to redis: " + hostports + " failed!");
			}
		}
		return redisDao;
	}
	
	// **************************************************************************
	// **************************************************************************
	// * Private Methods
	// **************************************************************************
	// **************************************************************************	
	
	@SuppressWarnings("rawtypes")
	private static void setUpRedisNode(String nodeName, Map nodeConfigMap) {
		String host = MapUtils.getString(nodeConfigMap, "host");
		int port = MapUtils.getIntValue(nodeConfigMap, "port");
		String configKey = MapUtils.getString(nodeConfigMap, "config");
		// Configured nodes always connect without a password; getRedisDao also caches the result
		// under "host:port", so the node name and that key share one instance.
		IRedisDao redisDao = getRedisDao(host, port, getPoolConfig(configKey), null);
		// The name is mapped only on success, which is what lets getRedisDaoByName keep a failed
		// lazy node in lazyMap.
		if (redisDao != null) {
			redisDaoMap.put(nodeName, redisDao);
		}
	}	
	
	/**
	 * 静态加载 properties 配置文件
	 * 
	 * @param propertyFile
	 * @throws Exception
	 */
	private static void loadProperties(String propertyFile, String lazyAll) throws Exception {
		// Pool configs are loaded first so that nodes naming a config key find it in configMap
		// when they connect below.
		PropertiesManager propertiesManager = new PropertiesManager(propertyFile);
		
		// redis 配置
		Map<String, Object> redisConfigs = propertiesManager.getPropsByPrefix("config_");
		for (String configKey : redisConfigs.keySet()) {
			@SuppressWarnings("rawtypes")
			Map redisConfig = (Map)redisConfigs.get(configKey);
			int maxActive = MapUtils.getIntValue(redisConfig, "maxActive");
			int maxIdle = MapUtils.getIntValue(redisConfig, "maxIdle");
			int maxWait = MapUtils.getIntValue(redisConfig, "maxWait");
			boolean testOnBorrow = MapUtils.getBooleanValue(redisConfig, "testOnBorrow");
			
			// 设置参数
			JedisPoolConfig poolConfig = new JedisPoolConfig();
			// Each config_ group's maxActive maps onto the pool's maxTotal, as with the defaults.
			poolConfig.setMaxTotal(maxActive);
			poolConfig.setMaxIdle(maxIdle);
	        poolConfig.setMaxWaitMillis(maxWait);
	        poolConfig.setTestOnBorrow(testOnBorrow);
	        
	        // cache config
	        configMap.put(configKey, poolConfig);
		}
		
		// redis 节点
		Set<String> nodeNames = propertiesManager.getGroups("redis_node_");
		for (String nodeName : nodeNames) {
			Map<String, Object> nodeConfigMaps = propertiesManager.getPropsByPrefix(nodeName);
			@SuppressWarnings({"rawtypes" })
			Map nodeConfigMap = (Map)nodeConfigMaps.get(nodeName);
			String lazy = MapUtils.getString(nodeConfigMap, "lazy");
			// 如果是延迟加载，放入单独的 map
			if ("true".equals(lazyAll) || ("false".equals(lazyAll) == false && "true".equals(lazy))) {
				lazyMap.put(nodeName, nodeConfigMap);
				continue;
			}
			// cache redis
			setUpRedisNode(nodeName, nodeConfigMap);
		}
		
		// redis 集群
		Set<String> shardNames = propertiesManager.getGroups("redis_cluster_");
		Set<String> clusterNames = new HashSet<String>();
		for (String shardName : shardNames) {
			// Shards share the text before their last underscore: "redis_cluster_a_0" and
			// "redis_cluster_a_1" both give "redis_cluster_a", and the set keeps one sharded DAO
			// per cluster.
			String clusterName = StringUtils.substringBeforeLast(shardName, "_");
			if (clusterNames.contains(clusterName) == false) {
				// The cluster reads its shard nodes from the same property file and receives
				// lazyAll unchanged; it always uses MOD hashing.
				RedisCluster cluster = new RedisCluster(propertyFile, clusterName, HashAlgorithm.MOD, lazyAll);
				IShardedRedisDao shardedRedisDao = new ShardedRedisDao(cluster);
				// cache sharded redis
				shardedRedisDaoMap.put(clusterName, shardedRedisDao);
				clusterNames.add(clusterName);
			}
		}
	}
	
	private static IRedisDao wrapperTimeLogger(IRedisDao redisDao) {
		// The proxy is built with the 15 ms threshold and both redis counters, and is cast back to
		// IRedisDao, so callers see only that interface's methods.
		return (IRedisDao) new TimeLoggerProxy(LOG_TIME_THRESHOLD, McfCounterManager.redisTimeCounter, McfCounterManager.redisCounter).bind(redisDao, IRedisDao.class);
	}
	
	private static void loadLogManager() {
		// The configuration is read from logging.properties on the class path into
		// java.util.logging's global LogManager.
		InputStream inputStream = RedisDaoFactory.class.getClassLoader().getResourceAsStream("logging.properties");
		LogManager logManager = LogManager.getLogManager();
		try {
			logManager.readConfiguration(inputStream);
		} catch (Throwable e) {
			// Any failure while reading is only printed to standard error, so the process keeps
			// its current logging settings.
			System.err.println(e);
		} finally {
			// The stream is closed in finally whether or not reading failed; a failed close is
			// only logged as a warning.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LogUtils.warn(logger, "loadLogManager close stream error {0}", inputStream);
				}
			}
		}
	}
}
