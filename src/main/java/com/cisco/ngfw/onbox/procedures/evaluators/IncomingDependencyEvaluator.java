/*
 * Neo4j traversal evaluator that looks for one node carrying a wanted label that is deploying or
 * deployed, and never crosses NEXT or PREDECESSOR edges. The foundOne flag is kept across all
 * evaluate calls of an instance: after the first match every later path is excluded and pruned, so
 * an instance serves a single traversal. A deployed node is passed over when the node on its
 * incoming PREDECESSOR edge is deploying.
 */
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

public class IncomingDependencyEvaluator implements Evaluator {
    private boolean         foundOne = false;
    private Set<String>   includeTypes;
    
    public IncomingDependencyEvaluator(List<String> includeTypes) {
        this.foundOne = false;
        if(null != includeTypes) {
            this.includeTypes = new HashSet<>(includeTypes);
        }
        else {
            // A null includeTypes gives an empty set, so no node can ever be included.
            this.includeTypes = new HashSet<String>(0);
        }
    }
    
    @Override
    public Evaluation evaluate(Path path) {
        if(foundOne) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        }
        
        Relationship lastRel = path.lastRelationship();
        if(null == lastRel) {
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }
       
        // Stop the traversal for edges with Predecessor or Next.
        if(   lastRel.isType(ProcedureUtils.NEXT_REL_TYPE)
           || lastRel.isType(ProcedureUtils.PREDECESSOR_REL_TYPE)) 
        {
            return Evaluation.EXCLUDE_AND_PRUNE;
        }
       
        Node endNode = path.endNode();
        
        // Check if the node has at least 1 label that we want
        boolean foundLbl = false;
        for(Label lbl : endNode.getLabels()) {
            if(includeTypes.contains(lbl.toString())) {
                foundLbl = true;
                break;
            }
        }
        // A node without a wanted label is not reported, but the walk still goes on through it.
        if(!foundLbl) {
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }
        
        if (ProcedureUtils.isNodeDeploying(endNode)) {
            this.foundOne = true;
            return Evaluation.INCLUDE_AND_PRUNE;
        }
        if (ProcedureUtils.isNodeDeployed(endNode)) {
            // for a deployed node, check whether the node on its incoming predecessor edge is deploying
        	Relationship predRel = endNode.getSingleRelationship(ProcedureUtils.PREDECESSOR_REL_TYPE, Direction.INCOMING);
        	// When no PREDECESSOR edge points at this deployed node, it is taken as the match.
        	if(null == predRel) {
        		this.foundOne = true;
        		return Evaluation.INCLUDE_AND_PRUNE;
        	}
        	Node newerNode = predRel.getOtherNode(endNode);
        	// If the node on that PREDECESSOR edge is deploying, this deployed node is skipped
        	// without setting foundOne and the traversal continues; otherwise it is the match.
        	if(null != newerNode && ProcedureUtils.isNodeDeploying(newerNode)) 
        		return Evaluation.EXCLUDE_AND_CONTINUE;
        	this.foundOne = true;
        	return Evaluation.INCLUDE_AND_PRUNE;
        }
        
        return Evaluation.EXCLUDE_AND_CONTINUE;
    }

}
