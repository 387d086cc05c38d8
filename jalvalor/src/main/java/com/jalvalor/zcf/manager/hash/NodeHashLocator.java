/*
 * Routes keys to cluster nodes through a primary locator, and falls back to a standby locator for
 * nodes that ping checks mark dead. The constructor builds both locators for the chosen algorithm.
 * It then starts a NodeAliveChecker on the primary nodes only, with this object as listener, so
 * ping threads drive onAvailable and onUnavailable, which keep the blacklist. With autoRehash on
 * and no standby, those callbacks also add the node to or remove it from the primary locator and
 * pass the change to the cluster context's listeners.
 */
package com.jalvalor.zcf.manager.hash;

import com.jalvalor.zcf.manager.hash.listener.INodeAliveListener;
import com.jalvalor.zcf.manager.hash.listener.INodeChangeListener;
import com.jalvalor.zcf.sharding.ClusterContext;
import com.jalvalor.zcf.util.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * 集群pool内节点Hash定位器
 *
 */
public class NodeHashLocator implements IHashLocator, INodeAliveListener {
	private static Logger logger = Logger.getLogger(NodeHashLocator.class);
	
	/**
     * Hash定位器
     */
	private IHashLocator hashLocator;
	
	
	/**
     * 备用Hash节点定位器
     */
	private IHashLocator standbyHashLocator;

	/**
	 * Optional; while null, node changes reach no listener.
	 */
	private ClusterContext<?> clusterContext;
	/**
     * Hash算法类型
     */
	private HashAlgorithm hashAlg;	
	/**
     * 是否自动生成新的hash定位器，剔除宕机节点算法
     */
	private boolean autoRehash = false;
	
	private NodeAliveChecker nodeAliveChecker;
	
	/**
     * 不能存活的节点集合
     */
	private final Set<String> blackList = new CopyOnWriteArraySet<String>();

	public NodeHashLocator(Collection<String> nodes, Collection<String> standByNodes) {
		// Defaults to the mod hash with autoRehash off.
		this(nodes, standByNodes, HashAlgorithm.MOD);
	}
	
	public NodeHashLocator(Collection<String> nodes, Collection<String> standByNodes, HashAlgorithm hashAlg) {
		this(nodes, standByNodes, hashAlg, false);
	}
	
	public NodeHashLocator(Collection<String> nodes, Collection<String> standByNodes,
		HashAlgorithm hashAlg, boolean autoRehash) {
		if (nodes == null) {
			throw new NullPointerException("nodes");
		}
		
		this.hashAlg = hashAlg;
		this.autoRehash = autoRehash;
		switch (this.hashAlg) {
		case KETAMA_HASH:
			this.hashLocator = new KetamaHashLocator(new ArrayList<String>(nodes));
			// A standby exists only for a non-empty standby list; without one, a blacklisted node
			// is still returned unless autoRehash removed it.
			if(standByNodes != null && standByNodes.size() > 0) {
				this.standbyHashLocator = new KetamaHashLocator(new ArrayList<String>(standByNodes));
			}
			break;
		case MOD:
			this.hashLocator = new ModLocator(new ArrayList<String>(nodes));
			if(standByNodes != null && standByNodes.size() > 0) {
				this.standbyHashLocator =  new ModLocator(new ArrayList<String>(standByNodes));
			}
			break;
		default:
			// Only KETAMA_HASH and MOD are accepted here.
			throw new IllegalArgumentException("Unsupported Hash Algorithm: " + hashAlg);
		}
		LogUtils.info(logger,"NodeHashLocator initialized OK: {0}.", this);

		this.nodeAliveChecker = new NodeAliveChecker(nodes, this);
	}
	
	/**
     * 根据哈希值定位服务
     */
	@Override
	public String getNodeByKey(String hashKey) {
		String node = this.hashLocator.getNodeByKey(hashKey);
		// The standby hashes the same key over its own list: with primary A,B and standby S1,S2, a
		// key that lands on a dead A goes to whichever of S1,S2 it maps to there.
		if(blackList.contains(node) && this.standbyHashLocator != null) {
			return this.standbyHashLocator.getNodeByKey(hashKey);
		}
		return node;
	}

	@Override
	public void addNode(String node) {
		hashLocator.addNode(node);
		if(this.clusterContext != null) {
			for(INodeChangeListener nodeChangeListener: this.clusterContext.getNodeChangeListeners()) {
				nodeChangeListener.onAdd(node);
			}
		}
	}

	@Override
	public void removeNode(String node) {
		hashLocator.removeNode(node);
		if(this.clusterContext != null) {
			for(INodeChangeListener nodeChangeListener: this.clusterContext.getNodeChangeListeners()) {
				nodeChangeListener.onRemove(node);
			}
		}
	}

	@Override
	public void updateNodes(List<String> nodes) {
		hashLocator.updateNodes(nodes);
		// The old checker is stopped first, which can block up to five seconds, so nodes no longer
		// listed stop being pinged.
		this.nodeAliveChecker.shutdown();
		this.nodeAliveChecker = new NodeAliveChecker(nodes, this);
	}
	
	@Override
	public void onAvailable(String node) {
		LogUtils.info(logger,"NodeAliveListener Notify - Available host: {0}.", node);
		blackList.remove(node);
		// Rehashing runs only without a standby, because with a standby the blacklist alone
		// reroutes keys.
		if(this.autoRehash && this.standbyHashLocator == null) {
			this.addNode(node);
		}
	}

	@Override
	public void onUnavailable(String node) {
		LogUtils.info(logger,"NodeAliveListener Notify - Unavailable host: {0}.", node);
		blackList.add(node);
		if(this.autoRehash && this.standbyHashLocator == null) {
			this.removeNode(node);
		}
	}
	
	public NodeHashLocator setAutoRehash(boolean autoRehash) {
		this.autoRehash = autoRehash;
		return this;
	}

	public void setClusterContext(ClusterContext<?> clusterContext) {
		this.clusterContext = clusterContext;
	}
	
	public void stop() {
		this.nodeAliveChecker.shutdown();
	}
	
	@Override
	public String toString() {
		return "NodeHashLocator [hashLocator=" + hashLocator + ", standbyHashLocator="
				+ standbyHashLocator + ", autoRehash=" + autoRehash
				+ ", hashAlg=" + hashAlg + "]";
	}

}
