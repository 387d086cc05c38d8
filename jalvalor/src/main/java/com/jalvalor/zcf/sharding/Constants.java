/*
 * Property keys, prefixes and literal values used when reading cluster and shard configuration.
 * Shard configuration is read with the start, end, count, host, port, lazy, config, hashAlgorithm
 * and autoRehash keys; "true" and "false" are compared as plain strings when deciding lazy setup.
 */
package com.jalvalor.zcf.sharding;

public final class Constants {
    public static final String KEY_PREFIX_CONFIG = "config_";
    public static final String KEY_PREFIX_NODE = "redis_node_";
    public static final String KEY_PREFIX_CLUSTER = "redis_cluster_";
    
    public static final String KEY_SEPARATOR = "_";

    public static final String KEY_START = "start";
    public static final String KEY_END = "end";
    public static final String KEY_COUNT = "count";
    public static final String KEY_HOST = "host";
    public static final String KEY_PORT = "port";
    public static final String KEY_LAZY = "lazy";
    
    public static final String KEY_CONFIG = "config";
    public static final String KEY_AUTO_REHASH = "autoRehash";
    
    /**
     * Declared as Object rather than String, unlike the other keys, but holds a string value.
     */
    public static final Object KEY_HASH_ALG = "hashAlgorithm";
    
    public static final String KEY_MAX_ACTIVE = "maxActive";
    public static final String KEY_MAX_IDLEW = "maxIdle";
    public static final String KEY_MAX_WAIT = "maxWait";
    public static final String KEY_TEST_ON_BORROW = "testOnBorrow";
    
    
    public static final String VALUE_TRUE= "true";
    public static final String VALUE_FALSE = "false";
    
    public static final String VALUE_DEFAULT = "default";
    
}
