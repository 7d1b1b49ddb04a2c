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
 * Collects nodes whose labels match includeTypes, walking through everything else; nested entities
 * are passed through, never returned.
 */
public class DependencyEvaluator implements Evaluator {
    Set<String>                 includeTypes = null;
    Set<String>                 excludeTypes = null;
    
    
   
    public DependencyEvaluator(List<String> includeTypes, List<String> excludeTypes) {
        if(null != includeTypes)
            this.includeTypes = new HashSet<>(includeTypes);
        else
            this.includeTypes = new HashSet<>();
        
        if(null != excludeTypes)
            this.excludeTypes = new HashSet<>(excludeTypes);
        else
            this.excludeTypes = new HashSet<>();
    }
   
    @Override
    public Evaluation evaluate(Path path) {
        Node endNode = path.endNode();
        
        Relationship lastRel = path.lastRelationship();
        // The zero-length path has no relationship; the start node is left out but expanded.
        if(null == lastRel) {
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }
        
        // Do not follow next relationships
        if(lastRel.isType(ProcedureUtils.NEXT_REL_TYPE)) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        }
        
        // A predecessor edge whose older-side start node is deploying is not followed.
        if(lastRel.isType(ProcedureUtils.PREDECESSOR_REL_TYPE)) {
        	Node previousNode = lastRel.getStartNode(); // Node on the left of this edge
        	if (ProcedureUtils.isNodeDeploying(previousNode)) {
        		return Evaluation.EXCLUDE_AND_PRUNE; //Previous node was deploying, prune.    
        	}
        }
        else {
        	 // Do not include a committed node that has an outgoing predecessor relationship
           	if (ProcedureUtils.isNodeCommitted(endNode)) {
           		Relationship predRel = endNode.getSingleRelationship(ProcedureUtils.PREDECESSOR_REL_TYPE, Direction.OUTGOING);
                if(null != predRel) { 
                    return Evaluation.EXCLUDE_AND_CONTINUE;
                }
                
           	}
        }
       
        // Traverse through nested entities without including them
        if(endNode.hasLabel(ProcedureUtils.NESTED_ENTITY_LABEL)) {
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }
        
        // There is at least one intersection between the excludeTypes and the labels of endNode
        boolean isExcluded = false;
        // Labels are compared by toString, so includeTypes and excludeTypes must hold plain label
        // names.
        for(Label lbl : endNode.getLabels()) {
            if(excludeTypes.contains(lbl.toString())) {
                isExcluded = true;
                break;
            }
        }
        
        // There is at least one intersection between the includeTypes and the labels of endNode
        boolean isIncluded = false;
        for(Label lbl : endNode.getLabels()) {
            if(includeTypes.contains(lbl.toString())) {
                isIncluded = true;
                break;
            }
        }
        
        // A node in both sets is kept but not expanded; one only excluded is dropped with its
        // subtree; one in neither is skipped yet expanded.
        if (isExcluded && isIncluded)
            return Evaluation.INCLUDE_AND_PRUNE;
        else if (!isExcluded && isIncluded) {
            return Evaluation.INCLUDE_AND_CONTINUE;
        }
        else if (isExcluded && !isIncluded)
            return Evaluation.EXCLUDE_AND_PRUNE;
        else {
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }
    }

}
