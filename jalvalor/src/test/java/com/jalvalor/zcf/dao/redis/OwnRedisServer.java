package com.jalvalor.zcf.dao.redis;

import redis.clients.jedis.Jedis;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * A redis-server of a test's own on a free port of 127.0.0.1: the only Redis a test may stop.
 */
public class OwnRedisServer {

    public final int port;

    private Process process;

    public OwnRedisServer() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        port = socket.getLocalPort();
        socket.close();
    }

    public String hostPort() {
        return "127.0.0.1:" + port;
    }

    /** starts (or starts again) the server and waits until it answers */
    public OwnRedisServer start() throws Exception {
        // With --save "" and --appendonly no the server writes no data files. Output goes to
        // /dev/null, so an unread pipe can never fill and block it.
        process = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", String.valueOf(port),
                "--save", "", "--appendonly", "no").redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        // Pings every 100 ms. After 51 failed tries (about 5 s) the last connection error is
        // thrown.
        for (int i = 0; ; i++) {
            try {
                Jedis jedis = new Jedis("127.0.0.1", port);
                jedis.ping();
                jedis.close();
                return this;
            } catch (Exception e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Waits for the process to exit, so a later start() can bind the same port again.
     */
    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
