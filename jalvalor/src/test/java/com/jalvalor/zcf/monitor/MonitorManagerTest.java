package com.jalvalor.zcf.monitor;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.dao.redis.factory.RedisDaoFactory;
import com.jalvalor.zcf.monitor.alarm.*;
import com.jalvalor.zcf.util.HostPort;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import redis.clients.jedis.Jedis;

import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;

import static org.junit.Assert.*;

/**
 * MonitorManager 写 stats 日志, 超过阈值的值经 AlarmRedisSender 推到 redis 列表
 */
public class MonitorManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so each test gets its own connection, closed in
     * close().
     */
    private final Jedis jedis = new Jedis("127.0.0.1", 6379);

    @After
    public void close() {
        jedis.close();
    }

    /**
     * Returns whatever the list holds at the deadline, even fewer than count. With count 0 it
     * reads at once. Deleting the key stops the next call from seeing these entries again.
     */
    private List<String> alarms(String key, int count) throws Exception {
        for (long end = System.currentTimeMillis() + 8000; jedis.llen(key) < count && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        List<String> list = jedis.lrange(key, 0, -1);
        jedis.del(key);
        return list;
    }

    private MonitorManager manager(String name, IAlarmSender... senders) {
        // Clearing the list first keeps entries left from earlier runs out of the counts.
        jedis.del("h9_test_alarm");
        MonitorManager manager = new MonitorManager(name, tmp.getRoot().getPath());
        List<IAlarmSender> list = new ArrayList<IAlarmSender>(Arrays.asList(senders));
        list.add(new AlarmRedisSender(RedisDaoFactory.getRedisDao("127.0.0.1", 6379, null), "h9_test_alarm", "127.0.0.1:8080"));
        manager.addAlarmHandlers(list);
        return manager;
    }

    @Test
    public void statsLogAndAlarmToRedis() throws Exception {
        MonitorManager manager = manager("h9stats", new AlarmRedisSender(RedisDaoFactory.getShardedRedisDao(
                Arrays.asList(new HostPort("127.0.0.1", 6379))), "h9_test_sharded_alarm", "127.0.0.1:8080"));
        manager.registerMonitor(new JvmMonitor());
        manager.registerMonitor(new McfMonitor());
        // The alarm threshold is 1 and the threshold tests expect only values above it to alarm. A
        // JVM running the monitor has more than one thread, so the first check should raise an
        // alarm.
        manager.setAlarmInfo(Arrays.asList(new AlarmInfo(JvmMonitor.THREAD_COUNTS, 1)));
        manager.start();

        Command cmd = Command.parse(alarms("h9_test_alarm", 1).get(0));
        // Drops the thresholds once the first alarm has been read.
        manager.setAlarmInfo(null);
        assertEquals("alarm 127.0.0.1 CRITICAL", cmd.getAction() + " " + cmd.getStringParam("_service") + " " + cmd.getStringParam("_level"));
        assertTrue(cmd.getStringParam("_msg"), cmd.getStringParam("_msg").matches("127\\.0\\.0\\.1:8080 hostName : .* threads : \\d+"));
        assertTrue(cmd.getParams().get("_timemsec") instanceof Number);
        // The sharded sender must have pushed the same message; lpop takes one entry from its
        // list.
        assertEquals(cmd.getStringParam("_msg"), Command.parse(jedis.lpop("h9_test_sharded_alarm")).getStringParam("_msg"));

        // Expects the header line with the maxmem to cmdq titles and a last title ending in
        // "time". It then expects a data row: two memory values with optional "M", a thread count,
        // a free field, and a yyyy-MM-dd HH:mm:ss timestamp.
        String rows = "(?s).+\nmaxmem\tfreemem\tthreads\tcmd\tcmdtime\thtime\tcmdq\t[^\n]*time\n.*"
                + "\n\\d+M?\t\\d+M?\t\\d+\t[^\n]*\t\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*", log = "";
        // Re-reads the whole log every 100 ms for up to 3 s; the file is named after the manager,
        // here h9stats.log.
        for (long end = System.currentTimeMillis() + 3000; !log.matches(rows) && System.currentTimeMillis() < end; Thread.sleep(100)) {
            log = new String(Files.readAllBytes(new File(tmp.getRoot(), "h9stats.log").toPath()));
        }
        assertTrue(log, log.matches(rows));
    }

    // 出错的监控项按其间隔重试, 不空转
    @Test
    public void failingMonitorKeepsItsInterval() throws Exception {
        // A one-element array lets the anonymous monitor change the count from inside its method.
        final int[] calls = {0};
        MonitorManager manager = new MonitorManager("h9fail", tmp.getRoot().getPath());
        manager.registerMonitor(new IMonitor() {
            public void monitor(Map<String, String> monitor) {
                // The first four calls throw, so the monitor fails every time within the test's
                // window.
                if (++calls[0] < 5) {
                    throw new IllegalStateException("h9 monitor error");
                }
            }

            public List<String> getStatTitles() {
                return new ArrayList<String>();
            }

            public long getMonitorInterval() {
                return 1000;
            }
        });
        manager.start();
        Thread.sleep(3500);
        // With a 1000 ms interval, 3.5 s leaves room for about three calls. Retrying at once after
        // a failure would make far more.
        assertTrue(String.valueOf(calls[0]), calls[0] <= 3);
    }

    @Test
    public void warningVsAlarmThreshold() throws Exception {
        MonitorManager manager = manager("h9warn");
        // Reflection reaches the private check method and the map of times at which each item
        // first passed its warning threshold.
        Method check = MonitorManager.class.getDeclaredMethod("checkMonitorWarning", AlarmInfo.class, String.class);
        check.setAccessible(true);
        Field first = MonitorManager.class.getDeclaredField("prepareFirstTime");
        first.setAccessible(true);
        // The alarm threshold for h9w is 100 and its warning threshold is 10, so 50 only counts as
        // a warning.
        AlarmInfo warn = new AlarmInfo("h9w", 100, 10);
        check.invoke(manager, warn, "50");  // 首次超过警告阈值: 开始计时
        check.invoke(manager, warn, "50");  // 未满 60 秒
        check.invoke(manager, warn, "5");   // 回落: 重新计时
        check.invoke(manager, warn, "50");
        ((Map<String, Long>) first.get(manager)).put("h9w", System.currentTimeMillis() - 61000); // 已持续 60 秒
        check.invoke(manager, warn, "50");
        check.invoke(manager, warn, "200"); // 超过报警阈值, 但同一项 300 秒内只报一次
        AlarmInfo alarm = new AlarmInfo("h9a", 100);
        // 100 is not above the threshold of 100 and must not alarm; 101 is above it and gives "h9a
        // : 101".
        check.invoke(manager, alarm, "100");
        check.invoke(manager, alarm, "101");

        List<String> sent = alarms("h9_test_alarm", 2);
        // The extra 200 ms catches any alarm sent late, so the exact count of 2 also proves that
        // nothing else was sent.
        Thread.sleep(200);
        sent.addAll(alarms("h9_test_alarm", 0));
        assertEquals(2, sent.size());
        String msgs = Command.parse(sent.get(0)).getStringParam("_msg") + "," + Command.parse(sent.get(1)).getStringParam("_msg");
        assertTrue(msgs, msgs.contains("h9w : 50") && msgs.contains("h9a : 101"));
    }
}
