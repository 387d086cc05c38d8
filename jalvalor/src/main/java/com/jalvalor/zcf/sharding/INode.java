package com.jalvalor.zcf.sharding;

/**
 * A node addressed by host and port that can report whether it is alive.
 */
public interface INode {

    /**
     * @return format specified in HostPort#toString()
     */
    public String getHostPort();

    /**
     * @return whether the node is alive
     */
    public boolean ping();
}
