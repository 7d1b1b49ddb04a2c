package com.cisco.ngfw.onbox.procedures.evaluators;

import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

/**
 * Returns the nested entities under the start node, stopping at any node with an id entity label.
 */
public class NestedEntityEvaluator implements Evaluator {

    @Override
    public Evaluation evaluate(Path path) {
        path.startNode();
        Node endNode = path.endNode();
        int depth = path.length();
        // We need to exclude the node that we were fed to get the
        // paths. We don't care about the property we were given, just
        // anything below it.
        if (depth == 0) {
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }

        if(endNode.hasLabel(ProcedureUtils.ID_ENTITY_LABEL)) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        } else if (endNode.hasLabel(ProcedureUtils.NESTED_ENTITY_LABEL)) {
            return Evaluation.INCLUDE_AND_CONTINUE;
        }

        // Nodes with neither label are excluded and not traversed further.
        return Evaluation.EXCLUDE_AND_PRUNE;
    }
}
