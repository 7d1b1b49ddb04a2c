package com.cisco.ngfw.onbox.procedures.evaluators;

import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.NEXT_REL_TYPE;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.PREDECESSOR_REL_TYPE;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.isNodeDeployed;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.isNodeDeploying;

import java.util.HashSet;
import java.util.Iterator;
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
 * Traversal Evaluator to determine if an end node matching a type list is deploying.
 *
 */
public class IncomingDependencyFromTypesDeployEvaluator implements Evaluator {


	private boolean foundOne;

	private Set<String> includeTypes;

	public IncomingDependencyFromTypesDeployEvaluator(List<String> includeTypes) {

		this.foundOne=false;

		if(null!=includeTypes) {
			this.includeTypes = new HashSet<>(includeTypes);
		}

		else
		{
			this.includeTypes = new HashSet<>(0);
		}

	}

	@Override
	public Evaluation evaluate(Path path) {

		// Tested before the start-node check, so once a result is found every later path is
		// pruned.
		if(this.foundOne) {
			return Evaluation.EXCLUDE_AND_PRUNE;
		}
		Relationship lastRel = path.lastRelationship();
		if(null == lastRel) {
			// start node
			return Evaluation.EXCLUDE_AND_CONTINUE;
		}
		if (lastRel.isType(NEXT_REL_TYPE) || lastRel.isType(PREDECESSOR_REL_TYPE)) {
			return Evaluation.EXCLUDE_AND_PRUNE;
		}

		Node endNode = path.endNode();

		//Check if label included - If not, not relevant
		Iterator<Label> labelsIter = endNode.getLabels().iterator();
		boolean foundLbl = false;
		while(labelsIter.hasNext()) {
			Label lbl = labelsIter.next();
			if(this.includeTypes.contains(lbl.toString())) {
				foundLbl = true;
				break;
			}
		}
		// Non-matching nodes are passed through without being reported, so matches further along
		// can still be found.
		if(!foundLbl) {
			//If not it does not match
			return Evaluation.EXCLUDE_AND_CONTINUE;
		}

		// check if instance is deploying
		if(isNodeDeploying(endNode)) {
			// we found
			this.foundOne = true;
			return Evaluation.INCLUDE_AND_PRUNE;
		}

		// if not check if the instance is deployed
		if(isNodeDeployed(endNode)) {
			// Pod can block delete if deployed and incoming link
			Relationship predRel =
				endNode.getSingleRelationship(PREDECESSOR_REL_TYPE, Direction.INCOMING);

			// A deployed node without a successor version blocks at once.
			if(null == predRel) {
				this.foundOne = true;
				return Evaluation.INCLUDE_AND_PRUNE;
			}

			// if deployed and newer version is deploying. skip node and continue
			Node newerNode = predRel.getOtherNode(endNode);
			if(null != newerNode) {

				// The old deployed version is being replaced, so it is not reported, but the walk
				// continues past it.
				if(isNodeDeploying(newerNode)) {
					return Evaluation.EXCLUDE_AND_CONTINUE;
				}
			}

			this.foundOne = true;
			return Evaluation.INCLUDE_AND_PRUNE;
		}

		//If not deploying or deployed, not relevant
		return Evaluation.EXCLUDE_AND_CONTINUE;
	}

}
