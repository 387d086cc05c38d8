/*
 * Checks that a hash-dispatching HA client spreads commands over the queues of two Redis servers,
 * drops a server's queues once that server stops, and takes the server back after a restart. The
 * shared Redis on 6379 stays up the whole time, while a server of the test's own is stopped and
 * started. queued drains the prefixed lists each time it is called, so every count covers only the
 * commands sent since the previous call. The factory's view and the HA client's view of the
 * stopped server are each polled with within10s.
 */
package com.jalvalor.zcf.command.client;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.client.factory.CommandHAClientFactory;
import com.jalvalor.zcf.dao.redis.OwnRedisServer;
import com.jalvalor.zcf.util.HostPort;
import com.jalvalor.zcf.util.ListUtils;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import java.util.concurrent.Callable;

import static org.junit.Assert.*;

public class RedisDispatchCommandHAClientTest {

    static final String PREFIX = "h6_test_haq_";

    /** takes out and counts the commands queued under the prefix on a Redis server */
    static long queued(int port) {
        Jedis jedis = new Jedis("127.0.0.1", port);
        long n = 0;
        // Only keys PREFIX+0 to PREFIX+99 are counted; deleting each one right after reading it
        // makes the next call count from zero.
        for (int i = 0; i < 100; i++) {
            n += jedis.llen(PREFIX + i);
            jedis.del(PREFIX + i);
        }
        jedis.close();
        return n;
    }

    static void send20(ICommandClient client) {
        for (int i = 0; i < 20; i++) {
            assertTrue(client.sendHashCommand("" + i, new Command("h6_j6")));
        }
    }

    /**
     * Polls every 100 ms and fails on the 100th false answer, because at i = 99 the check i < 99
     * fails before another sleep, so the wait is at most about 9.9 seconds.
     */
    static void within10s(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            assertTrue(i < 99);
            Thread.sleep(100);
        }
    }

    // a stopped server's queues leave the rotation and the factory refuses it; restarted, it comes back
    @Test
    public void stoppedServerLeavesAndComesBack() throws Exception {
        OwnRedisServer r2 = new OwnRedisServer().start();
        try {
            CommandHAClientFactory factory = new CommandHAClientFactory(PREFIX);
            ICommandClient c2 = factory.getRedisDispatchClient(r2.hostPort());
            RedisDispatchCommandHAClient ha = new RedisDispatchCommandHAClient(
                    ListUtils.toList(HostPort.parse("127.0.0.1:6379"), HostPort.parse(r2.hostPort())), PREFIX);
            // Drains leftovers of earlier runs so the counts below start at zero.
            queued(6379);
            send20(ha);
            // The 20 keys "0" to "19" are expected to split evenly, ten per server.
            assertEquals(10, queued(6379));
            assertEquals(10, queued(r2.port));
            r2.stop();
            within10s(() -> factory.getRedisDispatchClient(r2.hostPort()) == null);
            // key "1" went to r2: it is taken once r2's queues have left the rotation
            within10s(() -> ha.sendHashCommand("1", new Command("h6_j6")));
            send20(ha);
            // 21 = the key "1" command taken by the retry above plus the 20 just sent, all of them
            // now on 6379.
            assertEquals(21, queued(6379));
            // no queue left
            assertFalse(c2.sendCommand(new Command("h6_j6")));

            r2.start();
            // Compared with ==, so the factory must hand back the very client made before the
            // stop, not a new one.
            within10s(() -> factory.getRedisDispatchClient(r2.hostPort()) == c2);
            // queued drains r2 on every try; tries whose command went to 6379 are drained by the
            // next line.
            within10s(() -> ha.sendHashCommand("1", new Command("h6_j6")) && queued(r2.port) == 1);
            queued(6379);
            assertTrue(c2.sendCommand(new Command("h6_j6")));
            assertEquals(1, queued(r2.port));
        } finally {
            r2.stop();
        }
    }
}
