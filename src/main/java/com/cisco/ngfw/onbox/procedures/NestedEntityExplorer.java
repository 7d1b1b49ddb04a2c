package com.cisco.ngfw.onbox.procedures;

import com.cisco.ngfw.onbox.procedures.evaluators.NestedEntityEvaluator;
import com.cisco.ngfw.onbox.procedures.results.ProcedureResult;
import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import java.util.List;
import java.util.stream.Stream;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.PathExpanders;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.traversal.BranchOrderingPolicies;
import org.neo4j.graphdb.traversal.TraversalDescription;
import org.neo4j.graphdb.traversal.Uniqueness;
import org.neo4j.logging.Log;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

/**
 * NestedEntityExplorer contains procedures used to manipulate entities
 * that only exist in the context of another "parent" entity
 * -- NestedEntities --
 */
public class NestedEntityExplorer {

    @Context
    public GraphDatabaseService db;

    @Context
    public Log log;

    /**
     * Deletes every node reached by the nested-entity traversal from the start nodes, and returns
     * how many were removed. On any exception the error is raised and no deletion is kept.
     */
    @Procedure(name = "cisco.entity.deleteNestedTree", mode = Mode.WRITE)
    @Description("cisco.entity.deleteNestedTree(startNode) traverse and populate entity")
    public Stream<ProcedureResult> deleteNestedTree(@Name("startNode") Object startNode) {
        Integer nodesDeleted = 0;
        try {
            // The argument is resolved to a list of start nodes, so one call may walk several
            // trees.
            List<Node> startNodeList = ProcedureUtils.parseArg(db, startNode);

            // post-order traversal so that nested nodes are removed before the nodes pointing to them
            TraversalDescription td = db.traversalDescription()
                    .order(BranchOrderingPolicies.POSTORDER_BREADTH_FIRST)
                    .expand(PathExpanders.forDirection(Direction.OUTGOING))
                    .evaluator(new NestedEntityEvaluator())
                    .uniqueness(Uniqueness.NODE_GLOBAL);

            ResourceIterator<Path> iterator = td.traverse(startNodeList).iterator();

            while (iterator.hasNext()) {
                Path path = iterator.next();
                Node nestedEndNode = path.endNode();
                log.info("Deleting NestedEntity node: " + nestedEndNode.toString());
                
                // A node with relationships cannot be deleted, so all of its relationships, in
                // both directions, are removed first.
                for (Relationship rel : nestedEndNode.getRelationships()) {
                    rel.delete();
                }

                nestedEndNode.delete();
                // This counts only nodes the traversal returns. Relationships removed along the
                // way are not counted.
                nodesDeleted++;

            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return Stream.of(new ProcedureResult(nodesDeleted));
    }
}
