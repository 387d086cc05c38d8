/*
 * Wraps one MongoDB collection behind map-based insert, update, delete, query, count and group
 * calls, over a client that logs in against the admin database. Callers' maps, beans and field
 * lists become driver documents through the private toDBObject overloads, and results come back as
 * maps via toMap. The client, database and collection are fixed at construction; clear is the only
 * method that replaces the collection handle, and every other method reads that field afterwards.
 * getAutoId keeps per-name counters in a separate "ids" collection of the same database.
 */
package com.jalvalor.zcf.dao.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

public class SimpleMongoDao implements IMongoDao {

    private static Logger logger = Logger.getLogger(SimpleMongoDao.class);
    private MongoClient mongoClient;
    private DB db;
    private DBCollection col;
    private String dbName;
    private String colName;
    /**
     * Name of the counter collection in the same database that getAutoId increments.
     */
    private String IDS = "ids";

    /**
     * hostport is handed to ServerAddress as a single string, and password must be non-null
     * because toCharArray is called on it.
     */
    public SimpleMongoDao(String hostport, String dbname, String colname,
                          String username, String password) throws Exception {
        MongoClientOptions.Builder builder = MongoClientOptions.builder();
        builder.autoConnectRetry(true);
        MongoClientOptions options = builder.build();
        mongoClient = new MongoClient(new ServerAddress(hostport), options);
        // Credentials are checked against the admin database, not against dbname, before the
        // target database and collection handles are taken.
        mongoClient.getDB("admin").authenticate(username, password.toCharArray());
        dbName = dbname;
        colName = colname;
        db = mongoClient.getDB(dbname);
        col = db.getCollection(colname);
    }

    /**
     * With quickClear the collection is dropped and recreated with its indexes rebuilt; otherwise
     * every document is removed while the collection and its indexes stay in place. Only this
     * method is synchronized.
     */
    public synchronized void clear(boolean quickClear) {
        if (quickClear) {
            logger.info("start quick clearing mongo db table : " + dbName + "/" + colName);
            // Index definitions must be read before the drop, because dropping the collection
            // discards them.
            List<DBObject> indexes = col.getIndexInfo();
            logger.info("indexes size: " + indexes.size());
            col.dropIndexes();
            col.drop();
            // The old handle refers to the dropped collection, so a fresh one for the same name
            // replaces it.
            col = db.getCollection(colName);
            for (DBObject o : indexes) {
                // Rebuilds the key spec field by field, and the whole index-info document is
                // passed as options so settings such as the index name are reused.
                DBObject index = (DBObject) o.get("key");
                Set<String> keys = index.keySet();
                BasicDBObject indx = new BasicDBObject();
                for (String key : keys) {
                    indx.append(key, index.get(key));
                }
                col.createIndex(indx, o);
            }
            logger.info("Finished! indexes size: " + col.getIndexInfo().size());
        } else {
            logger.info("start deleting data from mongo db table : " + dbName + "/" + colName);
            col.remove(new BasicDBObject()); // remove all
        }
    }

    public void insert(Map<String, Object> obj) {
        col.insert(toDBObject(obj));
    }

    public void insert(Object obj) throws Exception {
        // describe returns every readable bean property, including "class" from getClass, which is
        // removed so it is not stored.
        Map<String, Object> params = PropertyUtils.describe(obj);
        params.remove("class");
        col.insert(toDBObject(params));
    }

    public void insert(List<Map<String, Object>> objs) {
        // All maps are converted first so the driver gets one batch insert.
        List<DBObject> dbObjs = new ArrayList<DBObject>();
        for (Map<String, Object> obj : objs) {
            dbObjs.add(toDBObject(obj));
        }
        col.insert(dbObjs);
    }

    public void update(Map<String, Object> cond, Map<String, Object> obj) {
        // Defaults to upsert true and multi false: the first match is updated, or a new document
        // is inserted when nothing matches.
        update(cond, obj, true, false);
    }

    public void update(Map<String, Object> cond, Map<String, Object> obj,
                       boolean upsert, boolean multi) {
        // obj is wrapped as {SET: obj}, so only the listed fields are written instead of the whole
        // document being replaced.
        col.update(toDBObject(cond), toDBObject(SET, obj), upsert, multi);
    }

