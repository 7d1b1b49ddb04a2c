/*
 * Provides two read-only Neo4j procedures that find nodes with a given label by walking incoming
 * relationships depth-first. The simple search starts from one node and returns the matches in the
 * order they are met. The filtered variant first gathers the ids of matching nodes reached from
 * several index hits. It then walks an ordered chain of NEXT relationships from a start node and
 * keeps only chain members in that id set, recording each one's position and applying skip and
 * limit paging. Each procedure yields a single FullTextSearchResult.
 */
package com.cisco.ngfw.onbox.procedures;

import com.cisco.ngfw.onbox.procedures.evaluators.FullTextSearchEvaluator;
import com.cisco.ngfw.onbox.procedures.evaluators.NextEvaluator;
import com.cisco.ngfw.onbox.procedures.results.FullTextSearchResult;
import com.cisco.ngfw.onbox.procedures.util.GraphListUtil;
import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.PathExpanders;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.traversal.BranchOrderingPolicies;
import org.neo4j.graphdb.traversal.TraversalDescription;
import org.neo4j.graphdb.traversal.Uniqueness;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class FullTextSearch {
    /**
     * The Neo4j procedure runtime injects both fields before a procedure runs, and db is the
     * source of every traversal description used here.
     */
    @Context
    public GraphDatabaseService db;
    @Context
    public org.neo4j.logging.Log log;

    public static final String RULE_POSITION_IDX = "rulePositionIdx";

    @Procedure(name="cisco.fts.search", mode = Mode.READ)
    @Description("cisco.fts.search(startNode, findLabel) find and return nodes of given label upstream (incoming direction) of the start node")
    public Stream<FullTextSearchResult> ftsSearch(
            @Name("startNode") Node startNode,
            @Name("findLabel") String label
        ) throws Exception {
        final Node start = startNode;
        FullTextSearchResult result = traverseSearch(db.traversalDescription(), start, label);
        return Stream.of(result);
    }

    private static FullTextSearchResult traverseSearch(TraversalDescription td, Node startNode, String label) throws Exception {
        // A LinkedHashSet collapses nodes reached along more than one path and keeps
        // first-encounter order, so the returned list follows the depth-first visiting order.
        final Set<Node> nodeSet = new LinkedHashSet<Node>(4);
        final Label findLabel = Label.label(label);

        // NODE_LEVEL uniqueness stops a node being visited twice on the same depth level, but the
        // same node can still appear at different depths, which the set above absorbs.
        td = td.order(BranchOrderingPolicies.PREORDER_DEPTH_FIRST)
                .expand(PathExpanders.forDirection(Direction.INCOMING))
                .uniqueness(Uniqueness.NODE_LEVEL)
                .evaluator(new FullTextSearchEvaluator(findLabel));

        for (Path path : td.traverse(startNode)) {
            Node endNode = path.endNode();
            if (endNode.hasLabel(findLabel)) {
                nodeSet.add(endNode);
            }
        }
        // Relationships are always empty here, and the count is the number of distinct matching
        // nodes.
        return new FullTextSearchResult(new ArrayList<Node>(nodeSet), new ArrayList<Relationship>(),
                Integer.valueOf(nodeSet.size()));
    }

    @Procedure(name="cisco.fts.filtercontained", mode = Mode.READ)
    @Description("cisco.fts.filtercontained(indexMatchNodes, findLabel, startNode, starNodeIdx, rulePositionIdx, containerUuid, skip, limit) Find and return contained objects that match a given FTS criteria in order")
    public Stream<FullTextSearchResult> filterContainedObjects(
                @Name("indexMatchNodes") List<Node> indexMatchNodes,
                @Name("findLabel") String label,
                @Name("startNode") Node startNode,
                @Name("startNodeIdx") Number startNodeIdx,
                @Name("rulePositionIdx") Number rulePositionIdx,
                @Name("containerUuid") String containerUuid,
                @Name("skip") Number skip,
                @Name("limit") Number limit
            ) {
        TraversalDescription td = db.traversalDescription();
        // Ids are stored rather than nodes, so the chain walk below tests membership by id.
        Set<Long> nodeIdSet = new HashSet<Long>();
        final Label findLabel = Label.label(label);
        // jump is 0 when the walk starts at the head of the list (index 0) and 1 otherwise. It
        // offsets the first reported position and is also the range start for the chain walk. For
        // example, startNodeIdx 5 with rulePositionIdx 10 gives jump 1, so the first position is
        // 11.
        int jump = startNodeIdx.intValue() == 0 ? startNodeIdx.intValue() : 1;
        int rulePosition = rulePositionIdx.intValue() + jump;
        td = td.order(BranchOrderingPolicies.PREORDER_DEPTH_FIRST)
                .expand(PathExpanders.forDirection(Direction.INCOMING))
                .uniqueness(Uniqueness.NODE_LEVEL)
                .evaluator(new FullTextSearchEvaluator(findLabel));
        // Matches from all index nodes are merged into one set, so a node reached from several
        // index hits counts once.
        for (Node indexMatchNode : indexMatchNodes) {
            for (Path path : td.traverse(indexMatchNode)) {
                Node endNode = path.endNode();
                if (endNode.hasLabel(findLabel)) {
                    nodeIdSet.add(endNode.getId());
                }
            }
        }

        /*
         * No objects matched the FTS for the given index nodes
         */
        if (nodeIdSet.size() == 0) {
            FullTextSearchResult result = new FullTextSearchResult(new ArrayList<Node>(),
                    new ArrayList<Relationship>(), Integer.valueOf(0), new ArrayList<Number>());
            return Stream.of(result);
        }

        TraversalDescription tdNext = db.traversalDescription();
        // Paging by skip happens only when starting at index 0. With skip 20 and limit 10, the
        // walk needs 30 hits and the first 20 are dropped below. From any other start, skip is
        // ignored and only limit hits are gathered.
        int totalNodesNeeded = limit.intValue();
        if (startNodeIdx.intValue() == 0) {
            totalNodesNeeded = skip.intValue() + limit.intValue();
        }

        final int nextTraversalLimit = -1;
        tdNext = GraphListUtil.configureRange(tdNext, jump, nextTraversalLimit)
                .evaluator(new NextEvaluator(startNode, containerUuid))
                .depthFirst()
                .relationships(ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING)
                .uniqueness(Uniqueness.RELATIONSHIP_PATH);

        Set<Relationship> relSet = new LinkedHashSet<Relationship>(2);
        List<Node> nodeSet = new ArrayList<Node>(4);
        /*
         * Track the index of the containee as it is encountered in the order traversal
         */
        List<Number> indexList = new ArrayList<Number>();
        // rulePosition advances for every path visited, matched or not, so each recorded value is
        // the chain position of the node rather than a running match count.
        for (Path path : tdNext.traverse(startNode)) {
            Node endNode = path.endNode();
            if (nodeIdSet.contains(endNode.getId())) {
                nodeSet.add(endNode);
                /*
                 * rulePosition counts from rulePositionIdx, offset by one when the
                 * traversal does not start at the head of the list.
                 */
                indexList.add(Integer.valueOf(rulePosition));
                // The walk stops early once enough hits are collected or once every matched id has
                // been seen, so the rest of the chain is not walked.
                if (nodeSet.size() == totalNodesNeeded || nodeSet.size() == nodeIdSet.size()) {
                    break;
                }
            }
            rulePosition++;
        }

        if (startNodeIdx.intValue() == 0) {
            // totalNodesNeeded minus limit equals skip. If at least skip hits were found, the
            // first skip entries are cut from both lists so nodes and positions stay aligned. For
            // example, 25 hits with skip 20 leaves 5. With fewer hits, the node list becomes
            // empty.
            if (nodeSet.size() >= totalNodesNeeded - limit.intValue()) {
                nodeSet = new ArrayList<Node>(nodeSet.subList(totalNodesNeeded - limit.intValue(),
                        nodeSet.size()));
                indexList = new ArrayList<Number>(indexList.subList(totalNodesNeeded - limit.intValue(),
                        indexList.size()));
            } else {
                nodeSet = new ArrayList<Node>();
            }
        }

        // The count reported is the total number of matched ids, not the size of the returned
        // page.
        FullTextSearchResult result = new FullTextSearchResult(nodeSet, new ArrayList<Relationship>(relSet),
                Integer.valueOf(nodeIdSet.size()),
                indexList);
        return Stream.of(result);
    }



}
