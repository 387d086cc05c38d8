/*
 * Hands out one RedisDispatchCommandHAClient per host:port and tracks unreachable hosts in a
 * blacklist. A host that fails to ping or to build is blacklisted and passed to a NodeAliveChecker
 * built with this factory as its listener; each client created here also reports its node events
 * back to this factory. onAdd and onRemove only edit the blacklist, and lookups for blacklisted
 * hosts return null even when a client is cached.
 */
package com.jalvalor.zcf.command.client.factory;

import com.jalvalor.zcf.command.client.ICommandClient;
import com.jalvalor.zcf.command.client.RedisDispatchCommandHAClient;
import com.jalvalor.zcf.manager.hash.NodeAliveChecker;
import com.jalvalor.zcf.manager.hash.listener.INodeChangeListener;
import com.jalvalor.zcf.util.HostPort;
import com.jalvalor.zcf.util.ListUtils;
import com.jalvalor.zcf.util.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class CommandHAClientFactory implements ICommandClientFactory,
		INodeChangeListener {
	private static Logger logger = Logger
			.getLogger(CommandHAClientFactory.class);

	/**
	 * Static lock, so client creation is serialized across every instance of this factory.
	 */
	private static Lock lock = new ReentrantLock();

	private String redisKeyPrefix;
	private Set<String> blackList = new CopyOnWriteArraySet<String>();
	private NodeAliveChecker nodeAliveChecker = new NodeAliveChecker(this);
	private Map<String, ICommandClient> commandClients = new ConcurrentHashMap<String, ICommandClient>();

	public CommandHAClientFactory(String redisKeyPrefix) {
		this.redisKeyPrefix = redisKeyPrefix;
	}

	public void initRedisDispatchClients(List<HostPort> hostports) {
		for (HostPort hostport : hostports) {
			getRedisDispatchClient(hostport);
		}
	}

	@Override
	public ICommandClient getRedisDispatchClient(HostPort hostport) {
		return getRedisDispatchClient(hostport.toString());
	}

	@Override
	public ICommandClient getRedisDispatchClient(String hostport) {
		// Checked before the cache, so a cached client stays hidden while its host is blacklisted
		// and is returned again once onAdd clears the entry.
		if (blackList.contains(hostport)) {
			return null;
		}

		HostPort hostPort = HostPort.parse(hostport);

		if (!commandClients.containsKey(hostport)) {
			lock.lock();
			try {
				if (!commandClients.containsKey(hostport)) {
					hostPort.ping();
					RedisDispatchCommandHAClient commandClient = new RedisDispatchCommandHAClient(
							ListUtils.toList(HostPort.parse(hostport)),
							redisKeyPrefix, true);
					// Node removals and recoveries seen by the client's sharded DAO flow into
					// onRemove and onAdd here.
					commandClient.addNodeChangeListener(this);
					commandClients.put(hostport, commandClient);
				}
			} catch (Exception e) {
				// A failed ping or construction blacklists the host until onAdd removes it, so
				// lookups return null without retrying in the meantime.
				blackList.add(hostport);
				nodeAliveChecker.addNode(hostport);
				LogUtils.error(logger, e,
						"ICommandClient for reids node: {0} is unavailable.",
						hostport);
				return null;
			} finally {
				lock.unlock();
			}
		}

		return commandClients.get(hostport);
	}

	@Override
	public void onAdd(String addedNode) {
		// remove and add return whether the set changed, so only real transitions are logged.
		if (blackList.remove(addedNode)) {
			LogUtils.info(logger, "Redis node: {0} added.", addedNode);
		}
	}

	@Override
	public void onRemove(String removedNode) {
		if (blackList.add(removedNode)) {
			LogUtils.info(logger, "Redis node: {0} removed.", removedNode);
		}
	}
}
