/*
 * Runs the Mongo DAO layer against an in-process MongoServer backed by MongoStandIn, bound once
 * per class to a free local port. The tests share that server, so data written by one test stays
 * visible to later ones, but each test works in its own database or collection. writesAndReads
 * walks one collection through insert, query, update, unset, delete, paging, auto ids and
 * clearing, and each count depends on the steps before it. groupsAndClears covers group with
 * reduce and finalize functions, and clearing while the indexes stay.
 */
package com.jalvalor.zcf.dao.mongo;

import com.jalvalor.stubs.mongo.MongoStandIn;
import com.jalvalor.test.Test1;
import com.jalvalor.zcf.dao.mongo.factory.MongoDaoFactory;
import com.mongodb.BasicDBObject;
import com.mongodb.ReadPreference;
import de.bwaldvogel.mongo.MongoServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MongoDaoTest {

    private static MongoServer server;
    private static String hosts;

    @BeforeClass
    public static void start() {
        server = new MongoServer(new MongoStandIn());
        // Port 0 lets the system choose a free port, and the chosen one is read back to build the
        // host string for the factory.
        server.bind("127.0.0.1", 0);
        hosts = "127.0.0.1:" + server.getLocalAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.shutdownNow();
    }

    /**
     * Builds a map from alternating keys and values. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException, and no arguments give an empty map, which serves as a
     * match-all query.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    // Test1 reads through the factory what was inserted into snowball_province_8.location
    @Test
    public void test1PrintsUid() {
        MongoDaoFactory.getMongoDao(hosts, "snowball_province_8", "location", "", "").insert(map("uid", 8, "city", "x"));
        System.setProperty("mongo.hosts", hosts);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so the output of Test1.main can be compared; the
        // original stream is put back in finally, even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            Test1.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Only the uid field of the inserted document is expected in the output.
        assertEquals("{uid=8}", buf.toString().trim());
    }

    @Test
    public void writesAndReads() throws Exception {
        IMongoDao dao = MongoDaoFactory.getSimpleMongoDao(hosts, "test", "crud", "", "");
        dao.insert(map("uid", 1, "name", "a"));
        dao.insert(new Bean(2, "b"));
        // After these three inserts the collection holds uids 1 to 4.
        dao.insert(Arrays.asList(map("uid", 3, "name", "c"), map("uid", 4, "name", "c")));
        assertEquals("b", dao.findOneToEntity(map("uid", 2), Bean.class).getName());
        assertNull(dao.findOneToEntity(map("uid", 99), Bean.class));
        // Not equal to 1 matches uids 2, 3 and 4.
        assertEquals(3, dao.getCount(map("uid", map(IMongoDao.NOT_EQUAL, 1))));

        // Later lookups by uid still find this document, so update merges the given fields rather
        // than replacing the whole document.
        dao.update(map("uid", 1), map("name", "z"));
        dao.update(map("uid", 2), new Bean(2, "y"), false, false);
        // No upsert: uid 9 does not exist, so nothing is written and the count stays 4.
        dao.update(map("uid", 9), map("name", "n"), false, false);
        assertEquals(4, dao.getCount(map()));
        // With upsert the uid 9 document is created, and the multi update that follows sets age on
        // both name c documents, uids 3 and 4.
        dao.update(map("uid", 9), map("name", "n"), true, false);
        dao.update(map("name", "c"), map("age", 5), false, true);
        assertEquals(2, dao.getCount(map("age", 5)));
        assertEquals("z", dao.findOne(map("uid", 1)).get("name"));
        assertEquals("y", dao.findOne(map("uid", 2)).get("name"));
        dao.unset(map("uid", 1), map("name", ""), false, false);
        assertFalse(dao.findOne(map("uid", 1)).containsKey("name"));
        // An empty query sorted by uid descending returns the highest uid, which is the upserted
        // 9.
        assertEquals(9, dao.findOne(map(), map("uid", -1)).get("uid"));
        dao.delete(map("uid", 9));
        assertNull(dao.findOne(map("uid", 9)));

        // Sorted 4, 3, 2, 1, skipping one and taking two gives 3 and 2, each with only the uid
        // field.
        List<Map<String, Object>> list = dao.findList(map(), Arrays.asList("uid"), map("uid", -1), 1, 2);
        assertEquals(Arrays.asList(map("uid", 3), map("uid", 2)), list);
        // A limit of 0 returns all four documents.
        assertEquals(4, dao.findList(map(), map("uid", 1), 0, 0).size());
        assertEquals(4, dao.findAll().size());

        // Each call for the same name returns one more than the call before.
        assertEquals(2, dao.getAutoId("crud"));
        assertEquals(3, dao.getAutoId("crud"));
        assertTrue(dao.getCollectionNames().contains("crud"));
        assertTrue(dao.getDatabaseNames().contains("test"));

        dao.getCol().createIndex(new BasicDBObject("uid", 1), new BasicDBObject("unique", true));
        // The unique index created above must survive clearing.
        dao.clear(true);
        assertTrue(dao.getCol().getIndexInfo().toString().contains("\"unique\" : true"));
    }

    @Test
    public void groupsAndClears() throws Exception {
        IMongoDao dao = MongoDaoFactory.getMongoDao(hosts, "test", "grp", ReadPreference.primary());
        // A different read preference yields a different DAO instance for the same hosts, database
        // and collection.
        assertNotSame(dao, MongoDaoFactory.getMongoDao(hosts, "test", "grp", ReadPreference.secondary()));
        assertNull(dao.findOneToEntity(map("g", "none"), Bean.class));
        dao.insert(Arrays.asList(map("g", "a", "v", 2), map("g", "a", "v", 3), map("g", "b", "v", 5)));
        String reduce = "function(doc, out) { out.total += doc.v; }";
        // Group a sums 2 + 3 = 5 and group b has 5; the totals come back as doubles.
        assertEquals(Arrays.asList(map("g", "a", "total", 5.0), map("g", "b", "total", 5.0)),
                dao.findByGroup(map("g", 1), null, map("total", 0), reduce));
        // The condition keeps only group b, and the finalize function adds half = 5 / 2 = 2.5.
        assertEquals(Arrays.asList(map("g", "b", "total", 5.0, "half", 2.5)),
                dao.findByGroup(map("g", 1), map("g", "b"), map("total", 0), reduce, "function(out) { out.half = out.total / 2; }"));

        dao.ensureIndex(new BasicDBObject("g", 1));
        dao.getCol().createIndex(new BasicDBObject("v", 1), new BasicDBObject("unique", true));
        dao.clear(true);
        assertEquals(0, dao.getCount(map()));
        // Three indexes remain: _id, g and the unique v.
        assertEquals(3, dao.getCol().getIndexInfo().size());
        assertTrue(dao.getCol().getIndexInfo().toString().contains("\"unique\" : true"));
        dao.insert(map("g", "c"));
        // With false as well, the documents go and the three indexes stay.
        dao.clear(false);
        assertEquals(0, dao.getCount(map()));
        assertEquals(3, dao.getCol().getIndexInfo().size());
    }

    /**
     * Entity that is inserted as an object and read back by findOneToEntity; the package-private
     * constructor is a shortcut for the tests.
     */
    public static class Bean {
        private int uid;
        private String name;

        public Bean() {
        }

        Bean(int uid, String name) {
            this.uid = uid;
            this.name = name;
        }

        public int getUid() {
            return uid;
        }

        public void setUid(int uid) {
            this.uid = uid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
