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
 * Walks outgoing dependencies, skipping committed nodes that have a predecessor in favour of that
 * predecessor and applying include and exclude label sets.
 */
public class OutgoingDependencyEvaluator implements Evaluator {

    Set<String> includeTypes = null;
    Set<String> excludeTypes = null;

    /**
     * Null lists become empty sets; with both empty every reached node is excluded but still
     * walked.
     */
    public OutgoingDependencyEvaluator(List<String> includeTypes, List<String> excludeTypes) {
        if (null != includeTypes)
            this.includeTypes = new HashSet<>(includeTypes);
        else
            this.includeTypes = new HashSet<>();

        if (null != excludeTypes)
            this.excludeTypes = new HashSet<>(excludeTypes);
        else
            this.excludeTypes = new HashSet<>();
    }

    @Override
    /**
     * Evaluate the paths returned back by this traverser
     *
     * @param path of relationships
     * @return Evaluation to add this relationship in the path to the results
     * returned back from the traversal.
     */
    public Evaluation evaluate(Path path) {

        // This method is called for every relationship traversed by the "Traverser" class.
        // But we're going to make this decision based on the entire path.
        Node endNode = path.endNode();

        Relationship lastRel = path.lastRelationship();

        // If the path is empty then is means it is the first node in the dependent objects therefore
        // it does not have an associated relationship; it is excluded but traversal continues
        if (null == lastRel)
            return Evaluation.EXCLUDE_AND_CONTINUE;

        //
        // If the relationship is a next relationship then exclude the node of next relationship
        // and prune the traversal at that node
        //
        if (lastRel.isType(ProcedureUtils.NEXT_REL_TYPE))
            return Evaluation.EXCLUDE_AND_PRUNE;

        // For a committed node reached over a normal edge, the walk moves on through its outgoing
        // predecessor edge instead of returning it.
        if (!lastRel.isType(ProcedureUtils.PREDECESSOR_REL_TYPE)) {
            // if the end node is committed and has an outgoing predecessor, ignore the
            // node and continue so that the predecessor relationship is followed.
            if (ProcedureUtils.isNodeCommitted(endNode)) {
                // getSingleRelationship throws if more than one such edge exists, so at most one
                // outgoing predecessor is assumed.
                Relationship predRel = endNode.getSingleRelationship(ProcedureUtils.PREDECESSOR_REL_TYPE, Direction.OUTGOING);
                if (predRel != null)
                    return Evaluation.EXCLUDE_AND_CONTINUE;
            }
        }

        //
        // for predecessor relationships, we're going to make a decision based on the previous node
        // not the current one. If the previous node is deploying, the path is pruned here.

        if (lastRel.isType(ProcedureUtils.PREDECESSOR_REL_TYPE)) {
            // The start node of a predecessor edge is the newer version just left, so the decision
            // rests on its state.
            Node previousNode = lastRel.getStartNode();
            if (ProcedureUtils.isNodeDeploying(previousNode)) {
                return Evaluation.EXCLUDE_AND_PRUNE;
            }
        }

        // Nested entities are walked through but never returned, whatever their labels.
        if (endNode.hasLabel(ProcedureUtils.NESTED_ENTITY_LABEL)) {
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }

        boolean isExcluded = false;
        for (Label lbl : endNode.getLabels()) {
            if (excludeTypes.contains(lbl.toString())) {
                isExcluded = true;
                break;
            }
        }
        boolean isIncluded = false;
        for (Label lbl : endNode.getLabels()) {
            if (includeTypes.contains(lbl.toString())) {
                isIncluded = true;
                break;
            }
        }

        // Both sets matching means keep this node but go no further; exclude alone drops the whole
        // branch.
        if (isExcluded && isIncluded) {
            return Evaluation.INCLUDE_AND_PRUNE;
        } else if (!isExcluded && isIncluded) {
            return Evaluation.INCLUDE_AND_CONTINUE;
        } else if (isExcluded && !isIncluded) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        } else {
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }

    }
}
