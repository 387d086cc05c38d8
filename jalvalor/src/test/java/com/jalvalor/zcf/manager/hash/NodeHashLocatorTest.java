/*
 * Tests NodeHashLocator against real loopback sockets: two listening ports act as live nodes, and
 * a closed port acts as a dead one. The first test expects the ketama and MOD locators with
 * autoRehash to drop the dead node within 8 s and take it back once its port listens again. A
 * locator given a standby list should instead keep the dead node's slot and send its keys to the
 * standby at the same position. The second test checks the ModLocator and KetamaHashLocator rules
 * directly, then updateNodes.
 */
package com.jalvalor.zcf.manager.hash;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NodeHashLocatorTest {

    // 键分散到各节点; 拉黑节点的键转到它的备用节点; autoRehash 剔除宕机节点, 恢复后收回
    @Test
    public void spreadStandbyAndAutoRehash() throws Exception {
        ServerSocket a = listen(0);
        ServerSocket b = listen(0);
        String na = "127.0.0.1:" + a.getLocalPort();
        String nb = "127.0.0.1:" + b.getLocalPort();
        // Opening and closing a socket yields a port with no listener, used as the dead node;
        // listen later reopens this same port.
        ServerSocket probe = listen(0);
        probe.close();
        String dead = "127.0.0.1:" + probe.getLocalPort();
        List<String> nodes = Arrays.asList(na, dead, nb);
        NodeHashLocator ketama = new NodeHashLocator(nodes, null, HashAlgorithm.KETAMA_HASH, true);
        // Standbys pair with nodes by position. Key "4" is expected on the dead node, the second
        // of three, which fits 4 % 3 = 1.
        NodeHashLocator mod = new NodeHashLocator(nodes, Arrays.asList("127.0.0.1:7000", "127.0.0.1:7001", "127.0.0.1:7002"));
        NodeHashLocator modRehash = new NodeHashLocator(nodes, null, HashAlgorithm.MOD, true);
        // Taken before the dead node is detected, so it can be compared key by key once the node
        // is back.
        List<String> modBefore = owners(modRehash, 30);
        ServerSocket back = null;
        try {
            // With 300 keys, the test expects every one of the three nodes to own at least one key
            // on the ketama ring.
            assertEquals(new HashSet<String>(nodes), new HashSet<String>(owners(ketama, 300)));
            assertEquals(dead, mod.getNodeByKey("4"));
            long deadline = System.currentTimeMillis() + 8000;
            // Polls until neither autoRehash locator returns the dead node, or 8 s pass; the
            // assertions that follow fail on timeout.
            while ((owners(ketama, 300).contains(dead) || owners(modRehash, 300).contains(dead))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals(new HashSet<String>(Arrays.asList(na, nb)), new HashSet<String>(owners(ketama, 300)));
            assertEquals(new HashSet<String>(Arrays.asList(na, nb)), new HashSet<String>(owners(modRehash, 300)));
            assertEquals(Arrays.asList(na, "127.0.0.1:7001", nb),
                    Arrays.asList(mod.getNodeByKey("3"), mod.getNodeByKey("4"), mod.getNodeByKey("5")));

            // A listener on the dead port makes that node reachable again, so the locators should
            // restore it.
            back = listen(probe.getLocalPort());
            deadline = System.currentTimeMillis() + 8000;
            while ((!owners(ketama, 300).contains(dead) || !owners(modRehash, 300).contains(dead))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals(new HashSet<String>(nodes), new HashSet<String>(owners(ketama, 300)));
            assertEquals(dead, mod.getNodeByKey("4"));
            // 恢复的节点回到原位: 每个键的归属与宕机前一致
            assertEquals(modBefore, owners(modRehash, 30));
        } finally {
            // The locators are stopped and the sockets closed even when an assertion fails.
            ketama.stop();
            mod.stop();
            modRehash.stop();
            a.close();
            b.close();
            if (back != null) {
                back.close();
            }
        }
    }

    // MOD 取键的数值对节点数取模; ketama 加节点时大多数键不动, 动的只去新节点; updateNodes 换节点
    @Test
    public void modAndKetamaRules() {
        ModLocator mod = new ModLocator(Arrays.asList("a", "b", "c"));
        // 7 % 3 = 1 gives "b". The "-7" case expects the same node, so a negative number maps like
        // its absolute value.
        assertEquals("b", mod.getNodeByKey("7"));
        assertEquals("b", mod.getNodeByKey("-7"));
        // 9 % 3 = 0 gives "a"; the non-numeric key "abe" is still expected to land on a node, "c".
        assertEquals("a", mod.getNodeByKey("9"));
        assertEquals("c", mod.getNodeByKey("abe"));

        KetamaHashLocator ketama = new KetamaHashLocator(Arrays.asList("n1:1", "n2:2", "n3:3"));
        List<String> before = new ArrayList<String>();
        for (int i = 0; i < 1000; i++) {
            before.add(ketama.getNodeByKey("k" + i));
        }
        ketama.addNode("n4:4");
        int kept = 0;
        for (int i = 0; i < 1000; i++) {
            String now = ketama.getNodeByKey("k" + i);
            kept += now.equals(before.get(i)) ? 1 : 0;
            // After n4 joins, each key either keeps its old node or moves to n4, never between the
            // old nodes.
            assertTrue(now.equals(before.get(i)) || now.equals("n4:4"));
        }
        // If n4 took about a quarter of the keys, roughly 750 of 1000 would stay; the bounds allow
        // 601 to 999.
        assertTrue("kept " + kept, kept > 600 && kept < 1000);
        ketama.removeNode("n4:4");
        // Removing n4 must give key k1 back to its owner from before n4 joined.
        assertEquals(before.get(1), ketama.getNodeByKey("k1"));

        // An empty standby list means there is no fallback. updateNodes replaces the single node
        // with two, and key "3" is expected on the second, which fits 3 % 2 = 1.
        NodeHashLocator locator = new NodeHashLocator(Arrays.asList("127.0.0.1:7000"), Collections.<String>emptyList());
        try {
            locator.updateNodes(Arrays.asList("127.0.0.1:7001", "127.0.0.1:7002"));
            assertEquals("127.0.0.1:7002", locator.getNodeByKey("3"));
        } finally {
            locator.stop();
        }
    }

    /**
     * Collects the owners of keys "0" up to keys-1 in order, so two lists compare key by key.
     */
    private static List<String> owners(NodeHashLocator locator, int keys) {
        List<String> owners = new ArrayList<String>();
        for (int i = 0; i < keys; i++) {
            owners.add(locator.getNodeByKey(String.valueOf(i)));
        }
        return owners;
    }

    private static ServerSocket listen(int port) throws Exception {
        return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }
}
