package com.cisco.ngfw.onbox.procedures;

import com.cisco.ngfw.onbox.procedures.evaluators.DefaultEntityEvaluator;
import com.cisco.ngfw.onbox.procedures.results.ProcedureResult;
import com.cisco.ngfw.onbox.procedures.results.SubGraphResult;
import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.PathExpanders;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.traversal.BranchOrderingPolicies;
import org.neo4j.graphdb.traversal.BranchState;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;
import org.neo4j.graphdb.traversal.Evaluators;
import org.neo4j.graphdb.traversal.PathEvaluator;
import org.neo4j.graphdb.traversal.TraversalDescription;
import org.neo4j.graphdb.traversal.Uniqueness;
import org.neo4j.logging.Log;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

/**
 * Neo4j procedures exposing entity sub-graph traversals; db and log are injected per call, so
 * these fields are only valid inside a procedure invocation.
 */
public class EntityPopulator {

    @Context
    public GraphDatabaseService db;

    @Context
    public Log log;

    /**
     * hydrate entity sub-graph according its specified depth till reaching nested entity.
     *
     * @param startNode start node which could be a single Node or List of Nodes;
     * @param depth depth number to be populated;
     * @return SubGraphResult;
     */
    @Procedure(name="cisco.entity.populate", mode = Mode.READ)
    @Description("cisco.entity.populate(startNode, depth) traverse and populate entity")
    public Stream<SubGraphResult> populate(@Name("startNode") Object startNode,
                                           @Name("depth") Number depth) throws Exception {

        // A null start node yields one empty result row rather than no rows or an error.
        if (null == startNode) {
            return Stream.of(new SubGraphResult());
        }

        // Only warns; depths above 5 or -1 still run. A null depth skips the warning here but
        // fails later at depth.intValue() inside the try.
        if (depth != null && (depth.intValue() > 5 || depth.intValue() == -1)) {
            log.warn("Depth parameter of " + depth + " is not recommended.");
        }

        try {
            // Accepts either a single Node or a list of Nodes and normalises it to a list.
            List<Node> startNodeList = ProcedureUtils.parseArg(db, startNode);

            //Build traversal description and traverse the tree;
            TraversalDescription td = db.traversalDescription()
                    .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
                    .expand(PathExpanders.forDirection(Direction.OUTGOING))
                    .evaluator(new DefaultEntityEvaluator(depth.intValue()))
                    .uniqueness(Uniqueness.NODE_PATH);

            // Post-order depth-first with NODE_PATH uniqueness means a node can be reached by
            // several paths; traverseTree folds them into sets.
            SubGraphResult result = traverseTree(td, startNodeList);
            return Stream.of(result);
        } catch (Exception e) {
            log.error("Failed to traverse entity with procedure 'cisco.entity.populate': " + e.getMessage());
            // Unlike populateAny, failures are rethrown to the caller after logging rather than
            // returned as an error row.
            throw e;
        }
    }

