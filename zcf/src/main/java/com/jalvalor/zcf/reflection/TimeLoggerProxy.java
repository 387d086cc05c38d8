/*
 * Times each proxied call: before stores the start millis in the per-call params map, and after
 * reads it back, logs through LogUtils with the threshold and bumps counters. timeLogCounter
 * counts calls longer than the threshold and processLogCounter counts every call that reached
 * after. Calls rejected by before or thrown by the delegate are counted by neither.
 */
package com.jalvalor.zcf.reflection;

import com.jalvalor.zcf.util.Counter;
import com.jalvalor.zcf.util.LogUtils;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 记录方法执行时间的拦截器
 */
public class TimeLoggerProxy<T> extends AbstractDynamicProxy {

    private static Logger logger = LogUtils.createDatetimeLogger("time", "");
    private Counter processLogCounter;

    private Counter timeLogCounter;
    /**
     * 执行时间的阀值 单位: 毫秒
     */
    private long executeTimeThreshold = 15;

    public TimeLoggerProxy(long executeTimeThreshold) {
        this(executeTimeThreshold, new Counter(), new Counter());
    }

    public TimeLoggerProxy(long executeTimeThreshold, Counter timeLogCounter) {
        this(executeTimeThreshold, timeLogCounter, new Counter());
    }

    /**
     * Passing the same Counter to several proxies sums their counts in one place.
     */
    public TimeLoggerProxy(long executeTimeThreshold, Counter timeLogCounter, Counter processLogCounter) {
        this.executeTimeThreshold = executeTimeThreshold;
        this.processLogCounter = processLogCounter;
        this.timeLogCounter = timeLogCounter;
    }

    @Override
    protected boolean before(String className, String methodName, Object[] args, Map<String, Object> params) {
        params.put("startTime", System.currentTimeMillis());
        return true;
    }

    @Override
    protected boolean after(String className, String methodName, Object[] args, Map<String, Object> params) {
        //注意不要在这个添加更多逻辑
        long startTime = (Long) params.get("startTime");
        LogUtils.warn(logger, startTime, this.executeTimeThreshold, "{0} -- {1} execute used time {t}ms", getDelegate(), invokedMethodInfo(methodName, args));

        // Strictly greater: with a 15 ms threshold a 15 ms call is not counted as slow but a 16 ms
        // one is; the clock is read again here, apart from the logging call.
        if(System.currentTimeMillis() - startTime > this.executeTimeThreshold) {
            this.timeLogCounter.inc();
        }

        processLogCounter.inc();

        return true;
    }

    public Counter getProcessLogCounter() {
        return processLogCounter;
    }

    public Counter getTimeLogCounter() {
        return timeLogCounter;
    }

    public long getExecuteTimeThreshold() {
        return executeTimeThreshold;
    }
}
