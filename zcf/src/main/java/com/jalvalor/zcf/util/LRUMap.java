/*
 * LinkedHashMap kept in access order that drops the least recently used entry whenever an
 * insertion takes its size past maxSize.
 */
package com.jalvalor.zcf.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按最近最少使用淘汰的定长 Map
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public LRUMap(int maxSize) {
        // The third argument true selects access order, so get also moves an entry to the newest
        // end.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
