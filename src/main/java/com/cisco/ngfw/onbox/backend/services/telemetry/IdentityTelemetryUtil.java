/*
 * Runs Cypher queries through NgfwTemplate to derive identity telemetry figures: counts of local
 * users for a service type, per-source user-reference statistics, and rule counts grouped by
 * action. Each method formats a query from the source type's labels from Neo4jLabelsProvider, the
 * object state and a type- or clause-specific value, then reduces the returned rows in Java.
 */
package com.cisco.ngfw.onbox.backend.services.telemetry;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.models.AuthAction;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Streams;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IdentityTelemetryUtil {

    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;

    @Autowired
    private NgfwTemplate template;

    public Long getLocalUserCountByUserServiceType(Class srcType, String userServiceType, ObjectState objectState) {
        String queryFmt = "MATCH (src:%s) WHERE (src.objectState = '%s') AND ('%s' IN src.userServiceTypes) RETURN COUNT(DISTINCT src) as c";

        String query = String.format(queryFmt,
                neo4jLabelsProvider.getRelevantLabelsAsString(srcType),
                objectState,
                userServiceType);

        // getOnlyElement requires the query to return exactly one row, which an ungrouped COUNT
        // gives; a null count is reported as 0.
        Long count = Iterables.getOnlyElement(template.query(Long.class, query, Collections.emptyMap()));
        return Objects.isNull(count) ? 0 : count;
    }

    // Average, maximum and minimum number of users referenced per non-deleted source.
    public HashMap<String, Object> buildMaxMinAvg(Class srcType, ObjectState objectState) {
        // Returns one row per source that is not the target of a DELETE predecessor relation, with
        // cnt the number of USERS relations from it; sources with no users produce no row.
        String queryFmt = "MATCH (user) <-[:USERS]- (src:%s) WHERE (src.objectState = '%s') AND (NOT (src)<- [:PREDECESSOR {action:'DELETE'}] - ()) RETURN DISTINCT src, count(user) as cnt";

        String query = String.format(queryFmt,
                neo4jLabelsProvider.getRelevantLabelsAsString(srcType),
                objectState);

        List<Map<String, Object>> results = Lists.newArrayList(template.query(query, Collections.EMPTY_MAP));

        LinkedHashMap<String, Object> stats = new LinkedHashMap<>();

        double averageNumber = 0;
        double minimumNumber = 0;
        double maximumNumber = 0;

        long total = 0, min = 0, max = 0;
        for (Map<String, Object> result : results) {
            long count = (long) result.get("cnt");
            total += count;

            // min == 0 marks min as unset, so the first row seeds it; cnt is at least 1 because
            // each row needs a matched user. For counts 3, 1 and 5: total 9, min 1, max 5, avg
            // 3.0.
            if (count < min || min == 0) {
                min = count;
            }
            if (count > max) {
                max = count;
            }
        }

        // No rows leaves every statistic at 0.0.
        averageNumber = (results.size() > 0) ? (double) total / results.size() : 0.0;
        minimumNumber = min;
        maximumNumber = max;

        stats.put("avg", averageNumber);
        stats.put("max", maximumNumber);
        stats.put("min", minimumNumber);
        return stats;
    }

    public Map<AuthAction, Long> getIdentityRuleMap(Class srcType,
                                                    ObjectState objectState,
                                                    CypherClause cypherClause) {

        // The RETURN expression comes from cypherClause.displayName(), and each returned value is
        // mapped to an IdentityRule.
        String queryFmt = "MATCH (src:%s) " +
                "WHERE src.objectState='%s' " +
                "AND (NOT (src)<- [:PREDECESSOR {action:'DELETE'}] - ()) " +
                "RETURN %s";

        String query = String.format(queryFmt,
                neo4jLabelsProvider.getRelevantLabelsAsString(srcType),
                objectState,
                cypherClause.displayName());

        Iterable<IdentityRule> groups = template.query(IdentityRule.class, query, Collections.emptyMap());

        // Counts rules per AuthAction; actions with no matching rule get no key, and an empty
        // result gives an empty map.
        Map<AuthAction, Long> rulesCountByAction = Streams.stream(groups)
                .collect(Collectors.groupingBy(rule -> rule.getAction(), Collectors.counting()));

        return rulesCountByAction;
    }
}
