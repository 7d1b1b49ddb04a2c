package com.cisco.ngfw.onbox.procedures.evaluators;

import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.NEXT_REL_TYPE;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.hasIncomingPredecessor;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.isNodeMarkedDeleted;

import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

/**
 * <p>
 * Text Search evaluator
 * definition. Searches the graph for relationships and labels.
 */
public class FullTextSearchEvaluator implements Evaluator {

    private Label findLabel;
    private static final int MAX_DEPTH_SEARCH = 10;

    public FullTextSearchEvaluator(Label label) {
        this.findLabel = label;
    }


    @Override
    public Evaluation evaluate(Path path) {


        final Node endNode = path.endNode();

        final int pathLength = path.length();
        //prune if the path depth is greater than 10
        if (pathLength > MAX_DEPTH_SEARCH) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        }
        //prune end loop
        if (pathLength > 0 && path.lastRelationship().isType(NEXT_REL_TYPE)) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        }

        //prune commit node or nodes marked deleted
        if(hasIncomingPredecessor(endNode) || isNodeMarkedDeleted(endNode)) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        }
        //if first node is the node we want

        if (endNode.hasLabel(findLabel)) {
            return Evaluation.INCLUDE_AND_CONTINUE;
        } else if (pathLength > 0 && path.lastRelationship().getStartNode().hasLabel(findLabel)) {
            //final link is from insert type to this one. Lets exclude this node
            return Evaluation.EXCLUDE_AND_PRUNE;
        }
        //all other cases include and continue.
        return Evaluation.INCLUDE_AND_CONTINUE;

    }

}
