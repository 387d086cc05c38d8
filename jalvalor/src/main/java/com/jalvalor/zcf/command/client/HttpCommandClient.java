/*
 * Sends commands over HTTP to a fixed set of hosts and wraps the replies. A hash key goes to a
 * NodeHashLocator over the hosts' host:port strings, and the chosen node's IHttpCommandDao both
 * supplies the host for the URL and performs the request; commands without a key use a random one.
 * wrapResponse stores the body under "resp" and the host under "hp", or "invoke fail" when no body
 * comes back. A five-thread pool fans one command out to several hosts, and destroyClient stops
 * the locator and that pool.
 */
package com.jalvalor.zcf.command.client;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.dao.http.IHttpCommandDao;
import com.jalvalor.zcf.dao.http.impl.HttpCommandDao;
import com.jalvalor.zcf.manager.hash.HashAlgorithm;
import com.jalvalor.zcf.manager.hash.NodeHashLocator;
import com.jalvalor.zcf.util.HostPort;
import com.jalvalor.zcf.util.RandomUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * http command sender client. Save two kinds of status , "resp" and "hp". one
 * is response,the other is response host and port.
 */
public class HttpCommandClient implements ICommandClient
{
    
    private final static Logger LOG = Logger
            .getLogger(HttpCommandClient.class);
    
    public final static String RESP = "resp";
    
    public final static String HOST_PORT = "hp";
    
    public final static String HTTP_PREFIX = "http://";
    
    /**
     * One DAO per host, keyed by HostPort.toString(), so the strings the locator returns can be
     * looked up directly.
     */
    private Map<String, IHttpCommandDao> httpCommandDaos = new HashMap<String, IHttpCommandDao>();
    
    /**
     * Fallback DAO built only with a pool size of 1, shared by all instances and returned whenever
     * the locator's node is not a key in httpCommandDaos.
     */
    private static final IHttpCommandDao DEFAULT_HTTP_DAO = new HttpCommandDao(
            1);
    
    private NodeHashLocator locator;
    
    /**
     * build http command sender
     * 
     * @param httpClientPoolSize
     *            size of http client
     * @param hostports
     *            {@linkplain java.util.List<com.jalvalor.zcf.util.HostPort>}
     * @param hashAlgorithm
     *            {@linkplain HashAlgorithm}
     */
    public HttpCommandClient(int httpClientPoolSize, List<HostPort> hostports,
            HashAlgorithm hashAlgorithm)
    {
        for (HostPort hostport : hostports)
        {
            httpCommandDaos.put(hostport.toString(), new HttpCommandDao(
                    httpClientPoolSize, hostport));
        }
        locator = new NodeHashLocator(HostPort.toString(hostports),
                Collections.<String> emptyList(), hashAlgorithm)
                .setAutoRehash(false);
    }
    
    /**
     * build http command sender, using 10 HttpClient per host.
     * 
     * @param hostports
     *            {@linkplain java.util.List<com.jalvalor.zcf.util.HostPort>}
     * @param hashAlgorithm
     *            {@linkplain HashAlgorithm}
     */
    public HttpCommandClient(List<HostPort> hostports, HashAlgorithm hashAlgorithm)
    {
        // Uses a pool size of 10 for each host's DAO.
        this(10, hostports, hashAlgorithm);
    }
    
    @Override
    public Response sendCommandWithResponse(Command cmd)
    {
        // The random key picks the host here and is passed on, so wrapResponse looks up the DAO
        // through the same key.
        String randomNumString = RandomUtils.randomString();
        String hostport = getSessionHostByKey(randomNumString);
        String url = composeUrl(hostport, cmd);
        return wrapResponse(randomNumString, url, hostport);
    }
    
    /**
     * Performs the request with the DAO the locator gives for hashKey; any non-null body counts as
     * success, while null yields the "invoke fail" response carrying the same host.
     */
    private Response wrapResponse(String hashKey, String url, String hostPort)
    {
        IHttpCommandDao httpCommandDao = getHttpCommandDaoByKey(hashKey);
        String response = httpCommandDao.requestWithResponse(url);
        Response resp = null;
        if (null != response)
        {
            resp = new Response().addValue(RESP, response).addValue(HOST_PORT,
                    hostPort);
        }
        else
        {
            resp = buildFailResponse(hostPort);
        }
        return resp;
    }
    
