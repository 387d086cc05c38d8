/*
 * Creates and caches one RedisDispatchCommandClient for each host:port string, keyed by that
 * string. Lookups check the concurrent map first and take the lock only on a miss, pinging the
 * node before building a client.
 */
package com.jalvalor.zcf.command.client.factory;

import com.jalvalor.zcf.command.client.ICommandClient;
import com.jalvalor.zcf.command.client.RedisDispatchCommandClient;
import com.jalvalor.zcf.util.HostPort;
import com.jalvalor.zcf.util.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class CommandClientFactory implements ICommandClientFactory {
	private static Logger logger = Logger
			.getLogger(CommandClientFactory.class);

	/**
	 * Static, so client creation is serialized across all factory instances, not only within this
	 * one.
	 */
	private static Lock lock = new ReentrantLock();

	private Map<String, ICommandClient> cmdClientMap = new ConcurrentHashMap<String, ICommandClient>();
	private String redisKeyPrefix;

	public CommandClientFactory(String redisKeyPrefix) {
		this.redisKeyPrefix = redisKeyPrefix;
	}
	
	/**
	 * Warms the cache; failures are logged by the lookup, and the returned clients are discarded.
	 */
	public void initRedisDispatchClients(List<HostPort> hostports){
		for(HostPort hostport : hostports){
			getRedisDispatchClient(hostport);
		}
	}
	
	public ICommandClient getRedisDispatchClient(HostPort hostport){
		return getRedisDispatchClient(hostport.toString());
	}

	public ICommandClient getRedisDispatchClient(String hostport) {
		ICommandClient cmdClient = cmdClientMap.get(hostport);
		if (cmdClient == null) {
			lock.lock();
			try {
				// another thread may have created the client while we waited for the lock
				cmdClient = cmdClientMap.get(hostport);
				if (cmdClient == null) {
					// If the ping throws, no client is built or cached, and a later call tries
					// again.
					HostPort.parse(hostport).ping();
					cmdClient = new RedisDispatchCommandClient(
							HostPort.parse(hostport), redisKeyPrefix);
					cmdClientMap.put(hostport, cmdClient);
				}
			} catch (Exception e) {
				LogUtils.error(logger, e, "getRedisDispatchClient error! hostport: {0}",
						hostport);
			} finally {
				lock.unlock();
			}
		}
		return cmdClient;
	}
}
