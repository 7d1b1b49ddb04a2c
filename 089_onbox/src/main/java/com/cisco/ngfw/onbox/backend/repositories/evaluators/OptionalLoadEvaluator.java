/*
 * Supplies a shared Neo4j traversal evaluator that keeps each path whose end node lacks the
 * DoNotLoadFromDB label, and drops a labelled node together with everything reached through it.
 */
package com.cisco.ngfw.onbox.backend.repositories.evaluators;

import com.cisco.ngfw.onbox.models.DoNotLoadFromDB;

import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.traversal.BranchState;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluators;
import org.neo4j.graphdb.traversal.PathEvaluator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptionalLoadEvaluator extends Evaluators {
    private static final Logger logger = LoggerFactory.getLogger(OptionalLoadEvaluator.class);
    /**
     * Anonymous Label whose name is the simple class name of DoNotLoadFromDB; Neo4j matches labels
     * by name.
     */
    static Label doNotLoadLabel = new Label() {
        @Override
        public String name() {
            return DoNotLoadFromDB.class.getSimpleName();
        }
    };

    private static final PathEvaluator ALL = new PathEvaluator.Adapter() {
        @Override
        public Evaluation evaluate(Path path, BranchState state) {
            // Pruning stops the traversal from expanding past a labelled node, so nodes reachable
            // only through it are never visited.
            if(path.endNode().hasLabel(doNotLoadLabel)) {
                return Evaluation.EXCLUDE_AND_PRUNE;
            }

            return Evaluation.INCLUDE_AND_CONTINUE;
        }
    };

    public static PathEvaluator all() {
        return ALL;
    }
}
