package com.cisco.ngfw.onbox.procedures.evaluators;

import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.NEXT_REL_TYPE;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.isNodeDeployed;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

/**
 * Evaluator, which detects deployed node loop ending with __end_ node.
 *
 * Usage: used to detect deployed node traversal, 
 * 	which reached end node in __end__ node NEXT loop
 * 	 
 */

public class DeployedNextEvaluator implements Evaluator
{
    /**
     * Follows NEXT links only while they continue: a deployed node with an outgoing NEXT keeps
     * going, one without it ends the branch.
     */
    @Override
    public Evaluation evaluate(Path path) 
    {
        if(isNodeDeployed(path.endNode()))
        {
	    if(path.endNode().hasRelationship(NEXT_REL_TYPE, Direction.OUTGOING)) 
	    {
                return Evaluation.INCLUDE_AND_CONTINUE;
            }
	    
	    return Evaluation.INCLUDE_AND_PRUNE;
	}
	
        // Non-deployed nodes are skipped but still walked through, so a deployed node further on
        // can still be reached.
        return Evaluation.EXCLUDE_AND_CONTINUE;
    }
}
