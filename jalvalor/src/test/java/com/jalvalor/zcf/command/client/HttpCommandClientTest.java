/*
 * Starts a real HttpServer on one free local port, with one handler, j2_echo, that copies
 * parameter p into its Response. A second free port with nothing listening serves as a host that
 * is down. The tests drive HttpCommandClient against both: plain and hash-routed sends, and
 * replies that wrap the server's JSON under RESP with the host under HOST_PORT. They also cover
 * per-host results when one host fails and shutdown of the client's sending threads.
 */
package com.jalvalor.zcf.command.client;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.command.executor.SimpleCommandExecutor;
import com.jalvalor.zcf.handler.IHandler;
import com.jalvalor.zcf.manager.hash.HashAlgorithm;
import com.jalvalor.zcf.server.HttpServer;
import com.jalvalor.zcf.util.HostPort;
import com.jalvalor.zcf.util.JsonUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * HttpCommandClient 向运行中的 HttpServer 发送命令
 */
public class HttpCommandClientTest {

    private HttpServer server;

    private HostPort up;

    private HostPort down;

    private HttpCommandClient client;

    @Before
    public void start() throws Exception {
        up = new HostPort("127.0.0.1", freePort());
        // The port is freed again and nothing binds it, so connections to down are expected to
        // fail.
        down = new HostPort("127.0.0.1", freePort());
        SimpleCommandExecutor executor = new SimpleCommandExecutor();
        executor.registerHandler("j2_echo", new IHandler<Command>() {
            public boolean handle(Command cmd) {
                cmd.setResponse(new Response().addValue("p", cmd.getStringParam("p")));
                return true;
            }
        });
        server = new HttpServer(up.getHost(), up.getPort(), executor);
        server.start();
        client = new HttpCommandClient(Arrays.asList(up), HashAlgorithm.MOD);
    }

    @After
    public void stop() {
        client.destroyClient();
        server.stop();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the operating system choose an unused port, read back before the socket is
        // closed.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static Map<?, ?> values(Response response) {
        // Round-trips through JSON and returns the map stored under "values", the field
        // Response.addValue fills.
        return (Map<?, ?>) JsonUtils.toT(response.toJSON(), Map.class).get("values");
    }

    private static String echoJson(String p) {
        // The expected RESP entry is the JSON the echo handler's Response produces for the same p.
        return new Response().addValue("p", p).toJSON();
    }

    @Test
    public void commandsReachServer() {
        // The value holds a space, '&', '=' and non-ASCII text, so the echo matches only if p
        // survives URL encoding and decoding in one piece.
        String p = "a b&c=中文";
        Command cmd = new Command("j2_echo").setParam("p", p);
        assertTrue(client.sendCommand(cmd));
        Map<?, ?> values = values(client.sendCommandWithResponse(cmd));
        assertEquals(echoJson(p), values.get(HttpCommandClient.RESP));
        assertEquals(up.toString(), values.get(HttpCommandClient.HOST_PORT));

        // MOD over [down, up]: key 7 goes to up, key 8 to down
        HttpCommandClient twoHosts = new HttpCommandClient(Arrays.asList(down, up), HashAlgorithm.MOD);
        try {
            assertEquals(up.toString(), twoHosts.getSessionHostByKey("7"));
            assertEquals(down.toString(), twoHosts.getSessionHostByKey("8"));
            assertTrue(twoHosts.sendHashCommand("7", cmd));
            // Key 8 routes to down, where the send fails and returns false.
            assertFalse(twoHosts.sendHashCommand("8", cmd));
            values = values(twoHosts.sendHashCommandWithResp("7", cmd));
            assertEquals(echoJson(p), values.get(HttpCommandClient.RESP));
            assertEquals(up.toString(), values.get(HttpCommandClient.HOST_PORT));
        } finally {
            twoHosts.destroyClient();
        }
    }

    @Test
    public void hostDownGivesInvokeFail() throws Exception {
        Command cmd = new Command("j2_echo").setParam("p", "x");
        // Threads alive before the call, so the ones the client starts can be told apart
        // afterwards.
        Set<Thread> threads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        // Results come back in host order: index 0 for up, index 1 for down.
        List<Response> responses = client.sendCommand(cmd, up, down);
        assertEquals(echoJson("x"), values(responses.get(0)).get(HttpCommandClient.RESP));
        assertEquals(up.toString(), values(responses.get(0)).get(HttpCommandClient.HOST_PORT));
        assertEquals("invoke fail", values(responses.get(1)).get(HttpCommandClient.RESP));
        assertEquals(down.toString(), values(responses.get(1)).get(HttpCommandClient.HOST_PORT));
        // destroyClient 结束发送用的线程池
        Set<Thread> pool = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        pool.removeAll(threads);
        client.destroyClient();
        int poolThreads = 0;
        for (Thread thread : pool) {
            // Only threads named like the default Executors thread factory, pool-N-thread-M, are
            // counted; exactly two new ones must exist, and each must end within two seconds of
            // destroyClient.
            if (thread.getName().matches("pool-\\d+-thread-\\d+")) {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
                poolThreads++;
            }
        }
        assertEquals(2, poolThreads);

        // A client with no reachable host fails both the plain and the response-returning send.
        HttpCommandClient downClient = new HttpCommandClient(Arrays.asList(down), HashAlgorithm.MOD);
        try {
            assertFalse(downClient.sendCommand(cmd));
            assertEquals("invoke fail", values(downClient.sendCommandWithResponse(cmd)).get(HttpCommandClient.RESP));
        } finally {
            downClient.destroyClient();
        }
    }
}
