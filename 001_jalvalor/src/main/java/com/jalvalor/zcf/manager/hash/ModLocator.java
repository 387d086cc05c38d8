package com.jalvalor.zcf.manager.hash;

import java.util.ArrayList;
import java.util.List;

/**
 * 取模定位器: key 的数值对节点数取模, 非数字的 key 取其字符串 hash
 */
public class ModLocator implements IHashLocator {

    private volatile List<String> nodes;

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
        return current.get((int) Math.abs(number % current.size()));
    }

    @Override
    public synchronized void addNode(String node) {
        if (!nodes.contains(node)) {
            List<String> list = new ArrayList<String>(nodes);
            list.add(node);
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
    }

    @Override
    public String toString() {
        return "ModLocator " + nodes;
    }
}
