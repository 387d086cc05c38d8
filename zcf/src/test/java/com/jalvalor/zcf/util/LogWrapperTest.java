/*
 * Checks that LogWrapper returns the same logger object for a repeated name. It also checks that a
 * named logger gets its level and logs/hello.log file from log4m.properties, and that unconfigured
 * names map to the root "log4m" logger.
 */
package com.jalvalor.zcf.util;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

/**
 * LogWrapper 按 log4m.properties 建立命名日志
 */
public class LogWrapperTest {

    @Test
    public void namedLoggersFollowLog4mProperties() throws Exception {
        Logger hello = LogWrapper.getLogger("hello");
        assertSame(hello, LogWrapper.getLogger("hello"));
        assertEquals(Level.DEBUG, hello.getLevel());
        // The appender is looked up under the logger's own name to find its file.
        File file = new File(((FileAppender) hello.getAppender("hello")).getFile());
        assertEquals(new File("logs", "hello.log"), file);
        String msg = "h9 debug " + System.nanoTime();
        hello.debug(msg);
        // Finding the unique debug message in the file shows both the DEBUG level and the appender
        // are in effect.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(msg));
        // 未配置的名字用根日志: log4m.root.logger=INFO,log4m
        Logger other = LogWrapper.getLogger("h9_unconfigured");
        assertEquals("log4m INFO", other.getName() + " " + other.getLevel());
        assertEquals(new File("logs", "log4m.log"), new File(((FileAppender) other.getAppender("log4m")).getFile()));
    }
}
