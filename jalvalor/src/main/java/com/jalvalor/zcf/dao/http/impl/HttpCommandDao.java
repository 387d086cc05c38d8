/*
 * Sends HTTP requests through an HttpClientUtils helper obtained for a core pool size, and reports
 * health by pinging an optional HostPort. The host alone decides ping results, equality and
 * hashing. A request that fails with HttpException is logged and yields null instead of throwing.
 */
package com.jalvalor.zcf.dao.http.impl;

import com.jalvalor.zcf.dao.http.IHttpCommandDao;
import com.jalvalor.zcf.util.HostPort;
import com.jalvalor.zcf.util.HttpClientUtils;
import com.jalvalor.zcf.util.LogUtils;

import org.apache.commons.httpclient.HttpException;
import org.apache.log4j.Logger;

public class HttpCommandDao implements IHttpCommandDao {

    private static final Logger LOG = Logger.getLogger(HttpCommandDao.class);

    private HttpClientUtils httpClientUtils;
    //此字段可为空，为空时ping直接视为可用
    private HostPort hostPort;

    public HttpCommandDao(int corepoolsize) {
        // With no host, ping always reports available, and any two instances built this way are
        // equal.
        this(corepoolsize, null);
    }

    public HttpCommandDao(int corePoolSize, HostPort hostPort) {
        this.httpClientUtils = HttpClientUtils.instance(corePoolSize);
        this.hostPort = hostPort;
    }


    @Override
    public boolean ping() {
        try {
            if (null != hostPort){
                hostPort.ping();
            }
            return true;
        } catch (Exception e) {
            LogUtils.error(LOG, "Unavailable host found: {0}, ping error message: {1}",
                    new Object[]{hostPort, e.getMessage()});
        }
        return false;
    }

    @Override
    public String requestWithResponse(String url) {
        // Stays null when the request throws HttpException, so callers must check for null.
        String resp = null;
        try {
            resp = this.httpClientUtils.request(url);
        } catch (HttpException e) {
            LOG.error("http request fail ", e);
        }
        return resp;

    }

    public String getHostPort() {
        // For example, host db1 and port 8080 give "db1:8080"; without a host the result is null.
        return hostPort == null ? null : hostPort.getHost() + ":" + hostPort.getPort();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HttpCommandDao)) return false;

        HttpCommandDao that = (HttpCommandDao) o;

        // Only the host is compared, so the client helper never affects equality, and hashCode
        // below agrees with this.
        if (hostPort != null ? !hostPort.equals(that.hostPort) : that.hostPort != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return hostPort != null ? hostPort.hashCode() : 0;
    }
}
