/*
 * Callbacks that receive the memcached client when it starts and when servers are added or
 * removed.
 */
package com.jalvalor.zcf.manager.memcached;

public interface IMemcachedClientListener {
	public void onStarted(IMemcachedClient memcachedClient);
	
	public void onAddServer(IMemcachedClient memcachedClient);
	
	public void onRemoveServer(IMemcachedClient memcachedClient);
}
