/*
 * Node that holds only a host and port; ping() reports reachability.
 */
package com.jalvalor.zcf.sharding;

import com.jalvalor.zcf.util.HostPort;

/**
 * Node which only support two methods: {@link #getHostPort()} and {@link #ping()}
 *
 */
public class PingNode implements INode {
    private HostPort hostPort;
    
    public PingNode(HostPort hostport) {
        this.hostPort = hostport;
    }
    
    public PingNode(String host, int port) {
        this.hostPort = new HostPort(host, port);
    }
    
    @Override
    public String getHostPort() {
        return hostPort.toString();
    }

    @Override
    public boolean ping() {
        // Any exception from the ping, checked or unchecked, is turned into false, so callers get
        // a plain up-or-down answer.
        try {
            hostPort.ping();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "PingNode [hostPort=" + hostPort + "]";
    }

}
