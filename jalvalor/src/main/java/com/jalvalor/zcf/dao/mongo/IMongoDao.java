/*
 * Declares MongoDB data access bound to one database and collection: inserts, updates, unsets,
 * deletes, queries, group aggregation, counts, auto-increment ids and index creation. Conditions,
 * sorts and values are passed as plain maps. getDb and getCol expose the driver objects for
 * anything else.
 */
package com.jalvalor.zcf.dao.mongo;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IMongoDao {

    /**
     * Operator keys for building condition or update maps; for example, a condition {age: {$gt:
     * 18}} is a map from "age" to a map from GT to 18.
     */
    String SET = "$set";
    String OR = "$or";
    String IN = "$in";
    String NOT_IN = "$nin";
    String GT = "$gt";
    String LT = "$lt";
    String GT_EQUAL = "$gte";
    String LT_EQUAL = "$lte";
    String NOT_EQUAL = "$ne";
    String ALL = "$all";
    String NOT = "$not";
    String EXISTS = "$exists";
    String MOD = "$mod";
    String SIZE = "$size";
    String WHERE = "$where";
    String UNSET = "$unset";

    /**
     * In ReplicaSetMongoDao, true drops and rebuilds the collection with its indexes, and false
     * deletes all documents but keeps the collection.
     */
    void clear(boolean quickClear);

    void insert(Map<String, Object> obj);

    void insert(Object obj) throws Exception;

    void insert(List<Map<String, Object>> objs);

    void update(Map<String, Object> cond, Map<String, Object> newVal);

    void update(Map<String, Object> cond, Object newVal, boolean insertIfNotFound, boolean multi) throws Exception;

    void update(Map<String, Object> cond, Map<String, Object> newVal, boolean insertIfNotFound, boolean multi);

    void unset(Map<String, Object> cond, Map<String, Object> unsetVal, boolean insertIfNotFound, boolean multi);

    void delete(Map<String, Object> cond);

    <T> T findOneToEntity(Map<String, Object> cond, Class<T> cls) throws Exception;

    Map<String, Object> findOne(Map<String, Object> cond);

    Map<String, Object> findOne(Map<String, Object> cond, List<String> fields);

    Map<String, Object> findOne(Map<String, Object> cond, Map<String, Object> sort);

    List<Map<String, Object>> findAll();

    List<Map<String, Object>> findList(Map<String, Object> cond, Map<String, Object> sort, int start, int size);

    List<Map<String, Object>> findList(Map<String, Object> cond, List<String> fields, Map<String, Object> sort, int start, int size);

    List<Map<String, Object>> findByGroup(Map<String, Object> key, Map<String, Object> cond, Map<String, Object> initial, String reduce);

    List<Map<String, Object>> findByGroup(Map<String, Object> key, Map<String, Object> cond, Map<String, Object> initial, String reduce, String finalize);

    DBObject findByGroup(DBObject key, DBObject cond, DBObject initialVal, String reduce, String finalize);

    int getCount(Map<String, Object> cond);

    /**
     * In ReplicaSetMongoDao, the first call for a name returns 2 and each later call returns one
     * more.
     */
    long getAutoId(String colName) throws Exception;

    void ensureIndex(DBObject keys);

    Set<String> getCollectionNames();

    List<String> getDatabaseNames();

    DB getDb();

    DBCollection getCol();

}
