package com.jalvalor.stubs.mongo;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * A stand-in for a MongoDB server, for tests and tries: mongo-java-server's in-memory backend
 * (legacy wire protocol of mongo-java-driver 2.x) plus the two commands the DAOs send that it lacks:
 * {@code group} ($reduce and finalize run on Rhino) and {@code deleteIndexes} (= dropIndexes).
 * Usage: MongoStandIn PORT (binds 127.0.0.1).
 */
public class MongoStandIn extends MemoryBackend {

    public static void main(String[] args) {
        new MongoServer(new MongoStandIn()).bind("127.0.0.1", Integer.parseInt(args[0]));
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + args[0]);
    }

    @Override
    public CompletionStage<Document> handleCommandAsync(Channel channel, String db, String command, Document query) {
        if (command.equals("deleteIndexes")) {
            Document q = new Document("dropIndexes", query.get("deleteIndexes"));
            q.put("index", query.get("index"));
            return super.handleCommandAsync(channel, db, "dropIndexes", q);
        }
        if (command.equals("group")) {
            return CompletableFuture.completedFuture(group(db, (Document) query.get("group")));
        }
        return super.handleCommandAsync(channel, db, command, query);
    }

    private Document group(String db, Document g) {
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            Function reduce = cx.compileFunction(scope, (String) g.get("$reduce"), "reduce", 1, null);
            String fin = (String) g.get("finalize");
            // Any $keyf in the group spec is ignored here, so documents are grouped only by the
            // fields named in key, unlike MongoDB's group command, which computes each document's
            // group key with that function.
            Document key = g.get("key") == null ? new Document() : (Document) g.get("key");
            Map<Document, Scriptable> groups = new LinkedHashMap<Document, Scriptable>();
            int count = 0;
            MongoCollection<?> col = resolveDatabase(db).resolveCollection((String) g.get("ns"), false);
            if (col != null) {
                for (Document doc : col.handleQuery((Document) g.get("cond"))) {
                    Document k = new Document();
                    for (String f : key.keySet()) {
                        k.put(f, doc.get(f));
                    }
                    Scriptable obj = groups.get(k);
                    if (obj == null) {
                        Document init = new Document(k);
                        init.putAll((Document) g.get("initial"));
                        obj = (Scriptable) toJs(cx, scope, init);
                        groups.put(k, obj);
                    }
                    reduce.call(cx, scope, scope, new Object[]{toJs(cx, scope, doc), obj});
                    count++;
                }
            }
            List<Object> retval = new ArrayList<Object>();
            for (Scriptable obj : groups.values()) {
                Object res = obj;
                if (fin != null && !fin.isEmpty()) {
                    Object r = cx.compileFunction(scope, fin, "finalize", 1, null).call(cx, scope, scope, new Object[]{obj});
                    res = r instanceof Undefined ? obj : r;
                }
                retval.add(toJava(res));
            }
            Document result = new Document("retval", retval);
            result.put("count", (double) count);
            result.put("keys", groups.size());
            result.put("ok", 1.0);
            return result;
        } finally {
            Context.exit();
        }
    }

    private static Object toJs(Context cx, Scriptable scope, Object v) {
        if (v instanceof Document) {
            Scriptable o = cx.newObject(scope);
            for (Map.Entry<String, Object> e : ((Document) v).entrySet()) {
                o.put(e.getKey(), o, toJs(cx, scope, e.getValue()));
            }
            return o;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<Object>();
            for (Object e : (List<?>) v) {
                l.add(toJs(cx, scope, e));
            }
            return cx.newArray(scope, l.toArray());
        }
        return Context.javaToJS(v, scope);
    }

    private static Object toJava(Object v) {
        if (v instanceof NativeArray) {
            List<Object> l = new ArrayList<Object>();
            for (Object e : ((NativeArray) v).toArray()) {
                l.add(toJava(e));
            }
            return l;
        }
        if (v instanceof Wrapper) {
            return ((Wrapper) v).unwrap();
        }
        if (v instanceof Scriptable) {
            Document d = new Document();
            for (Object id : ((Scriptable) v).getIds()) {
                d.put(id.toString(), toJava(((Scriptable) v).get(id.toString(), (Scriptable) v)));
            }
            return d;
        }
        return v instanceof CharSequence ? v.toString() : v;
    }
}
