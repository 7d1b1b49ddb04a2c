package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.relations.IntrusionRuleRelation;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository class to handle neo4j queries involving intrusion policy persistence
 *
 */
@Component
public class SRUIntrusionPolicyRepository {

    private static Logger logger = LoggerFactory.getLogger(SRUIntrusionPolicyRepository.class);

    @Autowired
    SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository;

    @Autowired
    protected NgfwTemplate template;

    @Autowired
    IntrusionRuleUuidToIdCache intrusionRuleUuidToIdCache;

    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;

    private static final String deleteRelationQryFmt = "MATCH (n:%s {uuid: {policyUuid}})-[r:INTRUSION_RULE_RELATION]->(m:%s)"
            + " WHERE ID(m) IN {nodeIds} DELETE r";

    private static final String getSruPolicyAdvancedConfig = "MATCH (p:%s) WHERE ID(p)={policyNodeId} RETURN p.advancedConfig as a";

    static final String GET_RULE_META_DATA_BY_GID_SID_QUERY = "MATCH (b:SRUIntrusionPolicy)-[d:INTRUSION_RULE_RELATION]->(r) "
            + "WHERE ID(b) = {sruPolicyNodeID} "
            + "RETURN r.uuid as uuid, r.sid as sid, r.gid as gid";

    /**
     * saves intrusionPolicy entity and returns reference
     *
     * @param policy - sruIntrusionPolicy object
     * @param param Repository option to customize repository methods
     * @return - created entity
     */
    @Transactional
    public SRUIntrusionPolicy create(@NotNull SRUIntrusionPolicy policy, @NotNull RepositoryParam<?> param) {
        return systemDefinedConfigEntityRepository.create(SRUIntrusionPolicy.class, policy, param);
    }

    /**
     * updates intrusionPolicy entity and returns reference
     *
     * @param policy - sruIntrusionPolicy object
     * @param param Repository option to customize repository methods
     * @return - updated entity
     */
    @Transactional
    public SRUIntrusionPolicy update(@NotNull SRUIntrusionPolicy policy, @NotNull RepositoryParam<?> param) {
        // keep the rule relations aside while the policy itself is updated
        Set<IntrusionRuleRelation> ruleRelations = policy.getRules();
        // The rule relations are detached before the generic update so that call persists only the
        // policy's own fields; they are reattached to the returned entity afterwards, so the
        // caller still sees them even though they were not written here.
        policy.setRules(null);

        SRUIntrusionPolicy updatedPolicy = systemDefinedConfigEntityRepository.update(SRUIntrusionPolicy.class, policy, param);

        // fill in the rules relationships
        updatedPolicy.setRules(ruleRelations);

        return updatedPolicy;
    }

    /**
     * retrieve intrusion policy by uuid
     *
     * @param uuid - intrusionPolicy entity uuid
     * @param param Repository option to customize repository methods
     */
    @Transactional(readOnly = true)
    public SRUIntrusionPolicy getObjectByUuid(@NotEmpty String uuid, @NotNull RepositoryParam<?> param) {
        return systemDefinedConfigEntityRepository.getObjectByUuid(SRUIntrusionPolicy.class, uuid, param);
    }

    /**
     * retrieve intrusion policy by name
     *
     * @param name - intrusionPolicy entity name
     * @param param Repository option to customize repository methods
     */
    @Transactional(readOnly = true)
    public SRUIntrusionPolicy getObjectByName(@NotEmpty String name, @NotNull RepositoryParam<?> param) {
        return systemDefinedConfigEntityRepository.getObjectByName(SRUIntrusionPolicy.class, name, param);
    }

    /**
     * retrieve intrusion policy by node id
     *
     * @param objId - node Id
     * @param param Repository option to customize repository methods
     */
    @Transactional(readOnly = true)
    public SRUIntrusionPolicy getObjectById(@NotEmpty Long objId, @NotNull RepositoryParam<?> param) {
        return systemDefinedConfigEntityRepository.getObjectById(SRUIntrusionPolicy.class, objId, param);
    }

