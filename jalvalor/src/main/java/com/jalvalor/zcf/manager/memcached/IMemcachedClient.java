/*
 * Byte-array cache reads and writes, plus runtime management of the server list. It also has a
 * lookup that reports which server a key maps to.
 */
package com.jalvalor.zcf.manager.memcached;

import java.util.Set;

/**
 * 连接池动态管理接口
 * 
 */
public interface IMemcachedClient {
	public boolean set(String key, byte[] value);
	
	public byte[] get(String key);
	
	public String getSessionHostByKey(String key);
	
	public boolean addServer(String host);
	
	public boolean removeServer(String host);
	
	public Set<String> getAvailableServers();
	
	public Set<String> getAllServers();
}
