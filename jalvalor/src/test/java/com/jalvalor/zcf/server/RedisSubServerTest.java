/*
 * Starts two RedisSubServers. One uses a single dao on 6379 and subscribes to c1 and c2; the other
 * uses a MOD ShardedRedisDao over 6379 and 6380 and subscribes to c3. The test publishes a command
 * on each channel, and on c3 from both nodes. It expects the handler to see all four, each with
 * its channel and marked sync.
 */
package com.jalvalor.zcf.server;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.executor.SimpleCommandExecutor;
import com.jalvalor.zcf.dao.redis.ShardedRedisDao;
import com.jalvalor.zcf.dao.redis.factory.RedisDaoFactory;
import com.jalvalor.zcf.manager.hash.HashAlgorithm;
import com.jalvalor.zcf.util.HostPort;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import java.util.*;
import java.util.concurrent.CopyOnWriteArraySet;

import static org.junit.Assert.*;

public class RedisSubServerTest {

    // a command published to a channel runs, marked sync, with its channel param; on one dao and on a sharded dao
    @Test
    public void publishedCommandRuns() throws Exception {
        Set<String> got = new CopyOnWriteArraySet<String>();
        SimpleCommandExecutor executor = new SimpleCommandExecutor();
        // Joins n, the channel and the sync flag into one string, so each delivery is checked in
        // full.
        executor.registerHandler("h6_j8", cmd -> got.add(cmd.getStringParam("n") + cmd.getStringParam("channel") + cmd.isSync()));
        RedisSubServer one = new RedisSubServer(executor, RedisDaoFactory.getRedisDao("127.0.0.1", 6379, null), "h6_test_c1", "h6_test_c2");
        one.start();
        RedisSubServer sharded = new RedisSubServer(executor, new ShardedRedisDao(Arrays.asList(
                HostPort.parse("127.0.0.1:6379"), HostPort.parse("127.0.0.1:6380")), null, HashAlgorithm.MOD), "h6_test_c3");
        sharded.start();
        assertTrue(one.isRunning() && sharded.isRunning());

        // Each entry is "port channel"; split(" ") yields the node to publish on and the channel.
        String[] sends = {"6379 h6_test_c1", "6379 h6_test_c2", "6379 h6_test_c3", "6380 h6_test_c3"};
        for (String send : sends) {
            Jedis jedis = new Jedis("127.0.0.1", Integer.parseInt(send.split(" ")[0]));
            // n is the port, so each result shows which Redis node delivered it.
            String json = new Command("h6_j8").setParam("n", send.split(" ")[0]).toJSON();
            // the subscriptions come up after start() has returned
            for (int i = 0; i < 100 && jedis.publish(send.split(" ")[1], json) == 0; i++) {
                Thread.sleep(50);
            }
            jedis.close();
        }
        // Waits up to 2 s for all four deliveries.
        for (int i = 0; i < 100 && got.size() < 4; i++) {
            Thread.sleep(20);
        }
        // c3 is expected from both 6379 and 6380, so the sharded server must subscribe on every
        // node.
        assertEquals(new HashSet<String>(Arrays.asList("6379h6_test_c1true", "6379h6_test_c2true",
                "6379h6_test_c3true", "6380h6_test_c3true")), got);
    }
}