    /**
     * batch create IntrusionRuleRelation entities
     *
     * @param sruPolicy SRUIntrusionPolicy object
     * @param ruleConfigMap A map containing ruleUuid, ruleState
     * @param param Repository option to customize repository methods
     */
    @Transactional
    public Set<IntrusionRuleRelation> createRuleRelations(@NotNull SRUIntrusionPolicy sruPolicy, @NotNull Map<String,
            IntrusionRuleState> ruleConfigMap, @NotNull RepositoryParam<?> param) {

        Set<IntrusionRuleRelation> relations = new HashSet<>();
        long sruNodeId = sruPolicy.getNodeId();

        // Entries whose rule uuid is not in the cache are logged and skipped rather than failing
        // the batch, so the returned set can be smaller than the map; an empty map yields an empty
        // set.
        for (String ruleUuid : ruleConfigMap.keySet()) {
            Long cachedRuleId = intrusionRuleUuidToIdCache.getRuleNodeIdByUuid(ruleUuid);

            if (cachedRuleId == null) {
                logger.error("Unable to find rule referenced from policy with uuid " + ruleUuid);
                continue;
            }
            IntrusionRuleState state = ruleConfigMap.get(ruleUuid);
            // Each relation is created by its own query, so a map of n rules issues n round trips.
            relations.add(createIntrusionRuleRelation(sruNodeId, cachedRuleId, state));
        }

        return relations;
    }

    /**
     * create relationship between SRUIntrusionPolicy entity and IntrusionRule entity
     *
     * @param sruPolicyId node id of the SRUIntrusionPolicy neo4j entity
     * @param intrusionRuleId node id of the intrusionRule neo4j entity
     * @param state Rule's runtime state
     */
    private IntrusionRuleRelation createIntrusionRuleRelation(Long sruPolicyId, Long intrusionRuleId, IntrusionRuleState state) {

        // The apoc call builds the relationship from a property map, so the rule state lands as a
        // "ruleState" property on the new edge; the two %s slots take the label strings from the
        // labels provider.
        String queryFormatStr = "MATCH (f:%s), (i:%s) WHERE ID(f)={sruPolicyId} AND ID(i)={irRuleId} "
                + "CALL apoc.create.relationship(f, 'INTRUSION_RULE_RELATION', {relMap}, i) YIELD rel "
                + "RETURN rel, f, i ";

        String sruBitLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
        String irRuleLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);

        String query = String.format(queryFormatStr, sruBitLabels, irRuleLabels);

        Map<String, Object> relPropertyMap = Collections.singletonMap("ruleState", state);

        Map<String, Object> paramMap = new HashMap<>(3);
        paramMap.put("sruPolicyId", sruPolicyId);
        paramMap.put("irRuleId", intrusionRuleId);
        paramMap.put("relMap", relPropertyMap);

        Result result = template.query(query, paramMap);
        // The session is cleared after every single-relation query, so entities loaded earlier are
        // no longer tracked by it once this returns.
        template.clear();

        // No row means one of the two node ids did not match, which is treated as a hard failure
        // rather than a skip.
        if (null != result && result.iterator().hasNext()) {
            Map<?, ?> tempMap = result.iterator().next();
            return (IntrusionRuleRelation) tempMap.get("rel");
        }

