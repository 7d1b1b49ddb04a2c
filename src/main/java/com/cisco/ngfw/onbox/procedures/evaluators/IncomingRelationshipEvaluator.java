package com.cisco.ngfw.onbox.procedures.evaluators;

import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

/**
 * Collects config entities on the incoming side, stopping at do-not-load and deleted nodes;
 * targetNode is stored but not read here.
 */
public class IncomingRelationshipEvaluator implements Evaluator {

    private Node targetNode;

    public IncomingRelationshipEvaluator(Node targetNode) {
        this.targetNode = targetNode;
    }

    @Override
    public Evaluation evaluate(Path path) {
        if (path.length() == 0) {
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }

        path.startNode();   //Since we are traversing incoming, this node is our source node
        Relationship currentRel = path.lastRelationship(); // this is the relationship that we may end up adding
        Node otherNode = path.endNode();     // the node at the end of this possible relationship


        // Predecessor and next relationships are not followed.
        if (currentRel.isType(ProcedureUtils.PREDECESSOR_REL_TYPE) ||
            currentRel.isType(ProcedureUtils.NEXT_REL_TYPE)) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        }

        // The policy label is checked first, so a node with both do-not-load labels is included
        // and pruned.
        if (otherNode.hasLabel(ProcedureUtils.DO_NOT_LOAD_POLICY_LABEL)) {
            return Evaluation.INCLUDE_AND_PRUNE;
        } else if (otherNode.hasLabel(ProcedureUtils.DO_NOT_LOAD_LABEL)) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        }

        if (ProcedureUtils.isNodeMarkedDeleted(otherNode)) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        }
        /*
         * Only config entities without an incoming predecessor are included.
         */
        if (otherNode.hasLabel(ProcedureUtils.CONFIG_ENTITY_LABEL)) {
            if (ProcedureUtils.hasIncomingPredecessor(otherNode)) {
                // Unlike deleted nodes, a node with an incoming predecessor is skipped but the
                // walk goes on past it.
                return Evaluation.EXCLUDE_AND_CONTINUE;
            } else {
                return Evaluation.INCLUDE_AND_CONTINUE;
            }
        }

        return Evaluation.EXCLUDE_AND_CONTINUE;
    }
}
