/*
 * Filters a Neo4j export traversal: SRU intrusion policy nodes are kept without descending, nodes
 * with any caller-given skip label are dropped with their subtree, nested-entity nodes are walked
 * through but not returned, and all other nodes are returned and expanded.
 */
package com.cisco.ngfw.onbox.procedures.evaluators;

import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.NESTED_ENTITY_LABEL;

import java.util.ArrayList;
import java.util.List;

import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

public class ExportEvaluator implements Evaluator {

    private static final Label SRU_POLICY_LABEL = Label.label("SRUIntrusionPolicy");
    private List<Label> skipLabels = new ArrayList<>();

    /**
     * Each name in skipList becomes a label; an empty list skips nothing.
     */
    public ExportEvaluator(List<String> skipList) {
        for(String label: skipList ){
            skipLabels.add(Label.label(label));
        }
    }

    @Override
    public Evaluation evaluate(Path path) {

        // The SRU check runs before the skip labels, so such a node is kept even if a skip label
        // names it too.
        if(path.endNode().hasLabel(SRU_POLICY_LABEL))
            return Evaluation.INCLUDE_AND_PRUNE;
        else
        {
            for(Label label: skipLabels){
                if(path.endNode().hasLabel(label))
                    //unwanted node . prune and discard the node and children
                    return Evaluation.EXCLUDE_AND_PRUNE;
            }
        }
        if(path.endNode().hasLabel(NESTED_ENTITY_LABEL)){
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }
        return Evaluation.INCLUDE_AND_CONTINUE;
    }
}
