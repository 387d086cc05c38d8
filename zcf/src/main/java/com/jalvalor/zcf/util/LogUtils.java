/*
 * Log4j helpers that fill {0}-style placeholders through StringUtils.format. debug and info skip
 * the formatting when their level is off, and both error overloads count into a shared Counter.
 * All createLogger overloads end in the five-argument one, which attaches a file appender named
 * after the logger. If that appender already exists it returns the logger unchanged, so repeated
 * calls add no duplicate appenders.
 */
package com.jalvalor.zcf.util;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * 日志工具类, 日志内容使用 {0} {1} ... 占位符
 */
public class LogUtils {

    private static final String DEFAULT_PATTERN = "%m%n";

    private static final String DATETIME_PATTERN = "%d{yyyy-MM-dd HH:mm:ss} %m%n";

    /**
     * 错误日志计数
     */
    public static Counter errorCounter = new Counter();

    public static void debug(Logger logger, String pattern, Object... args) {
        // The level check comes first, so the message is not formatted when it would be discarded.
        if (logger.isDebugEnabled()) {
            logger.debug(StringUtils.format(pattern, args));
        }
    }

    public static void info(Logger logger, String pattern, Object... args) {
        if (logger.isInfoEnabled()) {
            logger.info(StringUtils.format(pattern, args));
        }
    }

    public static void warn(Logger logger, String pattern, Object... args) {
        logger.warn(StringUtils.format(pattern, args));
    }

    /**
     * 执行时间超过阀值时记录日志, {t} 为耗时毫秒数
     */
    public static void warn(Logger logger, long startTime, long threshold, String pattern, Object... args) {
        long usedTime = System.currentTimeMillis() - startTime;
        if (usedTime > threshold) {
            // {t} is replaced before positional formatting; e.g. a start 1000 ms ago, a threshold
            // of 500 and "slow {t}ms {0}" with "x" log "slow 1000ms x".
            warn(logger, StringUtils.replace(pattern, "{t}", String.valueOf(usedTime)), args);
        }
    }

    public static void error(Logger logger, String pattern, Object... args) {
        errorCounter.inc();
        logger.error(StringUtils.format(pattern, args));
    }

    public static void error(Logger logger, Throwable t, String pattern, Object... args) {
        errorCounter.inc();
        logger.error(StringUtils.format(pattern, args), t);
    }

    public static Logger createLogger(String name, String path) {
        return createLogger(name, path, false, false);
    }

    public static Logger createLogger(String name, String path, boolean additivity, boolean daily) {
        return createLogger(name, path, new PatternLayout(DEFAULT_PATTERN), additivity, daily);
    }

    public static Logger createLogger(String name, String path, PatternLayout layout, boolean additivity) {
        return createLogger(name, path, layout, additivity, false);
    }

    public static Logger createDatetimeLogger(String name, String path) {
        return createLogger(name, path, new PatternLayout(DATETIME_PATTERN), false, false);
    }

    /**
     * 创建写入 path/name.log 的日志, daily 为 true 时按天滚动
     */
    public static synchronized Logger createLogger(String name, String path, PatternLayout layout, boolean additivity, boolean daily) {
        Logger logger = Logger.getLogger(name);
        // The appender is named after the logger, so this lookup detects an earlier call;
        // synchronized keeps two threads from both adding one.
        if (logger.getAppender(name) != null) {
            return logger;
        }
        // An empty path writes name.log in the working directory; name "time" with path "logs"
        // gives logs/time.log.
        String file = StringUtils.isEmpty(path) ? name + ".log" : path + File.separator + name + ".log";
        try {
            // The daily appender rolls the file with a ".yyyy-MM-dd" suffix; the plain one appends
            // to an existing file.
            FileAppender appender = daily ? new DailyRollingFileAppender(layout, file, "'.'yyyy-MM-dd")
                    : new FileAppender(layout, file, true);
            appender.setName(name);
            logger.addAppender(appender);
        } catch (IOException e) {
            // If the file cannot be opened, the logger is still returned without a file appender,
            // and the failure is counted as an error.
            error(Logger.getLogger(LogUtils.class), e, "createLogger error, file: {0}", file);
        }
        // Additivity false keeps these messages out of parent appenders such as the root logger.
        logger.setAdditivity(additivity);
        return logger;
    }
}
