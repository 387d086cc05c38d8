package com.jalvalor.zcf.server;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.client.*;
import com.jalvalor.zcf.command.client.factory.CommandClientFactory;
import com.jalvalor.zcf.command.executor.SimpleCommandExecutor;
import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.dao.redis.factory.RedisDaoFactory;
import com.jalvalor.zcf.util.HostPort;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.CopyOnWriteArraySet;

import static org.junit.Assert.*;

public class RedisQueueServerTest {

    /**
     * The node order used by every client and server in this test.
     */
    static final List<HostPort> BOTH = Arrays.asList(HostPort.parse("127.0.0.1:6379"), HostPort.parse("127.0.0.1:6380"));

    static Command cmd(String n) {
        return new Command("h6_j5").setParam("n", n);
    }

    // each client's commands reach the handler through Redis lists served by QueueServers
    @Test
    public void clientsReachHandler() throws Exception {
        Set<String> got = new CopyOnWriteArraySet<String>();
        SimpleCommandExecutor executor = new SimpleCommandExecutor();
        // Every expected entry ends in "true", so each handled command must carry an s parameter.
        executor.registerHandler("h6_j5", cmd -> got.add(cmd.getStringParam("n") + (cmd.getStringParam("s") != null)));
        // serves on both Redis servers the 100 keys of the dispatch clients and the RedisCommandClient's main key
        AbstractRedisQueueServers servers = new AbstractRedisQueueServers() {
            protected void before() {}
            protected void after() {}
            protected String getServerName() { return "h6"; }
            protected List<IRedisDao> getQueueDaos() {
                return Arrays.asList(RedisDaoFactory.getRedisDao(BOTH.get(0), null), RedisDaoFactory.getRedisDao(BOTH.get(1), null));
            }
            protected List<ServerConfig> getServerParamBeans() {
                List<ServerConfig> beans = new ArrayList<ServerConfig>();
                // "i <= 100" gives 101 configs: 0 to 99 are the dispatch keys, and 100 is the main
                // key "_cmdq_h6_test_main".
                for (int i = 0; i <= 100; i++) {
                    beans.add(new ServerConfig());
                    beans.get(i).setThreadNum(1);
                    beans.get(i).setExecutor(executor);
                    beans.get(i).setRedisKey(i < 100 ? "h6_test_cmdq_" + i : "_cmdq_h6_test_main");
                }
                return beans;
            }
        };

        RedisCommandClient redis = new RedisCommandClient(BOTH).setRedisMainKey("h6_test");
        assertTrue(redis.sendHashCommand("42", cmd("r42")));
        assertTrue(redis.sendCommand(cmd("r")));
        // The servers are not running yet, so the hashed command is still waiting in the main list
        // on the node that getSessionHostByKey names.
        HostPort node = HostPort.parse(redis.getSessionHostByKey("42"));
        Jedis jedis = new Jedis(node.getHost(), node.getPort());
        assertTrue(jedis.lrange("_cmdq_h6_test_main", 0, -1).toString().contains("\"r42\""));
        jedis.close();

        servers.start();
        try {
            // 101 configs on each of the 2 daos give 202 queue servers.
            assertEquals(202, servers.queueServers.size());
            RedisDispatchCommandClient dispatch = new RedisDispatchCommandClient(BOTH, "h6_test_cmdq_");
            // "polygenelubricants".hashCode() is Integer.MIN_VALUE: the queue index must stay valid
            for (String key : new String[]{"1", "2", "polygenelubricants"}) {
                assertTrue(dispatch.sendHashCommand(key, cmd("d" + key)));
            }
            assertTrue(dispatch.sendCommand(cmd("d")));
            CommandClientFactory factory = new CommandClientFactory("h6_test_cmdq_");
            // A factory client tied to one node, the second Redis.
            assertTrue(factory.getRedisDispatchClient(BOTH.get(1)).sendHashCommand("9", cmd("f")));
            ServerSocket free = new ServerSocket(0);
            free.close();
            // Nothing listens on the freed port, so the factory is expected to return null.
            assertNull(factory.getRedisDispatchClient("127.0.0.1:" + free.getLocalPort()));

            // Waits up to 160 × 50 ms = 8 s for all seven commands.
            for (int i = 0; i < 160 && got.size() < 7; i++) {
                Thread.sleep(50);
            }
            assertEquals(new HashSet<String>(Arrays.asList("r42true", "rtrue", "d1true", "d2true",
                    "dpolygenelubricantstrue", "dtrue", "ftrue")), got);
        } finally {
            // Each queue server is stopped even when an assertion fails.
            for (IServer server : servers.queueServers) {
                server.stop();
            }
        }
    }
}
