/*
 * Records counts and times in ZMonitor's static counters, then writes a monitor.properties that
 * turns on the queue push into a temporary folder used as user.home. snapshotNow then forces the
 * minute snapshot at once. The test checks the snapshot values and the fetch command that the push
 * leaves in a Redis list; HttpServerTest also uses snapshotNow.
 */
package com.jalvalor.zcf.monitor;

import com.jalvalor.zcf.command.Command;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import redis.clients.jedis.Jedis;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;

import static org.junit.Assert.*;

/**
 * ZMonitor 每分钟的统计快照, 开启 monitorQueueFlag 时 fetch 命令 lpush 到监控队列
 */
public class ZMonitorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void minuteSnapshotPushedToMonitorQueue() throws Exception {
        Jedis jedis = new Jedis("127.0.0.1", 6379);
        jedis.del("h9_test_zmonitor");
        // The expected results fit time = total divided by count. "h9 a" gets count 2 and time (30
        // + 10) / 2 = 20, under a key where the space became "_".
        ZMonitor.recordOne("h9 a", 30);
        ZMonitor.recordOne("h9 a", 10);
        // Three records totalling 90, minus one, give count 2 and time 90 / 2 = 45. "h9c" goes
        // from one to zero and is expected to be absent.
        ZMonitor.recordMany("h9b", 3, 90);
        ZMonitor.decrRecord("h9b");
        ZMonitor.recordOne("h9c");
        ZMonitor.decrRecord("h9c");
        // 开启推送的 monitor.properties, 放在 commons-configuration 会查找的用户目录
        Files.write(new File(tmp.getRoot(), "monitor.properties").toPath(), ("monitorQueueFlag=true\nmonitorQueueHost=127.0.0.1\n"
                + "monitorQueuePort=6379\nmonitorQueueKey=h9_test_zmonitor\nmonitorQueueService=h9svc\nmonitorQueueSource=h9src\n").getBytes());
        String home = System.getProperty("user.home");
        try {
            // Set only for the snapshot and restored in finally, so later tests see the real home
            // directory.
            System.setProperty("user.home", tmp.getRoot().getPath());
            snapshotNow();
        } finally {
            System.setProperty("user.home", home);
        }
        // The push can land after snapshotNow returns, so this waits up to 3 s for the list to
        // fill.
        for (long end = System.currentTimeMillis() + 3000; jedis.llen("h9_test_zmonitor") == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        Map<String, Long> values = ZMonitor.getValues();
        assertEquals("2 20 2 45 null", values.get("h9_a_Count") + " " + values.get("h9_a_Time") + " "
                + values.get("h9b_Count") + " " + values.get("h9b_Time") + " " + values.get("h9c_Count"));
        // The snapshot also holds JVM values: threads above zero, and free memory no larger than
        // max memory.
        assertTrue(values.get(ZMonitor.THREAD_COUNTS) > 0 && values.get(ZMonitor.MAX_MEMORY) >= values.get(ZMonitor.FREE_MEMORY));

        Command cmd = Command.parse(jedis.lpop("h9_test_zmonitor"));
        jedis.close();
        assertEquals("fetch javaLogProcess h9svc h9src", cmd.getAction() + " " + cmd.getStringParam("m") + " "
                + cmd.getStringParam("service") + " " + cmd.getStringParam("s"));
        // The content parameter carries the snapshot map itself.
        assertEquals(2, ((Number) ((Map) cmd.getParams().get("content")).get("h9_a_Count")).intValue());
    }

    /** ZMonitor.start() takes its minute snapshot (and push) now, then its timer stops */
    public static void snapshotNow() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // lastUpdate and timer are private static fields, so get and set take null as the target.
        Field lastUpdate = ZMonitor.class.getDeclaredField("lastUpdate"), timer = ZMonitor.class.getDeclaredField("timer");
        lastUpdate.setAccessible(true);
        timer.setAccessible(true);
        try {
            // MonitorTask 只在每分钟前 10 秒、且距上次 50 秒后统计: 让时钟读数落在一分钟开头, 而不是等待
            TimeZone.setDefault(new SimpleTimeZone((int) -(System.currentTimeMillis() % 60000), "h9"));
            // Zero makes the 50 s gap since the last update pass; the loop waits up to 3 s for the
            // task to set it again.
            lastUpdate.set(null, 0L);
            ZMonitor.start();
            for (long end = System.currentTimeMillis() + 3000; (Long) lastUpdate.get(null) == 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
        } finally {
            // Restores the zone and cancels the timer, so no later tick runs under the shifted
            // clock.
            TimeZone.setDefault(zone);
            ((Timer) timer.get(null)).cancel();
        }
    }
}
