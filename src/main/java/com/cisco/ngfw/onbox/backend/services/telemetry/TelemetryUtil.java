/*
 * Counts graph relationships for telemetry by formatting Cypher text and running it through
 * NgfwTemplate, each method returning a single count. The source node label comes from
 * Neo4jLabelsProvider, the destination label is the destination class's simple name, and the
 * counted expression is either a CypherClause display name or a destination property.
 */
package com.cisco.ngfw.onbox.backend.services.telemetry;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TelemetryUtil {

    private static Logger logger = LoggerFactory.getLogger(TelemetryUtil.class);

    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;

    @Autowired
    private NgfwTemplate template;

    /**
     * Counts the given clause over relationships from sources of srcType in the given state
     * to non-deleted destinations of destType.
     *
     * @param srcType
     * @param destType
     * @param objectState
     * @param srcORdest - the clause whose matches are counted, e.g. CypherClause.DESTINATION or CypherClause.DISTINCT_DEST
     */
    public Long getDeployedUsageByType(Class srcType, Class destType,
                                       ObjectState objectState, CypherClause srcORdest) {

        // Each matching source-to-destination path is a separate row that the clause is counted
        // over; destinations targeted by a DELETE predecessor relation are left out.
        String queryFmt = "MATCH (src:%s) --> (dest:%s) " +
                "WHERE src.objectState='%s' " +
                "AND (NOT (dest)<- [:PREDECESSOR {action:'DELETE'}] - ()) " +
                "RETURN COUNT (%s) AS c";

        String query = String.format(queryFmt,
                neo4jLabelsProvider.getRelevantLabelsAsString(srcType),
                destType.getSimpleName(),
                objectState,
                srcORdest.displayName());

        // getOnlyElement expects the single aggregate row; a null count becomes 0.
        Long count = Iterables.getOnlyElement(template.query(Long.class, query, Collections.emptyMap()));
        return Objects.isNull(count) ? 0 : count;
    }

    public Long getIncommingDestinationRelationToSource(Class srcType, Class destType,
                                                        ObjectState objectState, CypherClause srcORdest) {

        // Matches destinations that point at a source and themselves have at least one outgoing
        // relationship; each outgoing relationship of a destination yields its own row before
        // counting.
        String queryFmt = "MATCH (src:%s) <--(dest:%s)-[x]->(m) " +
                "WHERE src.objectState='%s' " +
                "AND (NOT (dest)<- [:PREDECESSOR {action:'DELETE'}] - ()) " +
                "RETURN DISTINCT COUNT (%s) As c";

        String query = String.format(queryFmt,
                neo4jLabelsProvider.getRelevantLabelsAsString(srcType),
                destType.getSimpleName(),
                objectState,
                srcORdest.displayName());

        Long count = Iterables.getOnlyElement(template.query(Long.class, query, Collections.emptyMap()));
        return Objects.isNull(count) ? 0 : count;
    }

    public Long getUniqueCountByDestinationProperty(Class srcType, Class destType, ObjectState objectState, String property) {
        // Here the DELETE-predecessor filter applies to the source, not the destination. Counting
        // distinct values of the given destination property counts entries that share a value
        // once; for example, three user entries named a, a and b give 2.
        String queryFmt = "MATCH (src:%s) --> (dest:%s) " +
                "WHERE src.objectState='%s' " +
                "AND (NOT (src)<- [:PREDECESSOR {action:'DELETE'}] - ()) " +
                "RETURN COUNT (DISTINCT dest.%s) as c";

        String query = String.format(queryFmt,
                neo4jLabelsProvider.getRelevantLabelsAsString(srcType),
                destType.getSimpleName(),
                objectState,
                property);

        Long count = Iterables.getOnlyElement(template.query(Long.class, query, Collections.emptyMap()));
        return Objects.isNull(count) ? 0 : count;
    }
}
