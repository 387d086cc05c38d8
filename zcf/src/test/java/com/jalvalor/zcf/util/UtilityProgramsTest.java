/*
 * Exercises several utilities. It runs the ValueListMap and RegexUtils main methods and captures
 * their output, and checks ValueListMap's bound with duplicate values and while another thread
 * writes. It also checks ObjectPool's maximum, HttpClientUtils against an in-process HttpServer,
 * IntervalTimer's firing, and MsgPackUtils' round trip and error count.
 */
package com.jalvalor.zcf.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

import com.jalvalor.zcf.util.pool.ObjectPool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UtilityProgramsTest {

    /**
     * Swaps System.out for a buffer, calls the static main reflectively with no arguments, and
     * restores stdout in finally even if main throws; the output is split into lines on LF or
     * CRLF.
     */
    private static String[] runMain(Class<?> clazz) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            // The cast to Object passes the array as the single main argument instead of spreading
            // it as varargs.
            clazz.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            System.setOut(out);
        }
        return buffer.toString().trim().split("\\r?\\n");
    }

    @Test
    public void mainsPrintWhatTheyCompute() throws Exception {
        assertArrayEquals(new String[]{"[1]", "[1, 2]", "[1, 2, 3]", "[2, 3, 4]", "[2, 3, 4]", "[4, 5, 6]", "[4, 6]", "[]"},
                runMain(ValueListMap.class));
        assertArrayEquals(new String[]{"false", "true"}, runMain(RegexUtils.class));
    }

    @Test
    public void valueListMapWithDuplicatesKeepsTheNewestUpToItsBound() {
        // With a bound of 2, duplicates are kept and a third put drops the oldest: [1, 1] plus 2
        // becomes [1, 2].
        ValueListMap<String, String> map = new ValueListMap<String, String>(2);
        map.put("k", "1");
        map.put("k", "1");
        assertEquals("[1, 1]", map.get("k").toString());
        map.put("k", "2");
        assertEquals("[1, 2]", map.get("k").toString());
    }

    @Test
    public void valueListMapReadsWhileAnotherThreadPuts() throws Exception {
        final ValueListMap<String, Integer> map = new ValueListMap<String, Integer>(3, false);
        Thread writer = new Thread() {
            public void run() {
                for (int i = 0; i < 300000; i++) {
                    map.put("k", i);
                }
            }
        };
        writer.start();
        try {
            while (writer.isAlive()) {
                // The reader keeps checking that the list never exceeds its bound of 3 while the
                // writer makes 300000 puts; join in finally waits for the writer even if an
                // assertion fails.
                assertTrue(map.get("k").size() <= 3);
            }
        } finally {
            writer.join();
        }
    }

    @Test
    public void objectPoolLendsEachObjectOnceUpToItsMax() throws Exception {
        ObjectPool<Object> pool = new ObjectPool<Object>(Object.class, 0, 2, 10);
        Set<Object> borrowed = new HashSet<Object>();
        for (int i = 0; i < 5; i++) {
            // Set.add returns false for an object already seen, so five successful adds mean no
            // object was lent twice.
            assertTrue(borrowed.add(pool.borrowObject()));
        }
        // 初始的核心对象也计入最大数
        ObjectPool<Object> one = new ObjectPool<Object>(Object.class, 0, 1, 1);
        one.borrowObject();
        try {
            // With a maximum of 1 already borrowed, a second borrow is expected to fail with
            // TimeoutException.
            one.borrowObject();
            fail("more objects than the max pool size");
        } catch (TimeoutException expected) {
        }
    }

    @Test
    public void httpClientPoolTakesCoreSize() throws Exception {
        final CountDownLatch arrived = new CountDownLatch(3);
        ExecutorService threads = Executors.newCachedThreadPool();
        // Port 0 picks a free port, and the cached executor lets handlers run concurrently.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(threads);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                arrived.countDown();
                byte[] body = "false".getBytes();
                try {
                    // Each handler waits up to 3 s for all three requests, so a "true" body means
                    // all three were open on the server at once.
                    body = String.valueOf(arrived.await(3, TimeUnit.SECONDS)).getBytes();
                } catch (InterruptedException e) {
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            List<Future<String>> answers = new ArrayList<Future<String>>();
            for (int i = 0; i < 3; i++) {
                answers.add(threads.submit(new Callable<String>() {
                    public String call() throws Exception {
                        return HttpClientUtils.instance(3).request(url);
                    }
                }));
            }
            // 3 个请求同时到达服务端, 不被默认的每主机 2 个连接挡住
            for (Future<String> answer : answers) {
                assertEquals("true", answer.get());
            }
        } finally {
            server.stop(0);
            // shutdownNow interrupts any handler still waiting on the latch.
            threads.shutdownNow();
        }
    }

    @Test
    public void intervalTimerFiresOncePerInterval() throws Exception {
        IntervalTimer<String> timer = new IntervalTimer<String>(1);
        assertTrue(timer.isOnTime("a"));
        assertFalse(timer.isOnTime("a"));
        // Sleeping 1100 ms outlasts the 1 s interval, so the next call fires.
        Thread.sleep(1100);
        assertTrue(timer.isOnTime("a"));
        // 2 matches the two true results, not the three calls.
        assertEquals(2, timer.count("a"));
    }

    @Test
    public void msgPackRoundTripAndBadInput() {
        assertEquals("消息 message", MsgPackUtils.decode(MsgPackUtils.encode("消息 message"), String.class));
        // errorCounter is global, so the test compares against its value just before the bad
        // decode.
        long errors = LogUtils.errorCounter.getCount();
        // A lone 0xc1 byte is not valid MessagePack; decode returns null and logs exactly one
        // error.
        assertNull(MsgPackUtils.decode(new byte[]{(byte) 0xc1}, String.class));
        assertEquals(errors + 1, LogUtils.errorCounter.getCount());
    }
}