    public void update(Map<String, Object> cond, Object obj, boolean upsert,
                       boolean multi) throws Exception {
        // The bean's readable properties, without "class", become the fields under SET.
        col.update(toDBObject(cond), toDBObject(SET, obj), upsert, multi);
    }

    public void unset(Map<String, Object> cond, Map<String, Object> unsetVal,
                      boolean upsert, boolean multi) {
        // The given fields are wrapped under UNSET and applied to documents matching cond.
        col.update(toDBObject(cond), toDBObject(UNSET, unsetVal), upsert,
                multi);
    }

    public void delete(Map<String, Object> cond) {
        delete(toDBObject(cond));
    }

    public void delete(DBObject cond) {
        col.remove(cond);
    }

    public Map<String, Object> findOne(Map<String, Object> cond) {
        DBObject condition = toDBObject(cond);
        return findSingle(condition, null);
    }

    /**
     * Returns null when nothing matches; otherwise cls must have an accessible no-argument
     * constructor, and the found fields are copied onto the new instance.
     */
    public <T> T findOneToEntity(Map<String, Object> cond, Class<T> cls)
            throws Exception {
        DBObject condition = toDBObject(cond);
        Map<String, Object> map = findSingle(condition, null);
        if (map == null) {
            return null;
        }
        T obj = cls.newInstance();
        BeanUtils.copyProperties(obj, map);
        return obj;
    }

    public Map<String, Object> findOne(Map<String, Object> cond,
                                       List<String> fields) {
        DBObject condition = toDBObject(cond);
        // The field list becomes a projection; see the List overload of toDBObject.
        DBObject returnedFields = toDBObject(fields);
        return findSingle(condition, returnedFields);
    }

    private Map<String, Object> findSingle(DBObject cond, DBObject returnedFields) {
        DBObject obj = col.findOne(cond, returnedFields);
        if (obj == null) {
            return null;
        }
        return obj.toMap();
    }

    public Map<String, Object> findOne(Map<String, Object> cond,
                                       Map<String, Object> sort) {
        // Goes through findList with start 0 and size 1 so the sort is applied before the first
        // document is taken; returns null when nothing matches.
        List<Map<String, Object>> list = findList(cond, sort, 0, 1);
        return list.size() == 0 ? null : list.get(0);
    }

    public List<Map<String, Object>> findAll() {
        // An empty condition matches every document, and size -1 means no limit because findList
        // only limits when size is positive.
        return findList(new HashMap(), null, 0, -1);
    }

    public List<Map<String, Object>> findList(Map<String, Object> cond,
                                              Map<String, Object> sort, int start, int size) {
        return findList(cond, null, sort, start, size);
    }

    public List<Map<String, Object>> findList(Map<String, Object> cond,
                                              List<String> fields, Map<String, Object> sort, int start,
                                              int size) {
        DBObject condition = toDBObject(cond);
        DBObject returnedFields = toDBObject(fields);
        DBObject sortBy = toDBObject(sort);
        return findList(condition, returnedFields, sortBy, start, size);
    }

