/*
 * Reads and writes intrusion policies and their rules in a Neo4j graph. A custom IntrusionPolicy
 * node points to a base SRUIntrusionPolicy node, which reaches every rule through an
 * INTRUSION_RULE_RELATION edge that carries the rule's default state. An edge of the same type
 * from the custom policy to a rule carries an override state. The read methods run Cypher
 * templates, with node labels filled in from Neo4jLabelsProvider, and merge both edges into each
 * rule's default and override state. updateRules adds, changes or removes override edges. Every
 * public method is transactional and holds the repository read or write lock, and several queries
 * skip policy nodes that have an incoming PREDECESSOR edge.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterProcessorFactory;
import com.cisco.ngfw.onbox.backend.repositories.filters.IntrusionRuleFilterProcessor;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.models.IntrusionRuleMetaData;
import com.cisco.ngfw.onbox.models.sru.models.AbstractIntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.relations.IntrusionRuleRelation;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.IntrusionPolicyUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.joda.time.DateTime;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Intrusion Policy Repository
 */

@Component
public class IntrusionPolicyRepository {

    private static Logger logger = LoggerFactory.getLogger(IntrusionPolicyRepository.class);

    /**
     * Sentinel for "no skip". Callers pass these values through to the query helpers, and
     * getDbRuleWithRelation turns NO_LIMIT into Long.MAX_VALUE.
     */
    public static final long NO_SKIP = -1L;
    public static final long NO_LIMIT = -1L;
    /**
     * A null sort collection means the default ordering of the underlying repository or query is
     * kept.
     */
    public static final Collection<String> NO_SORT = null;
    /**
     * Name of a policy that getAll hides from its listing.
     */
    public static final String NO_RULES_ACTIVE = "No Rules Active";

    /**
     * Cypher parameter names: the base (SRU) policy node id and the custom policy node id. They
     * are used as both map keys and {placeholders}, so the two must stay equal.
     */
    private static final String SRUIntrusionPolicyNodeID = "basePolicyNodeId";
    private static final String IntrusionPolicyNodeID = "policyNodeId";
    /**
     * String flags stored in the policy's uptodate property; create and update set it to FALSE.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";


    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected NgfwTemplate template;

    @Autowired
    SRUQueryHelper sruQueryHelper;

    @Autowired
    private FilterProcessorFactory filterProcessorFactory;

    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;

    @Autowired
    private NextDeploymentConfigurator deploymentConfigurator;

    /**
     * b is the base policy and d its default-state edge. The optional p/o pair is the override
     * edge from the custom policy, kept only when p has no incoming PREDECESSOR edge. Rows come
     * back sorted by gid, then sid.
     */
    private static final String GET_RULE_WITH_RELATION_QUERY = "MATCH (b:%s)-[d:INTRUSION_RULE_RELATION]->(n) " +
            "WHERE ID(b) = {" + SRUIntrusionPolicyNodeID + "} " +
            "OPTIONAL MATCH (p:%s)-[o:INTRUSION_RULE_RELATION]->(n) WHERE ID(p) = {" + IntrusionPolicyNodeID + "} AND (NOT (p)<-[:PREDECESSOR]-()) " +
            "RETURN b, n, d, p, o ORDER BY n.gid, n.sid LIMIT {limit}";
    /**
     * Opening of the filtered rule query. It has a single %s, so only the SRU labels are inserted,
     * and the WITH carries b, d, n forward so that filter clauses can be placed after it.
     */
    private static final String MATCH_RULE_WITH_RELATION_AND_CRITERIA_QUERY = "MATCH (b:%s)-[d:INTRUSION_RULE_RELATION]->(n) WHERE ID(b) = {basePolicyNodeId} WITH b,d,n ";
    /**
     * Appended after the filter's first part. It attaches the optional override edge o from a
     * policy with no predecessor, then passes every variable on for the filter's second part.
     */
    static final String MATCH_RULE_WITH_RELATION_AND_CRITERIA_QUERY_PART2 = " OPTIONAL MATCH (p:IntrusionPolicy)-[o:INTRUSION_RULE_RELATION]->(n) WHERE ID(p) = {policyNodeId} AND (NOT (p)<-[:PREDECESSOR]-()) WITH n, d, b, o, p ";
    /**
     * Match-only fragment over the base policy's rule edges, used for the total count when no
     * filter criteria apply.
     */
    private static final String GET_RULE_COUNT_QUERY = "MATCH (b:%s)-[d:INTRUSION_RULE_RELATION]->(n) WHERE ID(b) = {"+SRUIntrusionPolicyNodeID+"}";

    /**
     * Returns one row per base rule: the rule node id, its default state, the override state (null
     * when the custom policy has no edge to it) and its preprocessor dependency list. This query
     * has no PREDECESSOR condition.
     */
    private static final String GET_RULE_META_DATA = "MATCH (b:%s)-[d:INTRUSION_RULE_RELATION]->(r) WHERE ID(b) = {"+SRUIntrusionPolicyNodeID+"} "
            + "OPTIONAL MATCH (p:%s)-[ov:INTRUSION_RULE_RELATION]->(r) WHERE ID(p) = {"+IntrusionPolicyNodeID+"} "
            + "RETURN ID(r) AS i, d.ruleState AS d, ov.ruleState AS o, r.preProcessorDependencies AS p";

