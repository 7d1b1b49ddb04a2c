/*
 * Exposes three read-only Neo4j procedures that walk the graph from a given start node with the
 * traversal framework and report what they reach. Each procedure builds a post-order depth-first
 * traversal with node-path uniqueness. They differ only in direction and in the evaluator that
 * decides which paths are kept, and each hands its traversal to traverseTree, which collects the
 * end node of every returned path and every relationship along it. findDependencies returns that
 * subgraph, while checkDependents and findDependents reduce it to whether anything was found.
 */
package com.cisco.ngfw.onbox.procedures;

import apoc.result.BooleanResult;

import com.cisco.ngfw.onbox.procedures.evaluators.DependencyEvaluator;
import com.cisco.ngfw.onbox.procedures.evaluators.DependentEvaluator;
import com.cisco.ngfw.onbox.procedures.evaluators.IncomingDependencyEvaluator;
import com.cisco.ngfw.onbox.procedures.results.NodeResult;
import com.cisco.ngfw.onbox.procedures.results.SubGraphResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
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
 * All the routines in this class explore the config model and take special care of dependent ids.
 *
 */
public class DependencyExplorer {

    private static final String START_NODE = "startNode";
    private static final String INCLUDE_LABELS = "includeLabels";
    private static final String EXCLUDE_LABELS = "excludeLabels";
    private static final String DEPENDENT_NODE_IDS = "dependentNodeIds";

    @Context
    public GraphDatabaseService db;

    @Context
    public Log log;

    @Procedure(name = "cisco.dependencies.findDependencies", mode = Mode.READ)
    @Description("cisco.dependencies.findDependencies(startNode, includeLabels, excludeLabels) make a map of the start node id to ids of dependency nodes")
    public Stream<SubGraphResult> findOutgoingRelationshipsForTypes(
            @Name(START_NODE) final Node startNode,
            @Name(INCLUDE_LABELS) final List<String> includeLabels,
            @Name(EXCLUDE_LABELS) final List<String> excludeLabels) throws Exception {
        // A null start node still yields one row, built by the no-argument constructor, instead of
        // an empty stream.
        if (null == startNode) {
            return Stream.of(new SubGraphResult());
        }
        
        try {
            // Follows outgoing relationships only. NODE_PATH forbids a node from repeating within
            // one path, so cycles cannot loop, but a node shared by several branches is reached
            // once per branch; the sets in traverseTree remove those duplicates. Post-order means
            // a path is emitted only after every path extending it.
            TraversalDescription td = db.traversalDescription()
                    .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
                    .expand(PathExpanders.forDirection(Direction.OUTGOING))
                    .evaluator(new DependencyEvaluator(includeLabels, excludeLabels))
                    .uniqueness(Uniqueness.NODE_PATH);
    
            SubGraphResult result = traverseTree(td, startNode);
            return Stream.of(result);
        } catch (Exception e) {
            log.error("Failed to traverse entity with procedure 'cisco.dependencies.findDependencies': " + e.getMessage());
            throw e;
        }
    }

    @Procedure(name = "cisco.dependencies.checkDependents", mode = Mode.READ)
    @Description("cisco.dependencies.checkDependents(startNode, dependentNodeIds) figure out if the given start node is related to any of the dependent node ids, return 1 or 0")
    public Stream<BooleanResult> checkIfDependentInNodeIds(
            @Name(START_NODE) final Node startNode,
            @Name(DEPENDENT_NODE_IDS) final List<Long> dependentNodeIds) throws Exception {
        // A null node or a null or empty id list answers false without traversing.
        if (null == startNode || CollectionUtils.isEmpty(dependentNodeIds)) {
            return Stream.of(new BooleanResult(Boolean.FALSE));
        }
        try {
            // The ids reach the evaluator as a HashSet, which also drops repeats; for example [12,
            // 12, 40] becomes {12, 40}.
            TraversalDescription td = db.traversalDescription()
                    .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
                    .expand(PathExpanders.forDirection(Direction.OUTGOING))
                    .evaluator(new DependentEvaluator(new HashSet<>(dependentNodeIds), true))
                    .uniqueness(Uniqueness.NODE_PATH);
    
            SubGraphResult result = traverseTree(td, startNode);
            // Any path kept by the evaluator makes the answer true; the collected nodes and
            // relationships themselves are not used.
            if (null != result.nodes && !result.nodes.isEmpty()) {
                return Stream.of(new BooleanResult(Boolean.TRUE));
            } else {
                return Stream.of(new BooleanResult(Boolean.FALSE));
            }
        } catch (Exception e) {
            log.error("Failed to traverse entity with procedure 'cisco.dependencies.checkIfDependent': " + e.getMessage());
            throw e;
        }
    }

    @Procedure(name = "cisco.dependencies.findDependents", mode = Mode.READ)
    @Description("cisco.dependencies.findDependents(startNode, includeLabels) figure out what nodes of the given types are dependent on startNode")
    public Stream<NodeResult> findDependents(@Name(START_NODE) final Node startNode,
            @Name(INCLUDE_LABELS) final List<String> includeLabels) {
        // As in the other procedures, a null start node still produces one row, here holding a
        // null node.
        if (null == startNode) {
            return Stream.of(new NodeResult(null));
        }
        try {
            // Walks incoming relationships, toward nodes that point at startNode, with the label
            // list given to IncomingDependencyEvaluator.
            TraversalDescription td = db.traversalDescription()
                    .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
                    .expand(PathExpanders.forDirection(Direction.INCOMING))
                    .evaluator(new IncomingDependencyEvaluator(includeLabels))
                    .uniqueness(Uniqueness.NODE_PATH);
    
            SubGraphResult result = traverseTree(td, startNode);
            // The emitted row carries startNode itself when the traversal kept at least one path,
            // and a null node otherwise; the nodes reached are not returned.
            if (null != result.nodes && !result.nodes.isEmpty()) {
                return Stream.of(new NodeResult(startNode));
            } else {
                return Stream.of(new NodeResult(null));
            }
        } catch (Exception e) {
            log.error("Failed to traverse entity with procedure 'cisco.dependencies.findDependents': " + e.getMessage());
            throw e;
        }
    }
    
    /**
     * Runs the traversal to completion and flattens its paths into de-duplicated node and
     * relationship lists. Only each path's end node is added, but every relationship on it is.
     * LinkedHashSet keeps first-seen order, so under post-order deeper nodes come before their
     * ancestors. Example: for A->B->C with all three paths kept, they arrive as A-B-C, A-B, A,
     * giving nodes [C, B, A] and relationships [A-B, B-C]. No kept paths gives two empty lists,
     * not nulls.
     */
    private static SubGraphResult traverseTree(final TraversalDescription td, final Node startNode) {
        Set<Node> nodeSet = new LinkedHashSet<>(4);
        Set<Relationship> relSet = new LinkedHashSet<>(4);
        ResourceIterator iterator = td.traverse(startNode).iterator();
        
        while (iterator.hasNext()) {
            Path path = (Path) iterator.next();
            nodeSet.add(path.endNode());
            for (Relationship rel : path.relationships()) {
                relSet.add(rel);
            }
        }
        
        return new SubGraphResult(new ArrayList<Node>(nodeSet), new ArrayList<Relationship>(relSet));
    }
    
}
