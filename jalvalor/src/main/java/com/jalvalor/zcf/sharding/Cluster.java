/*
 * Routes numeric hash keys to shards by addressing range, then asks the chosen shard for a node.
 * Shards are stored in a map keyed by their range; addShard refuses ranges that collide with ones
 * already held and records the shard whose range contains 0 as the fallback. The constructor
 * creates a ClusterContext pointing back at this cluster, which subclasses hand to their shards
 * and which stores node change listeners.
 */
package com.jalvalor.zcf.sharding;

import com.jalvalor.zcf.manager.hash.listener.INodeChangeListener;
import com.jalvalor.zcf.sharding.redis.RedisCluster;
import com.jalvalor.zcf.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Cluster<T extends INode> implements ICluster<T> {
	private static final Logger logger = Logger.getLogger(RedisCluster.class);

    protected ClusterContext<T> clusterContext;
    
    private Map<AddressingRange, IShard<T>> shards = new HashMap<AddressingRange, IShard<T>>();
    private IShard<T> defaultShard;
    
    public Cluster() {
        // Runs before any subclass constructor body, so subclasses can pass clusterContext to the
        // shards they build.
        clusterContext = new ClusterContext<T>(this);
    }
    
    @Override
    public void addNodeChangeListener(INodeChangeListener listener) {
        clusterContext.addNodeChangeListener(listener);
        
        LogUtils.info(logger, "Register node change listener: {0} OK.", listener);
    }
    
    @Override
    public synchronized boolean addShard(IShard<T> shard) {
        // check range, should not overlap others
        AddressingRange range = shard.getRange();
        for (AddressingRange ar : shards.keySet()) {
            // Three tests catch overlap: an existing range holds the new start or the new end
            // minus one, or the new range holds an existing start; the last catches a new range
            // that surrounds an existing one.
            if (ar.contains(range.start) || ar.contains(range.end - 1) || range.contains(ar.start)) {
                return false;
            }
        }
        
        shards.put(range, shard);
        // The shard whose range contains 0 becomes the fallback used by getShard when no range
        // matches.
        if (range.contains(0)) {
            defaultShard = shard;
        }
        
        return true;
    }

    @Override
    public T getNode(final String hashKey) {
        IShard<T> shard = getShard(hashKey);
        // Reached when no range matches and no fallback shard was ever set.
        if (shard == null) {            
            throw new IllegalArgumentException("No shard found for hashKey: " + hashKey);
        }
        
        return shard.getNode(hashKey);
    }
    
    @Override
    public List<INodeChangeListener> getNodeChangeListeners() {
        return clusterContext.getNodeChangeListeners();
    }
    
    public int getNodeCount() {
        int count = 0;
        for (IShard<T> shard : shards.values()) {
            // Counts primary nodes as each shard returns them; for a lazy shard, calling
            // getNodes() may trigger its setup.
            count += shard.getNodes().size();
        }
        return count;
    }

    public List<T> getNodes() {
        List<T> list = new ArrayList<T>();
        for (IShard<T> shard : shards.values()) {
            for (T node : shard.getNodes()) {
                if (node == null) {
                    // Fails on the first null node, before any list is returned.
                    throw new NullPointerException("Null node found in cluster: " + this);
                }
                list.add(node);
            }
        }
        return Collections.<T>unmodifiableList(list);
    }

    
    @Override
    public IShard<T> getShard(final String hashKey) {
        // The key must parse as a decimal long, otherwise Long.valueOf throws
        // NumberFormatException; the sign is dropped, so "-42" and "42" both route as 42.
        long key = Math.abs(Long.valueOf(hashKey));
        // Linear scan over every range; with overlaps rejected by addShard, at most one range
        // should match a key.
        for (AddressingRange ar : shards.keySet()) {
            if (ar.contains(key)) {
                return shards.get(ar);
            }
        }
        
        // no shard found, using default shard
        return defaultShard;
    }
    
    @Override
    public String toString() {
        return "Cluster [shards=" + shards + ", clusterContext="
                + clusterContext + "]";
    }
}
