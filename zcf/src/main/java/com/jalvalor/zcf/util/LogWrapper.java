/*
 * Hands out log4j loggers configured from log4m.properties on the classpath. A static block loads
 * the file once and builds the shared pattern layout. It also builds the root logger from
 * log4m.root.logger (level,name) and log4m.root.path. getLogger builds each named logger from its
 * log4m.<name> entry and caches it in a concurrent registry. Names without an entry get the root
 * logger.
 */
package com.jalvalor.zcf.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * 取得日志
 */
public class LogWrapper {

    /**
     * 日志配置
     */
    private static final Properties LOG_PROP = new Properties();
    /**
     * 日志注册表
     */
    private static final ConcurrentMap<String, Logger> LOG_REG = new ConcurrentHashMap<String, Logger>(5);
    /**
     * root日志
     */
    private static volatile Logger ROOT_LOG = null;
    /**
     * root路径
     */
    private static volatile String PATH_ROOT_LOG = null;
    /**
     * root name
     */
    private static final String KEY_ROOT_LOG = "log4m.root.logger";
    /**
     * root path
     */
    private static final String KEY_ROOT_LOG_PATH = "log4m.root.path";
    /**
     * key log config
     */
    private static final String KEY_LOG_CONFIG = "log4m.{0}";
    /**
     * loaded pattern layout
     */
    private static final String LOG_LAYOUT = "org.apache.log4j.PatternLayout";
    /**
     * log pattern
     */
    private static final String LOG_PATTERN = "%d %p [%c] \\r\\n\\t%m%n";
    /**
     * 封装日志pattern
     */
    private static PatternLayout PATTERN_LAYOUT = null;

    static {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream is = null;
        try {
            // 加载配置
            is = classLoader.getResourceAsStream("log4m.properties");
            // A missing resource gives a null stream and load throws, as does a root entry without
            // a name part; the catch then falls back to log4j's root logger.
            LOG_PROP.load(is);
            // logger pattern
            Constructor<PatternLayout> constructor = (Constructor<PatternLayout>)Class
                    .forName(LOG_LAYOUT).getConstructor(String.class);
            PATTERN_LAYOUT = constructor.newInstance(LOG_PATTERN);
            // 初始化根日志
            String rootLog = LOG_PROP.getProperty(KEY_ROOT_LOG);
            String[] root = StringUtils.split(rootLog, ",");
            PATH_ROOT_LOG = LOG_PROP.getProperty(KEY_ROOT_LOG_PATH);
            ROOT_LOG = LogUtils.createLogger(root[1], PATH_ROOT_LOG);
            // Example: log4m.root.logger=DEBUG,app names the logger app at DEBUG; unknown level
            // text falls back to INFO.
            ROOT_LOG.setLevel(Level.toLevel(root[0], Level.INFO));
        } catch (Exception e) {
            e.printStackTrace();
            // 配置缺失或无根日志时退回 log4j 根日志
            ROOT_LOG = Logger.getRootLogger();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 创建并注册log instance
     *
     * @param logName String
     */
    public static Logger getLogger(String logName) {
        Logger logger = LOG_REG.get(logName);
        if (null == logger) {
            // 配置格式: level[,path]
            String logconfig = LOG_PROP.getProperty(StringUtils.replace(KEY_LOG_CONFIG, "{0}", logName));
            if (logconfig == null || StringUtils.isEmpty(logconfig)) {
                // Unconfigured names are not cached, so each such call reads the properties again.
                return ROOT_LOG;
            }

            String[] config = logconfig.split(",");
            // split drops trailing empty strings, so a value of "," yields no parts and the root
            // logger is returned.
            if (config.length >= 1) {
                String loggerPath = null;
                // Example: log4m.hello=WARN,/logs puts hello at WARN under /logs; WARN or WARN,
                // alone uses the root path.
                if (config.length == 1 || StringUtils.isEmpty(loggerPath = config[1])) {
                    loggerPath = PATH_ROOT_LOG;
                }

                Logger log = LogUtils.createLogger(logName,
                        loggerPath,
                        PATTERN_LAYOUT,
                        false,
                        true);

                // Unrecognised level text inherits the root logger's level.
                log.setLevel(Level.toLevel(config[0], ROOT_LOG.getLevel()));
                // If two threads create the same name at once, the first registered logger wins
                // and both callers get it.
                logger = LOG_REG.putIfAbsent(logName, log);
                if (null == logger) {
                    logger = log;
                }
            } else {
                logger = ROOT_LOG;
            }
        }

        return logger;
    }

    public static void main(String[] args) {
        LogWrapper.getLogger("hello");
    }
}
