/*
 * Finds nodes that depend on a set of target node IDs or labels during a Neo4j traversal. For each
 * path it checks one end of the last relationship, the start node for INCOMING and the end node
 * otherwise, and returns it if its ID or any label matches. NEXT relationships and caller-excluded
 * types cut the branch. Instances are made only through the nested builder, which fills the search
 * sets, the direction and an optional stop-after-first-match mode that makes the evaluator
 * stateful.
 */
package com.cisco.ngfw.onbox.procedures.evaluators;

import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.NEXT_REL_TYPE;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.PREDECESSOR_REL_TYPE;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.hasIncomingPredecessor;
import static com.cisco.ngfw.onbox.procedures.util.ProcedureUtils.isNodeMarkedDeleted;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;

public class IncomingDependencyFromNodesEvaluator implements Evaluator {

    // Things to find in the traversal
    private Set<Number> idsToFind = new HashSet<>();
    private Set<String> findTypes = new HashSet<>();

    // Things to avoid in the traversal
    private Set<String> excludeRels = new HashSet<>();

    // Flag representing if search should exit on first
    private Boolean foundOne = null;

    private Direction direction = Direction.INCOMING;


    @Override
    public Evaluation evaluate(Path path) {

        Relationship lastRel = path.lastRelationship();
        if(null == lastRel) {
            // start node
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }
        if (lastRel.isType(NEXT_REL_TYPE) || excludeRels.contains(lastRel.getType().name())) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        }
        // foundOne has three states: null collects every match, false means stop-at-first mode
        // with no match yet, and true means a match was found, so every remaining path is pruned
        // unreturned. Nothing here resets it.
        if(null != foundOne && foundOne) {
        	return Evaluation.EXCLUDE_AND_PRUNE;
        }

        Node nodeToCheck = direction.equals(Direction.INCOMING) ? lastRel.getStartNode() : lastRel.getEndNode();
		if(isNodeMarkedDeleted(nodeToCheck)) {
			return Evaluation.EXCLUDE_AND_PRUNE;

		}else if(doesNodeMatch(nodeToCheck)) {
			// With foundOne null every match is returned and the walk continues past it; otherwise
			// the first match sets the flag and prunes, so at most one path is included.
			if(null == foundOne) {
				// if evaluator is not configured for one and done, default to include and to continue to traverse the whole graph
				return Evaluation.INCLUDE_AND_CONTINUE;

			}
			foundOne = true;
			return Evaluation.INCLUDE_AND_PRUNE;
		} else {
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }
    }

    private boolean doesNodeMatch(Node nodeToCheck) {
		// pre + anything = no match
    	if(this.excludeRels.contains(PREDECESSOR_REL_TYPE.name())) {
    		if(hasIncomingPredecessor(nodeToCheck)) {
    			return false;
    		}
    	}

    	Set<String> labelsToCheck = new HashSet<>();

    	nodeToCheck.getLabels().forEach(l -> labelsToCheck.add(l.name()));
    	// Either test is enough: with labels {Host}, any node labelled Host matches whatever its
    	// ID, and a node whose ID is in the set matches with no labels.
    	boolean match =  idsToFind.contains(nodeToCheck.getId()) ||  !Collections.disjoint(labelsToCheck, findTypes);
		return match;
	}

	public static class IncomingDependencyFromNodesEvaluatorBuilder {

    	private IncomingDependencyFromNodesEvaluator evaluator = new IncomingDependencyFromNodesEvaluator();

    	private IncomingDependencyFromNodesEvaluatorBuilder() {
    		// static only
    	}

		public static IncomingDependencyFromNodesEvaluatorBuilder newEvaluator() {
			return new IncomingDependencyFromNodesEvaluatorBuilder();
		}

		public IncomingDependencyFromNodesEvaluatorBuilder withNodeIds(Collection<Number> ids) {
			this.evaluator.idsToFind = new HashSet<>(ids);
			return this;
		}

		public IncomingDependencyFromNodesEvaluatorBuilder withLabels(Collection<String>types) {
			this.evaluator.findTypes= new HashSet<>(types);
			return this;
		}

		public IncomingDependencyFromNodesEvaluatorBuilder excludingRelationshipTypes(Collection<String>types) {
			this.evaluator.excludeRels= new HashSet<>(types);
			return this;
		}

		/**
		 * Passing false keeps the default collect-all mode; true arms stop-at-first by setting
		 * foundOne to false.
		 */
		public IncomingDependencyFromNodesEvaluatorBuilder exitOnFirstFind(boolean oneAndDone) {
			if(oneAndDone) {
        		this.evaluator.foundOne = false;
        	}
			return this;
		}

		/**
		 * A null direction falls back to INCOMING, which makes evaluate check each relationship's
		 * start node.
		 */
		public IncomingDependencyFromNodesEvaluatorBuilder direction(Direction direction) {
			if(null == direction) {
				this.evaluator.direction = Direction.INCOMING;
			} else {
				this.evaluator.direction = direction;
			}
			return this;
		}

		/**
		 * Returns the same instance on every call, so two build calls on one builder share the
		 * sets and the foundOne flag.
		 */
		public IncomingDependencyFromNodesEvaluator build() {
			return this.evaluator;
		}
    }
}
