/*
 * Maps keys to nodes on a consistent-hash ring, kept in a TreeMap from 32-bit points to node
 * names. Writers are synchronized and publish a fully built new ring through the volatile field.
 * Lookups take no lock and see either the old ring or the new one.
 */
package com.jalvalor.zcf.manager.hash;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * ketama 一致性哈希定位器: 每个节点在环上有 160 个虚拟节点
 */
public class KetamaHashLocator implements IHashLocator {

	private static final int VIRTUAL_NODE_GROUPS = 40;

	private List<String> nodes;

	private volatile TreeMap<Long, String> ring;

	public KetamaHashLocator(List<String> nodes) {
		updateNodes(nodes);
	}

	@Override
	public String getNodeByKey(String hashKey) {
		TreeMap<Long, String> current = this.ring;
		if (current.isEmpty()) {
			return null;
		}
		Map.Entry<Long, String> entry = current.ceilingEntry(HashAlgorithm.KETAMA_HASH.hash(hashKey));
		// Takes the first point at or after the key's hash and wraps to the lowest point when the
		// hash is past the last one; an empty ring gives null.
		return entry != null ? entry.getValue() : current.firstEntry().getValue();
	}

	@Override
	public synchronized void addNode(String node) {
		if (!nodes.contains(node)) {
			nodes.add(node);
			buildRing();
		}
	}

	@Override
	public synchronized void removeNode(String node) {
		if (nodes.remove(node)) {
			buildRing();
		}
	}

	@Override
	public synchronized void updateNodes(List<String> nodes) {
		this.nodes = new ArrayList<String>(nodes);
		buildRing();
	}

	private void buildRing() {
		TreeMap<Long, String> newRing = new TreeMap<Long, String>();
		for (String node : nodes) {
			for (int i = 0; i < VIRTUAL_NODE_GROUPS; i++) {
				byte[] digest = HashAlgorithm.computeMd5(node + "-" + i);
				for (int h = 0; h < 4; h++) {
					// Each 16-byte MD5 digest yields four little-endian unsigned 32-bit points,
					// e.g. bytes 01 02 03 04 give 0x04030201; if two points collide, the node put
					// later wins.
					long k = ((long) (digest[3 + h * 4] & 0xFF) << 24) | ((long) (digest[2 + h * 4] & 0xFF) << 16)
							| ((long) (digest[1 + h * 4] & 0xFF) << 8) | (digest[h * 4] & 0xFF);
					newRing.put(k, node);
				}
			}
		}
		this.ring = newRing;
	}

	@Override
	public String toString() {
		return "KetamaHashLocator " + nodes;
	}
}
