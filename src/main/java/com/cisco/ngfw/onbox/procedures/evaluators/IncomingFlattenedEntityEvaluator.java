package com.cisco.ngfw.onbox.procedures.evaluators;

import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

/**
 * Collects the config entities reached from the start node, skipping nested entities but walking
 * through them.
 */
public class IncomingFlattenedEntityEvaluator implements Evaluator {

    @Override
    public Evaluation evaluate(Path path) {
        // Length zero is the start node; it is excluded but its branches are still walked.
        if (0 == path.length()) {
            // the start node itself is not included
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }

        final Node otherNode = path.endNode();
        final Relationship lastRelationship = path.lastRelationship();

        /*
         * If the node is a nested entity we can exclude it and continue.
         */
        if (otherNode.hasLabel(ProcedureUtils.NESTED_ENTITY_LABEL)) {
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }

        /*
         * Config entities are included unless they have an incoming predecessor, are marked
         * deleted or were reached over a next relationship. Root nodes end the traversal.
         */
        if (otherNode.hasLabel(ProcedureUtils.CONFIG_ENTITY_LABEL)) {
            // The checks run in order, so a root node that has an incoming predecessor or is
            // marked deleted is still excluded.
            if (ProcedureUtils.hasIncomingPredecessor(otherNode)) {
                return Evaluation.EXCLUDE_AND_PRUNE;
            } else if (ProcedureUtils.isNodeMarkedDeleted(otherNode)) {
                /*
                 * If the node is marked as deleted then exclude it.
                 */
                return Evaluation.EXCLUDE_AND_PRUNE;
            } else if (lastRelationship.isType(ProcedureUtils.NEXT_REL_TYPE)) {
                /*
                 * If we are traversing a next relationship then we don't send the node.
                 */
                return Evaluation.EXCLUDE_AND_PRUNE;
            } else if (isRootNode(otherNode)) {
                // A node with no incoming relationships has nothing further to walk, so it is kept
                // and its branch ends here.
                return Evaluation.INCLUDE_AND_PRUNE;
            }

            return Evaluation.INCLUDE_AND_CONTINUE;
        }

        // Nodes that are neither nested nor config entities are passed through without being
        // returned.
        return Evaluation.EXCLUDE_AND_CONTINUE;
    }

    private static boolean isRootNode(Node node) {
        return (0 == node.getDegree(Direction.INCOMING));
    }
}
