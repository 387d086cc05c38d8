/*
 * Picks a node by key modulo the live node count. It remembers the configured order in allNodes,
 * so a node that leaves and returns gets its old slot back. Readers use a snapshot of the volatile
 * list that writers replace.
 */
package com.jalvalor.zcf.manager.hash;

import java.util.ArrayList;
import java.util.List;

/**
 * 取模定位器: key 的数值对节点数取模, 非数字的 key 取其字符串 hash
 */
public class ModLocator implements IHashLocator {

	private volatile List<String> nodes;

	/** 配置的节点顺序, 之后加入的新节点排在末尾; 恢复的节点回到原位, 键的归属与宕机前一致 */
	private List<String> allNodes;

	public ModLocator(List<String> nodes) {
		updateNodes(nodes);
	}

	@Override
	public String getNodeByKey(String hashKey) {
		List<String> current = this.nodes;
		if (current.isEmpty()) {
			return null;
		}
		long number;
		try {
			number = Long.parseLong(hashKey);
		} catch (NumberFormatException e) {
			number = HashAlgorithm.NATIVE_HASH.hash(hashKey);
		}
		// The remainder is smaller than the size in magnitude, so abs cannot overflow; e.g. key
		// "-7" over three nodes gives -1, index 1.
		return current.get((int) Math.abs(number % current.size()));
	}

	@Override
	public synchronized void addNode(String node) {
		if (!nodes.contains(node)) {
			if (!allNodes.contains(node)) {
				allNodes.add(node);
			}
			List<String> list = new ArrayList<String>();
			for (String n : allNodes) {
				// E.g. allNodes [a, b, c] with b removed leaves [a, c]; adding b rebuilds [a, b,
				// c], not [a, c, b].
				if (n.equals(node) || nodes.contains(n)) {
					list.add(n);
				}
			}
			nodes = list;
		}
	}

	@Override
	public synchronized void removeNode(String node) {
		List<String> list = new ArrayList<String>(nodes);
		list.remove(node);
		nodes = list;
	}

	@Override
	public synchronized void updateNodes(List<String> nodes) {
		this.nodes = new ArrayList<String>(nodes);
		this.allNodes = new ArrayList<String>(nodes);
	}

	@Override
	public String toString() {
		return "ModLocator " + nodes;
	}
}
