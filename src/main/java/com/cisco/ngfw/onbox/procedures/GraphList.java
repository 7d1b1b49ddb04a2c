/*
 * Neo4j stored procedures that read and rearrange a list of nodes chained by outgoing NEXT
 * relationships, scoped to a container identified by uuid or internal id. The read procedures run
 * depth-first traversals with RELATIONSHIP_PATH uniqueness and a NextEvaluator, collect nodes,
 * relationships or uuid properties in the order they are reached, and return them as one result
 * row. The write-mode procedures drain a traversal so that a stateful evaluator can record
 * positions, and only then read that state. Relinking is left to GraphListUtil. The deployed and
 * deploying variants start from the node named by the container's containedHeadUuid and expand
 * PREDECESSOR relationships before NEXT ones.
 */
package com.cisco.ngfw.onbox.procedures;

import com.cisco.ngfw.onbox.procedures.evaluators.DeployedNextEvaluator;
import com.cisco.ngfw.onbox.procedures.evaluators.DeployingNextEvaluator;
import com.cisco.ngfw.onbox.procedures.evaluators.GraphListEvaluator;
import com.cisco.ngfw.onbox.procedures.evaluators.NextEvaluator;
import com.cisco.ngfw.onbox.procedures.results.GraphListBufferResult;
import com.cisco.ngfw.onbox.procedures.results.GraphListResult;
import com.cisco.ngfw.onbox.procedures.results.PathResult;
import com.cisco.ngfw.onbox.procedures.results.ProcedureResult;
import com.cisco.ngfw.onbox.procedures.results.SubGraphResult;
import com.cisco.ngfw.onbox.procedures.util.GraphListUtil;
import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.PathExpander;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.impl.OrderedByTypeExpander;
import org.neo4j.graphdb.traversal.Evaluators;
import org.neo4j.graphdb.traversal.TraversalDescription;
import org.neo4j.graphdb.traversal.Traverser;
import org.neo4j.graphdb.traversal.Uniqueness;
import org.neo4j.helpers.collection.Iterables;
import org.neo4j.logging.Log;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class GraphList {
    
    /**
     * Injected by the Neo4j procedure framework before each call; every traversal and node lookup
     * below goes through it.
     */
    @Context
    public GraphDatabaseService db;

    /**
     * Injected logger, used for the debug path counts and for the getAtIndex miss.
     */
    @Context
    public Log log;

    public static final String CONTAINER_UUID = "containerUuid";
    public static final String CONTAINER_ID = "containerId";

    /**
     * Property keys on the container node. HEAD_UUID holds the uuid of the list's first entity,
     * and CONTAINED_COUNT holds its size for the head/tail decision in updateNodePosition.
     */
    public static final String HEAD_UUID = "containedHeadUuid";
    public static final String TAIL_UUID = "containedTailUuid";
    public static final String CONTAINED_COUNT = "containedCount";
    public static final String UUID = "uuid";
    public static final String START_NODE = "startNode";
    public static final String START_NODE_IDX = "startNodeIdx";
    public static final String SKIP = "skip";
    public static final String LIMIT = "limit";

    /**
     * Walks every NEXT hop from startNode with no depth bound, so cost and result size grow with
     * the whole list length.
     */
    @Procedure(name = "cisco.graphList.traverse.all", mode = Mode.READ)
    @Description("cisco.graphList.traverse.all(startNode, containerUuid) traverse list in its entirety. Use with caution")
    public Stream<SubGraphResult> traverseAll(
            @Name(START_NODE) Node startNode,
            @Name(CONTAINER_UUID) String containerUuid) {

        //Traverse graph from starting node depth first
        TraversalDescription td = db.traversalDescription()
                .depthFirst().evaluator(new NextEvaluator(startNode, containerUuid))
                .relationships(ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING)
                .uniqueness(Uniqueness.RELATIONSHIP_PATH);
        
        //Collect nodes and relationships to a container as we traverse
        Set<Relationship> relSet = new LinkedHashSet<>(4);
        // LinkedHashSet keeps the order in which the traversal reached each node and relationship
        // while discarding repeats.
        Set<Node> nodeSet = new LinkedHashSet<>(8);
        // Each path yields only its final hop and end node, so the union over all paths
        // reconstructs the chain from startNode onward.
        for (Iterator<Path> iterator = td.traverse(startNode).iterator(); iterator.hasNext(); ) {
            Path path = iterator.next();
            relSet.add(path.lastRelationship());
            nodeSet.add(path.endNode());
        }
        
        //Ship it!
        SubGraphResult result = new SubGraphResult(new ArrayList<Node>(nodeSet), new ArrayList<Relationship>(relSet));
        return Stream.of(result);
    }

    /**
     * Passing startNodeIdx 0 means skip is counted in hops from startNode itself.
     */
    @Procedure(name = "cisco.graphList.traverse", mode = Mode.READ)
    @Description("cisco.graphList.traverse(startNode, containerUuid, skip, limit) traverse graphList from head node")
    public Stream<SubGraphResult> traverse(
            @Name(START_NODE) Node startNode,
            @Name(CONTAINER_UUID) String containerUuid,
            @Name(SKIP) Number skip,
            @Name(LIMIT) Number limit) {
        
        //Defer to traverseFrom with head node as start
        return traverseFrom(startNode, 0, containerUuid, skip, limit);
    }
    
    @Procedure(name = "cisco.graphList.traverseFrom", mode = Mode.READ)
    @Description("cisco.graphList.traverseFrom(startNode, startNodeIdx, containerUuid, skip, limit) traverse linked list from given starting point ")
    public Stream<SubGraphResult> traverseFrom(
            @Name(START_NODE) Node startNode,
            @Name(START_NODE_IDX) Number startNodeIdx,
            @Name(CONTAINER_UUID) String containerUuid,
            @Name(SKIP) Number skip,
            @Name(LIMIT) Number limit) {

        //Collect startNode/start
        Node pageStartNode = startNode;
        // The caller may start from a node already inside the list, so only the remaining distance
        // is traversed. For example, skip 10 with startNodeIdx 4 gives 6 hops, and skip 5 from the
        // head gives 5.
        int levelsToJump = skip.intValue() - startNodeIdx.intValue();
        
        //Traverse the list
        TraversalDescription td = GraphListUtil
                .configureRange(db.traversalDescription(), levelsToJump, limit.intValue())
                .evaluator(new NextEvaluator(pageStartNode, containerUuid))
                .depthFirst().relationships(ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING)
                .uniqueness(Uniqueness.RELATIONSHIP_PATH);
        
        //Collect nodes and relationships during traversal
        Set<Relationship> relSet = new LinkedHashSet<>(2);
        Set<Node> nodeSet = new LinkedHashSet<>(4);
        
        //Flag so we ommit first relationship in path if skip > 0
        boolean dropFirst = false; 
        
        //Gather nodes/paths from the traversal
        Relationship rel = null;
        // With skip > 0 the first returned path ends on a relationship that enters the page from
        // the node just before it. Only that relationship's end node should join nodeSet, although
        // the relationship itself is still added to relSet.
        if (skip.longValue() > 0) { dropFirst = true; }
        for (Iterator<Path> iterator = td.traverse(pageStartNode).iterator(); iterator.hasNext(); ) {
            Path path = iterator.next();
            rel = path.lastRelationship();
            // A null last relationship means a zero-length path, which occurs when startNode
            // itself lies inside the requested range.
            if (null != rel) {
                relSet.add(rel);
                //Omit the first relationship if skip > 0
                if (dropFirst) {
                    dropFirst = false;
                    //Add the last node to the set
                    nodeSet.add(rel.getEndNode());
                } else {
                    //Otherwise add both ends of relationship to node set
                    nodeSet.addAll(Arrays.asList(rel.getNodes()));
                }
            } else {
                //Only have one node in the path, so gather it
                nodeSet.add(path.startNode());
            }
        }
        
        //handle case where skip and limit are both 0
        if (nodeSet.isEmpty()) {
            // This guarantees the row always carries at least startNode, even when the range
            // selected no paths.
            nodeSet.add(startNode);
        }
        
        //Ship the result
        SubGraphResult result = new SubGraphResult(new ArrayList<Node>(nodeSet), new ArrayList<Relationship>(relSet));
        return Stream.of(result);
    }


    /**
     * Collects the uuid of every node the evaluator admits, in depth-first order from startNode.
     */
    @Procedure(name = "cisco.graphList.getAllUuids", mode = Mode.READ)
    @Description("cisco.graphList.getAllUuids(startNode, containerUuid) traverse linked list and return UUIDs of each entity in order")
    public Stream<ProcedureResult> getAllUuids(
            @Name(START_NODE) Node startNode,
            @Name(CONTAINER_UUID) String containerUuid) {
        
        //Traverse list from head to tail
        TraversalDescription td = db.traversalDescription()
                .evaluator(new NextEvaluator(startNode, containerUuid))
                .depthFirst().relationships(ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING)
                .uniqueness(Uniqueness.RELATIONSHIP_PATH);
        
        //Collect uuids as we go
        List<String> orderedUuids = new ArrayList<String>();
        for (Iterator<Path> iterator = td.traverse(startNode).iterator(); iterator.hasNext(); ) {
            Path path = iterator.next();
            // getProperty without a default throws if a reached node has no uuid, which fails the
            // whole call.
            String currentUuid = (String)path.endNode().getProperty(UUID);
            orderedUuids.add(currentUuid);
        }
        
        //Ship them in results
        ProcedureResult result = new ProcedureResult(orderedUuids);
        return Stream.of(result);
    }

    @Procedure(name = "cisco.graphList.getAtIndex", mode = Mode.READ)
    @Description("cisco.graphList.getAtIndex(startNode, containerUuid, index) traverse linked list and find node at specified index in the graphList")
    public Stream<PathResult> getAtIndex(
            @Name(START_NODE) Node startNode,
            @Name(CONTAINER_UUID) String containerUuid,
            @Name(SKIP) Number targetIdx) {
        
        // Both evaluators must include a path. includingDepths admits depths targetIdx and
        // targetIdx+1, and the index equals the hop count from startNode. For targetIdx 3, depths
        // 3 and 4 are admitted, and the depth-3 node is reached first.
        TraversalDescription td = db.traversalDescription()
                .evaluator(new NextEvaluator(startNode, containerUuid))
                .depthFirst()
                .evaluator(Evaluators.includingDepths(targetIdx.intValue(), targetIdx.intValue()+1))
                .relationships(ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING)
                .uniqueness(Uniqueness.RELATIONSHIP_PATH);
        List<Node> nodesTraversed = Iterables.asList(td.traverse(startNode).nodes());
        
        // Only the first node reached is the target; a node at depth targetIdx+1 is ignored.
        Node targetNode = nodesTraversed.isEmpty() ? null : nodesTraversed.get(0);
        PathResult result = null;
        if (null != nodesTraversed && !nodesTraversed.isEmpty() && null != targetNode) {
            // getSingleRelationship throws if the target has more than one outgoing NEXT. A null
            // result means the target is the tail, so the PathResult carries null for the next
            // node and relationship.
            Relationship outgoingNext = targetNode.getSingleRelationship(ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING);
            if (null != outgoingNext) {
                result = new PathResult(targetNode, outgoingNext.getEndNode(), outgoingNext);
            } else {
                result = new PathResult(targetNode, null, null);
            }
            return Stream.of(result);
        }
        
        // When no node exists at that depth, the miss is logged and null is returned in place of a
        // stream.
        log.error("No node found at specified index: " + targetIdx);
        return null;
    }
    
    /**
     * Resolves the container by internal id and the moved node from the update argument, then
     * picks one of three relinking strategies by newIdx.
     */
    @Procedure(name = "cisco.graphList.moveNode", mode = Mode.WRITE)
    @Description("cisco.graphList.moveNode(startNode, target, newPos, containerUuid) move node to a specified position in list")
    public Stream<GraphListResult> updateNodePosition(
            @Name(START_NODE) Node startNode,
            @Name("update") Object update,
            @Name("target") Node target,
            @Name("currentIdx") Number currentIdx,
            @Name("newIdx") Number newIdx,
            @Name(CONTAINER_ID) Number containerId) throws Exception {
        
        Node container = db.getNodeById(containerId.longValue());
        // parseArg may resolve several nodes; only the first is moved.
        Node updateNode = ProcedureUtils.parseArg(this.db, update).get(0);
        
        // The stored count must be an int-typed property; any other numeric type makes this cast
        // throw ClassCastException.
        Integer containedCount = (Integer)container.getProperty(CONTAINED_COUNT);
        
        // newIdx 0 moves to the head. -1 or any index at or past the last slot moves to the tail,
        // with target as the tail anchor. For containedCount 5, newIdx 4 or 9 goes to the tail,
        // while newIdx 3 takes the mid-list path.
        if (newIdx.intValue() == 0) {
            //Move to front 
            GraphListResult result = GraphListUtil.moveNodeToHead(startNode, updateNode);
            return Stream.of(result);
        } else if (newIdx.intValue() == -1 || newIdx.intValue() >= (containedCount.intValue() - 1)) {
            //Move to tail
            GraphListResult result = GraphListUtil.moveNodeToTail(target, updateNode, container);
            return Stream.of(result);
        } else {
            //Process mid-list move
            GraphListResult result = GraphListUtil.updateNodePosition(this.db, container,
                    startNode, updateNode, target, currentIdx, newIdx);
            return Stream.of(result);
        }
    }
    
    /*
     * Useful intermediate step for for modifying the graph
     * @params graphList startNode. newPos intended insert position for new node
     * @return pair of buffer results for nodeToPush and nodeToInsert  
     */
    @Procedure(name =  "cisco.graphList.findNodesForInsert", mode = Mode.WRITE)
    @Description("cisco.graphList.findNodesForInsert(startNode, target, newPos, containerUuid) move node to a specified position in list")
    public Stream<GraphListBufferResult> findNodesForInsert(
            @Name(START_NODE) Node startNode,
            @Name("insertNodeId") Number insertNodeId,
            @Name("newPos") Number newPos,
            @Name("containerId") Number containerId) {
        
        // The container node is fetched by id only to obtain its uuid, which scopes the evaluator
        // to this list's chain.
        Node container = db.getNodeById(containerId.longValue());
        Node updateNode = db.getNodeById(insertNodeId.longValue());
        String containerUuid = (String)container.getProperty("uuid");
        
        //Output data
        List<GraphListBufferResult> results = new ArrayList<GraphListBufferResult>(1);
        
        // GraphListEvaluator keeps state while the traversal runs. getCurrentPosition and
        // getNodeToPush are read only after the loop below has drained the iterator.
        GraphListEvaluator evaluator = new GraphListEvaluator(newPos.intValue(), startNode, updateNode, containerUuid);
        TraversalDescription td = db.traversalDescription()
                .depthFirst().relationships(ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING)
                .evaluator(evaluator)
                .uniqueness(Uniqueness.RELATIONSHIP_PATH);
        
        // The loop consumes paths solely to drive the evaluator; the count is used only in the
        // debug log.
        Integer numNodesTraversed = 0;
        for (Iterator<Path> iterator = td.traverse(startNode).iterator(); iterator.hasNext(); ) {
            Path path = iterator.next();
            numNodesTraversed ++;
        }
        
        log.debug(numNodesTraversed + " paths traversed for insert");
        
        int currentIndex = evaluator.getCurrentPosition();
        Node targetNode = evaluator.getNodeToPush();

        //Outputs
        results.add(GraphListUtil.buildBufferResult(targetNode, newPos));
        results.add(GraphListUtil.buildBufferResult(updateNode, currentIndex));
        
        return results.stream();
    }
    
    /*
     * Useful intermediate step for for modifying the graph
     * @params graphList startNode. newPos intended new index for specified node  
     * @return pair of buffer results for nodeToPush and nodeToUpdate  
     */
    @Procedure(name =  "cisco.graphList.findNodesForUpdate", mode = Mode.WRITE)
    @Description("cisco.graphList.findNodesForUpdate(startNode, target, newPos, containerUuid) move node to a specified position in list")
    public Stream<GraphListBufferResult> findNodesForUpdate(
            @Name(START_NODE) Node startNode,
            @Name("updateNodeId") Number updateNodeId,
            @Name("newPos") Number newPos,
            @Name("containerId") Number containerId) {
        
        Node container = db.getNodeById(containerId.longValue());
        Node updateNode = db.getNodeById(updateNodeId.longValue());
        String containerUuid = (String)container.getProperty("uuid");
        
        //Output data
        List<GraphListBufferResult> results = new ArrayList<GraphListBufferResult>(2);
        
        // This follows the same evaluator protocol as findNodesForInsert, but also remembers the
        // last end node so there is a fallback target.
        GraphListEvaluator evaluator = new GraphListEvaluator(newPos.intValue(), startNode, updateNode, containerUuid);
        TraversalDescription td = db.traversalDescription()
                .depthFirst().relationships(ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING)
                .evaluator(evaluator)
                .uniqueness(Uniqueness.RELATIONSHIP_PATH);
        
        Integer numNodesTraversed = 0;
        Node lastNode = null;
        for (Iterator<Path> iterator = td.traverse(startNode).iterator(); iterator.hasNext(); ) {
            Path path = iterator.next();
            lastNode = path.endNode();
            numNodesTraversed ++;
        }
        
        log.debug("Number of paths traversed: " + numNodesTraversed);
        
        int currentIndex = evaluator.getCurrentPosition();
        Node targetNode = evaluator.getNodeToPush();
        
        // If the evaluator found no node to push, for instance because newPos lies past the end,
        // the last node reached stands in. The path count becomes the position: after 4 paths,
        // newPos becomes 4.
        if (null == targetNode) {
            //Default to last node
            targetNode = lastNode;
            newPos = numNodesTraversed;
        }
        
        //Outputs
        results.add(GraphListUtil.buildBufferResult(targetNode, newPos));
        results.add(GraphListUtil.buildBufferResult(updateNode, currentIndex));
        
        return results.stream();
    }
    
    
    /**
     * Locates the node whose uuid is targetUuid and reports its index, along with the last node
     * the traversal returned.
     */
    @Procedure(name =  "cisco.graphList.findNodesForDelete", mode = Mode.WRITE)
    @Description("cisco.graphList.findNodesForDelete(startNode, targetUuid, newPos, containerUuid) move node to a specified position in list")
    public Stream<GraphListBufferResult> findNodesForDelete(@Name(START_NODE) Node startNode,
            @Name("targetUuid") String targetUuid,
            @Name("containerId") Number containerId) {
        
        Node container = db.getNodeById(containerId.longValue());
        String containerUuid = (String)container.getProperty("uuid");
        
        // In FindBy.UUID mode the evaluator compares each node's uuid with targetUuid and records
        // the match position in targetIndex.
        NextEvaluator evaluator =  new NextEvaluator(
                startNode, containerUuid, NextEvaluator.FindBy.UUID, targetUuid);
        
        TraversalDescription td = db.traversalDescription()
                .depthFirst().relationships(ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING)
                .evaluator(evaluator)
                .uniqueness(Uniqueness.RELATIONSHIP_PATH);
        
        // The traversal must be fully consumed before targetIndex is read. lastNode stays null if
        // no path is returned.
        Integer numNodesTraversed = 0;
        Node lastNode = null;
        for (Iterator<Path> iterator = td.traverse(startNode).iterator(); iterator.hasNext(); ) {
            Path path = iterator.next();
            lastNode = path.endNode();
            numNodesTraversed ++;
        }
        
        Integer foundAtIndex = evaluator.targetIndex;
        log.debug("Number of paths traversed: " + numNodesTraversed);
        
        //Outputs
        GraphListBufferResult result = GraphListUtil.buildBufferResult(lastNode, foundAtIndex);
        
        return Stream.of(result);
    }

    @Procedure(name = "cisco.graphList.getDeployingOrDeployedIndices", mode = Mode.READ)
    @Description("cisco.graphList.getDeployingOrDeployedIndices(containerUuid)")
    public Stream<ProcedureResult> getDeployingOrDeployedIndices(@Name("containerUuid") String containerUuid) {
        // Builds a map from each deploying-or-deployed uuid to its position in list order.
        List<String> deployingOrDeployedOrderUuids = collectDeployingOrDeployedOrderUuids(containerUuid);
        // indexOf returns the first position of a uuid, which makes each lookup linear.
        // Collectors.toMap throws IllegalStateException if two reached nodes share a uuid value.
        Map<String, Integer> entityOrderMap =
                deployingOrDeployedOrderUuids.stream()
                        .collect(Collectors.toMap(u -> u, deployingOrDeployedOrderUuids::indexOf));
        return Stream.of(new ProcedureResult(entityOrderMap));
    }

    @Procedure(name = "cisco.graphList.getDeployingOrDeployedUuids", mode = Mode.READ)
    @Description("cisco.graphList.getDeployingOrDeployedUuids(containerUuid)")
    public Stream<ProcedureResult> getDeployingOrDeployedUuids(@Name("containerUuid") String containerUuid) {
        // Returns the same ordered uuids as the index map above, but as a list.
        return Stream.of(new ProcedureResult(collectDeployingOrDeployedOrderUuids(containerUuid)));
    }

    @Procedure(name = "cisco.graphList.getDeployedUuids", mode = Mode.READ)
    @Description("cisco.graphList.getDeployedUuids(containerUuid)")
    public Stream<ProcedureResult> getDeployedUuids(@Name("containerUuid") String containerUuid) {
        List<String> orderedUuids = new LinkedList<>();
        // A missing deployed container, or a container without a head uuid, yields an empty list
        // rather than an error.
        ProcedureUtils.findDeployedNode(db, ProcedureUtils.ID_ENTITY_LABEL, containerUuid).ifPresent(
                node -> getDeployedHead(node).ifPresent(
                        headNode -> traverseDeployedOrder(headNode).forEach(putUuidToList(orderedUuids)))
        );
        return Stream.of(new ProcedureResult(orderedUuids));
    }

    /**
     * OrderedByTypeExpander tries outgoing PREDECESSOR relationships before NEXT at each node, and
     * DeployedNextEvaluator decides which reached nodes are returned. Unlike traverseCurrentOrder,
     * uniqueness is left at the framework default.
     */
    private Traverser traverseDeployedOrder(Node headNode) {
        PathExpander expander = new OrderedByTypeExpander()
                .add(ProcedureUtils.PREDECESSOR_REL_TYPE, Direction.OUTGOING)
                .add(ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING);
        return db.traversalDescription()
                .expand(expander)
                .evaluator(new DeployedNextEvaluator())
                .traverse(headNode);
    }

    private Optional<Node> getDeployedHead(Node deployedContainer) {
        // A null default keeps a container with no head uuid from throwing and turns it into an
        // empty Optional.
        String uuid = (String) deployedContainer.getProperty(HEAD_UUID, null);
        return Objects.nonNull(uuid) ?
                ProcedureUtils.findDeployedNode(db, ProcedureUtils.ID_ENTITY_LABEL, uuid) : Optional.empty();
    }

    private List<String> collectDeployingOrDeployedOrderUuids(@Name("containerUuid") String containerUuid) {
        List<String> orderedDeployingOrDeployedUuids = new ArrayList<>();
        // The chain stops silently at the first absent step: no container, no head uuid, or a head
        // not found by the deploying-or-deployed lookup.
        ProcedureUtils.findDeployingOrDeployedNode(db, ProcedureUtils.ID_ENTITY_LABEL, containerUuid)
                .flatMap(this::getDeployingOrDeployedHead)
                .ifPresent(headNode -> traverseCurrentOrder(headNode)
                        .forEach(putUuidToList(orderedDeployingOrDeployedUuids)));
        return orderedDeployingOrDeployedUuids;
    }

    /**
     * Returns a consumer that appends each path's end-node uuid to the caller's list, so the
     * list's order is the traversal order. A node without a uuid makes getProperty throw.
     */
    private Consumer<Path> putUuidToList(List<String> orderedUuids) {
        return path -> {
            String currentUuid = (String) path.endNode().getProperty(UUID);
            orderedUuids.add(currentUuid);
        };
    }

    /**
     * Uses the same PREDECESSOR-then-NEXT expansion, with DeployingNextEvaluator. NODE_GLOBAL
     * ensures each node is visited once even when both relationship types lead to it.
     */
    private Traverser traverseCurrentOrder(Node headNode) {
        PathExpander expander = new OrderedByTypeExpander()
                .add(ProcedureUtils.PREDECESSOR_REL_TYPE, Direction.OUTGOING)
                .add(ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING);
        return db.traversalDescription()
                .expand(expander)
                .evaluator(new DeployingNextEvaluator())
                .uniqueness(Uniqueness.NODE_GLOBAL)
                .traverse(headNode);
    }

    /**
     * Mirrors getDeployedHead but resolves the head with the deploying-or-deployed lookup, so a
     * head in either state is accepted.
     */
    private Optional<Node> getDeployingOrDeployedHead(Node container) {
        String uuid = (String) container.getProperty(HEAD_UUID, null);
        return Objects.nonNull(uuid) ?
                ProcedureUtils.findDeployingOrDeployedNode(db, ProcedureUtils.ID_ENTITY_LABEL, uuid) : Optional.empty();
    }
}
