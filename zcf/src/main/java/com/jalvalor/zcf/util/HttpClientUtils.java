/*
 * Shares one pooled commons-httpclient client across the process and issues GET requests,
 * returning the body as text. instance lazily creates the single object under a lock, then widens
 * its connection pool to the caller's coreSize. request borrows a connection from that pool and
 * gives it back in every case.
 */
package com.jalvalor.zcf.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Logger;

/**
 * HttpClient 工具类
 */
public final class HttpClientUtils {
    /**
     * 日志
     */
    private static final Logger LOG = Logger.getLogger(HttpClientUtils.class);
    /**
     * 锁
     */
    private static final Lock LOCK = new ReentrantLock(false);
    /**
     * http client
     */
    private HttpClient httpClient;

    /**
     * Volatile so the unlocked null check in instance sees a fully built object; it is built in a
     * local and published only after initHttpClient finishes.
     */
    private static volatile HttpClientUtils INSTANCE;

    /**
     * 创建实例
     */
    private HttpClientUtils() {
    }

    /**
     * 取得实例
     *
     * @return HttpClientUtils
     */
    public static HttpClientUtils instance(int coreSize) {
        if (null == INSTANCE) {
            try {
                LOCK.lock();
                if (null == INSTANCE) {
                    HttpClientUtils tmp = new HttpClientUtils();
                    tmp.initHttpClient(coreSize);

                    INSTANCE = tmp;
                }
            } finally {
                LOCK.unlock();
            }
        }
        // Runs on every call, not just the first, so later callers asking for more connections
        // still widen the shared pool.
        INSTANCE.ensureCoreSize(coreSize);
        return INSTANCE;
    }

    /**
     * 连接池为所有调用者共用, 每主机连接数取各调用者所求的最大值
     */
    private synchronized void ensureCoreSize(int coreSize) {
        HttpConnectionManagerParams params = httpClient.getHttpConnectionManager().getParams();
        // Limits only grow: per host becomes the largest coreSize asked so far, and the total is
        // lifted to at least that. With limits of 10 per host and 20 total, coreSize 50 gives 50
        // and 50, while coreSize 5 changes nothing.
        if (coreSize > params.getDefaultMaxConnectionsPerHost()) {
            params.setDefaultMaxConnectionsPerHost(coreSize);
            params.setMaxTotalConnections(Math.max(coreSize, params.getMaxTotalConnections()));
        }
    }

    /**
     * 初始化连接
     */
    @SuppressWarnings("deprecation")
    private void initHttpClient(int coreSize) {
        HttpConnectionManager threadSafeConn = new MultiThreadedHttpConnectionManager();
        HttpClientParams httpClientParams = new HttpClientParams();
        httpClientParams.setConnectionManagerTimeout(5000L); // 获取连接超时
        httpClientParams.setContentCharset("UTF-8");
        httpClientParams.setVersion(HttpVersion.HTTP_1_1);
        httpClientParams.setUriCharset("UTF-8");
        this.httpClient = new HttpClient(httpClientParams, threadSafeConn);
    }

    /**
     * 请求
     *
     * @param requestUrl 请求url
     * @return 请求结果
     * @throws HttpException 异常
     */
    public String request(final String requestUrl) throws HttpException {
        GetMethod getMethod = null;
        try {
            getMethod = new GetMethod(requestUrl); // 创建GetMethod的实例
            this.httpClient.executeMethod(getMethod);
            return getMethod.getResponseBodyAsString();
        } catch (Exception e) {
            LOG.error("http request Fail url :" + requestUrl, e);
            throw new HttpException("http request Fail" + requestUrl, e);
        } finally {
            if (null != getMethod) {
                // Returns the connection to the pool after the body was read into a string;
                // without it the pool runs dry and later requests wait out the 5000 ms connection
                // timeout.
                getMethod.releaseConnection();
            }
        }
    }
}
