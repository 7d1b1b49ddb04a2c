/*
 * Stops a Neo4j traversal at the first node that depends on one of a given set of node IDs. The
 * start node is returned alone if it is itself in the set. Otherwise NEXT and PREDECESSOR edges
 * and nodes with an excluded label cut the branch. The first relationship whose start node is in
 * the set is returned, after which the foundOne flag prunes every later path.
 */
package com.cisco.ngfw.onbox.procedures.evaluators;

import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.NEXT_REL_TYPE;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.PREDECESSOR_REL_TYPE;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

public class  IncomingDependencyFromNodesWithExcludeEvaluator implements Evaluator {

	private Set<String> excludeTypes;
	//End After finding first dependency
	Set <Number> dependentNodeIds=null;
	Boolean foundOne=null;
	/**
	 * dependentNodeIds is stored as given and must not be null, since evaluate calls contains on
	 * it; a null excludeTypes becomes an empty set.
	 */
	public IncomingDependencyFromNodesWithExcludeEvaluator(List<String> excludeTypes,Set<Number> dependentNodeIds) {

		this.dependentNodeIds=dependentNodeIds;
		this.foundOne=false;

		if(null!=excludeTypes) {
			this.excludeTypes = new HashSet<>(excludeTypes);
		}

		else
		{
			this.excludeTypes = new HashSet<>(0);
		}

	}

	@Override
	public Evaluation evaluate(Path path) {

		Relationship lastRel = path.lastRelationship();
		if(null == lastRel) {
			// start node
			if(this.dependentNodeIds.contains(path.startNode().getId())) {
				return Evaluation.INCLUDE_AND_PRUNE;
			}
			else {
				return Evaluation.EXCLUDE_AND_CONTINUE;
			}
		}
		if (lastRel.isType(NEXT_REL_TYPE) || lastRel.isType(PREDECESSOR_REL_TYPE)) {
			return Evaluation.EXCLUDE_AND_PRUNE;
		}

		if(this.foundOne) {
			return Evaluation.EXCLUDE_AND_PRUNE;
		}

		Node endNode = path.endNode();

		Iterator<Label> labelsIter = endNode.getLabels().iterator();
		boolean found = false;
		while(labelsIter.hasNext()) {
			Label lbl = labelsIter.next();
			// One excluded label on the end node is enough to drop it with its branch.
			if(this.excludeTypes.contains(lbl.toString())) {
				found = true;
				break;
			}
		}
		if(found) {
			return Evaluation.EXCLUDE_AND_PRUNE;
		}
		Long startNodeId = lastRel.getStartNodeId();
		if(this.dependentNodeIds.contains(startNodeId)) {

			this.foundOne=true;
			//This is to get the status - need the node that has the dependency so we know
			//who is blocking the delete
			return Evaluation.INCLUDE_AND_PRUNE;

		}else {
			return Evaluation.EXCLUDE_AND_CONTINUE;
		}
	}

}
