/*
 * Checks that deleteNestedTree removes a diamond-shaped nested tree below an entity node and
 * counts each node once. The graph lives in an embedded Neo4j database in a temporary directory.
 * All the work runs in one transaction, and the database is shut down in finally.
 */
package com.cisco.ngfw.onbox.procedures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;
import org.neo4j.helpers.collection.Iterables;
import org.neo4j.logging.NullLog;

class NestedEntityExplorerTest {

    private static final RelationshipType HAS = RelationshipType.withName("HAS");

    @Test
    void nestedNodeReachedTwiceIsDeletedOnceWithTheRest(@TempDir Path dir) {
        GraphDatabaseService db = new GraphDatabaseFactory().newEmbeddedDatabase(dir.toFile());
        try (Transaction tx = db.beginTx()) {
            Node start = db.createNode(ProcedureUtils.ID_ENTITY_LABEL);
            Node left = db.createNode(ProcedureUtils.NESTED_ENTITY_LABEL);
            Node right = db.createNode(ProcedureUtils.NESTED_ENTITY_LABEL);
            // shared is reached from both left and right, so a walk that did not track visited
            // nodes would meet it twice.
            Node shared = db.createNode(ProcedureUtils.NESTED_ENTITY_LABEL);
            start.createRelationshipTo(left, HAS);
            start.createRelationshipTo(right, HAS);
            left.createRelationshipTo(shared, HAS);
            right.createRelationshipTo(shared, HAS);

            NestedEntityExplorer explorer = new NestedEntityExplorer();
            // db and log are set directly as the explorer's fields. NullLog discards all log
            // output.
            explorer.db = db;
            explorer.log = NullLog.getInstance();

            // Three nested nodes are removed: left, right and shared, counted once. Only start,
            // the ID entity, remains, so the database holds one node.
            assertEquals(3, explorer.deleteNestedTree(start).findFirst().get().result);
            assertEquals(1, Iterables.count(db.getAllNodes()));
            tx.success();
        } finally {
            db.shutdown();
        }
    }
}
