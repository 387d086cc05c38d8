/*
 * Runs an HttpServer on a free loopback port. Its SimpleCommandExecutor has a "test" handler that
 * stores the command and then hands it to GroupHandler. One test POSTs query and form parameters,
 * including UTF-8 Chinese text and an empty value. It checks that they arrive intact and that the
 * JSON reply carries serverCode, the ZMonitor snapshot as result, and "success". The other test
 * expects an action with no handler to still get 200, with empty values and no responseString.
 */
package com.jalvalor.zcf.server;

import com.jalvalor.test.GroupHandler;
import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.executor.SimpleCommandExecutor;
import com.jalvalor.zcf.monitor.ZMonitor;
import com.jalvalor.zcf.monitor.ZMonitorTest;
import com.jalvalor.zcf.util.JsonUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Test 的方式启动 HttpServer + GroupHandler, POST 命令, 读回 Response JSON
 */
public class HttpServerTest {

    /**
     * Stays null unless the handler ran; each test has its own instance, so nothing carries over.
     */
    private Command received;

    private HttpServer server;

    private String url;

    private HttpClient client = new HttpClient();

    @Before
    public void start() throws Exception {
        // The free-port trick: bind port 0, read the chosen port, then release it for the server.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        SimpleCommandExecutor sc = new SimpleCommandExecutor();
        sc.registerHandler("test", new GroupHandler() {
            @Override
            public boolean handle(Command command) {
                received = command;
                return super.handle(command);
            }
        });
        server = new HttpServer("127.0.0.1", port, sc);
        server.start();
        // ZMonitor takes a snapshot, so that the result GroupHandler answers holds values
        ZMonitorTest.snapshotNow();
        url = "http://127.0.0.1:" + port + "/";
        // A 5 s socket timeout makes a hung server fail the test instead of blocking it.
        client.getHttpConnectionManager().getParams().setSoTimeout(5000);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void postedCommandAnsweredWithResponseJson() throws Exception {
        PostMethod method = new PostMethod(url + "test?a=1");
        // Sends the form as UTF-8, so the Chinese summary can be compared unchanged once the
        // server decodes it.
        method.getParams().setContentCharset("UTF-8");
        method.addParameter("summary", "2014年9月17日，");
        method.addParameter("i18n", "cn");
        method.addParameter("c", "2");
        // An empty value is expected to arrive as "", not null.
        method.addParameter("b", "");
        assertEquals(200, client.executeMethod(method));

        assertEquals("test", received.getAction());
        assertEquals("1", received.getStringParam("a"));
        assertEquals("2014年9月17日，", received.getStringParam("summary"));
        assertEquals("cn", received.getStringParam("i18n"));
        assertEquals("2", received.getStringParam("c"));
        assertEquals("", received.getStringParam("b"));

        Map<?, ?> json = JsonUtils.toT(method.getResponseBodyAsString(), Map.class);
        Map<?, ?> values = (Map<?, ?>) json.get("values");
        assertEquals("lang", values.get("serverCode"));
        // Round-trips the snapshot through JSON, so its numbers take the same types as those
        // parsed from the reply.
        assertEquals(JsonUtils.toT(JsonUtils.toJSON(ZMonitor.getValues()), Map.class), values.get("result"));
        assertEquals("success", json.get("responseString"));
    }

    @Test
    public void actionWithoutHandlerStillAnswered() throws Exception {
        GetMethod method = new GetMethod(url + "j1_nohandler?x=1");
        assertEquals(200, client.executeMethod(method));
        Map<?, ?> json = JsonUtils.toT(method.getResponseBodyAsString(), Map.class);
        assertEquals(0, ((Map<?, ?>) json.get("values")).size());
        assertNull(json.get("responseString"));
        // The handler never ran, so the response comes from the server alone.
        assertNull(received);
    }
}