        logger.error("Failed to create IntrusionRuleRelation");
        throw new ApplicationException("VAL.sruUpdateError_");
    }

    /**
     * Updates a list of rule states
     *
     * @param sruPolicy Sru Intrusion policy
     * @param ruleConfigMap A map containing rule, ruleState
     * @param param Repository option to customize repository methods
     */
    @Transactional
    public List<IntrusionRuleRelation> updateRuleRelations(@NotNull SRUIntrusionPolicy sruPolicy,
            @NotNull Map<IntrusionRule, IntrusionRuleState> ruleConfigMap, @NotNull RepositoryParam<?> param) {

        logger.info("Updating intrusion rule states");
        String updateRuleStateQuery = "MATCH (a:SRUIntrusionPolicy) -[b:INTRUSION_RULE_RELATION]-> (c:IntrusionRule) " +
                "WHERE ID(a)={policyId} AND ID(c)={ruleId} SET b.ruleState = {newState} " +
                "RETURN a,b,c";
        // The same parameter map is reused across iterations; only "ruleId" and "newState" are
        // overwritten each pass while "policyId" stays fixed.
        Map<String, Object> parameterMap = new HashMap<>(2);
        parameterMap.put("policyId", sruPolicy.getNodeId());
        List<IntrusionRuleRelation> intrusionRuleRelations = new ArrayList<>(ruleConfigMap.size());
        // These relation ids are collected but never returned or read.
        List<Long> irRelationNodeIds = new ArrayList<>(ruleConfigMap.size());

        for (IntrusionRule currentRule : ruleConfigMap.keySet()) {
            IntrusionRuleState newState = ruleConfigMap.get(currentRule);
            parameterMap.put("newState", newState);
            parameterMap.put("ruleId", currentRule.getNodeId());

            // getOnlyElement returns null on an empty result but throws if the query yields more
            // than one row, so duplicate edges between the same policy and rule make this fail.
            Map<String, Object> resultSet = Iterables.getOnlyElement(template.query(updateRuleStateQuery, parameterMap), null);
            if (null != resultSet && null != resultSet.get("b")) {
                IntrusionRuleRelation ruleRelation = (IntrusionRuleRelation) resultSet.get("b");
                irRelationNodeIds.add(ruleRelation.getObjId());
                intrusionRuleRelations.add(ruleRelation);
            } else {
                logger.error("No relation between " + sruPolicy.toString() + " and " + currentRule.toString());
                // Unlike createRuleRelations, a missing relation aborts the whole update; under
                // the transaction, states already set in this call are meant to roll back with it.
                throw new ApplicationException("VAL.sruUpdateError_");
            }

        }
        return intrusionRuleRelations;
    }

    @Transactional
    public void deleteRuleRelations(@NotNull SRUIntrusionPolicy sruPolicy,
            @NotNull List<IntrusionRule> rules, @NotNull RepositoryParam<?> param) {

        // Only node ids are sent, so rules in the list that are not linked to the policy are
        // simply not matched; an empty list deletes nothing.
        List<Long> ruleIds = new ArrayList<>();
        rules.stream().forEach(intrusionRule -> {
            ruleIds.add(intrusionRule.getNodeId());
        });

        Map<String, Object> parameterMap = new HashMap<>(2);
        parameterMap.put("policyUuid", sruPolicy.getUuid());
        parameterMap.put("nodeIds", ruleIds);

        String sruIntrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
        String intrusionRuleLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);

        // The policy is matched by uuid here, while the other queries in this class match it by
        // node id.
        String query = String.format(deleteRelationQryFmt, sruIntrusionPolicyLabels, intrusionRuleLabels);


        Result result = template.query(query, parameterMap);

        logger.debug("Deleted " + result.queryStatistics().getRelationshipsDeleted() +
                " IntrusionRuleRelation instances");
    }

    @Transactional(readOnly = true)
    public String getSruPolicyAdvancedConfig(Long policyNodeId, RepositoryParam<?> param) {
        // Double-brace initialisation creates an anonymous HashMap subclass holding the single
        // parameter.
        Map<String, Object> parameterMap = new HashMap<String, Object>(1) {
            {
                put("policyNodeId", policyNodeId);
            }
        };

        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
        String query = String.format(getSruPolicyAdvancedConfig, queryLabels);
        // Returns null when no policy node has that id; more than one row would throw.
        return Iterables.getOnlyElement(template.query(String.class, query, parameterMap), null);
    }

    /**
     * Returns all the rules of a intrusion policy.
     *
     * @param sruPolicyNodeID SRUIntrusionPolicy nodeId
     *
     * @return map of "gid:sid" to rule uuid for the rules of the specified policy
     */
    @Transactional(readOnly = true)
    public Map<String, String> getRulesofAPolicy(@NotNull Long sruPolicyNodeID) {
        // This query uses the fixed label SRUIntrusionPolicy and no label on the rule, unlike the
        // formatted queries that take labels from the provider.
        Result resultSet = template.query(GET_RULE_META_DATA_BY_GID_SID_QUERY, ImmutableMap.of(
                "sruPolicyNodeID", sruPolicyNodeID));
        Map<String, String> rules = new HashMap<>();
        if (resultSet != null) {
            for (Map<String, Object> ruleEntry : resultSet) {
                try {
                    // Keys take the form "gid:sid", e.g. gid 1 and sid 2000 give "1:2000"; gid and
                    // sid are read as Number and truncated to int, and a later row with the same
                    // pair overwrites the earlier uuid.
                    rules.put(String.format("%s:%s", ((Number) ruleEntry.get("gid")).intValue(),
                                    ((Number) ruleEntry.get("sid")).intValue()),
                            (String) ruleEntry.get("uuid"));
                } catch (ClassCastException e) {
                    logger.error("could not fetch rule ", e);
                }
            }
        } else {
            logger.warn("resultset is null");
        }
        logger.info(String.format("returning list of rules of size: %d for policy: %s", rules.size(), Long.toString(sruPolicyNodeID)));
        return rules;
    }
}
