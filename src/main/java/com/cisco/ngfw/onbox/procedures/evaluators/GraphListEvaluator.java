package com.cisco.ngfw.onbox.procedures.evaluators;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

/**
 * Stateful walk along a container's list: records the index of currentNode and the node at
 * newPosition, then prunes once both are known. One instance serves one traversal.
 */
public class GraphListEvaluator implements Evaluator {

    private boolean foundNewPosition = false;

    private boolean foundCurrentPosition = false;

    private int currentPosition = -1;

    private int newPosition = -1;

    private Node currentNode = null;

    private Node nodeToPush = null;

    private String containerUuid = null;

    public GraphListEvaluator(int newPostion, Node startNode, Node currentNode, String containerUuid) {
        this.newPosition = newPostion;
        this.currentNode = currentNode;

        this.containerUuid = containerUuid;
        // initialize current position found
        if (currentNode.equals(startNode)) {
            this.foundCurrentPosition = true;
            this.currentPosition = 0;
        }
    }

    @Override
    public Evaluation evaluate(Path path) {
        Relationship lastRel = path.lastRelationship();
        Node lastNode = path.endNode();

        if (path.length() == 0) {
            // newPosition 0 targets the start node itself.
            if (newPosition == 0 && lastNode != null) {
                // new position is the first position
                foundNewPosition = true;
                nodeToPush = lastNode;
            }
            // continue at start node
            return Evaluation.INCLUDE_AND_CONTINUE ;
        }

        if (foundCurrentPosition && foundNewPosition) {
            // everything we were looking for is found. just exclude and prune
            return Evaluation.EXCLUDE_AND_PRUNE;
        }

        // check container relationship
        boolean relHasValidContainerUuid = containerUuid.equals((String) lastRel.getProperty("containerUuid"));
        if (!relHasValidContainerUuid) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        }

        // The list index equals the path length, e.g. the third hop from the start is position 3.
        if (newPosition == path.length()) {
            // we found the new position we were looking for
            foundNewPosition = true;
            this.nodeToPush = lastNode;
            if (foundCurrentPosition) {
                // we found current as well. include and prune
                return Evaluation.INCLUDE_AND_PRUNE;
            } else if (lastNode.equals(currentNode)) {
                // we found current. include and prune
                foundCurrentPosition = true;
                // When currentNode sits at the target index, newPosition and currentPosition are
                // the same.
                currentPosition = this.newPosition;
                return Evaluation.INCLUDE_AND_PRUNE;
            } else {
                return Evaluation.INCLUDE_AND_CONTINUE;
            }
        } else if (!foundCurrentPosition && lastNode.equals(currentNode)) {
            // we found the current position
            foundCurrentPosition = true;
            currentPosition = path.length();
            if (foundNewPosition) {
                // we found new as well. include and prune
                return Evaluation.INCLUDE_AND_PRUNE;
            } else {
                return Evaluation.INCLUDE_AND_CONTINUE;
            }
        } else {
            // newPosition -1 never matches a length, so the walk runs until currentNode is found
            // or the list ends.
            if (newPosition == -1) {
                // we are going for loosly sorted list. includ path
                return Evaluation.INCLUDE_AND_CONTINUE;
            } else {
                // we want to keep going until we find specific position
                return Evaluation.INCLUDE_AND_CONTINUE;
            }
        }
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public Node getCurrentNode() {
        return currentNode;
    }

    public Node getNodeToPush() {
        return nodeToPush;
    }

}
