/*
 * Starts two McfServers on free ports. Server 0 runs commands through an AsyncCommandExecutorProxy
 * and server 1 through a plain SimpleCommandExecutor. Each has a j4_echo handler that logs "index
 * a" to handled and replies with a. An XmemcachedCommandClient spans both servers. The tests check
 * that hashed commands run on the server that getSessionHostByKey names, that a command with a
 * response gets the echo back, and that a raw set or get that is not a command fails while the
 * connection stays usable.
 */
package com.jalvalor.zcf.server;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.command.client.XmemcachedCommandClient;
import com.jalvalor.zcf.command.executor.AsyncCommandExecutorProxy;
import com.jalvalor.zcf.command.executor.ICommandExecutor;
import com.jalvalor.zcf.command.executor.SimpleCommandExecutor;
import com.jalvalor.zcf.handler.IHandler;
import com.jalvalor.zcf.manager.memcached.IMemcachedClient;
import com.jalvalor.zcf.queue.factory.DefaultQueueFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * McfServer 以 memcached 文本协议服务命令, XmemcachedCommandClient 发送
 */
public class McfServerTest {

    /**
     * Handlers add from server or executor threads while the test polls, so a blocking queue
     * passes the entries across.
     */
    private final BlockingQueue<String> handled = new LinkedBlockingQueue<String>();

    private AsyncCommandExecutorProxy executor;

    private final McfServer[] servers = new McfServer[2];

    private final String[] hostPorts = new String[2];

    private XmemcachedCommandClient client;

    /**
     * The server index tags which server ran the command; the reply echoes "a" so responses can be
     * compared.
     */
    private IHandler<Command> echo(final int server) {
        return new IHandler<Command>() {
            public boolean handle(Command cmd) {
                handled.add(server + " " + cmd.getStringParam("a"));
                cmd.setResponse(new Response().addValue("a", cmd.getStringParam("a")));
                return true;
            }
        };
    }

    @Before
    public void start() throws Exception {
        executor = new AsyncCommandExecutorProxy(new SimpleCommandExecutor(), 2, new DefaultQueueFactory<Command>());
        executor.registerHandler("j4_echo", echo(0));
        // registerHandler returns the executor, so server 1's executor is built and registered in
        // one expression.
        ICommandExecutor[] executors = {executor, new SimpleCommandExecutor().registerHandler("j4_echo", echo(1))};
        for (int i = 0; i < 2; i++) {
            ServerSocket socket = new ServerSocket(0);
            int port = socket.getLocalPort();
            socket.close();
            servers[i] = new McfServer(port, executors[i]);
            servers[i].start();
            hostPorts[i] = "127.0.0.1:" + port;
        }
        // Both servers go in one space-separated list.
        client = new XmemcachedCommandClient(hostPorts[0] + " " + hostPorts[1], 1);
    }

    @After
    public void stop() {
        for (int i = 0; i < 2; i++) {
            // Removes each server from the client before stopping it, then stops the proxy's
            // dispatcher as well.
            client.getMemchachedClient().removeServer(hostPorts[i]);
            servers[i].stop();
        }
        executor.getDispatcher().stop();
    }

    @Test
    public void clientCommandRunsOnServerHandler() throws Exception {
        // each hash key runs on the server that getSessionHostByKey names; 20 keys reach both
        Set<String> reached = new HashSet<String>();
        for (int k = 0; k < 20; k++) {
            String key = "j4_test_hash_" + k;
            assertTrue(client.sendHashCommand(key, new Command("j4_echo").setParam("a", key)));
            // Waits up to 5 s for the handler; null means the command never ran.
            String run = handled.poll(5, TimeUnit.SECONDS);
            assertNotNull("handler did not run the command", run);
            // The tag is '0' or '1', and subtracting '0' gives the index. "1 j4_test_hash_3" maps
            // to hostPorts[1].
            String server = hostPorts[run.charAt(0) - '0'];
            assertEquals(run.charAt(0) + " " + key, run);
            assertEquals(key, server, client.getSessionHostByKey(key));
            reached.add(server);
        }
        // Both servers must have run at least one of the 20 keys.
        assertEquals(2, reached.size());

        Response response = client.sendCommandWithResponse(new Command("j4_echo").setParam("a", "withResp"));
        assertNotNull(response);
        assertEquals(new Response().addValue("a", "withResp").toJSON(), response.toJSON());
    }

    @Test
    public void valueOrKeyThatIsNotACommand() throws Exception {
        IMemcachedClient mc = client.getMemchachedClient();
        // A value that is not a command is refused: set returns false, and get on a key that is
        // not a command returns null.
        assertFalse(mc.set("j4_test_bad", "not a command".getBytes()));
        assertNull(mc.get("j4_test_not_a_command"));

        // 连接仍在, 命令照常处理
        assertEquals(new HashSet<String>(Arrays.asList(hostPorts)), mc.getAvailableServers());
        Response response = client.sendCommandWithResponse(new Command("j4_echo").setParam("a", "after"));
        assertEquals(new Response().addValue("a", "after").toJSON(), response.toJSON());
    }
}
