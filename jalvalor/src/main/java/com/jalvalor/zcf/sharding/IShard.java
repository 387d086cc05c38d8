package com.jalvalor.zcf.sharding;

import java.util.List;

/**
 * Contract for a shard: route a key to a node, list nodes, report range.
 */
public interface IShard<T extends INode> {
        
    public T getNode(final String hashKey);
    
    public List<T> getNodes();
    
    public AddressingRange getRange();
}
