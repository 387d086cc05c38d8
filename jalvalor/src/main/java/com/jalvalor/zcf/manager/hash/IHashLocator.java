/*
 * Maps a hash key to a node, and lets nodes be added, removed or replaced as a whole list.
 */
package com.jalvalor.zcf.manager.hash;

import java.util.List;

/**
 * Hash定位器接口
 *
 */
public interface IHashLocator {
	/**
     * 根据给定哈希算法生成的键返回服务器地址.
     */
	public String getNodeByKey(final String hashKey);


	public void addNode(String node);
	public void removeNode(String node);

	void updateNodes(List<String> nodes);
}
