/*
 * Callback for a node address being added or removed.
 */
package com.jalvalor.zcf.manager.hash.listener;

public interface INodeChangeListener {
	public void onAdd(String address);
	
	public void onRemove(String address);
}