    /**
     * Note: GET_RULE_META_DATA_BY_UUID_QUERY uses the SRUIntrusionPolicy and IntrusionPolicy labels directly
     * instead of the labels provider.
     */
    static final String GET_RULE_META_DATA_BY_UUID_QUERY = "MATCH (b:SRUIntrusionPolicy)-[d:INTRUSION_RULE_RELATION]->(r) WHERE ID(b) = {"+SRUIntrusionPolicyNodeID+"} "
            + "OPTIONAL MATCH (p:IntrusionPolicy)-[ov:INTRUSION_RULE_RELATION]->(r) WHERE ID(p) = {"+IntrusionPolicyNodeID+"} AND (NOT (p)<-[:PREDECESSOR]-()) "
            + "RETURN r.uuid as u, d.ruleState as d, ov.ruleState as o";

    private static final String GET_SINGLE_RULE_WITH_RELATION_QUERY = "MATCH (b:%s)-[d:INTRUSION_RULE_RELATION]->(n:%s) " +
            "WHERE ID(b) = {" +  SRUIntrusionPolicyNodeID + "} AND n.uuid = {ruleUuid} " +
            "OPTIONAL MATCH (p:IntrusionPolicy)-[o:INTRUSION_RULE_RELATION]->(n) WHERE ID(p) = {" + IntrusionPolicyNodeID + "} AND (NOT (p)<-[:PREDECESSOR]-()) " +
            "RETURN b, p, n, d, o";

    private static final String GET_ASSOCIATED_INTRUSIONPOLICY_QUERY = "MATCH (s:%s)<-[r]-(p:%s) " +
            "WHERE s.uuid={defaultPolicy} AND (NOT (p)<-[:PREDECESSOR]-()) RETURN p,r,s";

    private static final String GET_ASSOCIATED_INTRUSIONPOLICY_UUID_QUERY = "MATCH (s:%s)<-[]-(p:%s) " +
            "WHERE s.uuid={defaultPolicy} AND (NOT (p)<-[:PREDECESSOR]-()) RETURN p.uuid AS u";

    /**
     * Maps every rule reached from a base policy, given by node id, to its default state.
     */
    static final String GET_ALL_RULE_UUID_DEFAULTSTATE_QUERY = "MATCH (s:SRUIntrusionPolicy)-[d:INTRUSION_RULE_RELATION]->(n) WHERE ID(s)={sruPolicyId} RETURN n.uuid as u, d.ruleState as d";

    private static final String GET_ALL_RULE_GIDSID_UUID_QUERY = "MATCH (n:IntrusionRule) RETURN n.sid AS s, n.gid AS g, n.uuid AS u";

    /**
     * The %s receives an OR-joined list of gid/sid conditions built in getRulesByGidSids.
     */
    private static final String GET_RULE_GIDSID_UUID_QUERY = "MATCH (n:IntrusionRule) WHERE %s RETURN n.sid AS s, n.gid AS g, n.uuid AS u";

    private static final String GET_ALL_OVRERIDES_FOR_POLICY_QUERY = "MATCH (n:IntrusionPolicy:IdEntity)-[d:INTRUSION_RULE_RELATION]->(m:IntrusionRule) WHERE n.uuid = {policyUuid} RETURN m.gid AS g, m.sid AS s, d.ruleState AS d";

    /**
     * x has no relationship type, so every edge from the policy to any IntrusionRule node is
     * deleted.
     */
    private static final String DELETE_ALL_OVERRIDES_FOR_POLICY_QUERY = "MATCH (n:IntrusionPolicy:IdEntity)-[x]->(m:IntrusionRule) WHERE n.uuid={policyUuid} DELETE x";

    /**
     * APOC periodic iterate detaches and deletes all rule, FlowBit and SRU policy nodes in batches
     * of 500. It yields one row with the batch count and the total, so 1200 nodes would give 3
     * batches and a total of 1200.
     */
    private static final String DELETE_RULES_SRU_FLOWBIT = "call apoc.periodic.iterate(\"MATCH (n) WHERE n:IntrusionRule OR n:FlowBit OR n:SRUIntrusionPolicy RETURN n\", \"DETACH DELETE n\", {batchSize:500})\n" +
            "YIELD batches, total RETURN batches, total";

    /**
     * Create an intrusion policy.
     *
     * @param policy
     * @param param
     * @return
     */
    @WriteLock(timeout = 21000)
    @Transactional
    public IntrusionPolicy create(@NotNull IntrusionPolicy policy, @NotNull RepositoryParam<?> param) {
        // Marks the new policy as changed now and not up to date before the generic create
        // persists it.
        policy.setLastChanged((DateTime.now()).getMillis());
        policy.setUptodate(FALSE);

        return configurationEntityRepository.create(IntrusionPolicy.class, policy, param);
    }

    /**
     * Delete an intrusion policy. Not supported; always throws.
     *
     * @param uuid
     * @param param
     * @return
     */
    @WriteLock(timeout = 21000)
    @Transactional
    public IntrusionPolicy delete(@NotNull String uuid, @NotNull RepositoryParam<?> param) {
        // Logs the call, then always throws, so no policy is ever removed through this method.
        logger.error("Deletion of a Intrusion Policy is not supported in snort 2");
        throw new UnsupportedOperationException();
    }