    /**
     * traverse via a start entity and populating complex entity (nested);
     * a complex entity can have external references to other complex entity, which may recursively have
     * nested values. In this case, we'll fetch those external referenced entities upto the first level depth.
     *
     * @param startNode start node which could be a single Node or List of Nodes;
     * @return SubGraphResult;
     */
    @Procedure(name="cisco.entity.populateAny", mode = Mode.READ)
    @Description("cisco.entity.populateAny(startNode) traverse and populate nested sub-graph for a given entity")
    public Stream<SubGraphResult> populateAny(@Name("startNode") Object startNode) {

        // Stops at the first non-nested entity beyond the start's direct children, but keeps
        // following chains of nested entities to any depth.
        Evaluator fetchNestedEvaluator = new PathEvaluator() {
            @Override
            public Evaluation evaluate(Path path) {
                Node endNode = path.endNode();
                int depth = path.length();
                Relationship lastRel = path.lastRelationship();
                boolean prevWasNested = false;
                // prevWasNested is true when the step into this node came from a nested entity, so
                // children of nested entities are always included.
                if (null != lastRel && lastRel.getStartNode().hasLabel(ProcedureUtils.NESTED_ENTITY_LABEL)) {
                    prevWasNested = true;
                }
                // Depth 0 (start) and depth 1 (direct children) are always included; e.g. start ->
                // A -> B keeps B only if A is nested or B is nested.
                if (depth > 1 && !prevWasNested) {  //Anything below 2 level depth needs to be blocked, don't go
                    // deeper.
                    if (endNode.hasLabel(ProcedureUtils.NESTED_ENTITY_LABEL))   // Has inner-complex-entity, continue
                        // looking into it;
                        return Evaluation.INCLUDE_AND_CONTINUE;
                    else                //There are other entities referenced by a complex entity, block them
                        return Evaluation.EXCLUDE_AND_PRUNE;
                }
                return Evaluation.INCLUDE_AND_CONTINUE;
            }

            // Branch state is ignored; the decision depends only on the path.
            @Override public Evaluation evaluate(Path path, BranchState branchState) {
                return evaluate(path);
            }
        };

        try {
            List<Node> startNodeList = ProcedureUtils.parseArg(db, startNode);

            //Build traversal description and traverse the tree;
            TraversalDescription td = db.traversalDescription()
                    .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
                    .expand(PathExpanders.forDirection(Direction.OUTGOING))
                    .evaluator(fetchNestedEvaluator)
                    .uniqueness(Uniqueness.NODE_PATH);

            SubGraphResult result = traverseTree(td, startNodeList);
            return Stream.of(result);
        } catch (Exception e) {
            log.error("Failed to traverse entity with procedure 'cisco.entity.populateAny': " + e.getMessage());
            // Errors are reported as a single result row carrying the message instead of failing
            // the query.
            return Stream.of(new SubGraphResult().withError(e.getMessage()));
        }
    }

    /**
     * traverse and populate model schema;
     */
    @Procedure(name="cisco.schema.traverse", mode = Mode.READ)
    @Description("cisco.schema.traverse(startNode) traverse and populate model schema")
    public Stream<ProcedureResult> traverseModelSchema(@Name("startNode") Node startNode) {

        try {
            // Return value is discarded; the call only validates the argument, and traversal uses
            // startNode directly.
            ProcedureUtils.parseArg(db, startNode);
            //Build traversal description and traverse the tree;
            TraversalDescription td = db.traversalDescription()
                    .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
                    .expand(PathExpanders.forDirection(Direction.OUTGOING))
                    .evaluator(Evaluators.excludeStartPosition())
                    .evaluator(Evaluators.all())
                    .uniqueness(Uniqueness.NODE_PATH);

            Set<Node> nodeSet = new LinkedHashSet<>();
            ResourceIterator<Path> iterator = td.traverse(startNode).iterator();

            while (iterator.hasNext()) {
                Path path = iterator.next();
                // The set already drops duplicates; the check keeps the first-seen order, which
                // follows post-order traversal.
                if (!nodeSet.contains(path.endNode()))
                    nodeSet.add(path.endNode());
            }

            ProcedureResult result = new ProcedureResult(Lists.newArrayList(nodeSet));
            return Stream.of(result);
        } catch (Exception e) {
            log.error("Failed to traverse entity with procedure 'cisco.schema.traverse': " + e.getMessage());
            // Returns null rather than a stream on failure.
            return null;
        }
    }

    //=================================== private APIs=========================================================
    private static SubGraphResult traverseTree(TraversalDescription td, List<Node> startNodes) {
        // Linked sets keep first-seen order and drop nodes and relationships shared by several
        // paths; the capacities are only initial sizes.
        Set<Relationship> relSet = new LinkedHashSet<>(2);
        Set<Node> nodeSet = new LinkedHashSet<>(4);

        ResourceIterator<Path> iterator = td.traverse(startNodes).iterator();

        while (iterator.hasNext()) {
            Path path = iterator.next();
            // Every node and relationship on each emitted path is collected, not just end nodes.
            path.relationships().forEach(relationship -> relSet.add(relationship));
            path.nodes().forEach(node -> nodeSet.add(node));
        }

        return new SubGraphResult(new ArrayList<>(nodeSet), new ArrayList<>(relSet));
    }
}