    /**
     * Skips start documents and, when size is positive, limits to size; for example start 20, size
     * 10 returns the 21st to 30th documents in sort order. The whole result is loaded into memory.
     */
    private List<Map<String, Object>> findList(DBObject cond,
                                               DBObject fields, DBObject sort, int start, int size) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        DBCursor cursor = col.find(cond, fields).skip(start);
        if (size > 0) {
            cursor = cursor.limit(size);
        }
        if (sort != null) {
            // The sort is set on the cursor before iteration begins.
            cursor.sort(sort);
        }
        while (cursor.hasNext()) {
            DBObject obj = cursor.next();
            list.add(obj.toMap());
        }
        return list;
    }

    public List<Map<String, Object>> findByGroup(Map<String, Object> key,
                                                 Map<String, Object> cond, Map<String, Object> initial,
                                                 String reduce) {
        // Passes an empty finalize and casts the command's retval to a list of maps.
        return (List<Map<String, Object>>) findByGroup(
                toDBObject(key), toDBObject(cond), toDBObject(initial), reduce,
                "");
    }

    public List<Map<String, Object>> findByGroup(Map<String, Object> key,
                                                 Map<String, Object> cond, Map<String, Object> initial,
                                                 String reduce, String finalize) {
        return (List<Map<String, Object>>) findByGroup(toDBObject(key),
                toDBObject(cond), toDBObject(initial), reduce, finalize);
    }

    /**
     * Runs the server group command on this collection's name; null cond and initial become empty
     * documents and null reduce and finalize become empty strings, while key is passed as given.
     */
    public DBObject findByGroup(DBObject key, DBObject cond,
                                DBObject initial, String reduce, String finalize) {
        if (cond == null) {
            cond = new BasicDBObject();
        }
        if (initial == null) {
            initial = new BasicDBObject();
        }
        if (reduce == null) {
            reduce = "";
        }
        if (finalize == null) {
            finalize = "";
        }
        CommandResult res = db.command(new BasicDBObject("group",
                BasicDBObjectBuilder.start().add("ns", col.getName())
                        .add("key", key).add("cond", cond)
                        .add("$reduce", reduce).add("initial", initial)
                        .add("finalize", finalize).get()));
        // A failed command surfaces as an exception here instead of returning a null retval.
        res.throwOnError();
        return (DBObject) res.get("retval");
    }

    public int getCount(Map<String, Object> cond) {
        DBObject condition = toDBObject(cond);
        return getCount(condition);
    }

    public int getCount(DBObject cond) {
        // Counts the documents matching cond; a null cond is passed to find unchanged.
        return col.find(cond).count();
    }

    /**
     * The parameter shadows the colName field, so counters are keyed by the caller's name. The
     * counter document is found by name, its id is incremented by 1 with upsert and return-new
     * set, and one more is added to the returned value. For example, the first call for a new name
     * creates id 1 and returns 2.
     */
    public long getAutoId(String colName) throws Exception {
        DBCollection table = db.getCollection(IDS);
        DBObject query = new BasicDBObject();
        query.put("name", colName);
        DBObject newDocument = new BasicDBObject();
        newDocument.put("$inc", new BasicDBObject().append("id", 1L));
        DBObject ret = table.findAndModify(query, null, null, false, newDocument, true, true);
        return (long) ret.get("id") + 1;
    }

    public void ensureIndex(DBObject keys) {
        col.ensureIndex(keys);
    }

    public Set<String> getCollectionNames() {
        return db.getCollectionNames();
    }

    public List<String> getDatabaseNames() {
        return mongoClient.getDatabaseNames();
    }

    /**
     * This overload and the ones below return null for null input, which callers pass straight to
     * the driver.
     */
    private DBObject toDBObject(String key, Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        // The map goes in whole as the value of key, for example {SET: map}.
        return new BasicDBObject(key, map);
    }

    private DBObject toDBObject(String key, Object param) throws Exception {
        if (param == null) {
            return null;
        }
        Map<String, Object> map = PropertyUtils.describe(param);
        map.remove("class");
        return new BasicDBObject(key, map);
    }

    private DBObject toDBObject(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        return new BasicDBObject(map);
    }

    /**
     * Copies the bean's properties into a fresh map before wrapping it.
     */
    private DBObject toDBObject(Object param) throws Exception {
        if (param == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        BeanUtils.copyProperties(map, param);
        return new BasicDBObject(map);
    }

    /**
     * Builds an inclusion projection: ["a","b"] gives {a:true, b:true, _id:false}. An empty list
     * gives an empty projection with no _id exclusion.
     */
    private DBObject toDBObject(List<String> list) {
        if (list == null) {
            return null;
        }
        DBObject obj = new BasicDBObject();
        for (String e : list) {
            obj.put(e, true);
        }
        if (!list.isEmpty() && !list.contains("_id")) {
            obj.put("_id", false);
        }
        return obj;
    }

    public MongoClient getMongo() {
        return mongoClient;
    }

    public DB getDb() {
        return db;
    }

    public DBCollection getCol() {
        return col;
    }

    @Override
    public String toString() {
        // When a client exists, only its address is printed, not the client object itself.
        if (mongoClient == null) {
            return "SimpleMongoDao{" +
                    "mongoClient=" + mongoClient +
                    ", dbName='" + dbName + '\'' +
                    ", colName='" + colName + '\'' +
                    '}';
        }
        return "SimpleMongoDao{" +
                "mongoClient=" + mongoClient.getAddress() +
                ", dbName='" + dbName + '\'' +
                ", colName='" + colName + '\'' +
                '}';
    }

}
