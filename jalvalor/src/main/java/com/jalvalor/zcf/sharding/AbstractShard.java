/*
 * Base state and node registration shared by shard types that hold nodes of type T. Subclasses set
 * the id, addressing range, count and node locator; addNode fills both the ordered node lists and
 * a map from host-port string to node, which subclasses use to resolve locator results.
 */
package com.jalvalor.zcf.sharding;

import com.jalvalor.zcf.manager.hash.NodeHashLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractShard<T extends INode> implements IShard<T> {
    protected static final String DEFAULT_SHARD_NAME = "default";
    /**
     * The default range runs from zero up to Long.MAX_VALUE.
     */
    protected static final long DEFAULT_START = 0l;
    protected static final long DEFAULT_END = Long.MAX_VALUE;
    
    protected String id = DEFAULT_SHARD_NAME;
    
    protected AddressingRange addressingRange;
    
    protected int count;
    
    protected NodeHashLocator nodeLocator;
    
    protected ClusterContext<T> clusterContext;
    
    /**
     * Only primary nodes in insertion order; standby nodes go to slaveNodes, so a slave's index
     * lines up with its primary only if every primary has one.
     */
    protected List<T> nodes = new ArrayList<T>();
    protected List<T> slaveNodes = new ArrayList<T>();
    
    /**
     * Keyed by getHostPort(), holding primaries and slaves alike; a duplicate host-port replaces
     * the earlier map entry while both stay in the lists.
     */
    protected Map<String, T> nodeMap = new HashMap<String, T>();
    
    public AbstractShard(ClusterContext<T> clusterContext) {
        this.clusterContext = clusterContext;
    }
    
    public void addNode(T node) {
        this.addNode(node, null);
    }
    
    /**
     * Synchronized so concurrent registrations keep the lists and map consistent; a null slave
     * registers the primary alone.
     */
    public synchronized void addNode(T node, T slaveNode) {
        nodes.add(node);
        nodeMap.put(node.getHostPort(), node);
        if (slaveNode != null) {
            slaveNodes.add(slaveNode);
            nodeMap.put(slaveNode.getHostPort(), slaveNode);
        }
    }

    public ClusterContext<T> getClusterContext() {
        return clusterContext;
    }

    public int getCount() {
        return count;
    }
    
    public String getId() {
        return id;
    }

    @Override
    public AddressingRange getRange() {
        return addressingRange;
    }

    @Override
    public String toString() {
        return "AbstractShard [id=" + id + ", addressingRange="
                + addressingRange + ", count=" + count + ", nodeLocator="
                + nodeLocator + "]";
    }
}
