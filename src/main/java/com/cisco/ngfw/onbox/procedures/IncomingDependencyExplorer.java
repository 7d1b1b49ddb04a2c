/*
 * Read-only Neo4j procedures that walk the graph from a start node and answer dependency questions
 * about it. Each procedure builds a TraversalDescription with post-order ordering and NODE_PATH
 * uniqueness, and an evaluator decides which paths are kept. Most procedures pass that description
 * to the shared traverseTree helper, which gathers the kept end nodes and their relationships into
 * a SubGraphResult. The caller then returns that subgraph or reduces it to a boolean, or to the
 * start node, depending on whether any node was found. getEntityMetadata walks the paths itself to
 * emit one metadata row per config entity, and a null start node always gives an empty, false or
 * null answer instead of a traversal.
 */
package com.cisco.ngfw.onbox.procedures;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import apoc.result.BooleanResult;

import com.cisco.ngfw.onbox.procedures.evaluators.IncomingDependencyFromNodesEvaluator;
import com.cisco.ngfw.onbox.procedures.evaluators.IncomingDependencyFromNodesWithExcludeEvaluator;
import com.cisco.ngfw.onbox.procedures.evaluators.IncomingDependencyFromTypesDeployEvaluator;
import com.cisco.ngfw.onbox.procedures.evaluators.IncomingDependencyIncludeExcludeTypesEvaluator;
import com.cisco.ngfw.onbox.procedures.evaluators.IncomingFlattenedEntityEvaluator;
import com.cisco.ngfw.onbox.procedures.evaluators.IsUsedByEvaluator;
import com.cisco.ngfw.onbox.procedures.results.IncomingEntityMetaResult;
import com.cisco.ngfw.onbox.procedures.results.NodeResult;
import com.cisco.ngfw.onbox.procedures.results.SubGraphResult;
import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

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

public class IncomingDependencyExplorer {

    private static final String START_NODE = "startNode";

    private static final String INCLUDE_LABELS = "includeLabels";

    private static final String EXCLUDE_LABELS = "excludeLabels";

    private static final String DEPENDENT_NODE_IDS = "dependentNodeIds";

    private static final String INCOMING_NODE_TYPES = "incomingNodeTypes";

    @Context
    public GraphDatabaseService db;

    @Context
    public Log log;

    /**
     * Returns exactly one BooleanResult: TRUE when the IsUsedByEvaluator keeps at least one path
     * on the incoming walk. A null start node, or a null or empty type list, short-circuits to
     * FALSE without touching the database.
     */
    @Procedure(name = "cisco.dependencies.incoming.checkIfNodeIsUsedByAnyOf", mode = Mode.READ)
    @Description("cisco.dependencies.incoming.checkIfNodeIsUsedByAnyOf(startNode, incomingNodeTypes) figure out " +
            "if the given start node is related to any of the dependent node ids, return 1 or 0")
    public Stream<BooleanResult> checkIfNodeIsUsedBy(@Name(START_NODE) Node startNode, @Name(INCOMING_NODE_TYPES)
            List<String> incomingNodeTypes) {
        if (null == startNode || incomingNodeTypes == null || incomingNodeTypes.isEmpty()) {
            return Stream.of(new BooleanResult(FALSE));
        }

        try {
            // NODE_PATH uniqueness forbids a node twice on the same path, so cycles cannot loop
            // forever. The same node may still be reached through different paths, and
            // traverseTree collapses those repeats.
            TraversalDescription td = db.traversalDescription()
                    .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
                    .expand(PathExpanders.forDirection(Direction.INCOMING))
                    .evaluator(new IsUsedByEvaluator(incomingNodeTypes))
                    .uniqueness(Uniqueness.NODE_PATH);
            SubGraphResult result = traverseTree(td, startNode);
            if (null != result.nodes && !result.nodes.isEmpty()) {
                return Stream.of(new BooleanResult(TRUE));
            }
            return Stream.of(new BooleanResult(FALSE));
        } catch (Exception e) {
            // The error is logged and then rethrown, so the calling Cypher query still fails
            // rather than seeing a FALSE answer.
            log.error("Failed to traverse entity with procedure 'cisco.dependencies.incoming.checkIfNodeIsUsedBy': " + e.getMessage());
            throw e;
        }
    }

