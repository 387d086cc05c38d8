/*
 * Callback for a node at an address becoming available or unavailable.
 */
package com.jalvalor.zcf.manager.hash.listener;

public interface INodeAliveListener {
	public void onAvailable(String address);
	
	public void onUnavailable(String address);
}
