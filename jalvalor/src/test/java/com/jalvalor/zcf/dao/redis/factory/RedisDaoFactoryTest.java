package com.jalvalor.zcf.dao.redis.factory;

import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.dao.redis.IShardedRedisDao;
import com.jalvalor.zcf.dao.redis.OwnRedisServer;
import com.jalvalor.zcf.manager.hash.HashAlgorithm;
import com.jalvalor.zcf.util.HostPort;
import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class RedisDaoFactoryTest {

    // 属性文件中的集群按键的数值范围落到分片, 节点按名称读写 (立即与延迟连接)
    @Test
    public void propertiesClustersSplitKeysByRange() throws Exception {
        RedisDaoFactory.loadProperties("h7_redis.properties");
        IShardedRedisDao cluster = RedisDaoFactory.getShardedRedisDaoByName("redis_cluster_h7");
        // [0, 1000) 在 6379, [1000, 2000) 在 6380, 范围外归含 0 的默认分片
        String[] hashKeys = {"0", "999", "1000", "1999", "-1500", "2000"};
        int[] ports = {6379, 6379, 6380, 6380, 6380, 6379};
        for (int i = 0; i < hashKeys.length; i++) {
            String key = "h7_test_range_" + hashKeys[i];
            // Cleared on both servers so a leftover from an earlier run cannot satisfy or break
            // the checks.
            del(key);
            cluster.rpush(hashKeys[i], key, "v");
            assertEquals(key, Arrays.asList("v"), lrange(ports[i], key));
            // 6379 + 6380 - port gives the other server, for example 12759 - 6379 = 6380, where
            // the key must be absent.
            assertEquals(key, 0, lrange(6379 + 6380 - ports[i], key).size());
        }
        assertEquals("127.0.0.1:6380", RedisDaoFactory.getRedisDaoByName("redis_node_h7lazy").getHostPort());
        assertEquals("127.0.0.1:6379", RedisDaoFactory.getRedisDaoByName("redis_node_h7main").getHostPort());
    }

    // loadPropertiesLazy 加载时不连接, 节点与分片在首次使用时才连接
    @Test
    public void lazyLoadConnectsOnFirstUse() throws Exception {
        // Built but not started: only a free port is picked, so the first lazy connection finds
        // nothing listening.
        OwnRedisServer server = new OwnRedisServer();
        File file = File.createTempFile("h7_lazy", ".properties");
        file.deleteOnExit();
        // Every P is replaced with that port, so the node and the one-shard cluster covering 0 to
        // 100 both point at it.
        Files.write(file.toPath(), ("config_h7q.maxActive=8\nredis_node_h7q.host=127.0.0.1\nredis_node_h7q.port=P\n"
                + "redis_node_h7q.config=config_h7q\nredis_cluster_h7q_0.start=0\nredis_cluster_h7q_0.end=100\n"
                + "redis_cluster_h7q_0.count=1\nredis_cluster_h7q_0.host=127.0.0.1\nredis_cluster_h7q_0.port=P\n"
                + "redis_cluster_h7q_0.config=config_h7q\n").replace("P", String.valueOf(server.port)).getBytes());
        RedisDaoFactory.loadPropertiesLazy(file.getPath());
        assertNull(RedisDaoFactory.getRedisDaoByName("redis_node_h7q")); // 首次连接失败, 配置仍留待下次
        server.start();
        try {
            RedisDaoFactory.getRedisDaoByName("redis_node_h7q").rpush("h7_test_q", "a");
            // Key "5" lies in the shard's range 0 to 100, so both writes land in the same list, in
            // the order a then b.
            RedisDaoFactory.getShardedRedisDaoByName("redis_cluster_h7q").rpush("5", "h7_test_q", "b");
            assertEquals(Arrays.asList("a", "b"), lrange(server.port, "h7_test_q"));
        } finally {
            server.stop();
        }
    }

    // 节点名称组成的分片: 取模按键的数值选节点
    @Test
    public void shardedByNames() throws Exception {
        RedisDaoFactory.loadProperties("h7_redis.properties");
        IShardedRedisDao dao = RedisDaoFactory.getShardedRedisDaoByNames(Arrays.asList("redis_node_h7main", "redis_node_h7lazy"), false);
        assertEquals(2, dao.getAllRedisDao().size());
        // With two nodes, key 10 is expected on the first node and -11 on the second.
        assertEquals("127.0.0.1:6379", dao.getRedisDao("10").getHostPort());
        assertEquals("127.0.0.1:6380", dao.getRedisDao("-11").getHostPort());
    }

    // 主节点存活时键在主节点, 主节点被拉黑后转到它的备用节点
    @Test
    public void standbyTakesKeysOnceMasterIsDown() throws Exception {
        OwnRedisServer master = new OwnRedisServer().start();
        try {
            IShardedRedisDao dao = RedisDaoFactory.getShardedRedisDao(Arrays.asList(HostPort.parse(master.hostPort())),
                    Arrays.asList(new HostPort("127.0.0.1", 6379)), HashAlgorithm.MOD);
            // Cleared first so that the standby list later holds only the value written after the
            // failover.
            redis(6379, j -> j.del("h7_test_standby"));
            assertEquals(master.hostPort(), dao.getRedisDao("7").getHostPort());
            dao.rpush("7", "h7_test_standby", "m");
            assertEquals(Arrays.asList("m"), lrange(master.port, "h7_test_standby"));
            master.stop();
            // Polls every 100 ms for up to 8 seconds until key 7 maps to the standby.
            long deadline = System.currentTimeMillis() + 8000;
            while (!"127.0.0.1:6379".equals(dao.getRedisDao("7").getHostPort()) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            dao.rpush("7", "h7_test_standby", "s");
            assertEquals(Arrays.asList("s"), lrange(6379, "h7_test_standby"));
        } finally {
            master.stop();
        }
    }

    // 无人应答的端口得到 null, 日志按衰减节流; 重连重试后放弃
    @Test
    public void deadPortGivesNullAndReconnectGivesUp() throws Exception {
        final List<String> logs = new CopyOnWriteArrayList<String>();
        // Captures every rendered message the factory logs, so the number of times each message
        // appears can be counted.
        WriterAppender appender = new WriterAppender() {
            public void append(LoggingEvent event) {
                logs.add(event.getRenderedMessage());
            }
        };
        Logger.getLogger(RedisDaoFactory.class).addAppender(appender);
        try {
            // A port that was free a moment ago, so nothing is expected to answer there.
            HostPort dead = new HostPort("127.0.0.1", freePort());
            assertNull(RedisDaoFactory.getRedisDao(dead, null));
            assertNull(RedisDaoFactory.getRedisDao(dead, null));
            // Two failed lookups but one error message, because the second is held back by the log
            // throttle.
            assertEquals(1L, count(logs, "Get redis instance error: " + dead));
            try {
                RedisDaoFactory.reconnect(dead, null);
                fail();
            } catch (Exception e) {
                assertEquals("Reconnect to redis: " + dead + " failed!", e.getMessage());
            }
            // Four reconnect attempts are logged before the factory gives up with the exception
            // above.
            assertEquals(4L, count(logs, "Reconnecting to redis: " + dead));
            // The same call against the live server on 6380 returns a DAO.
            assertNotNull(RedisDaoFactory.reconnect(new HostPort("127.0.0.1", 6380), null));
        } finally {
            // Removed in finally so the capturing appender does not stay on the shared logger for
            // later tests.
            Logger.getLogger(RedisDaoFactory.class).removeAppender(appender);
        }
    }

    // 属性文件中宕机的节点得到 null, 其后的存活节点照常登记
    @Test
    public void downNodeInPropertiesGivesNullAndLiveNodesLoad() throws Exception {
        File file = File.createTempFile("h13_down", ".properties");
        file.deleteOnExit();
        // Node a points at a free port with nothing listening, and node b points at the live
        // server on 6380; b is listed after a.
        Files.write(file.toPath(), ("config_h13.maxActive=8\nredis_node_h13a_down.config=config_h13\n"
                + "redis_node_h13a_down.host=127.0.0.1\nredis_node_h13a_down.port=" + freePort() + "\nredis_node_h13b_live.host=127.0.0.1\n"
                + "redis_node_h13b_live.port=6380\nredis_node_h13b_live.config=config_h13\n").getBytes());
        RedisDaoFactory.loadProperties(file.getPath());
        // A failed node yields null without stopping the load of the node after it.
        assertNull(RedisDaoFactory.getRedisDaoByName("redis_node_h13a_down"));
        assertEquals("127.0.0.1:6380", RedisDaoFactory.getRedisDaoByName("redis_node_h13b_live").getHostPort());
    }

    // Sentinel 找到主节点 6379; dev 直接连接给出的地址
    @Test
    public void sentinelAndDev() {
        // The Sentinel at 26379 names the master of mymaster, expected on 6379; the write is then
        // read back from 6379 directly.
        IRedisDao dao = RedisDaoFactory.getSentinelRedisDao("mymaster", "127.0.0.1:26379", null);
        assertEquals("127.0.0.1:6379", dao.getHostPort());
        del("h7_test_sentinel");
        dao.rpush("h7_test_sentinel", "v");
        assertEquals(Arrays.asList("v"), lrange(6379, "h7_test_sentinel"));
        // The name dev bypasses Sentinel and connects straight to the given address.
        assertEquals("127.0.0.1:6380", RedisDaoFactory.getSentinelRedisDao("dev", "127.0.0.1:6380", null).getHostPort());
    }

    /**
     * Counts captured messages that start with the prefix; the prefixes used include the dead
     * address, so only messages for that address are counted.
     */
    private static long count(List<String> logs, String prefix) {
        return logs.stream().filter(log -> log.startsWith(prefix)).count();
    }

    /**
     * Binds to port 0 to let the system pick a free port, then closes the socket and returns the
     * port's number.
     */
    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        return socket.getLocalPort();
    }

    /**
     * Deletes the key on both servers, because the range test may write to either one.
     */
    private static void del(String key) {
        redis(6379, j -> j.del(key));
        redis(6380, j -> j.del(key));
    }

    /**
     * Reads the whole list: the range 0 to -1 runs to the last element.
     */
    private static List<String> lrange(int port, String key) {
        return redis(port, j -> j.lrange(key, 0, -1));
    }

    /**
     * Opens a Jedis connection for one call and closes it in finally, even when the call throws.
     */
    private static <T> T redis(int port, Function<Jedis, T> call) {
        Jedis jedis = new Jedis("127.0.0.1", port);
        try {
            return call.apply(jedis);
        } finally {
            jedis.close();
        }
    }
}
