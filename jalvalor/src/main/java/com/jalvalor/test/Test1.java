package com.jalvalor.test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.jalvalor.zcf.dao.mongo.IMongoDao;
import com.jalvalor.zcf.dao.mongo.factory.MongoDaoFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Test1 {
    public static void main(String[] args) {
        List<String> list = new ArrayList<String>();
        list.add("uid");
        IMongoDao dao = MongoDaoFactory.getMongoDao(System.getProperty("mongo.hosts", "127.0.0.1:27017"),
                "snowball_province_8", "location", "", "");
        DBObject map = new BasicDBObject();
        map.put("uid", 1);
        map.put("_id", 0);
        HashMap<String, Object> cond = new HashMap<String, Object>();
        // The condition map is empty, so the lookup carries no criteria.
        Map<String, Object> one = dao.findOne(cond, list);
        System.out.println(one);
    }
}
