package com.jalvalor.test;

import static org.junit.Assert.assertEquals;

import com.jalvalor.zcf.dao.redis.factory.RedisDaoFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class Test2Test {

    // Test2 reaches the Redis that redis.host names through the factory; where none answers, the factory says so
    @Test
    public void connectsToTheHostRedisHostNames() throws Exception {
        final List<String> errors = new CopyOnWriteArrayList<String>();
        WriterAppender appender = new WriterAppender() {
            public void append(LoggingEvent event) {
                errors.add(event.getRenderedMessage());
            }
        };
        Logger.getLogger(RedisDaoFactory.class).addAppender(appender);
        try {
            for (String host : new String[]{"127.0.0.1", "127.0.0.2"}) {
                System.setProperty("redis.host", host);
                Test2.main(new String[0]);
            }
            // nothing listens on 127.0.0.2:6379 (Redis is bound to 127.0.0.1)
            assertEquals("[Get redis instance error: 127.0.0.2:6379]", errors.toString().replaceAll(", error message[^\\]]*", ""));
        } finally {
            // Removing the appender and clearing the property keeps later tests in the same JVM
            // free of this setup.
            Logger.getLogger(RedisDaoFactory.class).removeAppender(appender);
            System.clearProperty("redis.host");
        }
    }
}
