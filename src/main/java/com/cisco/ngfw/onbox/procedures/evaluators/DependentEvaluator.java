/*
 * Neo4j traversal evaluator that reports nodes whose ids are in the given set, judged by the end
 * node of each path's last relationship. NEXT relationships are never followed. The oneAndDone
 * flag only decides whether a matching node is expanded further. The id set is held as passed, not
 * copied.
 */
package com.cisco.ngfw.onbox.procedures.evaluators;

import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import java.util.Set;

import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

public class DependentEvaluator implements Evaluator {
    Set<Number> dependentNodeIds = null;
    /**
     * Null means no one-and-done limit; any non-null value makes evaluate prune at a matching node
     * instead of expanding it.
     */
    Boolean     foundOne = null;
    
    public DependentEvaluator(Set<Number> dependentNodeIds, boolean oneAndDone) 
    {
        this.dependentNodeIds = dependentNodeIds;
        if(oneAndDone)
        	foundOne = false;
        
    }
    
    @Override
    public Evaluation evaluate(Path path) {
        
        Relationship lastRel = path.lastRelationship();
        // The start node alone has no relationship, so it is skipped but still expanded.
        if(null == lastRel) {
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }
        
        // Do not traverse Next relationship edges
        if(lastRel.isType(ProcedureUtils.NEXT_REL_TYPE)) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        }
        
        // Stop once a dependent has been found
        if((null != foundOne) && foundOne) {
        	return Evaluation.EXCLUDE_AND_PRUNE;
        }
        
        Long endNodeId = lastRel.getEndNodeId();
        if(dependentNodeIds.contains(endNodeId)) {
            // Without oneAndDone a match is included and traversal goes on past it; with
            // oneAndDone it is included but its branch stops there.
            if(null == foundOne) {
                return Evaluation.INCLUDE_AND_CONTINUE;
            }
            else {
                return Evaluation.INCLUDE_AND_PRUNE;
            }
        }
        
        return Evaluation.EXCLUDE_AND_CONTINUE;
    }

}
