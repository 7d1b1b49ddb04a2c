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
 * Same walk as OutgoingDependencyEvaluator, but a predecessor edge also ends the branch when going
 * from a committed node to a deployed one.
 */
public class OutgoingDependencyEvaluatorIgnoringPredecessor implements Evaluator {

    Set<String> includeTypes = null;
    Set<String> excludeTypes = null;

    /**
     * Null lists become empty sets, so the label checks below never meet null.
     */
    public OutgoingDependencyEvaluatorIgnoringPredecessor(List<String> includeTypes, List<String> excludeTypes) {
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

        // Committed nodes reached over a normal edge are passed over so their outgoing predecessor
        // edge is taken.
        if (!lastRel.isType(ProcedureUtils.PREDECESSOR_REL_TYPE)) {
            // if the end node is committed and has an outgoing predecessor, ignore the
            // node and continue so that the predecessor relationship is followed.
            if (ProcedureUtils.isNodeCommitted(endNode)) {
                // Throws if the node has more than one outgoing predecessor edge.
                Relationship predRel = endNode.getSingleRelationship(ProcedureUtils.PREDECESSOR_REL_TYPE, Direction.OUTGOING);
                if (predRel != null)
                    return Evaluation.EXCLUDE_AND_CONTINUE;
            }
        } else {
            // for predecessor relationships, we're going to make a decision based on the previous node
            // not the current one. If the previous node is deploying, the path is pruned here.
            Node previousNode = lastRel.getStartNode();
            if (ProcedureUtils.isNodeDeploying(previousNode)) {
                return Evaluation.EXCLUDE_AND_PRUNE;
            } else {
                // Prune the path if the previous node is committed and the end node is deployed.
                if (ProcedureUtils.isNodeCommitted(previousNode)) {
                    // A committed node whose predecessor is deployed stops here, so the older
                    // deployed version is not returned.
                    if (ProcedureUtils.isNodeDeployed(endNode)) {
                        return Evaluation.EXCLUDE_AND_PRUNE;
                    }
                }
            }
        }
        
        // Nested entities are walked through but never returned.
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

        // Both sets matching keeps the node but stops; exclude alone drops and prunes; neither
        // drops and continues.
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
