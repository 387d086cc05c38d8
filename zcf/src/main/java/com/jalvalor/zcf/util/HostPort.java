/*
 * Value type for a host and port, with equality, hashing and "host:port" text, so it works as a
 * map key or set element. parse reads the text form, and parseTemplate builds numbered hosts with
 * consecutive ports. ping checks reachability by opening a TCP connection with a one-second
 * timeout.
 */
package com.jalvalor.zcf.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * 主机与端口
 */
public class HostPort {

    private static final int PING_TIMEOUT = 1000;

    private String host;

    private int port;

    public HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * @param hostport host:port
     */
    public static HostPort parse(String hostport) {
        // A string without ':' throws ArrayIndexOutOfBoundsException and a non-numeric port throws
        // NumberFormatException; anything after a second ':' is ignored.
        String[] hp = hostport.trim().split(":");
        return new HostPort(hp[0], Integer.parseInt(hp[1]));
    }

    /**
     * @param hostTemplate 节点 DOMAIN 模版, {0} 为节点序号
     * @param startPort    起始 PORT, 每个节点递增
     * @param count        主机个数
     */
    public static List<HostPort> parseTemplate(String hostTemplate, int startPort, int count) {
        List<HostPort> hostports = new ArrayList<HostPort>();
        for (int i = 0; i < count; i++) {
            // E.g. template "node{0}", start 7000 and count 3 give node0:7000, node1:7001 and
            // node2:7002; a count of 0 or less gives an empty list.
            hostports.add(new HostPort(StringUtils.format(hostTemplate, i), startPort + i));
        }
        return hostports;
    }

    public static List<String> toString(List<HostPort> hostports) {
        if (hostports == null) {
            // A null input gives null rather than an empty list.
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (HostPort hostport : hostports) {
            list.add(hostport.toString());
        }
        return list;
    }

    /**
     * 连接不上时抛出异常
     */
    public void ping() throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), PING_TIMEOUT);
        } finally {
            // The socket is closed whether connect succeeded or threw, so ping never leaves a
            // connection open.
            socket.close();
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HostPort)) return false;
        HostPort that = (HostPort) o;
        return port == that.port && host.equals(that.host);
    }

    @Override
    public int hashCode() {
        return 31 * host.hashCode() + port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
