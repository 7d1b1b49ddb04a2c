/*
 * Keeps an optional in-memory map from intrusion rule uuid to Neo4j node ID, so a lookup does not
 * need its own query for each rule. initCache loads the map once, clearCache drops it, and
 * getRuleNodeIdByUuid reads the map when it is loaded or falls back to a single-node query when it
 * is not.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntrusionRuleUuidToIdCache {

    private static Logger logger = LoggerFactory.getLogger(IntrusionRuleUuidToIdCache.class);

    @Autowired
    protected NgfwTemplate ngfwTemplate;

    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;

    private Map<String, Long> uuidToObjectIdCache;

    final static String UUID_TO_RULE_QUERY = "match (r:%s) return r.uuid as u, ID(r) as i";
    private final static String getRuleByUuidQueryFmt = "MATCH (n:%s {uuid: {ruleUuid}}) RETURN ID(n)";

    /**
     * Loads the uuid-to-node-ID map for every rule node and does nothing if it is already loaded,
     * so the map is only rebuilt after clearCache. When two nodes share a uuid, the node read last
     * wins.
     */
    public synchronized void initCache() {

        if (uuidToObjectIdCache != null) {
            return;
        }

        logger.info("Initializing cache...");

        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);
        String query = String.format(UUID_TO_RULE_QUERY, queryLabels);

        Iterable<Map<String, Object>> resultSet = ngfwTemplate.query(query, Collections.emptyMap()).queryResults();

        uuidToObjectIdCache = new HashMap<>();
        for (Map<String, Object> queryValue : resultSet) {
            String uuid = (String) queryValue.get("u");
            uuidToObjectIdCache.put(uuid, ((Long) queryValue.get("i")));
        }

        logger.info("Cache initialized");
    }

    /**
     * Setting the field back to null, not just emptying it, sends later lookups back to the
     * database.
     */
    public synchronized void clearCache() {
        if (uuidToObjectIdCache != null) {
            uuidToObjectIdCache.clear();
            uuidToObjectIdCache = null;
            logger.info("Cache cleared");
        }
    }

    /**
     * With the cache loaded, an unknown uuid logs an error and returns null without querying the
     * database. Without the cache, the query returns the matching node's ID, null when none
     * matches, and Guava throws IllegalArgumentException if several match.
     */
    public Long getRuleNodeIdByUuid(String uuid) {
        if (uuidToObjectIdCache != null) {
            Long ruleID = uuidToObjectIdCache.get(uuid);
            if (null != ruleID) {
                return ruleID;
            }

            logger.error("This uuid " + uuid + " does not have a NodeID in DB");
            return null;
        }

        logger.info("Cache not initialized. Querying from DB...");

        Map<String, Object> parameterMap = Collections.singletonMap("ruleUuid", uuid);
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);
        String query = String.format(getRuleByUuidQueryFmt, queryLabels);

        return Iterables.getOnlyElement(ngfwTemplate.query(Long.class, query, parameterMap), null);
    }
}
