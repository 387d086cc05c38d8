/*
 * Maps each key to a bounded collection of values, oldest first. The collection is an ArrayList
 * when duplicates are allowed (the default) or a LinkedHashSet otherwise. put appends and then
 * evicts from the front until the size fits listMaxSize. Reads hand back copies. Methods that
 * touch the inner collections are synchronized, while keySet and size read the ConcurrentHashMap
 * without that lock.
 */
package com.jalvalor.zcf.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ValueListMap<K, V> {

    /**
     * The inner collections are not thread-safe, so every access to them happens inside a
     * synchronized method.
     */
    private Map<K, Collection<V>> map = new ConcurrentHashMap<K, Collection<V>>();

    private int listMaxSize = Integer.MAX_VALUE;

    private boolean allowListValueDuplicate = true;

    public ValueListMap() {

    }

    public ValueListMap(int listMaxSize) {
        this();
        this.listMaxSize = listMaxSize;
    }

    public ValueListMap(boolean allowListValueDuplicate) {
        this();
        this.allowListValueDuplicate = allowListValueDuplicate;
    }

    public ValueListMap(int listMaxSize, boolean allowListValueDuplicate) {
        this();
        this.listMaxSize = listMaxSize;
        this.allowListValueDuplicate = allowListValueDuplicate;
    }

    private Collection<V> createCollection() {
        if (allowListValueDuplicate) {
            return new ArrayList<V>();
        } else {
            return new LinkedHashSet<V>();
        }
    }

    public synchronized void put(K key, V value) {
        Collection<V> vCln = map.get(key);
        if (vCln == null) {
            vCln = createCollection();
            map.put(key, vCln);
        }
        vCln.add(value);
        // With max 3 and no duplicates, [2,3,4] plus "4" stays unchanged, and adding "5" gives
        // [2,3,4,5] then drops "2". The size check ends the loop on an empty collection when
        // listMaxSize is 0 or negative, and in that case the key stays mapped.
        while (vCln.size() > listMaxSize && vCln.size() > 0) {
            vCln.remove(vCln.iterator().next());
        }
    }

    public synchronized void put(K key, Collection<V> values) {
        for (V value : values) {
            put(key, value);
        }
    }

    /**
     * An absent key yields an empty list and is not added to the map. The result is a copy, so
     * changing it leaves the map alone.
     */
    public synchronized List<V> get(K k) {
        Collection<V> vCln = map.get(k);
        if (vCln == null) {
            vCln = createCollection();
        }
        return new ArrayList<V>(vCln);
    }

    /**
     * Removes one matching value (the first match in a list). The key stays mapped even if its
     * collection becomes empty.
     */
    public synchronized boolean remove(K k, V v) {
        Collection<V> vCln = map.get(k);
        if (vCln != null) {
            return vCln.remove(v);
        }
        return false;
    }

    public synchronized List<V> remove(K k) {
        Collection<V> vCln = map.remove(k);
        if (vCln == null) {
            vCln = createCollection();
        }
        return new ArrayList<V>(vCln);
    }

    public synchronized boolean contains(K k, V v) {
        Collection<V> vCln = map.get(k);
        if (vCln == null) {
            return false;
        }
        return vCln.contains(v);
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public int size() {
        return map.size();
    }

    /**
     * Prints [1], [1, 2], [1, 2, 3], [2, 3, 4], [2, 3, 4], [4, 5, 6], [4, 6], [].
     */
    public static void main(String[] args) {
        ValueListMap<String, String> m = new ValueListMap<String, String>(3, false);
        m.put("test", "1");
        System.out.println(m.get("test"));
        m.put("test", "2");
        System.out.println(m.get("test"));
        m.put("test", "3");
        System.out.println(m.get("test"));
        m.put("test", "4");
        System.out.println(m.get("test"));
        m.put("test", "4");
        System.out.println(m.get("test"));
        m.put("test", Arrays.asList(new String[]{"5", "6"}));
        System.out.println(m.get("test"));
        m.remove("test", "5");
        System.out.println(m.get("test"));
        m.remove("test");
        System.out.println(m.get("test"));
    }
}
