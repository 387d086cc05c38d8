package com.jalvalor.zcf.dao.redis;

import com.jalvalor.zcf.util.HostPort;
import com.jalvalor.zcf.util.LogUtils;
import com.jalvalor.zcf.util.ThreadUtils;

import java.util.function.Function;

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
        this((Pool<Jedis>) pool);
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

    /**
     * 从连接池借出连接执行操作, 用完归还
     */
    protected <T> T call(Function<Jedis, T> operation) {
        Jedis jedis = pool.getResource();
        try {
            return operation.apply(jedis);
        } finally {
            jedis.close();
        }
    }

    @Override
    public boolean ping() {
        try {
            return "PONG".equals(call(Jedis::ping));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String get(String key) {
        return call(jedis -> jedis.get(key));
    }

    @Override
    public byte[] get(byte[] key) {
        return call(jedis -> jedis.get(key));
    }

    @Override
    public long lpush(String key, String value) {
        return call(jedis -> jedis.lpush(key, value));
    }

    @Override
    public long lpush(byte[] key, byte[] value) {
        return call(jedis -> jedis.lpush(key, value));
    }

    @Override
    public long rpush(String key, String value) {
        return call(jedis -> jedis.rpush(key, value));
    }

    @Override
    public long rpush(byte[] key, byte[] value) {
        return call(jedis -> jedis.rpush(key, value));
    }

    @Override
    public String lpop(String key) {
        return call(jedis -> jedis.lpop(key));
    }

    @Override
    public byte[] lpop(byte[] key) {
        return call(jedis -> jedis.lpop(key));
    }

    @Override
    public String lindex(String key, int index) {
        return call(jedis -> jedis.lindex(key, index));
    }

    @Override
    public byte[] lindex(byte[] key, int index) {
        return call(jedis -> jedis.lindex(key, index));
    }

    @Override
    public long llen(String key) {
        return call(jedis -> jedis.llen(key));
    }

    @Override
    public long llen(byte[] key) {
        return call(jedis -> jedis.llen(key));
    }

    @Override
    public void subscribe(final JedisPubSub jedisPubSub, final String... channels) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                Jedis jedis = pool.getResource();
                try {
                    jedis.subscribe(jedisPubSub, channels);
                } catch (Exception e) {
                    LogUtils.error(logger, e, "SimpleRedisDao subscribe error, {0}", hostport);
                } finally {
                    jedis.close();
                }
            }
        });
    }

    @Override
    public long hinc(String key, String field, Long value) {
        return call(jedis -> jedis.hincrBy(key, field, value));
    }

    @Override
    public long inc(String key, Long value) {
        return call(jedis -> jedis.incrBy(key, value));
    }

    @Override
    public String toString() {
        return "SimpleRedisDao [hostport=" + hostport + "]";
    }
}
