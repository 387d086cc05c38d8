/*
 * Spreads commands over Redis-backed queues, with one list of cmdqKeyCount queues for each node of
 * a sharded Redis DAO, and keeps dispatching when nodes drop out. The constructor builds every
 * list up front and records each list with its node's position. sendCommand picks a list, and then
 * a queue inside it, from the command's hash code. Node-change callbacks from the DAO take lists
 * out of the available set or put them back, and then pass the event on to one optional downstream
 * listener.
 */
package com.jalvalor.zcf.command.client;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.command.queue.CommandRedisQueueFactory;
import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.dao.redis.IShardedRedisDao;
import com.jalvalor.zcf.dao.redis.ShardedRedisDao;
import com.jalvalor.zcf.manager.hash.HashAlgorithm;
import com.jalvalor.zcf.manager.hash.listener.INodeChangeListener;
import com.jalvalor.zcf.queue.IQueue;
import com.jalvalor.zcf.queue.factory.IQueueFactory;
import com.jalvalor.zcf.reflection.TimeLoggerProxy;
import com.jalvalor.zcf.util.HostPort;
import com.jalvalor.zcf.util.IpUtils;
import com.jalvalor.zcf.util.ListUtils;
import com.jalvalor.zcf.util.LogUtils;
import com.jalvalor.zcf.util.Pair;
import com.jalvalor.zcf.util.counter.McfCounterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class RedisDispatchCommandHAClient implements ICommandClient,
		INodeChangeListener {
	private static Logger logger = Logger
			.getLogger(RedisDispatchCommandHAClient.class);
	
	private IShardedRedisDao cmdqShardedRedisDao;
	private int cmdqKeyCount;
	private INodeChangeListener listener;
	
	/**
	 * Every list ever built, keyed by the node's host:port, together with the position it had at
	 * construction so that onAdd can put it back in the same place.
	 */
	private Map<String, Pair<List<IQueue<Command>>, Integer>> allRedisQueues = new HashMap<String, Pair<List<IQueue<Command>>,Integer>>();
	/**
	 * Lists currently used for dispatch; copy-on-write so sendCommand can read while node
	 * callbacks add or remove entries.
	 */
	private List<List<IQueue<Command>>> availableRedisQueues = new CopyOnWriteArrayList<List<IQueue<Command>>>();
	
	public RedisDispatchCommandHAClient(HostPort hostport, String cmdqKeyPrefix) {
		this(ListUtils.toList(hostport), cmdqKeyPrefix);
	}
	
	public RedisDispatchCommandHAClient(List<HostPort> hostports, String cmdqKeyPrefix) {
		this(hostports, cmdqKeyPrefix, true);
	}
	
	public RedisDispatchCommandHAClient(List<HostPort> hostports, String cmdqKeyPrefix, boolean autoRehash) {
		this((IShardedRedisDao) new TimeLoggerProxy(15L, McfCounterManager.cmdcTimeCounter, McfCounterManager.cmdcCounter).bind(new ShardedRedisDao(hostports, null, HashAlgorithm.MOD, autoRehash), IShardedRedisDao.class),
				cmdqKeyPrefix,
				100);
	}
	
	public RedisDispatchCommandHAClient(IShardedRedisDao cmdqRedisDao, String cmdqKeyPrefix) {
		this(cmdqRedisDao, cmdqKeyPrefix, 100);
	}
	
	private RedisDispatchCommandHAClient(IShardedRedisDao cmdqShardedRedisDao, String cmdqKeyPrefix, int cmdqKeyCount) {
		// Registered before the maps are filled, so a callback arriving during construction finds
		// no known node and, with listener still null, does nothing.
		cmdqShardedRedisDao.addNodeChangeListener(this);
		
		this.cmdqShardedRedisDao = cmdqShardedRedisDao;
		this.cmdqKeyCount = cmdqKeyCount;
		
		List<IRedisDao> redisDaos = cmdqShardedRedisDao.getAllRedisDao();
		
		for (int index = 0 ; index < redisDaos.size(); index++) {
			IRedisDao redisDao = redisDaos.get(index);
			
			List<IQueue<Command>> queues = new ArrayList<IQueue<Command>>();
			IQueueFactory<Command> queueFactory = new CommandRedisQueueFactory(redisDao, cmdqKeyPrefix);
			// Queue names are the decimal strings "0" up to cmdqKeyCount-1, each passed to the
			// factory with the shared prefix; the public constructors fix the count at 100.
			for (int i = 0; i < cmdqKeyCount; i++) {
				queues.add(queueFactory.create("" + i));
			}
			
			Pair<List<IQueue<Command>>, Integer> pair = new Pair<List<IQueue<Command>>, Integer>(queues, index);
			allRedisQueues .put(redisDao.getHostPort(), pair);
			availableRedisQueues.add(queues);
		}
		
		LogUtils.info(logger, "Initialize RedisDispatchCommandHAClient with {0} redis queue lists.", availableRedisQueues.size());
	}

	public void addNodeChangeListener(INodeChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void destroyClient() { }
	
	public int getCmdqKeyCount() {
		return cmdqKeyCount;
	}
	
	public String getSessionHostByKey(String key) {
		// Resolves the host through the sharded DAO's own key routing, not through the queue lists
		// used by sendCommand.
		return cmdqShardedRedisDao.getRedisDao(key).getHostport().toString();
	}
	
	@Override
	public boolean sendCommand(Command cmd) {
		cmd.setSource(IpUtils.IP_LAN);
		int hashCode = cmd.hashCode();
		
		List<IQueue<Command>> queues = null;
		
		try {
			if (availableRedisQueues.size() == 0) {
				throw new IllegalStateException("There are no available redis queues!");
			}
			
			// Example: with three available lists and hash code 1234, the list is 1234 % 3 = 1 and
			// the queue is 1234 % 100 = 34 of that list.
			int redisNum = hashCode % availableRedisQueues.size();
			queues = availableRedisQueues.get(redisNum);
		} catch (Throwable t) {
			LogUtils.error(logger, "SendCommand error! Unavailable redis queue found in {0}, error message: {1}.", cmdqShardedRedisDao, t.getMessage());
			return false;
		}
		
		int queueNum = hashCode % queues.size();
		IQueue<Command> queue = queues.get(queueNum);

		return queue.add(cmd);
	}

	@Override
	public Response sendCommandWithResponse(Command cmd) {
		throw new UnsupportedOperationException("RedisDispatchCommandHAClient doesn't support sendCommandWithResponse.");
	}

	@Override
	public boolean sendHashCommand(String hashKey, Command cmd) {
		// The thread is set to hashKey before dispatch, so placement uses cmd.hashCode() as it is
		// after that change.
		cmd.setThread(hashKey);
		return sendCommand(cmd);
	}

	@Override
	public void onAdd(String addedNode) {
		// An unknown node gets no queues restored, but the event is still forwarded below.
		if (allRedisQueues.containsKey(addedNode)) {
			List<IQueue<Command>> targetQueues = allRedisQueues.get(addedNode).left;
			int index = allRedisQueues.get(addedNode).right;
			
			if (!availableRedisQueues.contains(targetQueues)) {
				// The saved position is reused while it still fits. For example, with nodes 0, 1
				// and 2 and node 1 down, the list is [q0, q2], and recovery inserts at 1 to give
				// [q0, q1, q2]; otherwise the list is appended at the end.
				if (index < availableRedisQueues.size()) {
					availableRedisQueues.add(index, targetQueues);
				} else {
					availableRedisQueues.add(targetQueues);
				}
				
				LogUtils.info(logger, "Redis queues for node: {0} recovered.", addedNode);
			}
		}
		
		if (listener != null) {
			listener.onAdd(addedNode);
		}
	}

	@Override
	public void onRemove(String removedNode) {
		// Unlike onAdd, an event for a node this client never built queues for is not forwarded to
		// the listener.
		if (!allRedisQueues.containsKey(removedNode)) {
			return;
		}
		
		List<IQueue<Command>> targetQueues = allRedisQueues.get(removedNode).left;
		
		// The contains check keeps a repeated removal event from logging a second time.
		if (availableRedisQueues.contains(targetQueues)) {
			availableRedisQueues.remove(targetQueues);
			
			LogUtils.info(logger, "Redis queues for node: {0} removed.", removedNode);
		}
		
		if (listener != null) {
			listener.onRemove(removedNode);
		}
	}
}
