package com.jalvalor.test;

import static org.junit.Assert.assertEquals;

import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.dao.redis.factory.RedisDaoFactory;

import org.junit.Test;

public class Test2Test {

    @Test
    public void connectsToLocalRedisThroughTheFactory() throws Exception {
        System.setProperty("redis.host", "127.0.0.1");
        Test2.main(new String[0]);
        IRedisDao dao = RedisDaoFactory.getRedisDao("127.0.0.1", 6379, "");
        dao.rpush("j18_test_list", "v");
        assertEquals("v", dao.lpop("j18_test_list"));
    }
}
