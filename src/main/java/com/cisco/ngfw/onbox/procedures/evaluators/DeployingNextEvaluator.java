package com.cisco.ngfw.onbox.procedures.evaluators;

import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.NEXT_REL_TYPE;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.PREDECESSOR_REL_TYPE;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.isNodeCommitted;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.isNodeDeployed;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.isNodeDeploying;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

/*
 * Evaluator, which detects __end__ node deploying NEXT loop.
 * The evaluator is used while traversal start node of NEXT loop.  
 * 
 * COMMITTED -PREDECESSOR -> DEPLOYED [-NEXT-> DEPLOYING] + <-NEXT- DEPLOYED <-PREDECESSOR- COMMITTED [-NEXT-> DEPLOYING]
 * 
 * The 2 loops, immediately followed by __end__ node "responsible" for deploying.
 * So getting __end__ node from these loops should be treated as deployment loop, because deployed node 
 * (because of deployed configuration) on the second loop starting node has:
 * 1. NEXT link to old deploying node, which has PREDECESSOR_REL_TYPE incoming link
 * 2. PREDECESSOR link to committed node, which has NEXT outgoing link and obviously no incoming links   
 * 
 * If only PREDECESSOR loop - deployment considered completed, and end node is not included.
 * If only NEXT loop - the configuration in current deployed state, so __end__ is not included
 */


public class DeployingNextEvaluator implements Evaluator{

    @Override
    public Evaluation evaluate(Path path) {
    	
    	final Node currentNode = path.endNode();
    	
    	// The committed side of a PREDECESSOR link is walked through but not reported, so the
    	// traversal can go on to the deployed node it points to.
    	if(isNodeCommitted(currentNode) //current node is committed
    		&& currentNode.hasRelationship(PREDECESSOR_REL_TYPE, Direction.OUTGOING) /*has outgoing predecessor */)
    		{
    		return Evaluation.EXCLUDE_AND_CONTINUE;
    	}
    	else if(isNodeDeployed(currentNode) /* current node is deployed */
    		&& currentNode.hasRelationship(PREDECESSOR_REL_TYPE, Direction.INCOMING) /* has incoming predecessor */){
    		
    		// getSingleRelationship throws if more than one incoming PREDECESSOR exists, so each
    		// deployed node is expected to have at most one.
    		final Node nodeInPreviousState = 
    			currentNode.getSingleRelationship(PREDECESSOR_REL_TYPE, Direction.INCOMING)
					   .getStartNode();
    		
    		// A deployed node whose successor is still deploying marks an unfinished deployment,
    		// so this branch is cut off and its end node is not returned.
    		return isNodeDeploying(nodeInPreviousState) 
    			//if there is deployed node, which has predecessor and which has predecessor is in deploying state we exclude deploying node from final traversal
    			? Evaluation.EXCLUDE_AND_PRUNE
    		//otherwise include the node and keep traversing
    			: Evaluation.INCLUDE_AND_CONTINUE;
	}
	
    	else if(!isNodeCommitted(currentNode)) {
    		// Any uncommitted node that is not a deployed node with a predecessor is kept; the
    		// walk goes on only while a NEXT link leads out.
    		return
    			currentNode.hasRelationship(NEXT_REL_TYPE, Direction.OUTGOING) 
    				? Evaluation.INCLUDE_AND_CONTINUE 
    				: Evaluation.INCLUDE_AND_PRUNE ;
    	}
 
	// A committed node with no outgoing PREDECESSOR ends the branch unreported.
	return Evaluation.EXCLUDE_AND_PRUNE;
    }
    
}
