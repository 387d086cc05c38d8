/*
 * Wraps an xmemcached client that stores raw byte arrays and can add, remove and list servers at
 * runtime. The constructor builds the client through initMemcachedClient, and set and get go
 * straight to it through a pass-through transcoder. When set hits a timeout or memcached error,
 * retry pings the servers. Only if every ping fails does restartMemcachedClient shut the client
 * down and rebuild it from every host it still knows, whether connected or waiting to reconnect.
 * Init and restart are synchronized on the manager, and a restart replaces both mc and builder.
 */
package com.jalvalor.zcf.manager.memcached;

import com.google.code.yanf4j.core.Session;
import com.google.code.yanf4j.core.impl.StandardSocketOption;
import com.google.code.yanf4j.util.SystemUtils;
import com.jalvalor.zcf.util.IntervalTimer;
import com.jalvalor.zcf.util.LogUtils;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.MemcachedSessionLocator;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.exception.MemcachedException;
import net.rubyeye.xmemcached.impl.KetamaMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.ReconnectRequest;
import net.rubyeye.xmemcached.transcoders.CachedData;
import net.rubyeye.xmemcached.transcoders.Transcoder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class XmemcachedManager implements IMemcachedClient {
	private static Logger logger = Logger.getLogger(XmemcachedManager.class);
	private MemcachedClientBuilder builder = null;
	private MemcachedClient mc = null;
	/**
	 * Kept so a restart rebuilds the client with the same locator choice and pool size.
	 */
	private boolean useKetamaConsistentHash;
	private int poolsize;
	/**
	 * Operation timeout in milliseconds, passed to the client on each build.
	 */
	private long opTimeout = 3000;
	/**
	 * retry pings up to maxRetryCount - 1 times, which is four with this value.
	 */
	private int maxRetryCount = 5;
	/**
	 * Gates restarts by key; a restart requested when isOnTime is false is only logged.
	 */
	private IntervalTimer<String> restartTimer = new IntervalTimer<String>(120);
	
	public XmemcachedManager(String hosts, int poolsize) {
		// Defaults to Ketama consistent hashing.
		this(hosts, true, poolsize);
	}
	
	public XmemcachedManager(String hosts, boolean useKetamaConsistentHash, int poolsize) {
		this.useKetamaConsistentHash = useKetamaConsistentHash;
		this.poolsize = poolsize;
		initMemcachedClient(hosts, useKetamaConsistentHash, poolsize);
	}
	
	private synchronized void initMemcachedClient(String hosts, boolean useKetamaConsistentHash, int poolsize) {
		try {
			// hosts holds host:port entries separated by spaces, in the form AddrUtil parses.
			builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(hosts));
			if(useKetamaConsistentHash) {
				builder.setSessionLocator(new KetamaMemcachedSessionLocator(true));
			}
			builder.setSocketOption(StandardSocketOption.SO_RCVBUF, 32 * 1024);
			builder.setSocketOption(StandardSocketOption.SO_SNDBUF,16 * 1024);
			// Each server gets poolsize connections, which is why getAllServers folds sessions
			// through a set.
			builder.setConnectionPoolSize(poolsize);
			mc = builder.build();
			mc.setFailureMode(false);
			// Broken sessions are healed on a 1000 ms cycle.
			mc.setHealSessionInterval(1000);
			mc.setOpTimeout(opTimeout);
			
			LogUtils.info(logger, "initMemcachedClient initialized successfully! hosts: {0}", hosts);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("XmemcachedManager initializing error!");
		}
	}
	
	private synchronized void restartMemcachedClient() throws Exception {
		// A restart happens only when restartTimer reports on time for this key; otherwise the
		// request is logged and dropped.
		if(restartTimer.isOnTime("restartMemcachedClient")) {
			LogUtils.error(logger, "shutting down MemcachedClient and restart it");
			// Hosts are read before shutdown because they come from the live client. Joining them
			// with spaces gives the form AddrUtil parsed at init. Disconnected hosts are kept,
			// since getAllServers includes the reconnect queue.
			String hosts = StringUtils.join(getAllServers(), " ");
			mc.shutdown();
			initMemcachedClient(hosts, useKetamaConsistentHash, poolsize);
		} else {
			LogUtils.error(logger, "shutting down MemcachedClient not on time, ignore.");
		}
	}
	
	public boolean set(String key, byte[] value) {
		boolean result = false;
		try {
			// Expiry 0 stores the value without expiry; the shared transcoder writes the bytes
			// unchanged.
			result = mc.set(key, 0, value, transcoder);
		} catch (TimeoutException e) {
			retry();
		} catch (MemcachedException e) {
			retry();
		} catch (Exception e) {
			LogUtils.error(logger, e, "Xmemcached set error! key: {0}", key);
		} 
		return result;
	}

	// 先发 ping 探测，连续失败后才重启客户端
	private void retry() {
		// i runs from 1 to maxRetryCount - 1. The first successful version request returns at once
		// and leaves the client as it is. A timeout or memcached error moves on to the next ping,
		// and other errors are logged first.
		for (int i = 1; i < maxRetryCount; i++) {
			try {
				LogUtils.error(logger, "XmemcachedManager Exception thrown, send ping, retryCount: {0}/{1}", i , maxRetryCount);
				mc.getVersions();
				return;
			} catch (TimeoutException e) {
			} catch (MemcachedException e) {
			} catch (Exception e) {
				LogUtils.error(logger, e, "XmemcachedManager send ping Error!");
			}
		} 
		// Reached only when every ping failed. Restart errors are logged, not thrown, so set still
		// returns normally.
		try {
			restartMemcachedClient();
		} catch (Exception e) {
			LogUtils.error(logger, e, "restartMemcachedClient error!");
		}
	}
	
	public byte[] get(String key) {
		try {
			// null means either a cache miss or a logged failure, and callers can't tell them
			// apart.
			return mc.get(key, transcoder);
		} catch (Exception e) {
			LogUtils.error(logger, e, "Xmemcached get error! key: {0}", key);
			return null;
		}
	}
	
	public boolean addServer(String host) {
		try {
			// true only means no exception was thrown; host uses the same host:port form as the
			// constructor.
			mc.addServer(host);
			return true;
		} catch(Exception e) {
			LogUtils.error(logger, e, "Xmemcached add server error!");
			return false;
		}
	}
	
	public boolean removeServer(String host) {
		try {
			// Follows the same true-when-no-exception rule as addServer.
			mc.removeServer(host);
			return true;
		} catch(Exception e) {
			LogUtils.error(logger, e, "Xmemcached remove server error!");
			return false;
		}		
	}
	
	public Set<String> getAvailableServers() {
		Set<String> servers = new HashSet<String>();
		// Formats each available server as IP:port from its resolved address.
		for(InetSocketAddress server : mc.getAvaliableServers()) {
			servers.add(server.getAddress().getHostAddress() + ":" + server.getPort());
		}
		return servers;
	}
	
	public Set<String> getAllServers() {
		Set<String> servers = new HashSet<String>();
		
		// Connected sessions plus queued reconnects give every host the client knows, including
		// ones that are currently down. The set folds the poolsize sessions per host into one
		// entry.
		for(Session session : mc.getConnector().getSessionSet()) {
			InetSocketAddress addr = session.getRemoteSocketAddress();
			servers.add(SystemUtils.getRawAddress(addr) + ":" + addr.getPort());
		}
		for(ReconnectRequest request : mc.getReconnectRequestQueue()) {
			InetSocketAddress addr = request.getInetSocketAddressWrapper().getInetSocketAddress();
			servers.add(SystemUtils.getRawAddress(addr) + ":" + addr.getPort());
		}
		
		return servers;
	}
	
	
	/**
	 * 根据key 返回 Session的IP和端口
	 */
	public String getSessionHostByKey(String key) {
		// Uses the locator the builder handed to the client to find the session that the key
		// routes to.
		MemcachedSessionLocator locator = getMemcachedClientBuilder().getSessionLocator();
		
		@SuppressWarnings("deprecation")
		InetSocketAddress addr = locator.getSessionByKey(key).getRemoteSocketAddress();
		String host = SystemUtils.getRawAddress(addr);
		int port = addr.getPort();
		
        return host + ":" + port;	
	}
	

	/**
	 * Returns the current client; a restart replaces it, so anyone holding the old reference keeps
	 * a shut-down client.
	 */
	public MemcachedClient getMemcachedClient() {
		return mc;
	}
	
	public MemcachedClientBuilder getMemcachedClientBuilder() {
		return builder;
	}
	
	/**
	 * One stateless transcoder shared by every manager.
	 */
	static Transcoder<byte[]> transcoder = new DefaultTranscoder();
	
	/**
	 * Stores values as raw bytes, with no serialization, compression or flags.
	 */
	static class DefaultTranscoder implements Transcoder<byte[]> {

		public CachedData encode(byte[] o) {
			// Uses flag 0, the bytes as given, Integer.MAX_VALUE as the size limit and cas -1.
			return new CachedData(0, o, Integer.MAX_VALUE, -1L);
		}

		public byte[] decode(CachedData d) {
			// Returns the stored bytes as they are and ignores flags.
			return d.getData();
		}

		/**
		 * The setters are ignored, so the getters below always report false.
		 */
		public void setPrimitiveAsString(boolean b) {
			
		}

		public void setPackZeros(boolean b) {
		}

		public void setCompressionThreshold(int to) {
		}

		public boolean isPrimitiveAsString() {
			return false;
		}

		public boolean isPackZeros() {
			return false;
		}
		
	}
}
