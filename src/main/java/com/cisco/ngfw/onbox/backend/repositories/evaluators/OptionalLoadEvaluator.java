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

/**
 * Path evaluator that keeps a traversal from going into nodes marked with the DoNotLoadFromDB
 * label, for use in optional load mode.
 */
public class OptionalLoadEvaluator extends Evaluators {
    private static final Logger logger = LoggerFactory.getLogger(OptionalLoadEvaluator.class);

    /**
     * Label for indicating to prune traversal in optional load mode
     */
    static Label doNotLoadLabel = new Label() {
            @Override
            public String name() {
                // The label name is the simple class name, so nodes must carry exactly
                // "DoNotLoadFromDB" to be matched.
                return DoNotLoadFromDB.class.getSimpleName();
            }
        };

    /**
     * Simple path evaluator that check if leaf node is DoNotLoadFromDB.
     * If yes, prune traversal
     */
    private static final PathEvaluator ALL = new PathEvaluator.Adapter() {
        @Override
        public Evaluation evaluate(Path path, BranchState state) {
            // Only the end node of each path is checked, so a marked node is both left out of the
            // result and never expanded past.
            if (path.endNode().hasLabel(doNotLoadLabel)) {
                return Evaluation.EXCLUDE_AND_PRUNE;
            }
            // Every other node, the start node included, is returned and expanded further.
            return Evaluation.INCLUDE_AND_CONTINUE;
        }
    };

    /**
     * @return {@link PathEvaluator} for optional loading mode
     */
    public static PathEvaluator all() {
        return OptionalLoadEvaluator.ALL;
    }
}
