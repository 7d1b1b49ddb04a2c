/*
 * Write procedures that move a chain of versioned nodes between object states around a deployment.
 * ProcedureUtils checks sort each node into committed or deploying, and any other node counts as
 * deployed. markDeployedNodeForDeleted starts a deletion by adding a COMMITTED copy that points at
 * the deployed node. markCompleted and markAborted both walk outgoing relationships from the given
 * node with ObjectStateEvaluator. traverseTree and placeNode then fill one ObjectStateInfo slot
 * per state, and the outcome is to delete nodes, re-point a link or rewrite objectState.
 */
package com.cisco.ngfw.onbox.procedures;

import com.cisco.ngfw.onbox.procedures.evaluators.ObjectStateEvaluator;
import com.cisco.ngfw.onbox.procedures.results.SubGraphResult;
import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.PathExpanders;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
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

public class ObjectStateChanger {

    /**
     * Cypher argument names for the node parameters.
     */
    private static final String DEPLOYING_NODE = "deployingNode";

    private static final String DEPLOYED_NODE = "deployedNode";

    @Context
    public GraphDatabaseService db;

    @Context
    public Log log;

    @Procedure(name = "cisco.markDeployedNodeForDeleted", mode = Mode.WRITE)
    @Description("cisco.markDeployedNodeForDeleted(deployedNode) will mark the deployed node for deletion")
    public void markDeployedNodeForDeleted(@Name(DEPLOYED_NODE) Node deployedNode) {
    	// A null node is ignored silently, and nothing is created.
    	if (null == deployedNode) {
    		return;
    	}
        Node newNode = db.createNode();
        // Every label of the deployed node is carried over, so the copy matches the same
        // label-based lookups.
        for (Iterator<Label> labelIter = deployedNode.getLabels().iterator(); labelIter.hasNext();) {
            newNode.addLabel(labelIter.next());
        }

        // copy the properties of the deployed node onto the new node
        ProcedureUtils.copyProperties(deployedNode, newNode);

        // change properties of the newly created object
        newNode.setProperty("objectState", "COMMITTED");

        // connect newly created object to the existing node
        Relationship rel = newNode.createRelationshipTo(deployedNode, RelationshipType.withName("PREDECESSOR"));
        // The deletion is recorded on the PREDECESSOR link as action DEL. Apart from the
        // objectState overwritten above, the new node keeps all the copied properties.
        rel.setProperty("action", "DEL");
    }

    /**
     * Three outcomes. With no deployed node, the deploying node just becomes DEPLOYED. If the
     * deploying node is marked deleted, both nodes are removed. Otherwise the old deployed node is
     * removed and the deploying node becomes DEPLOYED.
     */
    @Procedure(name = "cisco.deployment.markCompleted", mode = Mode.WRITE)
    @Description("cisco.deployment.markCompleted(deployingNode) will delete unneeded nodes and/or move nodes to the correct " +
            "object state after deployment")
    public void markCompleted(@Name(DEPLOYING_NODE) Node deployingNode) {
        if (null == deployingNode) {
            return;
        }
        try {
            TraversalDescription td = db.traversalDescription()
                    .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
                    .expand(PathExpanders.forDirection(Direction.OUTGOING))
                    .evaluator(new ObjectStateEvaluator())
                    .uniqueness(Uniqueness.NODE_PATH);

            ObjectStateInfo info = traverseTree(td, deployingNode);
            // This exception is caught just below, logged and rethrown, so the whole write fails.
            if (null == info.getDeploying()) {
                throw new IllegalStateException("no deploying node, which likely means input deployingNode was bad");
            }

            // The missing-deployed case is checked first, so a new object marked deleted is
            // promoted to DEPLOYED rather than deleted.
            if (null == info.getDeployed()) { // newly created object
                info.getDeploying().setProperty("objectState", "DEPLOYED");
            } else if (ProcedureUtils.isNodeMarkedDeleted(info.getDeploying())) {
                detachDeleteNode(info.getDeploying());
                detachDeleteNode(info.getDeployed());
            } else {
                detachDeleteNode(info.getDeployed());
                info.getDeploying().setProperty("objectState", "DEPLOYED");
            }
        } catch (Exception e) {
            log.error("Failed to traverse entity with procedure 'cisco.deployment.markCompleted': " + e.getMessage());
            throw e;
        }
    }

    /**
     * Every relationship is removed before the node, because Neo4j refuses to commit the deletion
     * of a node that still has relationships.
     */
    private void detachDeleteNode(Node node) {
        for (Relationship rel : node.getRelationships()) {
            rel.delete();
        }
        node.delete();
    }

    /**
     * The start node is placed first with no relationship, and then the end node of each path.
     * Each slot holds one node, so when several nodes share a state, the last one visited wins.
     */
    private ObjectStateInfo traverseTree(TraversalDescription td, Node startNode) {
        ObjectStateInfo info = new ObjectStateInfo();
        placeNode(startNode, null, info);
        for (ResourceIterator<Path> iterator = td.traverse(startNode).iterator(); iterator.hasNext(); ) {
            Path path = iterator.next();
            Node endNode = path.endNode();
            Relationship lastRel = path.lastRelationship();
            placeNode(endNode, lastRel, info);
        }
        return info;
    }

