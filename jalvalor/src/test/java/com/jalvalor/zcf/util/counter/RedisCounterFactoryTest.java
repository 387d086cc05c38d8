/*
 * Tests that counters from RedisCounterFactory and DailyPersistCounter add their counts into a
 * Redis hash whose key carries today's date, and that a count is kept when persisting it fails.
 * Each test creates counters through inc, which records them so tearDown can stop them. assertHash
 * then waits up to three seconds for the hash to match. setUp works out the dated key and clears
 * it, so a local Redis server on the default port must be running.
 */
package com.jalvalor.zcf.util.counter;

import com.jalvalor.zcf.dao.redis.factory.RedisDaoFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import java.text.SimpleDateFormat;
import java.util.*;

import static org.junit.Assert.assertEquals;

/**
 * RedisCounterFactory 的计数按日期落到 redis hash 的字段里
 */
public class RedisCounterFactoryTest {

    private final Jedis jedis = new Jedis("127.0.0.1", 6379);

    private final List<PersistCounter> counters = new ArrayList<PersistCounter>();

    private final RedisCounterFactory factory = new RedisCounterFactory(RedisDaoFactory.getRedisDao("127.0.0.1", 6379, null));

    private String key;

    @Before
    public void setUp() throws Exception {
        // 字段取当前小时/分钟: 临近整分时等到下一分钟
        long left = 60000 - System.currentTimeMillis() % 60000;
        // If fewer than 5 s remain in the current minute, the test sleeps past the boundary plus
        // 100 ms so the HH and HHmm values it reads match the ones the counters use; e.g. at
        // 12:00:57.000 left is 3000, so it sleeps 3100 ms.
        Thread.sleep(left < 5000 ? left + 100 : 0);
        // The date format must match what the counters put in place of {0} in
        // "h9_test_counter_{0}", since every assertion reads this one key.
        key = "h9_test_counter_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        jedis.del(key);
    }

    @After
    public void tearDown() {
        for (PersistCounter counter : counters) {
            // Every counter registered by inc is stopped before the key is deleted and the
            // connection closed.
            counter.stop();
        }
        jedis.del(key);
        jedis.close();
    }

    /**
     * Splits count into one inc() plus inc(count - 1) so both overloads are exercised; a count of
     * 1 gives inc(0).
     */
    private void inc(PersistCounter counter, long count) {
        counters.add(counter);
        counter.inc();
        counter.inc(count - 1);
    }

    private void assertHash(String expected) throws Exception {
        // Copying into a TreeMap sorts the fields, so the text is stable, e.g. "{total=5}"; it
        // polls every 100 ms, and the final assertEquals reports the last state seen.
        for (long end = System.currentTimeMillis() + 3000; !expected.equals(new TreeMap<String, String>(jedis.hgetAll(key)).toString())
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertEquals(expected, new TreeMap<String, String>(jedis.hgetAll(key)).toString());
    }

    @Test
    public void dayHourAndMinuteFields() throws Exception {
        String h = new SimpleDateFormat("HH").format(new Date());
        String m = new SimpleDateFormat("HHmm").format(new Date());
        inc(factory.createDailyCounter("h9_test_counter_{0}"), 3);
        inc(factory.createDaliyCounter(200L, "h9_test_counter_{0}", "f1"), 4);
        inc(factory.createHourCounter("h9_test_counter_{0}"), 2);
        inc(factory.createHourCounter(200L, "h9_test_counter_{0}", "h{0}"), 5);
        inc(factory.createMinuteCounter("h9_test_counter_{0}"), 6);
        inc(factory.createMinuteCounter(200L, "h9_test_counter_{0}", "m{0}"), 7);
        // Default field names are "total" for the daily counter, HH for the hour counter and HHmm
        // for the minute counter, and custom patterns put the same value in {0}; e.g. at 09:05:
        // 09=2, 0905=6, h09=5, m0905=7.
        assertHash("{" + h + "=2, " + m + "=6, f1=4, h" + h + "=5, m" + m + "=7, total=3}");
    }

    @Test
    public void failedPersistKeepsCount() throws Exception {
        final ICounterPersistDao redis = new RedisCounterPersistDao(RedisDaoFactory.getRedisDao("127.0.0.1", 6379, null));
        final List<Long> failed = Collections.synchronizedList(new ArrayList<Long>());
        ICounterPersistDao dao = new ICounterPersistDao() {
            public void inc(String key, Long value) {
            }

            // Rejects every call until two attempts carrying 5 have been recorded, then forwards
            // to Redis, so a final total of 5 shows the failed amount was retried rather than
            // dropped.
            public synchronized void hinc(String key, String field, Long value) throws Exception {
                if (Collections.frequency(failed, 5L) < 2) {
                    failed.add(value);
                    throw new Exception("h9 down");
                }
                redis.hinc(key, field, value);
            }
        };
        inc(new DailyPersistCounter(100L, "h9_test_counter_{0}", DailyPersistCounter.DAY, dao), 5);
        assertHash("{total=5}");
    }
}
