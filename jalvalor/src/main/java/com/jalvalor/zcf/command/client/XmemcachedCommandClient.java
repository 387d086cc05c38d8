/*
 * Sends commands through a memcached-protocol client wrapped in a timing proxy, encoding each
 * command as JSON. One-way commands are stored with set under a hash key. Request-response
 * commands use the command's JSON as the get key and decode the returned bytes as a Response.
 */
package com.jalvalor.zcf.command.client;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.manager.memcached.IMemcachedClient;
import com.jalvalor.zcf.manager.memcached.XmemcachedManager;
import com.jalvalor.zcf.reflection.TimeLoggerProxy;
import com.jalvalor.zcf.server.McfServer;
import com.jalvalor.zcf.util.IpUtils;
import com.jalvalor.zcf.util.JsonUtils;
import com.jalvalor.zcf.util.LogUtils;
import com.jalvalor.zcf.util.RandomUtils;
import com.jalvalor.zcf.util.counter.McfCounterManager;

import org.apache.log4j.Logger;

public class XmemcachedCommandClient implements ICommandClient {
	private static Logger logger = Logger
			.getLogger(XmemcachedCommandClient.class);

	private static String SEND_CMD_RESPONSE_LOG = "SendCommandWithResponse, cmd: {0}";
	private static String SEND_CMD_HASH_LOG = "SendHashCommand, hashKey: {0}, cmd: {1}";

	private IMemcachedClient memcachedClient;

	public XmemcachedCommandClient(IMemcachedClient memcachedClient) {
		// The proxy is bound to the IMemcachedClient interface, so every call on memcachedClient
		// goes through McfCounterManager's command-client counters.
		this.memcachedClient = (IMemcachedClient) new TimeLoggerProxy(10L,
				McfCounterManager.cmdcTimeCounter,
				McfCounterManager.cmdcCounter).bind(memcachedClient,
				IMemcachedClient.class);
	}

	public XmemcachedCommandClient(String hosts, int poolsize) {
		this(new XmemcachedManager(hosts, poolsize));
	}

	@Override
	public Response sendCommandWithResponse(Command cmd) {
		LogUtils.debug(logger, SEND_CMD_RESPONSE_LOG, cmd);

		// The source carries the LAN IP and McfServer.getPort(0). It is set before serializing, so
		// it becomes part of the key.
		cmd.setSource(IpUtils.IP_LAN + ":" + McfServer.getPort(0));

		String key = JsonUtils.toJSON(cmd);
		byte[] val = memcachedClient.get(key);
		return JsonUtils.toT(new String(val),
				Response.class);
	}

	@Override
	public boolean sendCommand(Command cmd) {
		// Each unkeyed command gets a new random string as its key.
		return sendHashCommand(RandomUtils.randomString(), cmd);
	}

	@Override
	public boolean sendHashCommand(String hashKey, Command cmd) {
		LogUtils.debug(logger, SEND_CMD_HASH_LOG, hashKey, cmd);

		cmd.setSource(IpUtils.IP_LAN + ":" + McfServer.getPort(0));

		// Returns whatever the proxied set reports; the payload is the command's own toJSON bytes
		// in the platform default charset.
		return memcachedClient.set(hashKey, cmd.toJSON().getBytes());
	}

	@Override
	public String getSessionHostByKey(String key) {
		return memcachedClient.getSessionHostByKey(key);
	}

	public IMemcachedClient getMemchachedClient() {
		return memcachedClient;
	}

	@Override
	public void destroyClient() {

	}
}
