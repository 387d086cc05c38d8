package com.jalvalor.zcf.command.executor;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.queue.*;
import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.dao.redis.factory.RedisDaoFactory;
import com.jalvalor.zcf.monitor.McfMonitor;
import com.jalvalor.zcf.queue.factory.*;
import com.jalvalor.zcf.util.ThreadUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

public class AsyncCommandExecutorProxyTest {

    static final IRedisDao REDIS = RedisDaoFactory.getRedisDao("127.0.0.1", 6379, null);
    /** non-ASCII, longer than one unzip buffer: must come back whole from the (compressed) Redis queues */
    static final String TEXT = StringUtils.repeat("命令abc", 1000);

    // async commands run on the workers, one thread's commands on one worker in order; sync ones at once
    @Test
    public void asyncOnWorkersSyncAtOnce() throws Exception {
        String me = Thread.currentThread().getName();
        for (IQueueFactory<Command> factory : Arrays.<IQueueFactory<Command>>asList(new DefaultQueueFactory<Command>(),
                new BlockingQueueFactory<Command>(100), new CommandRedisQueueFactory(REDIS, "h6_test_async_"),
                new CompressedCommandRedisQueueFactory(REDIS, "h6_test_zasync_"))) {
            Map<String, String> runs = new ConcurrentHashMap<String, String>();
            // 13 = 4 values of n times the 3 threads a, b and c, plus the one sync command on
            // thread s.
            CountDownLatch done = new CountDownLatch(13);
            SimpleCommandExecutor executor = new SimpleCommandExecutor();
            executor.registerHandler("h6_j7", cmd -> {
                // Only a command whose text came back intact counts down, so a corrupted round
                // trip through a Redis queue shows up as a latch timeout.
                if (TEXT.equals(cmd.getStringParam("x"))) {
                    String run = cmd.getStringParam("n") + "@" + Thread.currentThread().getName() + ";";
                    // Appends "n@worker;" to the entry of the command's thread, building for
                    // example "0@w;1@w;2@w;3@w;" when worker w runs all four in order.
                    runs.merge(cmd.getStringParam("t"), run, String::concat);
                    done.countDown();
                }
                return true;
            });
            // Three workers for three async threads; the assertions only require each thread to
            // stay on one worker, not that the threads get distinct workers.
            AsyncCommandExecutorProxy proxy = new AsyncCommandExecutorProxy(executor, 3, factory);
            assertSame(factory, proxy.getDispatcher().getCmdQueueFactory());
            try {
                for (int n = 0; n < 4; n++) {
                    for (String t : new String[]{"a", "b", "c"}) {
                        assertTrue(proxy.execute(new Command("h6_j7").setThread(t).setParam("n", n).setParam("x", TEXT)));
                    }
                }
                assertTrue(proxy.execute(new Command("h6_j7").setThread("s").setParam("n", 0).setParam("x", TEXT).sync()));
                // Checked right after execute returns, with no waiting, because the sync command
                // already ran on the calling thread.
                assertEquals("0@" + me + ";", runs.get("s"));
                assertTrue(done.await(8, TimeUnit.SECONDS));
                for (String t : new String[]{"a", "b", "c"}) {
                    // Every entry starts with "0@", so the worker name of the first run lies
                    // between index 2 and the first ';'.
                    String w = runs.get(t).substring(2, runs.get(t).indexOf(';'));
                    assertNotEquals(me, w);
                    assertEquals("0@" + w + ";1@" + w + ";2@" + w + ";3@" + w + ";", runs.get(t));
                }
            } finally {
                proxy.getDispatcher().stop();
            }
        }
    }

    // a safe worker keeps the command in its queue while it runs, an unsafe one takes it out first
    @Test
    public void safeAndUnsafeWorkers() throws Exception {
        for (boolean safe : new boolean[]{true, false}) {
            CountDownLatch running = new CountDownLatch(1);
            SimpleCommandExecutor executor = new SimpleCommandExecutor();
            executor.registerHandler("h6_j7", cmd -> {
                running.countDown();
                ThreadUtils.sleep(300);
                return true;
            });
            // One worker, so the single command is the only entry in its queue; the last argument
            // picks a safe or an unsafe worker.
            AsyncCommandExecutorProxy proxy = new AsyncCommandExecutorProxy(executor, 1, new DefaultQueueFactory<Command>(), safe);
            proxy.execute(new Command("h6_j7"));
            // From here the handler still sleeps for close to 300 ms, so the queue is observed
            // while the command runs.
            assertTrue(running.await(5, TimeUnit.SECONDS));
            assertEquals(safe ? 1 : 0, proxy.getDispatcher().getTotalQueueCount());
            // McfMonitor reports this (the last) dispatcher: queued commands, working/alive and queued/alive workers
            Map<String, String> stats = new HashMap<String, String>();
            new McfMonitor().monitor(stats);
            List<String> titles = new McfMonitor().getStatTitles();
            int work = titles.indexOf("error") - 2;
            // Safe expects 1 queued command, 1/1 working and 1/1 holding a queued command; unsafe
            // expects 0, 1/1 and 0/1, with the worker busy but its queue empty.
            assertEquals((safe ? "1 1/1 1/1" : "0 1/1 0/1"), stats.get("cmdq") + " " + stats.get(titles.get(work)) + " "
                    + stats.get(titles.get(work + 1)));
            // 600 ms outlasts the 300 ms handler, so by now both kinds of worker have finished and
            // emptied the queue.
            Thread.sleep(600);
            assertEquals(0, proxy.getDispatcher().getTotalQueueCount());
            proxy.getDispatcher().stop();
        }
    }

    // a safe worker keeps a command whose execution failed (false) and runs it again
    @Test
    public void safeWorkerRunsFailedCommandAgain() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        SimpleCommandExecutor executor = new SimpleCommandExecutor();
        // The first call counts 1 and returns false, and the second counts 2 and returns true, so
        // exactly two runs are expected.
        executor.registerHandler("h6_j7", cmd -> runs.incrementAndGet() > 1);
        AsyncCommandExecutorProxy proxy = new AsyncCommandExecutorProxy(executor, 1, new DefaultQueueFactory<Command>());
        try {
            proxy.execute(new Command("h6_j7"));
            // Polls every 50 ms for up to 5 seconds until the second run has happened.
            for (long end = System.currentTimeMillis() + 5000; runs.get() < 2 && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            assertEquals(2, runs.get());
        } finally {
            proxy.getDispatcher().stop();
        }
    }

    // a binary queue given a new key reads and writes that key
    @Test
    public void binaryQueueUsesItsNewKey() {
        CompressedCommandRedisQueue queue = new CompressedCommandRedisQueue(REDIS, "h6_test_zq_old");
        // The length is read from Redis under the new key, so a write to the old key would leave
        // it at 0.
        queue.setRedisQueueKey("h6_test_zq");
        queue.add(new Command("h6_j7"));
        assertEquals(1, REDIS.llen("h6_test_zq"));
        assertEquals("h6_j7", queue.poll().getAction());
    }
}
