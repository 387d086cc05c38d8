/*
 * Starts the whole program through Bootstrap.main with one plugin class name, serving HTTP on a
 * free port. It then checks that the plugin's /test handler answers over HTTP, and polls stats.log
 * until the monitors have appended a header and at least one data row.
 */
package com.jalvalor.zcf.main;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

import org.junit.Test;

public class BootstrapTest {

    @Test
    public void pluginHandlersAnswerOverHttpAndMonitorsWriteStats() throws Exception {
        // Binding port 0 lets the OS choose a free port. Closing the socket leaves that port for
        // the server, which reads it from http.port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("http.port", String.valueOf(port));
        // log4j appends to stats.log: only what this run writes counts
        File stats = new File("stats.log");
        // File.length() is 0 for a missing file, so on a first run the whole log is read.
        long before = stats.length();
        Bootstrap.main(new String[]{"com.jalvalor.test.TestPlugin"});

        GetMethod get = new GetMethod("http://127.0.0.1:" + port + "/test");
        new HttpClient().executeMethod(get);
        String body = get.getResponseBodyAsString();
        assertTrue(body, body.contains("\"serverCode\":\"lang\"") && body.contains("\"responseString\":\"success\""));

        long deadline = System.currentTimeMillis() + 5000;
        String log = "";
        // The pattern looks for a line that starts with digits, "M" and a tab, such as "512M\t",
        // which is a data row under the maxmem column.
        while (!log.matches("(?s).*\\n\\d+M\\t.*") && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            byte[] bytes = stats.exists() ? Files.readAllBytes(stats.toPath()) : new byte[0];
            log = new String(bytes, (int) before, bytes.length - (int) before);
        }
        assertTrue(log, log.contains("maxmem\tfreemem\tthreads\tcmd") && log.matches("(?s).*\\n\\d+M\\t.*"));
    }
}
