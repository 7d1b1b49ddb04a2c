/*
 * Maps an IntrusionRule uuid to its graph node id, either from an in-memory map or by a query per
 * lookup. A caller loads the map with initCache, resolves uuids with getRuleNodeIdByUuid, and
 * releases the map with clearCache. While the map is not loaded, every lookup runs its own
 * single-node query. initCache and clearCache synchronize on the instance.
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

/**
 * A cache for rule uuid to Id mapping.
 *
 */
@Component
public class IntrusionRuleUuidToIdCache {

    private static final Logger logger = LoggerFactory.getLogger(IntrusionRuleUuidToIdCache.class);

    /**
     * Aliases u and i are read back when initCache fills the map.
     */
    private static final String UUID_TO_RULE_QUERY = "match (r:%s) return r.uuid as u, ID(r) as i";

    /**
     * Null means not loaded, which is kept distinct from an empty map loaded when no rules exist.
     */
    private Map<String, Long> uuidToObjectIdCache;

    private final NgfwTemplate ngfwTemplate;

    private final Neo4jLabelsProvider neo4jLabelsProvider;

    @Autowired
    public IntrusionRuleUuidToIdCache(Neo4jLabelsProvider neo4jLabelsProvider, NgfwTemplate ngfwTemplate) {
        this.ngfwTemplate = ngfwTemplate;
        this.neo4jLabelsProvider = neo4jLabelsProvider;
        this.uuidToObjectIdCache = null;
    }

    /**
     * Cache the mapping path for rule uuid to DB object id.
     * A cache is warmed up the first time when it is called.
     * The calling needs to guarantee to call clearCache() after it is done using the cache.
     */
    public synchronized void initCache() {
        // A second call while the map is loaded does not requery. To reload, clearCache must run
        // first.
        if (uuidToObjectIdCache != null) {
            return;
        }

        logger.info("Initializing cache...");

        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);
        final String query = String.format(UUID_TO_RULE_QUERY, queryLabels);
        Iterable<Map<String, Object>> resultSet = ngfwTemplate.query(query, Collections.EMPTY_MAP).queryResults();
        uuidToObjectIdCache = new HashMap<>();
        for (Map<String, Object> queryValue : resultSet) {
            String uuid = (String) queryValue.get("u");
            // If two rules share a uuid, the row read later wins.
            uuidToObjectIdCache.put(uuid, (Long)queryValue.get("i"));
        }
        logger.info("Cache initialized");
    }

    public synchronized void clearCache() {
        if (uuidToObjectIdCache != null) {
            uuidToObjectIdCache.clear();
            // Setting the field back to null makes later lookups use the per-call database query
            // again.
            uuidToObjectIdCache = null;
            logger.info("Cache cleared");
        }
    }

    public Long getRuleNodeIdByUuid(String uuid) {
        // While loaded, a uuid not in the map is logged as an error and null is returned. No
        // database fallback is tried.
        if (uuidToObjectIdCache != null) {
            Long ruleID = uuidToObjectIdCache.get(uuid);
            if (null != ruleID) {
                return ruleID;
            }
            logger.error("This uuid " + uuid + " does not have a NodeID in DB");
            return null;
        } else {
            logger.info("Cache not initialized. Querying from DB...");
            Map<String, Object> parameterMap = Collections.singletonMap("ruleUuid", uuid);
            String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);
            final String query = String.format(getRuleByUuidQueryFmt, queryLabels);
            // Returns null when no node has the uuid and throws IllegalArgumentException when more
            // than one does.
            return Iterables.getOnlyElement(ngfwTemplate.query(Long.class, query, parameterMap), null);
        }
    }

    private static final String getRuleByUuidQueryFmt = "MATCH (n:%s {uuid: {ruleUuid}}) RETURN ID(n)";

}