    @Procedure(name = "cisco.dependencies.incoming.checkIfDependentOnNodes", mode = Mode.READ)
    @Description("cisco.dependencies.incoming.checkIfDependentOnNodes(startNode, dependentNodeIds) figure out if " +
            "the given start node is related to any of the dependent node ids, return 1 or 0")
    public Stream<BooleanResult> checkIfDependentInNodeIds(@Name(START_NODE) Node startNode,
            @Name(DEPENDENT_NODE_IDS) List<Long> dependentNodeIds) throws Exception {
        // CollectionUtils.isEmpty covers both a null and an empty id list, so either one gives
        // FALSE.
        if (null == startNode || CollectionUtils.isEmpty(dependentNodeIds)) {
            return Stream.of(new BooleanResult(FALSE));
        }

        try {
            // Unlike its neighbours, this walk follows OUTGOING relationships and gives the
            // evaluator the same direction. Copying the ids into a HashSet collapses duplicates
            // and gives constant-time membership checks. exitOnFirstFind is true here, whereas
            // findByType, which needs the full set, passes false.
            TraversalDescription td = db.traversalDescription()
                    .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
                    .expand(PathExpanders.forDirection(Direction.OUTGOING))
                    .evaluator(IncomingDependencyFromNodesEvaluator.IncomingDependencyFromNodesEvaluatorBuilder.newEvaluator()
                            .direction(Direction.OUTGOING)
                            .exitOnFirstFind(true)
                            .withNodeIds(new HashSet<>(dependentNodeIds))
                            .build())
                    .uniqueness(Uniqueness.NODE_PATH);
            SubGraphResult result = traverseTree(td, startNode);
            if (null != result.nodes && !result.nodes.isEmpty()) {
                return Stream.of(new BooleanResult(TRUE));
            }
            return Stream.of(new BooleanResult(FALSE));
        } catch (Exception e) {
            log.error("Failed to traverse entity with procedure 'cisco.dependencies.incoming.checkIfDependentOnNodes': " + e.getMessage());
            throw e;
        }
    }

    /**
     * Returns the full matching subgraph from an incoming breadth-first walk, with
     * excludeRelations handed to the evaluator. Because traverseTree keeps first-seen order, nodes
     * come out in traversal order.
     */
    @Procedure(name = "cisco.dependencies.incoming.findByType", mode = Mode.READ)
    @Description("cisco.dependencies.incoming.findByType")
    public Stream<SubGraphResult> findIncomingNodesOfType(@Name(START_NODE) Node startNode, @Name("targetTypes") List<String> targetTypes, @Name("excludeRelations") List<String> excludeRelations) {
        // Built up front so that a null start node returns an empty SubGraphResult rather than no
        // row.
        SubGraphResult result = new SubGraphResult();
        if (null == startNode) {
            return Stream.of(result);
        }
        try {
            TraversalDescription td = db.traversalDescription()
                    .order(BranchOrderingPolicies.POSTORDER_BREADTH_FIRST)
                    .expand(PathExpanders.forDirection(Direction.INCOMING))
                    .evaluator(IncomingDependencyFromNodesEvaluator.IncomingDependencyFromNodesEvaluatorBuilder.newEvaluator()
                            .withLabels(targetTypes)
                            .direction(Direction.INCOMING)
                            .excludingRelationshipTypes(excludeRelations)
                            .exitOnFirstFind(false)
                            .build())
                    .uniqueness(Uniqueness.NODE_PATH);
            result = traverseTree(td, startNode);
        } catch (Exception e) {
            log.error("Failed to traverse entity with procedure 'cisco.dependencies.incoming.findByType': " + e.getMessage());
            throw e;
        }

        return Stream.of(result);
    }

    /**
     * Answers with the start node itself when any path is kept, and with NodeResult(null)
     * otherwise. This lets a Cypher caller keep or drop the node depending on the answer.
     */
    @Procedure(name = "cisco.dependencies.incoming.findDependentsOfType", mode = Mode.READ)
    @Description("cisco.dependencies.incoming.findDependentsOfType(startNode, includeLabels) figure out if " +
            "any nodes of the given types are dependent on startNode, then return startNode, otherwise return null")
    public Stream<NodeResult> findDependentsGivenTypes(@Name(START_NODE) Node startNode,
            @Name(INCLUDE_LABELS) List<String> includeLabels) {
        if (null == startNode) {
            return Stream.of(new NodeResult(null));
        }
        try {
            TraversalDescription td = db.traversalDescription()
                    .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
                    .expand(PathExpanders.forDirection(Direction.INCOMING))
                    .evaluator(new IncomingDependencyFromTypesDeployEvaluator(includeLabels))
                    .uniqueness(Uniqueness.NODE_PATH);
            SubGraphResult result = traverseTree(td, startNode);
            if (null != result.nodes && !result.nodes.isEmpty()) {
                return Stream.of(new NodeResult(startNode));
            }
            return Stream.of(new NodeResult(null));
        } catch (Exception e) {
            log.error("Failed to traverse entity with procedure 'cisco.dependencies.incoming.findDependentsOfType': " + e.getMessage());
            throw e;
        }
    }

    /**
     * Unlike the boolean checks, returns the whole collected subgraph, shaped by the include and
     * exclude label lists given to the evaluator.
     */
    @Procedure(name = "cisco.dependencies.incoming.getDependentsOfNode", mode = Mode.READ)
    @Description("cisco.dependencies.incoming.getDependentsOfNode(startNode, includeLabels, excludeLabels) return " +
            "all nodes of given types that are dependent on startNode")
    public Stream<SubGraphResult> getDependentsOfNode(@Name(START_NODE) Node startNode,
    		@Name(INCLUDE_LABELS) List<String> includeLabels, @Name(EXCLUDE_LABELS) List<String> excludeLabels) {
        if (null == startNode) {
            return Stream.of(new SubGraphResult());
        }
        try {
            TraversalDescription td = db.traversalDescription()
                    .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
                    .expand(PathExpanders.forDirection(Direction.INCOMING))
                    .evaluator(new IncomingDependencyIncludeExcludeTypesEvaluator(includeLabels, excludeLabels))
                    .uniqueness(Uniqueness.NODE_PATH);
            SubGraphResult result = traverseTree(td, startNode);
            return Stream.of(result);
        } catch (Exception e) {
            log.error("Failed to traverse entity with procedure 'cisco.dependencies.incoming.getDependentsOfNode': " + e.getMessage());
            throw e;
        }
    }

