/*
 * Runs two Cypher graph queries that find deprecated applications an access rule reaches, and
 * merges their rows into one map keyed by access rule name. One query finds applications listed
 * directly in the rule's embedded app filter. The other finds them through an application filter
 * inside that embedded filter. Both skip access rules that have an outgoing PREDECESSOR edge with
 * action DEL or any incoming PREDECESSOR edge, and the second query also skips application filters
 * in that state. fetchResults mutates the map it is given, so the second pass adds to sets the
 * first pass created.
 */
package com.cisco.ngfw.onbox.backend.repositories.neo4j.queries;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.neo4j.ogm.model.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class Neo4jAccessRuleRepositoryImpl implements Neo4jAccessRuleRepository {
    private final NgfwTemplate template;

    @Autowired
    public Neo4jAccessRuleRepositoryImpl(final NgfwTemplate template) {
        this.template = template;
    }

    /**
     * Returns the deprecated application which are directly or indirectly
     * referenced in a access-rule
     * @return Map of access-rule and deprecated applications
     */
    @Override
    @Transactional(readOnly = true)
    public Map<String, Set<String>> getDeprecatedApplications() {
        // Get all the deprecated applications which are directly or indirectly
        // referenced in a access-rule. The referencing filters and access rules
        // must not be deleted or be the predecessor of a pending change
        final Result result = template.query(getDeprecatedRulesFromApplicationFilterQuery(), new HashMap<>());
        // Both fetchResults calls fill this one map, so a rule found by both queries keeps a
        // single set holding applications from both.
        final Map<String, Set<String>> deprecatedApplicationsMap = new HashMap<>();

        fetchResults(result, deprecatedApplicationsMap);

        final Result resultFromEmbeddedApp = template.query(getDeprecatedRulesFromEmbeddedAppQuery(), new HashMap<>());
        fetchResults(resultFromEmbeddedApp, deprecatedApplicationsMap);
        return deprecatedApplicationsMap;
    }

    /**
     * The match is direct: a deprecated application sits in the rule's embedded filter, so only
     * the access rule's PREDECESSOR edges are checked.
     */
    protected String getDeprecatedRulesFromEmbeddedAppQuery() {
        //@formatter:off
        final String query =
                "MATCH (application:Application {deprecated: true})"
                        + "<-[:APPLICATIONS]-(embedded:EmbeddedAppFilter)"
                        + "<-[:EMBEDDED_APP_FILTER]-(accessRule:AccessRule) "
                        + "WHERE NOT (accessRule)-[:PREDECESSOR {action:'DEL'}]->() "
                        + "AND NOT ()-[:PREDECESSOR]->(accessRule) "
                        + "RETURN application.name AS applicationName, accessRule.name AS accessRuleName";
        //@formatter:on
        return query;
    }

    /**
     * Adds an ApplicationFilter hop between the embedded filter and the application, and applies
     * the same PREDECESSOR exclusions to that filter node as to the rule.
     */
    protected String getDeprecatedRulesFromApplicationFilterQuery() {
        //@formatter:off
        final String query =
                "MATCH (application:Application {deprecated: true})"
                        + "<-[:APPLICATIONS]-(applicationFilter:ApplicationFilter)"
                        + "<-[:APPLICATION_FILTERS]-(embedded:EmbeddedAppFilter)"
                        + "<-[:EMBEDDED_APP_FILTER]-(accessRule:AccessRule) "
                        + "WHERE NOT (applicationFilter)-[:PREDECESSOR {action:'DEL'}]->() "
                        + "AND NOT ()-[:PREDECESSOR]->(applicationFilter) "
                        + "AND NOT (accessRule)-[:PREDECESSOR {action:'DEL'}]->() "
                        + "AND NOT ()-[:PREDECESSOR]->(accessRule) "
                        + "RETURN application.name AS applicationName, accessRule.name AS accessRuleName";
        //@formatter:on
        return query;
    }

    protected void fetchResults(final Result result, final Map<String, Set<String>> deprecatedApplicationsMap) {
        result.queryResults().forEach(queryHandler -> {
            final String applicationName = (String) queryHandler.get("applicationName");
            final String accessRuleName = (String) queryHandler.get("accessRuleName");

            // For rows (B, R1), (A, R1), (C, R2) the first R1 row creates a set and the second
            // adds to it, giving R1 -> {A, B} and R2 -> {C}.
            if(deprecatedApplicationsMap.containsKey(accessRuleName)) {
                deprecatedApplicationsMap.get(accessRuleName).add(applicationName);
            } else {
                // A TreeSet sorts names and drops repeats, so an application reached through two
                // filters, or by both queries, is listed once.
                final Set<String> deprecatedApplicationsSet = new TreeSet<>();

                deprecatedApplicationsSet.add(applicationName);
                deprecatedApplicationsMap.put(accessRuleName, deprecatedApplicationsSet);
            }
        });
    }
}
