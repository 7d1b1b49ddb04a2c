/*
 * Decides, for each path of a graph traversal, whether its end node is kept and whether the walk
 * goes beyond it. One shared evaluator serves every caller of all(). Intrusion policy nodes end
 * their branch but are kept. Nodes whose labels match the HA exporter's skip classes are dropped
 * together with everything reached only through them.
 */
package com.cisco.ngfw.onbox.backend.repositories.evaluators;

import com.cisco.ngfw.onbox.backend.services.ha.HaNeo4jToSqliteExporter;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;

import java.util.ArrayList;
import java.util.List;

import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.traversal.BranchState;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluators;
import org.neo4j.graphdb.traversal.PathEvaluator;

/**
 * A PathEvaluator for HA export/load. SRU intrusion policies are included
 * without descending further; entity classes skipped by the HA exporter
 * are excluded.
 */
@Deprecated
public class HAExportLoadEvaluator extends Evaluators {

    /**
     * Matches nodes labelled with the simple class name of SRUIntrusionPolicy.
     */
    static Label sruIntrusionPolicyLabel = new Label() {
        @Override
        public String name() {
            return SRUIntrusionPolicy.class.getSimpleName();
        }
    };

    private static List<Label> haSkipClassesLabels;

    private static final PathEvaluator ALL = new PathEvaluator.Adapter() {
        @Override
        public Evaluation evaluate(Path path, BranchState state) {
            // This runs on every path, but the list is built only on the first call. The method is
            // synchronized so that concurrent traversals build it once.
            populateHASkipClasses();

            // This check comes before the skip list, so an intrusion policy node is included even
            // if its class is also skipped.
            if (path.endNode().hasLabel(sruIntrusionPolicyLabel)) {
                return Evaluation.INCLUDE_AND_PRUNE;
            }
            for (Label lbl : haSkipClassesLabels) {

                if (path.endNode().hasLabel(lbl)) {
                    return Evaluation.EXCLUDE_AND_PRUNE;
                }
            }
            return Evaluation.INCLUDE_AND_CONTINUE;

        }
    };


    public static PathEvaluator all() {
        return ALL;
    }

    private static synchronized void populateHASkipClasses() {
        if (haSkipClassesLabels == null) {
            haSkipClassesLabels = new ArrayList<>();  
            // Each skipped class becomes a label named by its simple name, so matching depends on
            // node labels using those names.
            for (final Class<?> cls : HaNeo4jToSqliteExporter.getSkipExportConfigEntityClassesImpl()) {
                haSkipClassesLabels.add(new Label() {
                    @Override
                    public String name() {
                        return cls.getSimpleName();
                    }
                });
            }
        }

    }
}
