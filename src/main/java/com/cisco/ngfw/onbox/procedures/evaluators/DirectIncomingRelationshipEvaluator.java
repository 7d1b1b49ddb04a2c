/*
 * Decides, for a Neo4j traversal, which nodes count as direct referrers of the start node: an
 * ID-entity node one hop away, or one reached only through nested-entity nodes. Branches stop at
 * do-not-load nodes, at nodes marked deleted and at nodes with an incoming predecessor. The start
 * node itself is never returned.
 */
package com.cisco.ngfw.onbox.procedures.evaluators;

import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.DO_NOT_LOAD_LABEL;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.DO_NOT_LOAD_POLICY_LABEL;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.ID_ENTITY_LABEL;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.NESTED_ENTITY_LABEL;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.hasIncomingPredecessor;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.isNodeMarkedDeleted;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

public class DirectIncomingRelationshipEvaluator implements Evaluator {

    private Node targetNode;
    public DirectIncomingRelationshipEvaluator(Node targetNode){
        this.targetNode = targetNode;
    }

    @Override
    public Evaluation evaluate(Path path) {
        if(path.length()== 0)
            //always continue at start node
            return Evaluation.EXCLUDE_AND_CONTINUE;


        if(path.endNode().hasLabel(DO_NOT_LOAD_POLICY_LABEL) || path.endNode().hasLabel(DO_NOT_LOAD_LABEL)) {
            // we have reached the root node. prune and exclude this node
            return Evaluation.EXCLUDE_AND_PRUNE;
        }
        // Deleted nodes and nodes that already have an incoming predecessor are dropped with their
        // whole branch, so they are neither returned nor walked through.
        if(isNodeMarkedDeleted(path.endNode())  || hasIncomingPredecessor(path.endNode())){
            return Evaluation.EXCLUDE_AND_PRUNE;
        }

        if(path.length()== 1 && path.endNode().hasLabel(ID_ENTITY_LABEL)){
            // this is an immediate relationship; include and prune
            return Evaluation.INCLUDE_AND_PRUNE;
        }
        // Nested nodes are not returned but are walked through, so an ID node behind one or more
        // nested nodes is still reached; e.g. start, nested, ID at depth 2 returns that ID node.
        if(path.endNode().hasLabel(NESTED_ENTITY_LABEL)){
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }else if(path.endNode().hasLabel(ID_ENTITY_LABEL)){
            //reached a node with id through nested nodes; include and prune
                return Evaluation.INCLUDE_AND_PRUNE;
        }

        // Any other node, carrying neither label, ends its branch unreturned.
        return Evaluation.EXCLUDE_AND_PRUNE;
    }



}
