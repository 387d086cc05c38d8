package com.jalvalor.test;

import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.command.executor.IPipelineExecutor;
import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.dao.redis.factory.RedisDaoFactory;

import redis.clients.jedis.Pipeline;

public class Test2
{
    
    public static void main(String[] args) throws Exception
    {
        final IRedisDao dao = RedisDaoFactory.getRedisDao(System.getProperty("redis.host", "127.0.0.1"), 6379,
                "");
        new IPipelineExecutor<Pipeline>() {

            @Override
            public Response execute(Pipeline pipe) throws Exception
            {
                // Both reads go through the captured DAO, and the Response stores each value under
                // its own key name.
                String s = dao.get("1");
                String s2 = dao.get("2");
                Response res = new Response();
                res.addValue("1", s);
                res.addValue("2", s2);
                return res;
            }
        };
    }
    
}
