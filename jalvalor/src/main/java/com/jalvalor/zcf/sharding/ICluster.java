/*
 * Contract for a cluster that keeps shards, routes a hash key to a shard or node, and holds node
 * change listeners.
 */
package com.jalvalor.zcf.sharding;

import com.jalvalor.zcf.manager.hash.listener.INodeChangeListener;

import java.util.List;

public interface ICluster<T extends INode> {
    public void addNodeChangeListener(INodeChangeListener listener);
    
    public List<INodeChangeListener> getNodeChangeListeners();
    
    public boolean addShard(IShard<T> shard);
    
    public T getNode(final String hashKey);
    
    public IShard<T> getShard(final String hashKey);
}
