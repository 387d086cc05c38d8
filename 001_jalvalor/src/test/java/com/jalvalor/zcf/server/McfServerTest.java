package com.jalvalor.zcf.server;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.command.client.XmemcachedCommandClient;
import com.jalvalor.zcf.command.executor.AsyncCommandExecutorProxy;
import com.jalvalor.zcf.command.executor.SimpleCommandExecutor;
import com.jalvalor.zcf.handler.IHandler;
import com.jalvalor.zcf.manager.memcached.IMemcachedClient;
import com.jalvalor.zcf.queue.factory.DefaultQueueFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J4: McfServer 以 memcached 文本协议服务命令, XmemcachedCommandClient 发送
 */
public class McfServerTest {

    private final BlockingQueue<String> handled = new LinkedBlockingQueue<String>();

    private AsyncCommandExecutorProxy executor;

    private McfServer server;

    private XmemcachedCommandClient client;

    private String hostPort;

    @Before
    public void start() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        executor = new AsyncCommandExecutorProxy(new SimpleCommandExecutor(), 2, new DefaultQueueFactory<Command>());
        executor.registerHandler("j4_echo", new IHandler<Command>() {
            public boolean handle(Command cmd) {
                handled.add(cmd.getStringParam("a") + "@" + Thread.currentThread().getName());
                cmd.setResponse(new Response().addValue("a", cmd.getStringParam("a")));
                return true;
            }
        });
        server = new McfServer(port, executor);
        server.start();
        hostPort = "127.0.0.1:" + port;
        client = new XmemcachedCommandClient(hostPort, 1);
    }

    @After
    public void stop() {
        client.getMemchachedClient().removeServer(hostPort);
        server.stop();
        executor.getDispatcher().stop();
    }

    @Test
    public void clientCommandRunsOnServerHandler() throws Exception {
        assertTrue(client.sendHashCommand("j4_test_hash", new Command("j4_echo").setParam("a", "async")));
        String run = handled.poll(5, TimeUnit.SECONDS);
        assertNotNull("handler did not run the command", run);
        assertTrue(run, run.startsWith("async@"));
        assertNotEquals("async@" + Thread.currentThread().getName(), run);

        Response response = client.sendCommandWithResponse(new Command("j4_echo").setParam("a", "withResp"));
        assertNotNull(response);
        assertEquals(new Response().addValue("a", "withResp").toJSON(), response.toJSON());

        assertEquals(hostPort, client.getSessionHostByKey("j4_test_hash"));
    }

    @Test
    public void valueOrKeyThatIsNotACommand() throws Exception {
        IMemcachedClient mc = client.getMemchachedClient();
        assertFalse(mc.set("j4_test_bad", "not a command".getBytes()));
        assertNull(mc.get("j4_test_not_a_command"));

        // 连接仍在, 命令照常处理
        assertTrue(mc.getAvailableServers().contains(hostPort));
        Response response = client.sendCommandWithResponse(new Command("j4_echo").setParam("a", "after"));
        assertEquals(new Response().addValue("a", "after").toJSON(), response.toJSON());
    }
}