    public Response sendHashCommandWithResp(String hashKey, Command cmd)
    {
        // Same path as sendCommandWithResponse but with the caller's key, so a given key reaches
        // the same host as long as the locator maps it the same way.
        String hostport = getSessionHostByKey(hashKey);
        String requestUrl = composeUrl(hostport, cmd);
        return wrapResponse(hashKey, requestUrl, hostport);
    }
    
    @Override
    public boolean sendCommand(Command cmd)
    {
        return sendHashCommand(RandomUtils.randomString(), cmd);
    }
    
    @Override
    public boolean sendHashCommand(String hashKey, Command cmd)
    {
        // Only whether a body came back is reported; its content is not inspected.
        String requestUrl = composeUrl(getSessionHostByKey(hashKey), cmd);
        return null != getHttpCommandDaoByKey(hashKey).requestWithResponse(
                requestUrl);
    }
    
    private Response buildFailResponse(String hostport)
    {
        return new Response().addValue(RESP, "invoke fail").addValue(HOST_PORT,
                hostport);
    }
    
    /**
     * Shared by all multi-host sends and shut down by destroyClient; after that, submit rejects
     * new tasks.
     */
    private ExecutorService ES = Executors.newFixedThreadPool(5);
    
    /**
     * Sends one command to each listed host in parallel and returns one Response per host, in the
     * order given.
     */
    public List<Response> sendCommand(final Command cmd, HostPort... hostPorts)
    {
        Map<Integer, Future<Response>> futures = new HashMap<Integer, Future<Response>>(
                hostPorts.length);
        for (final HostPort hostPort : hostPorts)
        {
            
            Future<Response> future = ES.submit(new Callable<Response>() {
                
                @Override
                public Response call() throws Exception
                {
                    String hostport = hostPort.toString();
                    String requestUrl = composeUrl(hostport, cmd);
                    return wrapResponse(RandomUtils.randomString(), requestUrl, hostport);
                }
            });
            futures.put(hostPort.hashCode(), future);
        }
        /* get response */
        List<Response> responses = new ArrayList<Response>(hostPorts.length);
        // Waits run one after another, up to 5000 ms each, so three hosts that never answer can
        // hold the caller for about 15 seconds; hosts beyond the fifth also wait for a free pool
        // thread.
        for (HostPort host : hostPorts)
        {
            Response resp = null;
            try
            {
                resp = futures.get(host.hashCode()).get(5000,
                        TimeUnit.MILLISECONDS);
                responses.add(resp);
            }
            catch (Exception e)
            {
                // cancel(true) interrupts the task if it is still running, and the fail response
                // keeps the result list aligned with hostPorts.
                futures.get(host.hashCode()).cancel(true);
                LOG.error("wait http request : " + host.toString() + " fail !",
                        e);
                responses.add(buildFailResponse(host.toString()));
            }
        }
        
        return responses;
    }
    
    @Override
    public String getSessionHostByKey(String key)
    {
        // The host comes from the DAO the locator selects, so a node without its own DAO yields
        // the fallback DAO's host.
        return getHttpCommandDaoByKey(key).getHostPort();
    }
    
    /**
     * get http command dao by key
     * 
     * @param key
     *            hash key
     * @return http command dao
     * @see com.jalvalor.zcf.dao.http.IHttpCommandDao
     */
    public IHttpCommandDao getHttpCommandDaoByKey(String key)
    {
        String hostport = locator.getNodeByKey(key);
        if (httpCommandDaos.containsKey(hostport))
        {
            return httpCommandDaos.get(hostport);
        }
        else
        {
            return DEFAULT_HTTP_DAO;
        }
    }
    
    private String composeUrl(String hostport, Command cmd)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(HTTP_PREFIX).append(hostport).append("/")
                .append(cmd.getAction()).append("?");
        boolean isFirst = true;
        for (String p : cmd.getParams().keySet())
        {
            if (!isFirst)
            {
                sb.append("&");
            }
            String encode = null;
            try
            {
                encode = URLEncoder.encode(cmd.getStringParam(p), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                LOG.error("compose url fail ", e);
            }
            sb.append(p).append("=").append(encode);
            isFirst = false;
        }
        return sb.toString();
    }
    
    /**
     * shut down http command sender, stop the locator and the request threads
     * 
     * @see com.jalvalor.zcf.command.client.ICommandClient#destroyClient()
     */
    @Override
    public void destroyClient()
    {
        // shutdown lets requests already submitted finish but accepts no new ones.
        locator.stop();
        ES.shutdown();
    }
    
    public static void main(String[] args)
    {
    }
    
}
