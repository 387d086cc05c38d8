/*
 * Builds Redis string queues that all use one DAO, each on its own list key formed by adding the
 * prefix to the requested name.
 */
package com.jalvalor.zcf.queue.factory;

import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.queue.IQueue;
import com.jalvalor.zcf.queue.StringRedisQueue;

public class StringRedisQueueFactory implements IQueueFactory<String> {

    private IRedisDao redisDao;
    private String keyPrefix;

    public StringRedisQueueFactory(IRedisDao redisDao, String keyPrefix) {
        this.redisDao = redisDao;
        // A null prefix becomes empty, so the concatenation never produces the text "null".
        this.keyPrefix = (keyPrefix == null) ? "" : keyPrefix;
    }

    public IQueue<String> create(String name) {
        // For example, prefix "cmd:" and name "orders" give the key "cmd:orders". Calling create
        // twice with one name gives two queues on the same list.
        return new StringRedisQueue(redisDao, (keyPrefix + name));
    }

}
