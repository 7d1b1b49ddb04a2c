package com.cisco.ngfw.onbox.procedures.evaluators;

import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

/**
 * Finds the nearest nodes with any of the given labels; every branch ends at the first non-nested
 * node.
 */
public class IsUsedByEvaluator implements Evaluator {

    private final Set<String> labels;

    /**
     * labels must not be null; an empty list makes every non-nested node excluded and pruned.
     */
    public IsUsedByEvaluator(List<String> labels) {
        this.labels = new HashSet<>(labels);
    }

    @Override
    public Evaluation evaluate(Path path) {
        Relationship lastRel = path.lastRelationship();
        if (null == lastRel) {
            //In this case the start node is also
            // the end node which is first node returned.
            //We don't care about the first node being included.
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }

        Node endNode = path.endNode();
        /*
         * If the node is a nested entity we can exclude it and continue.
         */
        if (endNode.hasLabel(ProcedureUtils.NESTED_ENTITY_LABEL)) {
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }

        // Label names are matched exactly against the node's labels; one hit is enough.
        boolean hasLabel = labels.stream().anyMatch(label -> endNode.hasLabel(Label.label(label)));

        if (hasLabel) {
            //if the node already has a predecessor, exclude it
            if(endNode.hasRelationship(ProcedureUtils.PREDECESSOR_REL_TYPE, Direction.INCOMING)) {
                return Evaluation.EXCLUDE_AND_PRUNE;
            }
            if(ProcedureUtils.isNodeMarkedDeleted(endNode)) {
                return Evaluation.EXCLUDE_AND_PRUNE;
            }
            return Evaluation.INCLUDE_AND_PRUNE;
        }

        // A non-nested node without a wanted label ends the branch, so only nested entities are
        // walked through.
        return Evaluation.EXCLUDE_AND_PRUNE;
    }
}
