package com.cisco.ngfw.onbox.procedures.evaluators;

import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

/**
 * Traversal evaluator that keeps nodes by label: a node whose labels hit both the include and
 * exclude sets is kept but its branch ends; exclude alone drops and prunes; include alone keeps
 * and continues.
 */
public class IncomingDependencyIncludeExcludeTypesEvaluator implements Evaluator {
    private Set<String> includeTypes;
    private Set<String> excludeTypes;

    /**
     * Null lists become empty sets, so evaluate never meets a null set; with both empty every
     * non-start node is excluded and traversal continues.
     */
    public IncomingDependencyIncludeExcludeTypesEvaluator(List<String> includeTypes, List<String> excludeTypes) {
        if (null != includeTypes) {
            this.includeTypes = new HashSet<>(includeTypes);
        } else {
            this.includeTypes = new HashSet<>(0);
        }
        if (null != excludeTypes) {
            this.excludeTypes = new HashSet<>(excludeTypes);
        } else {
            this.excludeTypes = new HashSet<>(0);
        }
    }

    @Override
    public Evaluation evaluate(Path path) {

        Relationship lastRel = path.lastRelationship();

        // If the path is empty then is means it is the first node in the dependent objects therefore
        // it does not have an associated relationship and you can include it here
        if (null == lastRel)
            return Evaluation.INCLUDE_AND_CONTINUE;

        //
        // If the relationship is either a Predecessor or Next relationship we will
        // just exclude it from this subgraph.
        //
        if (lastRel.isType(ProcedureUtils.NEXT_REL_TYPE) || lastRel.isType(ProcedureUtils.PREDECESSOR_REL_TYPE)) {
            // Next and predecessor edges are never followed, so ordering chains and older versions
            // stay out of the result.
            return Evaluation.EXCLUDE_AND_PRUNE;
        }

        Node endNode = path.endNode();
        boolean foundLbl = false;
        boolean exclude = false;

        for (Label lbl : endNode.getLabels()) {
            if (excludeTypes.contains(lbl.toString())) {
                exclude = true;
            }
            if (includeTypes.contains(lbl.toString())) {
                foundLbl = true;
            }
            // Returns as soon as one label matches each set; label order only decides when this
            // early exit fires, not the outcome.
            if (exclude && foundLbl) {
                return Evaluation.INCLUDE_AND_PRUNE;

            }
        }

        if (exclude) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        }

        // Unlisted nodes are left out but still walked, so listed nodes beyond them are still
        // reached.
        if (!foundLbl) {
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }

        return Evaluation.INCLUDE_AND_CONTINUE;
    }
}