    /**
     * Classification order is committed, then deploying, and anything else counts as deployed. A
     * relationship is recorded only when it runs from committed to deploying, or from deploying to
     * a node that is neither, and other links are ignored.
     */
    private ObjectStateInfo placeNode(Node node, Relationship rel, ObjectStateInfo info) {
        if (ProcedureUtils.isNodeCommitted(node)) {
            info.setCommitted(node);
        } else if (ProcedureUtils.isNodeDeploying(node)) {
            info.setDeploying(node);
        } else {
            info.setDeployed(node);
        }
        if (null != rel) {
            if (ProcedureUtils.isNodeCommitted(rel.getStartNode()) && ProcedureUtils.isNodeDeploying(rel.getEndNode())) {
                info.setCommittedToDeploying(rel);
            } else if (ProcedureUtils.isNodeDeploying(rel.getStartNode()) && !ProcedureUtils.isNodeCommitted(rel.getEndNode())
                    && !ProcedureUtils.isNodeDeploying(rel.getEndNode())) {
                info.setDeployingToDeployed(rel);
            }
        }
        return info;
    }

    /**
     * eager = true makes Cypher read all input rows before this deleting procedure runs.
     */
    @Procedure(name = "cisco.deployment.markAborted", mode = Mode.WRITE, eager = true)
    @Description("cisco.deployment.markAborted(newestNode) will delete unneeded nodes or move nodes to the correct " +
            "object state after deploy failure/abort")
    public void markAborted(@Name(DEPLOYING_NODE) Node newestNode) {
        if (null == newestNode) {
            return;
        }

        try {
            TraversalDescription td = db.traversalDescription()
                    .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
                    .expand(PathExpanders.forDirection(Direction.OUTGOING))
                    .evaluator(new ObjectStateEvaluator())
                    .uniqueness(Uniqueness.NODE_PATH);

            ObjectStateInfo info = traverseTree(td, newestNode);
            // With no deploying node there is nothing to roll back, so this returns quietly,
            // unlike markCompleted, which throws.
            if (null == info.getDeploying()) {
                return;
            }

            // With no committed node, the deploying node is the only version, so it falls back to
            // COMMITTED instead of being deleted.
            if (null == info.getCommitted()) { // newly created object
                info.getDeploying().setProperty("objectState", "COMMITTED");
            } else {
                if (null != info.getDeployed()) {
                    // This must run before the deploying node is detach-deleted below, which
                    // removes every relationship still attached to it.
                    RelationshipUtil.redirectRelationship(info.getCommittedToDeploying(), info.getDeployed());
                } else if (ProcedureUtils.isNodeMarkedDeleted(info.getCommitted())) {
                    detachDeleteNode(info.getCommitted());
                }
                detachDeleteNode(info.getDeploying());
            }

        } catch (Exception e) {
            log.error("Failed to traverse entity with procedure 'cisco.deployment.markCompleted': " + e.getMessage());
            throw e;
        }
    }

    /**
     * Mutable holder filled by placeNode, with one slot per object state and per recognised link.
     */
    public static class ObjectStateInfo {

        Node committed;
        Node deploying;
        Node deployed;
        Relationship committedToDeploying;
        Relationship deployingToDeployed;

        /**
         * Packs the non-null slots into a SubGraphResult in a fixed order: committed, deploying
         * and deployed nodes, then the committed-to-deploying and deploying-to-deployed links.
         */
        public SubGraphResult formSubGraphResult() {
            SubGraphResult result = new SubGraphResult();

            List<Node> nodes = new ArrayList<>(3);
            if (null != committed) {
                nodes.add(committed);
            }
            if (null != deploying) {
                nodes.add(deploying);
            }
            if (null != deployed) {
                nodes.add(deployed);
            }
            result.nodes = nodes;

            List<Relationship> rels = new ArrayList<>(2);
            if (null != committedToDeploying) {
                rels.add(committedToDeploying);
            }
            if (null != deployingToDeployed) {
                rels.add(deployingToDeployed);
            }
            result.rels = rels;

            return result;
        }

        public Node getCommitted() {
            return committed;
        }

        public void setCommitted(Node committed) {
            this.committed = committed;
        }

        public Node getDeploying() {
            return deploying;
        }

        public void setDeploying(Node deploying) {
            this.deploying = deploying;
        }

        public Node getDeployed() {
            return deployed;
        }

        public void setDeployed(Node deployed) {
            this.deployed = deployed;
        }

        public Relationship getCommittedToDeploying() {
            return committedToDeploying;
        }

        public void setCommittedToDeploying(Relationship committedToDeploying) {
            this.committedToDeploying = committedToDeploying;
        }

        public Relationship getDeployingToDeployed() {
            return deployingToDeployed;
        }

        public void setDeployingToDeployed(Relationship deployingToDeployed) {
            this.deployingToDeployed = deployingToDeployed;
        }
    }
}
