/*
 * Checks how SimpleCommandExecutor routes actions to exact, regex and monitor handlers, how a
 * regex filter blocks actions, and how CommandHandlerChain runs its pre, main and post handlers.
 * Each recorder appends "name:action" to handled and returns a fixed result, so the order and
 * presence of the calls can be asserted as one list. The monitor handler is also used to stop and
 * start a QueueServer that feeds the same executor from an in-memory queue.
 */
package com.jalvalor.zcf.command.executor;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.command.chain.CommandHandlerChain;
import com.jalvalor.zcf.filter.AbstractRegexFilter;
import com.jalvalor.zcf.handler.IHandler;
import com.jalvalor.zcf.handler.MonitorHandler;
import com.jalvalor.zcf.monitor.ZMonitor;
import com.jalvalor.zcf.monitor.ZMonitorTest;
import com.jalvalor.zcf.queue.DefaultQueue;
import com.jalvalor.zcf.server.QueueServer;
import com.jalvalor.zcf.util.JsonUtils;
import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * SimpleCommandExecutor 的精确/正则/多方法处理器, 过滤器与处理链
 */
public class SimpleCommandExecutorTest {

    /**
     * Shared by the recorders of one test; it is a copy-on-write list because the queue server's
     * worker thread appends to it too.
     */
    private final List<String> handled = new CopyOnWriteArrayList<String>();

    private IHandler<Command> recorder(final String name, final boolean result) {
        return new IHandler<Command>() {
            public boolean handle(Command cmd) {
                handled.add(name + ":" + cmd.getAction());
                return result;
            }
        };
    }

    private SimpleCommandExecutor executor() {
        SimpleCommandExecutor executor = new SimpleCommandExecutor();
        executor.registerHandler("j3_exact", recorder("exact", true));
        // Matches any action containing "hello", such as j3_say_hello_now.
        executor.registerRegexHandler(".*hello.*", recorder("regex", true));
        executor.registerHandler("monitor", new MonitorHandler());
        // Blocks actions starting with j3_blocked: doFilter answers false, and getFilterRegex
        // makes the regex test the action name.
        executor.addFilter(new AbstractRegexFilter<Command>("^j3_blocked") {
            protected boolean doFilter(Command cmd) {
                return false;
            }

            protected String getFilterRegex(Command cmd) {
                return cmd.getAction();
            }
        });
        return executor;
    }

    @Test
    public void actionsRouteToTheirHandlers() throws Exception {
        SimpleCommandExecutor executor = executor();
        assertTrue(executor.execute(new Command("j3_exact")));
        assertTrue(executor.execute(new Command("j3_say_hello_now")));
        assertEquals("[exact:j3_exact, regex:j3_say_hello_now]", handled.toString());

        ZMonitorTest.snapshotNow();
        // Both sides go through JSON and back into a Map so they compare as the same kinds of
        // values; the handler's return sits under values.result.
        Map<?, ?> json = JsonUtils.toT(executor.executeWithResponse(new Command("monitor", "monitor")).toJSON(), Map.class);
        assertEquals(JsonUtils.toT(JsonUtils.toJSON(ZMonitor.getValues()), Map.class), ((Map<?, ?>) json.get("values")).get("result"));

        DefaultQueue<Command> queue = new DefaultQueue<Command>();
        QueueServer queueServer = new QueueServer(1, executor, queue);
        queueServer.start();
        MonitorHandler.addQueueServer(queueServer);
        try {
            // The second argument picks the monitor handler's method, which acts on the server
            // registered just above.
            assertTrue(executor.execute(new Command("monitor", "stop")));
            assertFalse(queueServer.isRunning());
            assertTrue(executor.execute(new Command("monitor", "start")));
            assertTrue(queueServer.isRunning());
            // Proves the restarted server consumes again: the queued command must reach the exact
            // handler as the third entry, after the two recorded earlier.
            queue.add(new Command("j3_exact"));
            long deadline = System.currentTimeMillis() + 5000;
            // Polls every 50 ms for up to 5 seconds.
            while (handled.size() < 3 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertEquals("exact:j3_exact", handled.get(2));
        } finally {
            queueServer.stop();
        }
    }

    @Test
    public void chainRunsPreAndPostHandlers() {
        CommandHandlerChain chain = new CommandHandlerChain();
        chain.addPreHandler(recorder("pre", true));
        chain.addHandler("j3_ok", recorder("handler", true));
        chain.addHandler("j3_fail", recorder("handler", false));
        chain.addPostHandler(recorder("post", true));
        assertTrue(chain.handle(new Command("j3_ok")));
        assertEquals("[pre:j3_ok, handler:j3_ok, post:j3_ok]", handled.toString());

        handled.clear();
        // A failing main handler makes the chain return false and skips the post handler.
        assertFalse(chain.handle(new Command("j3_fail")));
        assertEquals("[pre:j3_fail, handler:j3_fail]", handled.toString());

        handled.clear();
        CommandHandlerChain stopping = new CommandHandlerChain();
        stopping.addPreHandler(recorder("pre", false));
        stopping.addHandler("j3_ok", recorder("handler", true));
        // A pre handler returning false stops the chain before the main handler; the result of
        // handle is not asserted here.
        stopping.handle(new Command("j3_ok"));
        assertEquals("[pre:j3_ok]", handled.toString());
    }

    @Test
    public void unhandledFilteredAndUnknownMethodCommands() {
        SimpleCommandExecutor executor = executor();
        // An action with no handler gives a Response equal to a freshly built one.
        assertEquals(new Response().toJSON(), executor.executeWithResponse(new Command("j3_none")).toJSON());

        executor.registerHandler("j3_blocked_exact", recorder("exact", true));
        // The filter wins even over an exact handler registered for the action, and that handler
        // never runs.
        assertFalse(executor.execute(new Command("j3_blocked_exact")));

        // A method the monitor handler does not have makes execute return false.
        assertFalse(executor.execute(new Command("monitor", "j3_nomethod")));
        assertTrue(handled.isEmpty());
    }
}
