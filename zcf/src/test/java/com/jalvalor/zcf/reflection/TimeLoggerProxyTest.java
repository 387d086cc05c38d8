/*
 * Tests TimeLoggerProxy around a Consumer that sleeps 10 ms per character, so the empty string is
 * a fast call and a long id is a slow one. It checks the call and slow counters after each call.
 * It then scans time.log and requires exactly one datetime-prefixed line for the id, with a
 * duration between the sleep time and 2 s. A second test checks that exceptions from the delegate
 * reach the caller unwrapped.
 */
package com.jalvalor.zcf.reflection;

import com.jalvalor.zcf.util.Counter;
import com.jalvalor.zcf.util.ThreadUtils;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * TimeLoggerProxy 统计代理调用次数, 慢调用连同耗时写入 time.log
 */
public class TimeLoggerProxyTest {

    @Test
    public void countsCallsAndLogsSlowOnes() throws Exception {
        // The nanoTime suffix makes the id unique per run, so lines left by earlier runs do not
        // match.
        String id = "h9-" + System.nanoTime();
        Counter slow = new Counter();
        Counter calls = new Counter();
        Consumer<String> proxy = new TimeLoggerProxy<Consumer>(40, slow, calls).bind((Consumer<String>) s -> ThreadUtils.sleep(s.length() * 10), Consumer.class);
        proxy.accept("");
        assertEquals("1 0", calls.getCount() + " " + slow.getCount());
        proxy.accept(id);
        assertEquals("2 1", calls.getCount() + " " + slow.getCount());

        String logged = "";
        for (String line : Files.readAllLines(new File("time.log").toPath())) {
            // Lines for the id are concatenated and any "accept()" line adds a marker, so a logged
            // fast call or a duplicate line breaks the regex match.
            logged += line.contains("accept(") && line.contains(id) ? line : line.contains("accept()") ? "fast call logged" : "";
        }
        assertTrue(logged, logged.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d .* -- .*\\.accept\\(" + id + "\\) execute used time \\d+ms"));
        // Takes the number just before the trailing "ms" as the logged duration.
        long used = Long.parseLong(logged.replaceAll(".* (\\d+)ms$", "$1"));
        assertTrue(logged, used >= id.length() * 10 && used < 2000);
    }

    @Test(expected = IllegalStateException.class)
    public void delegateErrorReachesCaller() {
        new TimeLoggerProxy<Consumer>(40).bind((Consumer<String>) s -> { throw new IllegalStateException(s); }, Consumer.class).accept("h9");
    }
}
