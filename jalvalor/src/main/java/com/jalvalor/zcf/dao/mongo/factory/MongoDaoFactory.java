/*
 * Hands out DAOs cached in a static concurrent map, one per connection key, building a
 * SimpleMongoDao for a single server or a ReplicaSetMongoDao for a host list. Each getter is
 * synchronized on the class, so the look-up, creation and put happen together and a key gets at
 * most one DAO. When construction throws, the error is logged, null is returned and nothing is
 * cached, so the next call tries again. Every cached DAO is wrapped in a TimeLoggerProxy that uses
 * the Mongo counters from McfCounterManager.
 */
package com.jalvalor.zcf.dao.mongo.factory;

import com.mongodb.ReadPreference;
import com.jalvalor.zcf.dao.mongo.IMongoDao;
import com.jalvalor.zcf.dao.mongo.ReplicaSetMongoDao;
import com.jalvalor.zcf.dao.mongo.SimpleMongoDao;
import com.jalvalor.zcf.reflection.TimeLoggerProxy;
import com.jalvalor.zcf.util.LogUtils;
import com.jalvalor.zcf.util.counter.McfCounterManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class MongoDaoFactory {

    private static Logger logger = Logger.getLogger(MongoDaoFactory.class);
    /**
     * Read only when a proxy is built, so a change here affects only DAOs created afterwards.
     */
    public static long warnLogTimeThreshold = 100;
    private static Map<String, IMongoDao> daoMap = new ConcurrentHashMap<String, IMongoDao>();

    public static synchronized IMongoDao getSimpleMongoDao(String hostport, String dbname, String colname, String username, String password) {
        // The key holds host, database, collection and username but not the password, so a later
        // call differing only in password gets the cached DAO.
        String key = hostport.toString() + "." + dbname + "." + colname + "." + username;
        IMongoDao mongoDao = daoMap.get(key);
        if (mongoDao == null) {
            try {
                mongoDao = new SimpleMongoDao(hostport, dbname, colname, username, password);
                if (mongoDao != null) {
                    mongoDao = wrapperTimeLogger(mongoDao);
                    daoMap.put(key, mongoDao);
                }
            } catch (Exception e) {
                LogUtils.error(logger, e, "MongoDaoFactory getMongoDao error! hostport: {0}, dbname: {1}, colname: {2}", new Object[]{hostport.toString(), dbname, colname});
            }

        }
        return mongoDao;
    }

    public static synchronized IMongoDao getMongoDao(String hostports, String dbname, String colname, String username, String password) {
        // The key includes the username and ends with the string form of
        // ReadPreference.secondaryPreferred(), so it never matches a key from the other two
        // getters.
        String key = hostports + "." + dbname + "." + colname + "." + username + "." + ReadPreference.secondaryPreferred();
        IMongoDao mongoDao = daoMap.get(key);
        if (mongoDao == null) {
            try {
                mongoDao = new ReplicaSetMongoDao(hostports, dbname, colname, username, password);
                if (mongoDao != null) {
                    mongoDao = wrapperTimeLogger(mongoDao);
                    daoMap.put(key, mongoDao);
                }
            } catch (Exception e) {
                LogUtils.error(logger, e, "MongoDaoFactory getReplicaSetMongoDao error! hostport: {0}, dbname: {1}, colname: {2}", new Object[]{hostports, dbname, colname});
            }
        }
        return mongoDao;
    }

    public static synchronized IMongoDao getMongoDao(String hostports, String dbname, String colname, ReadPreference readPreference) {
        // No credentials are involved; the read preference's string form ends the key, so each
        // preference gets its own DAO for the same hosts and collection.
        String key = hostports + "." + dbname + "." + colname + "." + readPreference;
        IMongoDao mongoDao = daoMap.get(key);
        if (mongoDao == null) {
            try {
                mongoDao = new ReplicaSetMongoDao(hostports, dbname, colname, readPreference);
                if (mongoDao != null) {
                    mongoDao = wrapperTimeLogger(mongoDao);
                    daoMap.put(key, mongoDao);
                }
            } catch (Exception e) {
                LogUtils.error(logger, e, "MongoDaoFactory getReplicaSetMongoDao error! hostport: {0}, dbname: {1}, colname: {2}", new Object[]{hostports, dbname, colname});
            }
        }
        return mongoDao;
    }

    private static IMongoDao wrapperTimeLogger(IMongoDao mongoDao) {
        // bind returns a proxy implementing IMongoDao, and callers receive that proxy in place of
        // the DAO.
        return (IMongoDao) new TimeLoggerProxy(warnLogTimeThreshold, McfCounterManager.mongoTimeCounter, McfCounterManager.mongoCounter).bind(mongoDao, IMongoDao.class);
    }

}
