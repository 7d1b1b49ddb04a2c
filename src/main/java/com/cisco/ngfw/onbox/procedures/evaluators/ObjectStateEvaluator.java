package com.cisco.ngfw.onbox.procedures.evaluators;

import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

/**
 * Follows only predecessor edges from the start node, returning every earlier version of it.
 */
public class ObjectStateEvaluator implements Evaluator {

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
        path.endNode();

        Relationship lastRel = path.lastRelationship();

        // If the path is empty then is means it is the first node in the dependent objects therefore
        // it does not have an associated relationship; it is excluded but traversal continues
        if (null == lastRel)
            return Evaluation.EXCLUDE_AND_CONTINUE;

        //
        // Only predecessor relationships are followed
        if (lastRel.isType(ProcedureUtils.PREDECESSOR_REL_TYPE))
            return Evaluation.INCLUDE_AND_CONTINUE;
        else
            return Evaluation.EXCLUDE_AND_PRUNE;
    }

}
