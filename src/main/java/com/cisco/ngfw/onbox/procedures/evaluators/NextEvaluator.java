package com.cisco.ngfw.onbox.procedures.evaluators;

import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

/**
 * Walks a next chain from head, keeping only edges whose containerUuid matches, and locates a
 * target by node, uuid or index. The result lands in the public targetNode and targetIndex fields,
 * so one instance serves one traversal.
 */
public class NextEvaluator implements Evaluator {

    public enum FindBy {
        NODE, UUID, INDEX, DEFAULT
    }

    /*
     * The nodes at different positions.
     * Using the node, uuid of the node, or index of the node
     */
    public String containerUuid = null;
    public Node head = null;
    public Node targetNode = null;
    public Object targetAttribute = null;
    public Integer targetIndex = null;
    public String targetUuid = null;
    public FindBy findBy = FindBy.DEFAULT;


    /**
     * With this constructor findBy stays DEFAULT, which just lists the chain for the container.
     */
    public NextEvaluator(Node startNode, String containerUuid) {
        this.head = startNode;
        this.containerUuid = containerUuid;
    }

    public NextEvaluator(Node startNode, String containerUuid, FindBy findBy, Object targetAttribute) {
        this.head = startNode;
        this.containerUuid = containerUuid;
        this.findBy = findBy;
        this.targetAttribute = targetAttribute;
    }

    @Override
    public Evaluation evaluate(Path path) {

        // targetAttribute is cast to the type the mode implies; a mismatched type throws
        // ClassCastException here.
        switch (findBy) {
            case UUID:
                return evaluateForUuid(path, (String) targetAttribute);
            case INDEX:
                return evaluateForIndex(path, (Integer) targetAttribute);
            case NODE:
                return evaluateForNode(path, (Node) targetAttribute);
            default:
                return evaluateDefault(path);
        }
    }

    private Evaluation evaluateDefault(Path path) {
        // Get the last relationship (if there is one)
        Relationship lastRel = path.lastRelationship();
        if (lastRel != null) {
            // The edge must carry a containerUuid property, and containerUuid must not be null, or
            // this line throws.
            boolean relHasValidContainerUuid = this.containerUuid.equals((String) lastRel.getProperty("containerUuid"));
            if (!relHasValidContainerUuid) {
                return Evaluation.EXCLUDE_AND_PRUNE;
            }
        }

        return Evaluation.INCLUDE_AND_CONTINUE;
    }

    private Evaluation evaluateForUuid(Path path, String targetUuid) {

        Node lastNode = path.endNode();
        Relationship lastRel = path.lastRelationship();
        // Read before the length check, so the start node also needs a uuid property.
        String lastNodeUuid = (String) lastNode.getProperty("uuid");

        // Empty path case
        if (path.length() == 0) {
            // Check if the current traversal position is the head. And if this is the node we are looking for by uuid
            if (head.equals(lastNode) && lastNodeUuid.equals(targetUuid)) {
                this.targetNode = head;
                this.targetIndex = 0;
                return Evaluation.INCLUDE_AND_PRUNE;
            }
            return Evaluation.EXCLUDE_AND_CONTINUE;
        } else {
            // Non-empty path case
            // Get the containerUuid property of the last relationship in the path
            boolean relHasValidContainerUuid = this.containerUuid.equals((String) lastRel.getProperty("containerUuid"));
            if (!relHasValidContainerUuid) {
                return Evaluation.EXCLUDE_AND_PRUNE;
            } else {
                // if we found the node that matches the UUID, we want to stop Traversing down this path
                if (targetUuid.equals((String) lastNode.getProperty("uuid"))) {
                    this.targetNode = lastNode;
                    // Index equals the number of edges from the head: the third node after head,
                    // three edges away, gets 3.
                    this.targetIndex = path.length();
                    return Evaluation.INCLUDE_AND_PRUNE;
                }
            }
        }
        return Evaluation.INCLUDE_AND_CONTINUE;
    }

    private Evaluation evaluateForIndex(Path path, Integer targetIndex) {

        Node lastNode = path.endNode();
        Relationship lastRel = path.lastRelationship();

        // Empty path case
        if (path.length() == 0) {
            // Check if the current traversal position is the head.  And if index is is 0
            if (head.equals(lastNode) && targetIndex == 0) {
                this.targetNode = head;
                return Evaluation.INCLUDE_AND_PRUNE;
            }
            // Unlike the other modes, a non-matching start node is included here.
            return Evaluation.INCLUDE_AND_CONTINUE;
        }

        // Non-empty path cases
        if (lastRel != null) {
            // Get the containerUuid property of the last relationship in the path
            boolean relHasValidContainerUuid = this.containerUuid.equals(
                    (String) lastRel.getProperty("containerUuid"));
            if (!relHasValidContainerUuid) {
                return Evaluation.EXCLUDE_AND_PRUNE;
            }
        }
        // if we found the node that matches the index, we want to stop Traversing down this path
        if (path.length() == targetIndex) {
            this.targetNode = lastNode;
            return Evaluation.INCLUDE_AND_PRUNE;
        } else if (targetIndex == -1) {
            // if the targetIndex is -1 assume we want the last node
            Relationship peekRel = lastNode.getSingleRelationship(ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING);
            if (peekRel == null) {
                // no next from the current node; this is the last node
                this.targetNode = lastNode;
                return Evaluation.INCLUDE_AND_PRUNE;
            }
        }
        return Evaluation.INCLUDE_AND_CONTINUE;
    }

    /**
     * Records the target's position in targetIndex; targetNode is not set in this mode.
     */
    private Evaluation evaluateForNode(Path path, Node targetNode) {

        Node lastNode = path.endNode();
        Relationship lastRel = path.lastRelationship();

        // Empty path case
        if (path.length() == 0) {
            // Check if the current traversal position is the head. And if this is the node we are looking for
            if (head.equals(lastNode) && head.equals(targetNode)) {
                this.targetIndex = 0;
                return Evaluation.INCLUDE_AND_PRUNE;
            } else {
                return Evaluation.EXCLUDE_AND_CONTINUE;
            }
        }

        // Non-empty path cases
        // Check if the containerUuid property of the last relationship in the path matches
        boolean relHasValidContainerUuid = this.containerUuid.equals((String) lastRel.getProperty("containerUuid"));
        if (!relHasValidContainerUuid) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        }

        // if we arrived at the desired targetNode, we want to stop Traversing down this path
        if (lastNode.equals(targetNode)) {
            //TODO: lastNode.equals(targetNode) does the comparison by ID.  is it ok here? or do we want to compare by uuid?
            this.targetIndex = path.length();
            return Evaluation.INCLUDE_AND_PRUNE;
        }

        return Evaluation.INCLUDE_AND_CONTINUE;
    }
}
