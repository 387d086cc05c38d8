/*
 * Runs each Redis command on a Jedis connection borrowed from a shared Pool. The connection is
 * returned with close in a finally block, so it goes back to the pool even when the command
 * throws. Subclasses such as SentinelRedisDao reuse every operation by supplying a different pool.
 * The address is not taken from the pool: it comes from setHostport, which must be called before
 * getHostPort is used, since that calls toString on the value.
 */
package com.jalvalor.zcf.dao.redis;

import com.jalvalor.zcf.util.HostPort;
import com.jalvalor.zcf.util.LogUtils;
import com.jalvalor.zcf.util.ThreadUtils;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;
import redis.clients.util.Pool;

/**
 * 基于 Jedis 连接池的 redis 访问
 */
public class SimpleRedisDao implements IRedisDao {
    private static Logger logger = Logger.getLogger(SimpleRedisDao.class);

    protected Pool<Jedis> pool;

    protected HostPort hostport;

    public SimpleRedisDao(JedisPool pool, String password) {
        this(pool);
    }

    protected SimpleRedisDao(Pool<Jedis> pool) {
        this.pool = pool;
    }

    public SimpleRedisDao setHostport(HostPort hostport) {
        this.hostport = hostport;
        return this;
    }

    @Override
    public HostPort getHostport() {
        return hostport;
    }

    @Override
    public String getHostPort() {
        return getHostport().toString();
    }

    @Override
    public boolean ping() {
        // Any failure, including not getting a connection from the pool, reports false instead of
        // throwing.
        try {
            Jedis jedis = pool.getResource();
            try {
                return "PONG".equals(jedis.ping());
            } finally {
                jedis.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String get(String key) {
        // Borrowing sits outside the try: if getResource throws there is nothing to close and the
        // exception reaches the caller, as in every other operation here.
        Jedis jedis = pool.getResource();
        try {
            return jedis.get(key);
        } finally {
            jedis.close();
        }
    }

    @Override
    public long lpush(String key, String value) {
        Jedis jedis = pool.getResource();
        try {
            return jedis.lpush(key, value);
        } finally {
            jedis.close();
        }
    }

    @Override
    public long rpush(String key, String value) {
        Jedis jedis = pool.getResource();
        try {
            return jedis.rpush(key, value);
        } finally {
            jedis.close();
        }
    }

    @Override
    public long rpush(byte[] key, byte[] value) {
        Jedis jedis = pool.getResource();
        try {
            return jedis.rpush(key, value);
        } finally {
            jedis.close();
        }
    }

    @Override
    public String lpop(String key) {
        Jedis jedis = pool.getResource();
        try {
            // Redis gives null for a missing or empty list.
            return jedis.lpop(key);
        } finally {
            jedis.close();
        }
    }

    @Override
    public byte[] lpop(byte[] key) {
        Jedis jedis = pool.getResource();
        try {
            return jedis.lpop(key);
        } finally {
            jedis.close();
        }
    }

    @Override
    public String lindex(String key, int index) {
        Jedis jedis = pool.getResource();
        try {
            // A negative index counts from the tail, as in Redis: -1 is the last element.
            return jedis.lindex(key, index);
        } finally {
            jedis.close();
        }
    }

    @Override
    public byte[] lindex(byte[] key, int index) {
        Jedis jedis = pool.getResource();
        try {
            return jedis.lindex(key, index);
        } finally {
            jedis.close();
        }
    }

    @Override
    public long llen(String key) {
        Jedis jedis = pool.getResource();
        try {
            return jedis.llen(key);
        } finally {
            jedis.close();
        }
    }

    @Override
    public long llen(byte[] key) {
        Jedis jedis = pool.getResource();
        try {
            return jedis.llen(key);
        } finally {
            jedis.close();
        }
    }

    @Override
    public void subscribe(final JedisPubSub jedisPubSub, final String... channels) {
        // Jedis subscribe blocks until every channel is unsubscribed, so it runs on a ThreadUtils
        // thread and keeps its pooled connection that whole time; errors are logged, not passed
        // back.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                Jedis jedis = null;
                try {
                    jedis = pool.getResource();
                    jedis.subscribe(jedisPubSub, channels);
                } catch (Exception e) {
                    LogUtils.error(logger, e, "SimpleRedisDao subscribe error, {0}", getHostport());
                } finally {
                    if (jedis != null) {
                        jedis.close();
                    }
                }
            }
        });
    }

    @Override
    public long hinc(String key, String field, Long value) {
        Jedis jedis = pool.getResource();
        try {
            // value is unboxed for the Jedis call, so a null Long throws NullPointerException
            // before the command is sent; the result is the field's new value.
            return jedis.hincrBy(key, field, value);
        } finally {
            jedis.close();
        }
    }

    @Override
    public long inc(String key, Long value) {
        Jedis jedis = pool.getResource();
        try {
            // Same unboxing rule as hinc; Redis treats a missing key as 0, so the first inc by 5
            // returns 5.
            return jedis.incrBy(key, value);
        } finally {
            jedis.close();
        }
    }

    @Override
    public String toString() {
        return "SimpleRedisDao [hostport=" + hostport + "]";
    }
}
