/*
 * Pings host:port nodes once a second on a two-thread scheduler and tells a listener when a node
 * goes down or comes back. Each node gets its own task with its own failure counter: three
 * failures in a row report the node as gone, and the first success after any failure reports it as
 * back. A JVM shutdown hook registered at construction stops the scheduler; a direct call to
 * shutdown also removes that hook.
 */
package com.jalvalor.zcf.manager.hash;

import com.jalvalor.zcf.manager.hash.listener.INodeAliveListener;
import com.jalvalor.zcf.manager.hash.listener.INodeChangeListener;
import com.jalvalor.zcf.util.AttenuationTimer;
import com.jalvalor.zcf.util.HostPort;
import com.jalvalor.zcf.util.LogUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 节点存活检查器
 *
 */
public class NodeAliveChecker {
	
	private static Logger logger = Logger.getLogger(NodeAliveChecker.class);
	private Set<String> nodes = new HashSet<String>();

	private ScheduledExecutorService checkExecutor = Executors.newScheduledThreadPool(2);

	/**
	 * Limits how often ping failures for the same node are logged; reset once the node answers
	 * again.
	 */
	private AttenuationTimer<String> attenuationTimer = new AttenuationTimer<String>();


	private INodeAliveListener nodeAliveListener;

	private INodeChangeListener nodeChangeListener;

	private Thread shutdownHook;

	public NodeAliveChecker(INodeChangeListener nodeChangeListener) {
		this.nodeChangeListener = nodeChangeListener;
		start();
	}

	public NodeAliveChecker(Collection<String> nodes, INodeAliveListener nodeAliveListener) {
		this.nodes.addAll(nodes);
		this.nodeAliveListener = nodeAliveListener;
		start();
	}

	public NodeAliveChecker(Collection<String> nodes, INodeChangeListener nodeChangeListener) {
		this.nodes.addAll(nodes);
		this.nodeChangeListener = nodeChangeListener;
		start();
	}

	/**
	 * Only a node not already in the set gets a ping task, so repeated adds don't start duplicate
	 * pings.
	 */
	public synchronized void addNode(String node) {
		if(nodes.add(node)) {
			schedulePingTask(node);
			LogUtils.info(logger,"NodeAliveChecker started for node: {0}.", node);
		}
	}
	public synchronized void shutdown() {
		try {
			if (checkExecutor != null) {
				checkExecutor.shutdown();
				// Waits up to five seconds for running pings, then cancels whatever is left.
				checkExecutor.awaitTermination(5000, TimeUnit.MILLISECONDS);
				checkExecutor.shutdownNow();
			}
			LogUtils.info(logger,"NodeAliveChecker {0} shut down OK.", this);
			// Throws IllegalStateException when the JVM is already stopping, which is the case
			// when the hook itself calls shutdown.
			Runtime.getRuntime().removeShutdownHook(shutdownHook);

		} catch (InterruptedException e) {
			//ignore
			e.printStackTrace();
		} catch (IllegalStateException e) {
			// JVM 停止中, 钩子无需移除
		}
	}
	private void schedulePingTask(final String node) {
		checkExecutor.scheduleWithFixedDelay(new Runnable() {
			private volatile int retry = 0;
			public void run() {
				try {
					HostPort.parse(node).ping();
					// A nonzero count means earlier pings failed; even a single failure makes this
					// success fire the available callbacks, though unavailable never fired.
					if(retry != 0) {
						retry = 0;
						attenuationTimer.reset(node);//reset
						if(nodeAliveListener != null) {
							nodeAliveListener.onAvailable(node);
						}
						if(nodeChangeListener != null) {
							nodeChangeListener.onAdd(node);
						}
					}
				} catch (Throwable t) {
					if(attenuationTimer.isOnTime(node)) {
						LogUtils.error(logger,"Ping host: {0} failed.",node);
					}
					// Fires only on the third failure in a row; later failures push the count past
					// 3, so listeners hear once per outage.
					if((++retry) == 3) {
						if(nodeAliveListener != null) {
							nodeAliveListener.onUnavailable(node);
						}
						if(nodeChangeListener != null) {
							nodeChangeListener.onRemove(node);
						}
					}
				}
			}
		}, 1000, 1000, TimeUnit.MILLISECONDS);
	}

	private void start() {
		shutdownHook = new Thread() {//注册到JVM停止
			public void run() {
				shutdown();
			};
		};
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		// With no nodes only the hook is registered; addNode starts pings later.
		if(nodes.isEmpty()) return;
		for(String node: nodes) {
			schedulePingTask(node);
		}
		LogUtils.info(logger,"NodeAliveChecker started for nodes: {0}.",nodes);
	}
	
}