    /**
     * Get all intrusion policies, not considering skip/limit, using default sort
     *
     * @param param
     * @return
     */
    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public EntityList<IntrusionPolicy> getAll(@NotNull RepositoryParam<?> param) {
        // NO_SORT, and -1 for both skip and limit, request an unsorted, unpaged listing.
        return getAll(NO_SORT, -1L, -1L, param);
    }

    /**
     * Get all intrusion policies
     *
     * @param sortBy      fields to sort by
     * @param skip
     * @param limit
     * @param param
     * @return
     */
    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public EntityList<IntrusionPolicy> getAll(@NotNull Collection<String> sortBy,
                                              @NotNull Long skip,
                                              @NotNull Long limit,
                                              @NotNull RepositoryParam<?> param) {

        // The generic repository applies sorting and paging; the reported count comes from it and
        // is adjusted below.
        EntityList<IntrusionPolicy> intrusionPolicies = configurationEntityRepository.getAll(IntrusionPolicy.class,
                sortBy, skip, limit, param);

        //remove any entry that has the name of No Rules Active from the list.
        Iterator<IntrusionPolicy> policyIterator = intrusionPolicies.getEntities().iterator();
        while (policyIterator.hasNext()) {
            IntrusionPolicy candidatePolicy = policyIterator.next();
            // Only the first policy with this name is removed. The loop stops after one match and
            // lowers the reported count by one to keep it in line with the list. If no such policy
            // is on the page, the list and count are left unchanged.
            if (NO_RULES_ACTIVE.equals(candidatePolicy.getName())) {
                policyIterator.remove();
                //reduce the size of the list
                intrusionPolicies.setCount(intrusionPolicies.getCount()-1);
                break;
            }
        }

        return intrusionPolicies;
    }

    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public IntrusionPolicy getObjectByUuid(@NotNull String uuid, @NotNull RepositoryParam<?> param) {
        IntrusionPolicy policy = configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, uuid, param);
        return policy;
    }

    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public IntrusionPolicy getObjectByName(@NotEmpty String name, @NotNull RepositoryParam<?> param) {

        IntrusionPolicy policy = configurationEntityRepository.getObjectByName(IntrusionPolicy.class, name, param);
        return policy;
    }

    /**
     * Get rules with their default and current state given an intrusion policy.
     * Note that the order of the returned rules is defined by the "*ORDER BY*" in the GET_RULE_WITH_RELATION_QUERY, which
     * is hard-coded.
     *
     * @param policy
     * @param param
     * @return
     */
    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public EntityList<IntrusionRule> getAllRules(@NotNull IntrusionPolicy policy, @NotNull RepositoryParam<?> param)
    {
        // Both node ids come from the policy, and its SRU base policy must be set or this
        // dereference fails. The result is every rule of the base policy, in gid/sid order, with
        // no paging.
        return getDbRuleWithRelation(policy.getNodeId(), policy.getSRUIntrusionPolicy().getNodeId(), NO_SORT, NO_LIMIT, NO_LIMIT, param);

    }

    /**
     * Generic call to provide all rule after applying filters and also add the overriding behaviour
     *
     * @param policy
     * @param sortBy
     * @param skip
     * @param limit
     * @param param
     * @return
     */
    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public EntityList<IntrusionRule> getAllRules(@NotNull IntrusionPolicy policy, Collection<String> sortBy, Long skip, Long limit, @NotNull RepositoryParam<?> param) {
        // Unlike the overload above, this path honours sortBy, skip, limit and any filter criteria
        // carried in param.
        return getDbRuleWithRelationAndCriteria(policy.getNodeId(), policy.getSRUIntrusionPolicy().getNodeId(), sortBy, skip, limit, param);
    }

    /**
     * Get a single rule (given its UUID) with its default and current state.  This rule must be given an intrusion
     * policy.
     *
     * @param policy
     * @param ruleUuid
     * @param param
     * @return
     */
    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public IntrusionRule getRuleByUuid(@NotNull IntrusionPolicy policy, @NotNull String ruleUuid, @NotNull RepositoryParam<?> param) {
        return  getDbSingleRuleWithRelation(policy.getNodeId(), policy.getSRUIntrusionPolicy().getNodeId(), ruleUuid, param);
    }

    /**
     * Update collection rules for the specified policy.
     *
     * @param policy           - the policy to be updated
     * @param ruleConfigs     - the list of rule state to be updated.
     * @param param           - the repo param to identify the user.
     * @return - the updated policy
     */
    @WriteLock(timeout = 21000)
    @Transactional
    public IntrusionPolicy updateRules(@NotNull IntrusionPolicy policy, @NotNull List<IntrusionRuleConfig> ruleConfigs,
                                       @NotNull RepositoryParam<?> param) {


        String sid = "";
        String gid = "";
        IntrusionRule changedRule = null;
        // The policy is updated first, which stamps it as changed and not up to date and enables
        // snort deployment, even if every config that follows refers to a missing rule.
        IntrusionPolicy updatedPolicy = update( policy, param);
        for (IntrusionRuleConfig ruleConfig : ruleConfigs) {

            // Looks the rule up through the base policy, so a uuid the base policy does not reach
            // is treated as not found.
            changedRule = getDbSingleRuleWithRelation(updatedPolicy.getNodeId(), updatedPolicy.getSRUIntrusionPolicy().getNodeId(), ruleConfig.getUuid(), param);

            if (changedRule == null) {
                logger.error("IntrusionRule with uuid=" + ruleConfig.getUuid() + " not found");
                continue;
            }

            // Searches for an existing override edge from the custom policy to this rule.
            IntrusionRuleRelation relation = getRuleRelationBetween(updatedPolicy, changedRule);

            if(null == relation) {

                /**
                 * No override exists yet: create one only when the requested state
                 * differs from the rule's default state.
                 */
                if(changedRule.getDefaultState() != ruleConfig.getState()) {
                    IntrusionRuleRelation newRelation = new IntrusionRuleRelation();
                    newRelation.setRule(changedRule);
                    newRelation.setIpsPolicy(updatedPolicy);
                    newRelation.setRuleState(ruleConfig.getState());
                    // Depth 1 saves the relation together with its directly linked policy and rule
                    // nodes.
                    template.save(newRelation, 1);
                }

            } else {

                // An override already exists. The base policy's edge supplies the default to
                // compare the requested state with.
                IntrusionRuleRelation baseRelation = getRuleRelationBetween(updatedPolicy.getSRUIntrusionPolicy(), changedRule);

                // When the base edge cannot be found, the existing override is left as it is.
                if(null != baseRelation) {
                    // Example: default DISABLED, override ALERT, requested DISABLED. The states
                    // match, so the override is removed and the rule falls back to its default.
                    if(baseRelation.getRuleState().equals(ruleConfig.getState())) {
                        logger.info("deleting relation: {}", relation);
                        /**
                         * When base relationstate and the override  matches, it implyies that there
                         * is no override. Hence delete the relation.
                         */
                        template.delete(relation);
                    } else {
                        /**
                         * Relation between rule and policy exists. Update with new state.
                         */
                        relation.setRuleState(ruleConfig.getState());
                        template.save(relation, 1);
                    }
                }
            }
        }
        return updatedPolicy;
    }


    /**
     * Update an intrusion policy.
     *
     * @param policy - the policy object to be updated.
     * @return - returns the updated policy
     */
    @WriteLock(timeout = 21000)
    @Transactional
    public IntrusionPolicy update(IntrusionPolicy policy, @NotNull RepositoryParam<?> param) {

        Set<IntrusionRuleRelation> originalOverrides = null;

        // Every update marks the policy as changed and no longer up to date, whatever fields were
        // changed.
        policy.setLastChanged((DateTime.now()).getMillis()); //set the last changed if the policy is being updated.
        policy.setUptodate(FALSE);

        if(!ObjectState.COMMITTED.equals(policy.getObjectState())) {

            /**
             * For a policy that is not committed, clear the object ids of its overridden rule relations.
             */
            originalOverrides = policy.getOverriddenRules();

            // getOverriddenRules must not return null here, because forEach is called on it
            // directly.
            originalOverrides.forEach(rule -> {
                        rule.setObjId(null);
                    }
            );
        }

        // Deployment of snort objects is switched on before the policy is persisted.
        deploymentConfigurator.enableSnortObjectsDeployment();

        return configurationEntityRepository.update(IntrusionPolicy.class, policy, param);
    }

    /**
     * sortBy and skip are accepted but unused. The query is limited to the caller's limit, or not
     * limited for NO_LIMIT.
     */
    private EntityList<IntrusionRule> getDbRuleWithRelation(long policyNodeID, long basePolicyNodeID, Collection<String> sortBy, Long skip, Long limit, RepositoryParam<?> param) {

        // The map is sized for two entries but also takes a third: the limit.
        Map<String, Object> parameterMap = new HashMap<>(2);

        parameterMap.put(SRUIntrusionPolicyNodeID, basePolicyNodeID);
        parameterMap.put(IntrusionPolicyNodeID, policyNodeID);
        // The query always has a LIMIT clause. A null or NO_LIMIT (-1) value becomes
        // Long.MAX_VALUE, so the full rule set is returned, while a limit of 50 returns the first
        // 50 rules by gid and sid.
        parameterMap.put("limit", (limit == null || limit == NO_LIMIT) ? Long.MAX_VALUE : limit);
        String sruIPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
        String intrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionPolicy.class);
        // The first %s takes the SRU policy labels and the second takes the custom policy labels.
        String query = String.format(GET_RULE_WITH_RELATION_QUERY, sruIPolicyLabels, intrusionPolicyLabels);
        Iterable<Map<String, Object>> resultSet = template.query(query, parameterMap).queryResults();

        // Passing 0 makes the result count equal the number of rows returned.
        EntityList<IntrusionRule> ruleList = parseRuleWithRelationsResults(resultSet,0);

        return ruleList;
    }

    /**
     * Get the rules of a policy matching the filter criteria of the repository param, with their default
     * and override states.
     *
     * @param policyNodeID
     * @param basePolicyNodeID
     * @param sortBy
     * @param skip
     * @param limit
     * @param repoParam
     * @return
     */
    protected EntityList<IntrusionRule> getDbRuleWithRelationAndCriteria(long policyNodeID, long basePolicyNodeID, Collection<String> sortBy, Long skip, Long limit, RepositoryParam<?> repoParam) {

        // The labels are fetched before the query is built. Only the SRU labels fit into the
        // opening template; the override clause uses the IntrusionPolicy label literally.
        String sruIntrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
        String intrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionPolicy.class);
        StringBuilder query = new StringBuilder(String.format(MATCH_RULE_WITH_RELATION_AND_CRITERIA_QUERY,
                sruIntrusionPolicyLabels, intrusionPolicyLabels));
        // Fixed query options: no DISTINCT and no full-text search.
        boolean isDistinct = false;
        boolean isFTS = false;
        // Total count used for paging. It is passed to parseRuleWithRelationsResults in place of
        // the page size.
        Long count = 0L;


        Map<String, Object> parameterMap = new HashMap<>(2);
        parameterMap.put(SRUIntrusionPolicyNodeID, basePolicyNodeID);
        parameterMap.put(IntrusionPolicyNodeID, policyNodeID);
        // Depth 0 is passed along with the node ids to the helper's entity query.
        parameterMap.put("depth", 0);

        // With filter criteria, the processor's first part goes between the base match and the
        // override clause, and its second part goes after it, so filters can test both the rule
        // and its override.
        if (repoParam != null && repoParam.getFilterCriterias() != null && !repoParam.getFilterCriterias().isEmpty()) {
            // The helper picks a processor by the simple class name IntrusionRule, and the result
            // is cast to the rule-specific processor type.
            IntrusionRuleFilterProcessor filterProcessor =  (IntrusionRuleFilterProcessor) sruQueryHelper.getFilterProcessor(IntrusionRule.class.getSimpleName(), filterProcessorFactory);
            filterProcessor.setFilterConstraints(repoParam.getFilterCriterias());
            filterProcessor.setEntityClass(IntrusionRule.class);
            query.append(filterProcessor.getCypherQuerySection(IntrusionRuleFilterProcessor.CypherQueryParts.FIRST_PART));
            query.append(MATCH_RULE_WITH_RELATION_AND_CRITERIA_QUERY_PART2);
            query.append(filterProcessor.getCypherQuerySection(IntrusionRuleFilterProcessor.CypherQueryParts.SECOND_PART));
            // Placeholders produced by the filter are merged into the same map used for both the
            // count query and the entity query.
            parameterMap.putAll(filterProcessor.getParameterMap());

            EntityQueryParam param = new EntityQueryParam(IntrusionRule.class, query.toString(), isDistinct, sortBy, skip, limit, isFTS);
            // The count runs over the filtered query, so it reflects the matching rules rather
            // than the page size.
            count = sruQueryHelper.getCount(param, parameterMap, template);

        } else {
            // Without filters, the entity query is the base match plus the override clause. The
            // count comes from a separate query that needs only the base node id.
            query.append(MATCH_RULE_WITH_RELATION_AND_CRITERIA_QUERY_PART2);
            Map<String, Object> parameterMap2 = new HashMap<>(1);
            parameterMap2.put(SRUIntrusionPolicyNodeID, basePolicyNodeID);
            String queryGetRuleCount = String.format(GET_RULE_COUNT_QUERY, sruIntrusionPolicyLabels);
            EntityQueryParam param = new EntityQueryParam(IntrusionRule.class, queryGetRuleCount, isDistinct, sortBy, skip, limit, isFTS);
            count = sruQueryHelper.getCount(param, parameterMap2, template);
        }

        // The same query text is run again, now with sort, skip and limit, to fetch the page
        // itself.
        EntityQueryParam param = new EntityQueryParam(IntrusionRule.class, query.toString(), isDistinct, sortBy, skip, limit, isFTS);
        Iterable<Map<String, Object>> resultSet = sruQueryHelper.getAllEntitiesMap(param, parameterMap, template);

        return parseRuleWithRelationsResults(resultSet, count);
    }

    /**
     * Construct the list of rules from the resultSet returned by neo4j
     *
     * @param resultSet
     * @param count
     * @return
     */
    private EntityList<IntrusionRule> parseRuleWithRelationsResults(Iterable<Map<String, Object>> resultSet, long count) {

        EntityList<IntrusionRule> ruleEntityList = new EntityList<>();
        if (resultSet != null) {
            List<IntrusionRule> ruleList = new ArrayList<>();
            for (Map<String, Object> queryValue : resultSet) {
                // Each row yields one rule object, whose states are filled in from the edges of
                // the same row.
                IntrusionRule tmpRule = (IntrusionRule) queryValue.get("n");
                IntrusionRuleRelation tmpRelation = (IntrusionRuleRelation) queryValue.get("d");

                // Without an override edge, the override state is left as the rule object holds
                // it.
                if (queryValue.containsKey("o") && queryValue.get("o") != null) {
                    IntrusionRuleRelation rel = (IntrusionRuleRelation)queryValue.get("o");
                    tmpRule.setOverrideState(rel.getRuleState());
                }
                // d is assumed to be present on every row; the base edge is the non-optional part
                // of every calling query.
                tmpRule.setDefaultState(tmpRelation.getRuleState());
                ruleList.add(tmpRule);
            }

            ruleEntityList.setEntities(ruleList);
            // A count of 0 cannot be told apart from "no count supplied", so a real total of zero
            // falls back to the list size, which is also zero.
            if(count == 0){
                ruleEntityList.setCount(ruleList.size());
            } else {
                ruleEntityList.setCount(count);
            }
        } else {
            // A null result set gives an empty entity list, and the count is not set.
            List<IntrusionRule> ruleList = new ArrayList<>(0);
            ruleEntityList.setEntities(ruleList);
        }

        return ruleEntityList;
    }


    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public Map<Long, IntrusionRuleMetaData> getRuleMetaData(@NotNull IntrusionPolicy policy, @NotNull RepositoryParam<?> param)
    {
        Long basePolicyNodeID = policy.getSRUIntrusionPolicy().getNodeId();
        Long policyNodeID = policy.getNodeId();

        logger.info("Creating Rules MetaData.");

        Map<String, Object> defStateQueryParameters = new HashMap<>(2);
        defStateQueryParameters.put(SRUIntrusionPolicyNodeID, basePolicyNodeID);
        defStateQueryParameters.put(IntrusionPolicyNodeID, policyNodeID);
        String sruIntrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
        String intrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionPolicy.class);
        String query = String.format(GET_RULE_META_DATA, sruIntrusionPolicyLabels, intrusionPolicyLabels);
        logger.info("Querying for the Intrusion Rule default states.");
        Iterable<Map<String, Object>> defaultSet = template.query(query, defStateQueryParameters).queryResults();
        logger.info("Parsing Intrusion Rule queries.");
        // The returned map has one entry per row, so a rule id returned twice keeps only the last
        // row's data.
        Map<Long, IntrusionRuleMetaData> ruleList = parseMetaDataQueryResults(defaultSet);

        return ruleList;
    }

    /**
     * Turns each metadata row into an IntrusionRuleMetaData entry keyed by the rule node id in
     * column i.
     */
    private Map<Long, IntrusionRuleMetaData> parseMetaDataQueryResults(Iterable<Map<String,Object>> defaultObjects){
        Map<Long, IntrusionRuleMetaData> ruleList = new HashMap<>();
        for (Map<String,Object> ruleEntry : defaultObjects){
            IntrusionRuleMetaData tmpRule = new IntrusionRuleMetaData();
            Long tmpId = (Long)ruleEntry.get("i");

            Object tmpObject = ruleEntry.get("d");
            // Stored state strings are mapped to IntrusionRuleState by enum name. A value that is
            // not a constant name makes valueOf throw IllegalArgumentException.
            tmpRule.setDefaultState(tmpObject!=null ? IntrusionRuleState.valueOf(tmpObject.toString()) : null);

            tmpObject = ruleEntry.get("o");
            // The effective state is the override when one exists, otherwise the default. For
            // example, default DISABLED with override ALERT gives ALERT.
            tmpRule.setState(tmpObject!=null ? IntrusionRuleState.valueOf(tmpObject.toString()) : tmpRule.getDefaultState()); // if no override rule state, uses default.

            // The dependency column is cast to an Object array and copied into a String array.
            // Each element must be a String, or toArray throws ArrayStoreException.
            Object[] tmpObjectList =  (Object[])ruleEntry.get("p");
            String[] tmpStringList = Arrays.stream(tmpObjectList).toArray(String[]::new);
            // An empty dependency list is stored as null rather than as an empty array.
            tmpRule.setPreProcessorDependencies(tmpStringList.length > 0 ? tmpStringList : null);

            // Every entry starts as not enabled because of a dependency; this parser never sets it
            // to true.
            tmpRule.setEnabledDueToDependency(Boolean.FALSE);
            ruleList.put(tmpId, tmpRule);
        }

        return ruleList;
    }

    /**
     * Keyed by rule uuid. Unlike getRuleMetaData, the state here stays null when there is no
     * override, and only custom policies without a predecessor count.
     */
    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public Map<String, IntrusionRuleMetaData> getRuleMetaDataByUuid(@NotNull IntrusionPolicy policy, RepositoryParam param){
        Long basePolicyNodeID = policy.getSRUIntrusionPolicy().getNodeId();
        Long policyNodeID = policy.getNodeId();

        Map<String, Object> defStateQueryParameters = new HashMap<>(2);
        defStateQueryParameters.put(SRUIntrusionPolicyNodeID, basePolicyNodeID);
        defStateQueryParameters.put(IntrusionPolicyNodeID, policyNodeID);
        // The query text needs no labels, so the constant is used as it stands.
        StringBuilder sb1 = new StringBuilder(GET_RULE_META_DATA_BY_UUID_QUERY);


        Result defaultSet = template.query(sb1.toString(), defStateQueryParameters);

        Map<String, IntrusionRuleMetaData> ruleList = new HashMap<>();
        for (Map<String, Object> ruleEntry : defaultSet) {
            IntrusionRuleMetaData tmpRule = new IntrusionRuleMetaData();
            String uuid = (String) ruleEntry.get("u");
            Object tmpObject = ruleEntry.get("d");
            tmpRule.setDefaultState(tmpObject != null ? IntrusionRuleState.valueOf(tmpObject.toString()) : null);
            tmpObject = ruleEntry.get("o");
            tmpRule.setState(tmpObject != null ? IntrusionRuleState.valueOf(tmpObject.toString()) : null);
            // Rows with the same uuid overwrite each other, and the last one wins.
            ruleList.put(uuid, tmpRule);
        }

        return ruleList;
    }

    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public IntrusionRule getDbSingleRuleWithRelation(Long policyNodeId, Long basePolicyNodeId, String ruleUuid, RepositoryParam<?> param) {

        Map<String, Object> parameterMap = new HashMap<String, Object>(3) {
            {
                put(SRUIntrusionPolicyNodeID, basePolicyNodeId);
                put(IntrusionPolicyNodeID, policyNodeId);
                put("ruleUuid", ruleUuid);
            }
        };

        String sruIntrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
        String intrusionRuleLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);
        // Here the second %s takes the IntrusionRule labels, because the override side of this
        // query names IntrusionPolicy directly.
        String query = String.format(GET_SINGLE_RULE_WITH_RELATION_QUERY, sruIntrusionPolicyLabels, intrusionRuleLabels);
        Iterable<Map<String, Object>> resultSet = template.query(query, parameterMap).queryResults();

        // A count of 0 makes the parser count the rows, so a count of zero below means nothing
        // matched.
        EntityList<IntrusionRule> ruleList = parseRuleWithRelationsResults(resultSet, 0);

        if(0 == ruleList.getCount()) {
            return null;
        }

        // Only the first row is returned. The query is expected to give at most one row per uuid.
        return ruleList.getEntities().iterator().next();
    }

    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public IntrusionPolicy getAssociatedIntrusionPolicy(String sruIntrusionPolicyUuid, RepositoryParam<?> param) {
        Map<String, Object> parameterMap = new HashMap<String, Object>(1) {
            {
                put("defaultPolicy", sruIntrusionPolicyUuid);
            }
        };

        String sruIntrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
        String intrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionPolicy.class);
        String query = String.format(GET_ASSOCIATED_INTRUSIONPOLICY_QUERY, sruIntrusionPolicyLabels, intrusionPolicyLabels);
        // Guava returns null when nothing matches and throws IllegalArgumentException when more
        // than one policy matches.
        IntrusionPolicy result = Iterables.getOnlyElement(template.query(IntrusionPolicy.class, query, parameterMap), null);
        return result;
    }

    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public String getAssociatedIntrusionPolicyUuid(String sruIntrusionPolicyUuid, RepositoryParam<?> param) {
        Map<String, Object> parameterMap = new HashMap<String, Object>(1) {
            {
                put("defaultPolicy", sruIntrusionPolicyUuid);
            }
        };
        String sruIntrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
        String intrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionPolicy.class);
        // Same match as getAssociatedIntrusionPolicy, but only the uuid column is returned, mapped
        // to String.
        String query = String.format(GET_ASSOCIATED_INTRUSIONPOLICY_UUID_QUERY, sruIntrusionPolicyLabels ,intrusionPolicyLabels);
        // Returns null when no custom policy is linked, and throws if several are.
        String result = Iterables.getOnlyElement(template.query(String.class, query, parameterMap), null);
        return result;
    }
    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public HashMap<String, IntrusionRuleState> getAllRuleUuidsAndDefaultStateBySRUPolicyId(Long sruPolicyId, RepositoryParam<?> param) {

        Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("sruPolicyId", sruPolicyId);
        }};

        StringBuilder query = new StringBuilder(GET_ALL_RULE_UUID_DEFAULTSTATE_QUERY);

        // The query text needs no labels, so the constant is used as it stands.
        Result resultSet = template.query(query.toString(), parameterMap);
        HashMap<String, IntrusionRuleState> ruleStateMap = new HashMap<>();

        if (resultSet != null) {
            for (Map<String, Object> queryValue : resultSet) {
                String uuid = (String) queryValue.get("u");
                // Every base edge must carry a ruleState. A null value would throw on toString,
                // and an unknown name would make valueOf throw.
                IntrusionRuleState state = IntrusionRuleState.valueOf(queryValue.get("d").toString());
                ruleStateMap.put(uuid, state);
            }
        }

        return ruleStateMap;
    }

    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public Map<String,String> getAllRuleGidSidToUuid() {
        Result resultSet = template.query(GET_ALL_RULE_GIDSID_UUID_QUERY, Collections.EMPTY_MAP);

        Map<String, String> ruleStateMap = new HashMap<>();

        if (resultSet != null) {
            for (Map<String, Object> queryValue : resultSet) {
                String sid = queryValue.get("s").toString();
                String gid = queryValue.get("g").toString();
                String name = String.format("%s:%s", gid, sid);
                String uuid = queryValue.get("u").toString();
                // When two rules share a gid and sid, the later row replaces the earlier uuid.
                ruleStateMap.put(name, uuid);
            }
        }

        return ruleStateMap;
    }

    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public Map<String,String> getRulesByGidSids(Collection<String> gidSids) {

        // An empty or null input returns an immutable empty map without running a query.
        if (CollectionUtils.isEmpty(gidSids)) {
            return Collections.emptyMap();
        }

        Map<String, Set<String>> gidSidMap = new HashMap<>();
        // Groups sids by gid. Element 0 of the parsed name is used as the gid and element 1 as the
        // sid, so duplicate names collapse within the set.
        gidSids.forEach(gidsid -> {
            String[] gidSidArr = IntrusionPolicyUtils.parseRuleName(gidsid);
            if (gidSidMap.containsKey(gidSidArr[0])) {
                gidSidMap.get(gidSidArr[0]).add(gidSidArr[1]);
            } else {
                Set<String> sids = new HashSet<>();
                sids.add(gidSidArr[1]);
                gidSidMap.put(gidSidArr[0], sids);
            }
        });

        // gids and sids are passed as query parameters and converted to integers in the query
        Map<String, Object> parameterMap = new HashMap<>();
        String query = gidSidMap.keySet().stream().map(gid -> {
            // Each gid adds exactly two parameters, so half the map size gives the next index: the
            // first gid gets gid0/sids0, the second gid gets gid1/sids1, and so on. The order in
            // which gids get their indexes follows HashMap key order.
            int index = parameterMap.size() / 2;
            parameterMap.put("gid" + index, gid);
            parameterMap.put("sids" + index, new ArrayList<>(gidSidMap.get(gid)));
            // Each clause is padded with spaces so that joining with "OR" gives valid Cypher. Two
            // gids give " (…gid0…) OR (…gid1…) ".
            return String.format(" (n.gid = toInteger({gid%d}) AND n.sid IN [sid IN {sids%d} | toInteger(sid)]) ", index, index);
        }).collect(Collectors.joining("OR"));
        // The gid and sid values travel only as parameters. The formatted text holds nothing but
        // the numbered placeholders.
        Result resultSet = template.query(String.format(GET_RULE_GIDSID_UUID_QUERY, query), parameterMap);

        Map<String, String> ruleStateMap = new HashMap<>();

        if (resultSet != null) {
            for (Map<String, Object> queryValue : resultSet) {
                String sid = queryValue.get("s").toString();
                String gid = queryValue.get("g").toString();
                String name = String.format("%s:%s", gid, sid);
                String uuid = queryValue.get("u").toString();
                // The key is rebuilt from the stored gid and sid, so it matches the "gid:sid" form
                // of the input only when that input has the same text as the stored numbers.
                ruleStateMap.put(name, uuid);
            }
        }

        return ruleStateMap;
    }

    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public IntrusionRuleRelation getRuleRelationBetween(AbstractIntrusionPolicy policy, IntrusionRule rule) {

        String getRelBetweenQueryFmt = "MATCH (a:%s) -[b:INTRUSION_RULE_RELATION]-> (c:%s) WHERE ID(a)={policyId} "
                + "AND ID(c)={ruleId} RETURN a,b,c";

        String policyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(AbstractIntrusionPolicy.class);
        String ruleLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);

        String query = String.format(getRelBetweenQueryFmt, policyLabels, ruleLabels);

        Map<String, Object> parameterMap = new HashMap<>(2);
        parameterMap.put("policyId", policy.getNodeId());
        parameterMap.put("ruleId", rule.getNodeId());
        // Guava returns null when no edge exists and throws IllegalArgumentException when more
        // than one edge links the pair.
        Map<String, Object> resultSet = Iterables.getOnlyElement(template.query(query, parameterMap).queryResults(), null);

        if(null == resultSet) {
            return null;
        }

        IntrusionRuleRelation result = (IntrusionRuleRelation) resultSet.get("b");
        return result;
    }

    @ReadLock(timeout = 21000)
    @Transactional(readOnly = true)
    public Map<String, IntrusionRuleState> getGidSidToOverriddenRuleStateMap(@NotNull String policyUuid) {

        // Reads every override edge of the policy with the given uuid. This query has no
        // PREDECESSOR condition.
        Result resultSet = template.query(GET_ALL_OVRERIDES_FOR_POLICY_QUERY, ImmutableMap.of("policyUuid", policyUuid));

        Map<String, IntrusionRuleState> overrides = new HashMap<>();

        if (resultSet != null) {
            for (Map<String, Object> queryValue : resultSet) {
                // Keys use the same "gid:sid" form as getAllRuleGidSidToUuid, so the two maps can
                // be joined by key.
                overrides.put(String.format("%s:%s", queryValue.get("g"), queryValue.get("s")), IntrusionRuleState.valueOf(queryValue.get("d").toString()));
            }
        }

        logger.info(String.format("returning list of overrides of size: %d for policy: %s", overrides.size(), policyUuid));
        return overrides;
    }

    @WriteLock(timeout = 21000)
    @Transactional
    public void deleteAllOverridesofAPolicy(@NotNull String policyUuid) {
        logger.info("start deleting all overrides for policy: " + policyUuid);
        // Runs as a single statement inside the caller's write lock and transaction, and nothing
        // is returned.
        template.query(DELETE_ALL_OVERRIDES_FOR_POLICY_QUERY, ImmutableMap.of("policyUuid", policyUuid));
        logger.info("deleted all overrides");
    }

    // IntrusionPolicies are retained.
    @WriteLock(timeout = 21000)
    @Transactional
    public void clearRulesFlowBitAndSRUPolicies() {
        logger.info("deleting all flowbits, intrusionRules, and SRUpolicies");
        // No parameters are needed; the node labels are fixed in the query text.
        Result query = template.query(DELETE_RULES_SRU_FLOWBIT, Collections.EMPTY_MAP);
        // APOC yields a single summary row, which is read for its batch count and total and then
        // logged.
        Map<String, Object> next = query.queryResults().iterator().next();
        logger.info("Deleted all intrusion rules, sru policies and flowbits: total {} entities in {} batch(s)",
                next.get("total"), next.get("batches"));
    }
}