    /**
     * Same yes/no pattern as checkIfDependentOnNodes, but the walk follows incoming relationships
     * and the evaluator receives both the exclude labels and the target id set.
     */
    @Procedure(name = "cisco.dependencies.incoming.checkDependentsOfNodeWithExcludes", mode = Mode.READ)
    @Description("cisco.dependencies.incoming.checkDependentsOfNodeWithExcludes(startNode, dependentNodeIds, "
    		+ "excludeLabels) figure out if a given node  relates to any of a set of nodes while excluding certain types")
    public Stream<BooleanResult> checkDependentsOfNodeWithExcludes(@Name(START_NODE) Node startNode,
    		@Name(DEPENDENT_NODE_IDS) List<Long> dependentNodeIds, @Name(EXCLUDE_LABELS) List<String> excludeLabels) {
        if (null == startNode) {
            return Stream.of(new BooleanResult(FALSE));
        }
        try {
            TraversalDescription td = db.traversalDescription()
                    .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
                    .expand(PathExpanders.forDirection(Direction.INCOMING))
                    .evaluator(new IncomingDependencyFromNodesWithExcludeEvaluator(excludeLabels, new HashSet<>(dependentNodeIds)))
                    .uniqueness(Uniqueness.NODE_PATH);
            SubGraphResult result = traverseTree(td, startNode);
            if (null != result.nodes && !result.nodes.isEmpty()) {
                return Stream.of(new BooleanResult(TRUE));
            }
            return Stream.of(new BooleanResult(FALSE));
        } catch (Exception e) {
            log.error("Failed to traverse entity with procedure 'cisco.dependencies.incoming.getDependentsOfNode': " + e.getMessage());
            throw e;
        }
    }

    /**
     * A null start node yields no rows at all, in contrast to the other procedures, which always
     * yield exactly one row.
     */
    @Procedure(name = "cisco.dependencies.incoming.getEntityMetadata", mode = Mode.READ)
    @Description("cisco.dependencies.incoming.getEntityMetadata(startNode) return metadata for all incoming nodes")
    public Stream<IncomingEntityMetaResult> getIncomingEntityMetadata(@Name(START_NODE) Node startNode) {
        if (null == startNode) {
            return Stream.empty();
        }
        // Collected in a HashSet and then streamed, so the rows come out in no guaranteed order.
        Set<IncomingEntityMetaResult> results = new HashSet<>();
        try {
            TraversalDescription td = db.traversalDescription()
                    .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
                    .expand(PathExpanders.forDirection(Direction.INCOMING))
                    .evaluator(new IncomingFlattenedEntityEvaluator())
                    .uniqueness(Uniqueness.NODE_PATH);
            td.traverse(startNode).forEach(path -> {
                // level counts only the CONFIG_ENTITY_LABEL nodes met along this path, not hops.
                // For example, on a path start → A (unlabelled) → B (labelled) → C (labelled), B
                // gets level 1 and C gets level 2. It restarts at 0 for every path.
                int level = 0;
                for (Node node : path.nodes()) {
                    if (!startNode.equals(node) && node.hasLabel(ProcedureUtils.CONFIG_ENTITY_LABEL)) {
                        // getProperty without a default throws if the node lacks concreteType or
                        // uuid, and the cast assumes both are strings.
                        String type = (String) node.getProperty("concreteType");
                        results.add(new IncomingEntityMetaResult(++level, node.getId(),
                                (String) node.getProperty("uuid"), type));
                    }
                }
            });
        } catch (Exception e) {
            log.error("Failed to traverse entity with procedure 'cisco.dependencies.incoming.getDependentsOfNodeUpToLevel': " + e.getMessage());
            throw e;
        }
        return results.stream();
    }

    /**
     * Shared by the SubGraphResult-producing procedures. It takes only the end node of each kept
     * path but every relationship along it, so relationships can touch intermediate nodes that are
     * missing from the node list when the evaluator dropped the shorter paths.
     */
    private static SubGraphResult traverseTree(TraversalDescription td, Node startNode) {
        // The LinkedHashSets drop nodes and relationships reached by more than one path while
        // keeping first-seen order.
        Set<Node> nodeSet = new LinkedHashSet<>(4);
        Set<Relationship> relSet = new LinkedHashSet<>(4);
        for (ResourceIterator<Path> iterator = td.traverse(startNode).iterator(); iterator.hasNext(); ) {
            Path path = iterator.next();
            nodeSet.add(path.endNode());
            for (Relationship rel : path.relationships()) {
                relSet.add(rel);
            }
        }
        return new SubGraphResult(new ArrayList<Node>(nodeSet), new ArrayList<Relationship>(relSet));
    }

}
