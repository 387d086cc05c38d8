/*
 * Per-cluster holder that links back to its cluster and keeps the list of node change listeners.
 * The list is created on first access and returned directly, so callers that add to it change the
 * context's own list.
 */
package com.jalvalor.zcf.sharding;

import com.jalvalor.zcf.manager.hash.listener.INodeChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Context must contain cluster
 * Context may contain others
 *
 */
public class ClusterContext<T extends INode> {
    private Cluster<T> cluster;
    
    private List<INodeChangeListener> nodeChangeListeners;
    
    public ClusterContext(Cluster<T> cluster) {
        this.cluster = cluster;
    }
    
    public void addNodeChangeListener(INodeChangeListener listener) {
        getNodeChangeListeners().add(listener);
    }

    
    public Cluster<T> getCluster() {
        return cluster;
    }

    
    public List<INodeChangeListener> getNodeChangeListeners() {
        // Created lazily, so a context with no listeners allocates no list.
        if (nodeChangeListeners == null) {
            this.nodeChangeListeners = new ArrayList<INodeChangeListener>();
        }
        return nodeChangeListeners;
    }
}
