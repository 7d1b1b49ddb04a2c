/*
 * Checks that moving the head of a NEXT-linked list to its tail leaves a straight chain. Each node
 * carries a uuid property. Each NEXT relationship is tagged with the container's uuid under
 * GraphListUtil.CONTAINER_UUID. The list starts as a -> b -> c, and moveNodeToTail is called with
 * c, a and the container node.
 */
package com.cisco.ngfw.onbox.procedures.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;

class GraphListUtilTest {

    @Test
    void headMovedToTailLeavesAListWithoutACycle(@TempDir Path dir) {
        GraphDatabaseService db = new GraphDatabaseFactory().newEmbeddedDatabase(dir.toFile());
        try (Transaction tx = db.beginTx()) {
            Node container = node(db, "container");
            Node a = node(db, "a");
            Node b = node(db, "b");
            Node c = node(db, "c");
            link(a, b);
            link(b, c);

            GraphListUtil.moveNodeToTail(c, a, container);

            // chainFrom stops after four nodes. If the old a -> b link survived beside a new c ->
            // a, the walk would loop and show [b, c, a, b].
            assertEquals("[b, c, a]", chainFrom(b).toString());
            tx.success();
        } finally {
            db.shutdown();
        }
    }

    private static Node node(GraphDatabaseService db, String uuid) {
        Node node = db.createNode();
        node.setProperty("uuid", uuid);
        return node;
    }

    private static void link(Node from, Node to) {
        // The tag value is the literal container, matching the container node's uuid.
        from.createRelationshipTo(to, ProcedureUtils.NEXT_REL_TYPE).setProperty(GraphListUtil.CONTAINER_UUID, "container");
    }

    /** Follows NEXT from the head, stopping after four nodes so a cycle shows as a longer list. */
    private static List<Object> chainFrom(Node head) {
        List<Object> uuids = new ArrayList<>();
        // The size cap bounds the walk, so a cycle cannot loop forever.
        for (Node node = head; node != null && uuids.size() < 4; ) {
            uuids.add(node.getProperty("uuid"));
            // getSingleRelationship returns null at the tail and throws if a node has more than
            // one outgoing NEXT, so a forked list also fails the test.
            Relationship next = node.getSingleRelationship(ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING);
            node = next == null ? null : next.getEndNode();
        }
        return uuids;
    }
}
