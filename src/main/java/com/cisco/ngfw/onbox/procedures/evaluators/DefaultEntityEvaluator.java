package com.cisco.ngfw.onbox.procedures.evaluators;

import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.DO_NOT_LOAD_POLICY_LABEL;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.ID_ENTITY_LABEL;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.NESTED_ENTITY_LABEL;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.NEXT_REL_TYPE;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.PREDECESSOR_REL_TYPE;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

/**
 * Traversal scope for loading an entity: maxLevel -1 means unlimited (only NEXT chains are cut
 * past depth 3), 0 means the start node alone, and a positive value bounds depth for ID entities.
 */
public class DefaultEntityEvaluator implements Evaluator  {
    private int maxLevel = -1;

    public DefaultEntityEvaluator( int maxLevel) {
        this.maxLevel = maxLevel;
    }
    @Override
    public Evaluation evaluate(Path path) {
        Node startNode = path.startNode();
        Node endNode = path.endNode();
        int depth = path.length();
        // a max level of 0 loads only the start node
        if(maxLevel == 0) {
            return Evaluation.INCLUDE_AND_PRUNE;
        } else if (depth == 0) {
            return Evaluation.INCLUDE_AND_CONTINUE;
        } else if (startNode.hasLabel(DO_NOT_LOAD_POLICY_LABEL)) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        } else if (endNode.hasLabel(DO_NOT_LOAD_POLICY_LABEL)) {
            return Evaluation.INCLUDE_AND_PRUNE;
        }
        // scope is defined by maxlevel
        if(maxLevel == -1) {
            // With no limit, a NEXT hop deeper than 3 is kept but not followed, so a NEXT chain is
            // not walked to its end.
            if (depth > 3 && path.lastRelationship().isType(NEXT_REL_TYPE)) {
                return Evaluation.INCLUDE_AND_PRUNE;
            } else {
                return Evaluation.INCLUDE_AND_CONTINUE;
            }
        } else {
            //Path Scoping with max length.
            if (endNode.hasLabel(NESTED_ENTITY_LABEL)) {
                return Evaluation.INCLUDE_AND_CONTINUE;
            }
            if (endNode.hasLabel(ID_ENTITY_LABEL)){
                // Only relationships leaving the start node itself are bounded by maxLevel here,
                // since only those reach this branch.
                if(path.lastRelationship().getStartNode().equals(startNode)){
                    /*
                     * if end node is uncommitted - include.
                     * Prune if path ends in the committed node. Do not scope
                     */
                    if (path.lastRelationship().isType(PREDECESSOR_REL_TYPE)) {
                        // we are coming into a uncommitted node , include and prune
                        return Evaluation.INCLUDE_AND_PRUNE ;
                    }
                    if(maxLevel >= depth){
                        return Evaluation.INCLUDE_AND_CONTINUE;
                    }else{
                        return Evaluation.INCLUDE_AND_PRUNE;
                    }
                }
                else if (!path.lastRelationship().getStartNode().hasLabel(NESTED_ENTITY_LABEL)) {
                    //last relationship does not start at the start node and its start node is not nested
                    if (maxLevel != -1 && maxLevel < depth) {
                        //scope  is limited to maxLevel
                        return Evaluation.EXCLUDE_AND_PRUNE;
                    }
                    //scope is unlimited or maxLevel >= depth
                    return Evaluation.INCLUDE_AND_PRUNE;
                }else if (path.lastRelationship().getStartNode().hasLabel(NESTED_ENTITY_LABEL)) {
                    return Evaluation.INCLUDE_AND_CONTINUE;
                }
            }
            // Any end node that is neither nested nor an ID entity is dropped along with its
            // subtree.
            return Evaluation.EXCLUDE_AND_PRUNE;
        }
    }



}
