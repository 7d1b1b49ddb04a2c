/*
 * Reads and writes intrusion policies and the per-rule states attached to them in a Neo4j graph.
 * Plain entity create, read and update go through ConfigurationEntityRepository, and rule data is
 * fetched with Cypher run through NgfwTemplate. A rule's default state is stored on the
 * INTRUSION_RULE_RELATION from the base SRUIntrusionPolicy to the rule. A policy-specific override
 * is a second INTRUSION_RULE_RELATION from the IntrusionPolicy to the same rule, matched
 * optionally and mostly only for a policy node with no incoming PREDECESSOR edge. Query templates
 * get node labels from Neo4jLabelsProvider through String.format and node IDs as bound parameters,
 * and shared parsers turn the rows into IntrusionRule lists or metadata maps. updateRules saves
 * the policy first, then adds, rewrites or deletes override relations so that an override is kept
 * only where it differs from the default.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterProcessorFactory;
import com.cisco.ngfw.onbox.backend.repositories.filters.IntrusionRuleFilterProcessor;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.models.IntrusionRuleMetaData;
import com.cisco.ngfw.onbox.models.sru.models.AbstractIntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.relations.IntrusionRuleRelation;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.joda.time.DateTime;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class IntrusionPolicyRepository {

    private static Logger logger = LoggerFactory.getLogger(IntrusionPolicyRepository.class);
    /**
     * Sentinels for "no paging"; getDbRuleWithRelation turns a null or NO_LIMIT limit into
     * Long.MAX_VALUE, and NO_SORT is passed straight on as a null sortBy.
     */
    public static final long NO_SKIP = -1L;
    public static final long NO_LIMIT = -1L;
    public static final Collection<String> NO_SORT = null;

    /**
     * getAll hides the first policy with exactly this name from its result.
     */
    public static final String NO_RULES_ACTIVE = "No Rules Active";

    /**
     * Parameter names spliced into the query templates as {basePolicyNodeId} and {policyNodeId};
     * every parameter map must use these same constants as keys or the placeholders stay unbound.
     */
    private static final String SRUIntrusionPolicyNodeID = "basePolicyNodeId";
    private static final String IntrusionpolicyNodeID = "policyNodeId";

    /**
     * String flags written through setUptodate; create and update always store FALSE because each
     * save changes what is deployed.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Runs the Cypher queries and saves or deletes IntrusionRuleRelation objects directly in
     * updateRules.
     */
    @Autowired
    protected NgfwTemplate                  template;

    @Autowired
    SRUQueryHelper sruQueryHelper;

    @Autowired
    private FilterProcessorFactory filterProcessorFactory;

    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;


    /**
     * First %s takes the SRU policy labels and the second the IntrusionPolicy labels; yields one
     * row per base-policy rule ordered by gid then sid, with p and o null when the rule has no
     * override, capped by the bound {limit}.
     */
    private static final String GET_RULE_WITH_RELATION_QUERY = "MATCH (b:%s)-[d:INTRUSION_RULE_RELATION]->(n)"
            + " WHERE ID(b) = {" + SRUIntrusionPolicyNodeID + "} "
            + "OPTIONAL MATCH (p:%s)-[o:INTRUSION_RULE_RELATION]->(n) "
            + "WHERE ID(p) = {" + IntrusionpolicyNodeID + "} AND (NOT (p)<-[:PREDECESSOR]-()) "
            + "RETURN b, n, d, p, o ORDER BY n.gid, n.sid "
            + "LIMIT {limit}";


    /**
     * Ends with WITH b,d,n so that the filter processor's FIRST_PART can be appended directly
     * after it and before the optional override match in PART2.
     */
    private static final String MATCH_RULE_WITH_RELATION_AND_CRITERIA_QUERY =
            "MATCH (b:%s)-[d:INTRUSION_RULE_RELATION]->(n)"
                    + " WHERE ID(b) = {" + SRUIntrusionPolicyNodeID + "} WITH b,d,n ";
    /**
     * Uses the fixed IntrusionPolicy label rather than a formatted one, and carries n, d, b, o, p
     * forward so that SECOND_PART can filter on them and return them.
     */
    static final String MATCH_RULE_WITH_RELATION_AND_CRITERIA_QUERY_PART2 =
               " OPTIONAL MATCH (p:IntrusionPolicy)-[o:INTRUSION_RULE_RELATION]->(n)"
                    + " WHERE ID(p) = {" + IntrusionpolicyNodeID + "} AND (NOT (p)<-[:PREDECESSOR]-()) WITH n, d, b, o, p ";

    /**
     * Has no RETURN clause; it is handed to sruQueryHelper.getCount as the query body for counting
     * every rule of the base policy when no filter is given.
     */
    private static final String GET_RULE_COUNT_QUERY = "MATCH (b:%s)-[d:INTRUSION_RULE_RELATION]->(n)"
            + " WHERE ID(b) = {" + SRUIntrusionPolicyNodeID + "}";



    /**
     * Returns the rule node ID as i, the default state as d, the override state as o and the
     * preprocessor dependencies as p; unlike the other override matches, this one does not exclude
     * a policy with an incoming PREDECESSOR edge.
     */
    private static final String GET_RULE_META_DATA = "MATCH (b:%s)-[d:INTRUSION_RULE_RELATION]->(r) "
                + "WHERE ID(b) = {" + SRUIntrusionPolicyNodeID + "} "
            + "OPTIONAL MATCH (p:%s)-[ov:INTRUSION_RULE_RELATION]->(r) "
                + "WHERE ID(p) = {" + IntrusionpolicyNodeID + "} "
            + "RETURN ID(r) AS i, d.ruleState AS d, ov.ruleState AS o, r.preProcessorDependencies AS p";

    // Secondary match to handle obtaining rule metadata from pre-commit
    // intrusion policy overrides. These overrides use UUID instead
    // of NodeIds, so we must build our query to be able to map
    // rule to state and overrides based on UUID.
    static final String GET_RULE_META_DATA_BY_UUID_QUERY =
            "MATCH (b:SRUIntrusionPolicy)-[d:INTRUSION_RULE_RELATION]->(r) "
            + "WHERE ID(b) = {" + SRUIntrusionPolicyNodeID + "} "
            + "OPTIONAL MATCH (p:IntrusionPolicy)-[ov:INTRUSION_RULE_RELATION]->(r) "
                + "WHERE ID(p) = {" + IntrusionpolicyNodeID + "} AND (NOT (p)<-[:PREDECESSOR]-()) "
            + "RETURN r.uuid as u, d.ruleState as d, ov.ruleState as o";

    /**
     * First %s is the SRU policy labels and the second the IntrusionRule labels; the rule is
     * matched by uuid, not node ID, so one row is expected per base relation.
     */
    private static final String GET_SINGLE_RULE_WITH_RELATION_QUERY = "MATCH (b:%s)-[d:INTRUSION_RULE_RELATION]->(n:%s)"
            + " WHERE ID(b) = {" + SRUIntrusionPolicyNodeID + "} AND n.uuid = {ruleUuid}"
            + " OPTIONAL MATCH (p:IntrusionPolicy)-[o:INTRUSION_RULE_RELATION]->(n)"
            + " WHERE ID(p) = {" + IntrusionpolicyNodeID + "} AND (NOT (p)<-[:PREDECESSOR]-())"
            + " RETURN b, p, n, d, o";

    /**
     * The relationship from p to s may be of any type; getAssociatedIntrusionPolicy expects at
     * most one head-of-chain policy to match.
     */
    private static final String GET_ASSOCIATED_INTRUSIONPOLICY_QUERY = "MATCH (s:%s)<-[r]-(p:%s) WHERE s.uuid={defaultPolicy} "
            + "AND (NOT (p)<-[:PREDECESSOR]-()) RETURN p,r,s";

    /**
     * Same match as the query above but returns only the policy uuid, as the column u.
     */
    private static final String GET_ASSOCIATED_INTRUSIONPOLICY_UUID_QUERY =  "MATCH (s:%s)<-[]-(p:%s) WHERE s.uuid={defaultPolicy} "
                                                                                + "AND (NOT (p)<-[:PREDECESSOR]-()) "
                                                                             + "RETURN p.uuid AS u";

    /**
     * Returns each rule uuid of the SRU policy with its default state, keyed by the {sruPolicyId}
     * parameter.
     */
    static final String GET_ALL_RULE_UUID_DEFAULTSTATE_QUERY = "MATCH (s:SRUIntrusionPolicy)-[d:INTRUSION_RULE_RELATION]->(n) "
            + "WHERE ID(s)={sruPolicyId} RETURN n.uuid as u, d.ruleState as d";

    /**
     * Stamps the current time and marks the policy as not up to date before delegating the save,
     * so a freshly created policy always counts as needing deployment.
     */
    @Transactional
    public IntrusionPolicy create(@NotNull IntrusionPolicy policy, @NotNull RepositoryParam<?> param) {

        policy.setLastChanged(DateTime.now().getMillis());
        // everytime a policy is saved the deployment changes. so set the property uptodate=false while saving.
        policy.setUptodate(FALSE);

        return configurationEntityRepository.create(IntrusionPolicy.class, policy , param);
    }

    /**
     * Filters the generic list in place: only the first policy named NO_RULES_ACTIVE is removed,
     * and the loop stops there, so a second one with that name would stay.
     */
    @Transactional(readOnly = true)
    public EntityList<IntrusionPolicy> getAll(@NotNull RepositoryParam<?> param) {

        EntityList<IntrusionPolicy> intrusionPolicies = configurationEntityRepository.getAll(IntrusionPolicy.class , param);
        Iterator<IntrusionPolicy> policyIterator = intrusionPolicies.getEntities().iterator();
        while(policyIterator.hasNext()) {
          IntrusionPolicy candidatePolicy = policyIterator.next();
          //remove IntrusionPolicy with name "No Rules Active"
          if(NO_RULES_ACTIVE.equals(candidatePolicy.getName())){
            policyIterator.remove();
            // Keeps the reported count in step with the shortened entity list; with 5 policies one
            // of which is hidden, the result holds 4 entities and count 4.
            intrusionPolicies.setCount(intrusionPolicies.getCount() - 1);
            break;
          }
        }
        return intrusionPolicies;
    }

    @Transactional(readOnly = true)
    public IntrusionPolicy getObjectByUuid(@NotNull String uuid , @NotNull RepositoryParam<?> param){
        return configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, uuid , param);
    }

    @Transactional(readOnly = true)
    public IntrusionPolicy getObjectByName(@NotEmpty String name , @NotNull RepositoryParam<?> param){
        return configurationEntityRepository.getObjectByName(IntrusionPolicy.class, name , param);
    }

    /**
     * Returns every rule of the policy's base policy, unsorted by the caller and unpaged, in
     * gid/sid order, each carrying its default and, if present, override state.
     */
    @Transactional(readOnly = true)
    public EntityList<IntrusionRule> getAllRules(@NotNull IntrusionPolicy policy,
            @NotNull RepositoryParam<?> param) {

        return getDbRuleWithRelation(policy.getNodeId(), policy.getSRUIntrusionPolicy().getNodeId(),
                NO_SORT, NO_SKIP, NO_LIMIT, param);
    }

    /**
     * Paged, sorted and optionally filtered variant; the filter criteria come from param.
     */
    @Transactional(readOnly = true)
    public EntityList<IntrusionRule> getAllRules(@NotNull IntrusionPolicy policy,
            Collection<String> sortBy, Long skip, Long limit, @NotNull RepositoryParam<?> param) {

        return getDbRuleWithRelationAndCriteria(policy.getNodeId(), policy.getSRUIntrusionPolicy().getNodeId(),
                sortBy, skip, limit , param);
    }


    /**
     * Returns null when the base policy has no rule with this uuid.
     */
    @Transactional(readOnly = true)
    public IntrusionRule getRuleByUuid(@NotNull IntrusionPolicy policy,
            @NotNull String ruleUuid, @NotNull RepositoryParam<?> param) {


       return getDbSingleRuleWithRelation(policy.getNodeId(), policy.getSRUIntrusionPolicy().getNodeId(), ruleUuid , param);

    }

    /**
     * Applies each config in order and returns the updated policy, or null as soon as one config
     * names a rule that cannot be found. Example: default A with an override B; a new state A
     * deletes the override, a new state C rewrites it to C.
     */
    @Transactional
    public IntrusionPolicy updateRules(@NotNull IntrusionPolicy policy,
            @NotNull List<IntrusionRuleConfig> ruleConfigs, @NotNull RepositoryParam<?> param) {

        IntrusionRule changedRule;
        IntrusionPolicy updatedPolicy;
        IntrusionRuleRelation relation;
        IntrusionRuleRelation baseRelation;

        // The policy is saved first and its returned copy is used afterwards, so node IDs for the
        // relation lookups come from the saved graph state.
        updatedPolicy = update(policy , param);

        for(IntrusionRuleConfig ruleConfig : ruleConfigs){

            changedRule = getDbSingleRuleWithRelation(updatedPolicy.getNodeId(),
                    updatedPolicy.getSRUIntrusionPolicy().getNodeId(), ruleConfig.getUuid(),param);

            if (changedRule == null) {
                logger.error("IntrusionRule with uuid=" + ruleConfig.getUuid() + " not found");
                // Relation changes already made for earlier configs in this loop are not undone
                // here before returning.
                return null;
            }

            //Must get relation because updates to this object do not affect relationship states
            relation = getRuleRelationBetween(updatedPolicy, changedRule);

            if (null == relation) {

                // there is no relationship yet with the parent policy, so create a new relationship

                // no need to create a new relation if the default state is the same as new state
                if (changedRule.getDefaultState() != ruleConfig.getState()) {
                    IntrusionRuleRelation newRelation = new IntrusionRuleRelation();
                    newRelation.setRule(changedRule);
                    newRelation.setIpsPolicy(updatedPolicy);
                    newRelation.setRuleState(ruleConfig.getState());
                    // Saved with depth 1 so the relation and its two end nodes are persisted
                    // together.
                    template.save(newRelation, 1);
                }
            } else {

                // Compare with the base relation to decide whether the override is still needed.
                baseRelation = getRuleRelationBetween(updatedPolicy.getSRUIntrusionPolicy(), changedRule);

                // Without a base relation nothing is compared, and the existing override is left
                // unchanged.
                if (null != baseRelation) {

                    if (baseRelation.getRuleState().equals(ruleConfig.getState())) {
                        logger.info("deleting relation: {}", relation);
                        // An override equal to the default carries no information, so it is
                        // removed rather than stored.
                        template.delete(relation);
                    } else {
                        relation.setRuleState(ruleConfig.getState());
                        template.save(relation, 1);
                    }
                }

            }

        }

        return updatedPolicy;
    }

    /**
     * Stamps the change time and clears uptodate like create; for a policy not yet committed, it
     * also detaches the override relations from their stored IDs before delegating the save.
     */
    @Transactional
    public IntrusionPolicy update(IntrusionPolicy policy , @NotNull RepositoryParam<?> param) {

        policy.getNodeId();

        Set<IntrusionRuleRelation> originalOverrides = null;

        policy.setLastChanged(DateTime.now().getMillis());
        // everytime a policy is saved the deployment changes. so set the property uptodate=false while saving.
        policy.setUptodate(FALSE);

        // Clear node ID so new objects are created while pending
        // and old objects from committed Data graph are not modified.
        if (!ObjectState.COMMITTED.equals(policy.getObjectState())) {
            // getOverriddenRules must not be null here; the relation objects inside the policy are
            // changed in place, so the caller's policy instance also sees the cleared IDs.
            originalOverrides = policy.getOverriddenRules();
            originalOverrides.forEach(rule -> rule.setObjId(null));
        }

        IntrusionPolicy updatedPolicy = configurationEntityRepository.update(IntrusionPolicy.class,  policy , param);

        return updatedPolicy;
    }


    /**
     * Unpaged rule fetch; the count passed to the parser is 0, so the result count becomes the
     * number of rows returned.
     */
    private EntityList<IntrusionRule> getDbRuleWithRelation(long policyNodeID, long basePolicyNodeID,
            Collection<String> sortBy, Long skip, Long limit, RepositoryParam<?> param) {

        Map<String, Object> parameterMap = new HashMap<>(2);

        parameterMap.put(SRUIntrusionPolicyNodeID, basePolicyNodeID);
        parameterMap.put(IntrusionpolicyNodeID, policyNodeID);
        // The query is limited to the caller's limit, or not limited for NO_LIMIT; sortBy and skip
        // are not applied here. The count is then the number of rows parsed.
        parameterMap.put("limit", (limit == null || limit == NO_LIMIT) ? Long.MAX_VALUE : limit);

        String sruIPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
        String intrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionPolicy.class);

        // Argument order must match the template: SRU policy labels first, then IntrusionPolicy
        // labels.
        String query = String.format(GET_RULE_WITH_RELATION_QUERY, sruIPolicyLabels, intrusionPolicyLabels);

        Iterable<Map<String, Object>> resultSet = template.query(query, parameterMap).queryResults();

        EntityList<IntrusionRule> ruleList = parseRuleWithRelationsResults(resultSet, 0);

        return ruleList;

    }

    /**
     * Builds one query from fixed parts and optional filter sections, runs a separate count query,
     * and then fetches the page with sort, skip and limit applied by sruQueryHelper.
     */
    @Transactional(readOnly = true)
    private EntityList<IntrusionRule> getDbRuleWithRelationAndCriteria(long policyNodeID, long basePolicyNodeID,
                    Collection<String> sortBy, Long skip, Long limit, RepositoryParam<?> repoParam) {

        String query;
        String queryGetRuleCount;

        String sruIntrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
        String intrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionPolicy.class);

        query = String.format(MATCH_RULE_WITH_RELATION_AND_CRITERIA_QUERY,
                sruIntrusionPolicyLabels, intrusionPolicyLabels);
        StringBuilder sb = new StringBuilder(query);

        boolean isDistinct = false;
        boolean isFTS = false;
        Long count = 0L;
        Map<String, Object> parameterMap = new HashMap<>(2);

        parameterMap.put(SRUIntrusionPolicyNodeID, basePolicyNodeID);
        parameterMap.put(IntrusionpolicyNodeID, policyNodeID);
        // Depth 0 is passed to the helper together with the node IDs; it is not referenced by the
        // fixed query parts.
        parameterMap.put("depth" , 0);

        // With filters, the count comes from the filtered query;
        // without filters, all rules of the base policy are counted.
        if (repoParam != null && repoParam.getFilterCriterias() != null && !repoParam.getFilterCriterias().isEmpty()) {

            IntrusionRuleFilterProcessor filterProcessor = (IntrusionRuleFilterProcessor) sruQueryHelper.
                    getFilterProcessor(IntrusionRule.class.getSimpleName(), filterProcessorFactory);
            // The processor must receive its constraints and entity class before its query
            // sections and parameter map are read.
            filterProcessor.setFilterConstraints(repoParam.getFilterCriterias());
            filterProcessor.setEntityClass(IntrusionRule.class);

            sb.append(filterProcessor.getCypherQuerySection(IntrusionRuleFilterProcessor.CypherQueryParts.FIRST_PART));

            sb.append(MATCH_RULE_WITH_RELATION_AND_CRITERIA_QUERY_PART2);
            sb.append(filterProcessor.getCypherQuerySection(IntrusionRuleFilterProcessor.CypherQueryParts.SECOND_PART));

            // Adds the filter's own bound values so the filtered query and its count share one
            // parameter map.
            parameterMap.putAll(filterProcessor.getParameterMap());
            EntityQueryParam param = new EntityQueryParam(IntrusionRule.class, sb.toString(),
                    isDistinct, sortBy, skip, limit, isFTS);
            count = sruQueryHelper.getCount(param, parameterMap, template);
        } else {

            sb.append(MATCH_RULE_WITH_RELATION_AND_CRITERIA_QUERY_PART2);
            // Only the base policy ID is needed because GET_RULE_COUNT_QUERY has no override
            // match, so the count covers every rule of the base policy.
            Map<String, Object> parameterMap2 = new HashMap<>(1);

            parameterMap2.put(SRUIntrusionPolicyNodeID, basePolicyNodeID);
            queryGetRuleCount = String.format(GET_RULE_COUNT_QUERY,
                    sruIntrusionPolicyLabels);

            EntityQueryParam param = new EntityQueryParam(IntrusionRule.class, queryGetRuleCount,
                    isDistinct, sortBy, skip, limit, isFTS);
            count = sruQueryHelper.getCount(param, parameterMap2, template);

        }

        EntityQueryParam param = new EntityQueryParam(IntrusionRule.class, sb.toString(),
                isDistinct, sortBy, skip, limit, isFTS);
        Iterable<Map<String, Object>> resultSet = sruQueryHelper.getAllEntitiesMap(param ,parameterMap, template);

        // The count from the count query is reported instead of the page size, so a page of 20 out
        // of 3000 matches reports 3000; a count of 0 falls back to the row count.
        return parseRuleWithRelationsResults(resultSet, count);
    }

    /**
     * Returns a Map of rule id's to IntrusionRuleMetaData objects.
     *
     *  Collects detailed knowledge about an IntrusionRule from the
     * perspective of a user viewing rules within the UI. From this
     * perspective, the following are important:
     *
     * --- Effective State: Can be either the default state or override
     *     state depending on if an override exists.
     *
     * --- PreProcessor Dependencies - can be used to determine if a rule's
     *     state is replaced by a PreProcessor or not
     *
     * @param policy IntrusionPolicy to extract rule metadata for
     * @return Map of rule Ids to IntrusionRuleMetaData objects
     */
    @Transactional(readOnly = true)
    public Map<Long, IntrusionRuleMetaData> getRuleMetaData(@NotNull IntrusionPolicy policy,
                                                           @NotNull RepositoryParam<?> param) {
        // extract basePolicyNodeID from policy
        Long basePolicyNodeID = policy.getSRUIntrusionPolicy().getNodeId();
        // Both IDs feed the query; the override side matches only the policy with this node ID.
        Long policyNodeID = policy.getNodeId();

        logger.info("Creating Rules MetaData.");

        Map<String, Object> defStateQueryParameters = new HashMap<>(2);

        defStateQueryParameters.put(SRUIntrusionPolicyNodeID, basePolicyNodeID);
        defStateQueryParameters.put(IntrusionpolicyNodeID, policyNodeID);

        String sruIntrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
        String intrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionPolicy.class);

        // The SRU labels go into the first %s and the IntrusionPolicy labels into the second.
        String query = String.format(GET_RULE_META_DATA, sruIntrusionPolicyLabels, intrusionPolicyLabels);


        logger.info("Querying for the Intrusion Rule default states.");
        @SuppressWarnings("unchecked")
        Iterable<Map<String, Object>> defaultSet = template.query(query, defStateQueryParameters).queryResults();

        logger.info("Parsing Intrusion Rule queries.");
        // Keyed by rule node ID, so callers must look rules up by node ID rather than uuid.
        Map<Long, IntrusionRuleMetaData> ruleList = parseMetaDataQueryResults(defaultSet);

        return ruleList;

    }

    /**
     * Turns each metadata row into an IntrusionRuleMetaData keyed by rule node ID; a later row
     * with the same ID replaces the earlier entry.
     */
    private Map<Long,IntrusionRuleMetaData> parseMetaDataQueryResults(
            Iterable<Map<String, Object>> defaultObjects) {

        Long tmpId;
        Object tmpObject;
        String[] tmpStringList;
        IntrusionRuleMetaData tmpRule;

        Map<Long,IntrusionRuleMetaData> ruleList = new HashMap<>();

        for (Map<String,Object> ruleEntry : defaultObjects) {

            tmpRule = new IntrusionRuleMetaData();
            tmpId = (Long) ruleEntry.get("i");

            tmpObject = ruleEntry.get("d");
            // valueOf requires the stored state string to be an exact IntrusionRuleState constant
            // name, otherwise it throws IllegalArgumentException; a missing default gives null.
            tmpRule.setDefaultState(tmpObject != null ?
                    IntrusionRuleState.valueOf(tmpObject.toString()) : null);

            tmpObject = ruleEntry.get("o");
            // Effective state: the override when one exists, otherwise the default, so a row with
            // d=X and no o gives state X.
            tmpRule.setState(tmpObject != null ?
                    IntrusionRuleState.valueOf(tmpObject.toString()) :
                    tmpRule.getDefaultState());

            // An empty dependency array is stored as null, so callers test for null rather than
            // for an empty array.
            tmpStringList = (String[]) ruleEntry.get("p");
            tmpRule.setPreProcessorDependencies(tmpStringList.length>0?tmpStringList:null);
            // Always set to false here; this parser never derives the flag from the dependencies.
            tmpRule.setEnabledDueToDependency(Boolean.FALSE);

            ruleList.put(tmpId, tmpRule);
        }

        return ruleList;
    }

    /**
     * Same shape as getRuleMetaData but keyed by rule uuid and using fixed labels; unlike it,
     * state stays null when there is no override, and no preprocessor dependencies are read.
     */
    @Transactional(readOnly = true)
    public Map<String, IntrusionRuleMetaData> getRuleMetaDataByUuid(@NotNull IntrusionPolicy policy,
            RepositoryParam param) {

        // extract basePolicyNodeID from policy
        Long basePolicyNodeID = policy.getSRUIntrusionPolicy().getNodeId();
        Long policyNodeID = policy.getNodeId();

        Map<String, Object> defStateQueryParameters = new HashMap<>(2);

        defStateQueryParameters.put(SRUIntrusionPolicyNodeID, basePolicyNodeID);
        defStateQueryParameters.put(IntrusionpolicyNodeID, policyNodeID);

        StringBuilder sb1 = new StringBuilder(GET_RULE_META_DATA_BY_UUID_QUERY);
        // Result is iterated directly as row maps with the columns u, d and o.
        Result defaultSet = template.query(sb1.toString(), defStateQueryParameters);

        String uuid;
        IntrusionRuleMetaData tmpRule;
        Object tmpObject;

        Map<String, IntrusionRuleMetaData> ruleList = new HashMap<>();

        for (Map<String, Object> ruleEntry : defaultSet) {

            tmpRule = new IntrusionRuleMetaData();
            uuid = (String) ruleEntry.get("u");

            tmpObject = ruleEntry.get("d");
            tmpRule.setDefaultState(tmpObject != null ?
                    IntrusionRuleState.valueOf(tmpObject.toString()) : null);

            tmpObject = ruleEntry.get("o");
            // No fallback to the default state, so a null state here means "no override".
            tmpRule.setState(tmpObject != null ?
                    IntrusionRuleState.valueOf(tmpObject.toString()) : null);

            ruleList.put(uuid, tmpRule);
        }

        return ruleList;
    }

    /**
     * Looks up one rule of the base policy by uuid, with its default state and, if the head policy
     * has one, its override state; returns null when nothing matches.
     */
    @Transactional(readOnly = true)
    public IntrusionRule getDbSingleRuleWithRelation(Long policyNodeId, Long basePolicyNodeId, String ruleUuid , RepositoryParam<?> param) {

        // Double-brace initialisation creates an anonymous HashMap subclass; the effectively final
        // arguments are captured for the puts.
        Map<String, Object> parameterMap = new HashMap<String, Object>(3){{
            put(SRUIntrusionPolicyNodeID, basePolicyNodeId);
            put(IntrusionpolicyNodeID, policyNodeId);
            put("ruleUuid", ruleUuid);
        }};

        String sruIntrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
        String intrusionRuleLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);

        String query = String.format(GET_SINGLE_RULE_WITH_RELATION_QUERY,
                sruIntrusionPolicyLabels, intrusionRuleLabels);

        Iterable<Map<String, Object>> resultSet = template.query(query, parameterMap).queryResults();
        // Count 0 makes the parser use the row count, so an empty result gives count 0 and the
        // null return below.
        EntityList<IntrusionRule> ruleList = parseRuleWithRelationsResults(resultSet , 0);
        if (0 == ruleList.getCount()) {
            return null;
        }

        // Should several rows come back, only the first is returned.
        return ruleList.getEntities().iterator().next();
    }

    /**
     * Shared row parser: expects the rule in column n, the base relation in d and the optional
     * override relation in o; a count of 0 means "use the number of rows".
     */
    private EntityList<IntrusionRule> parseRuleWithRelationsResults(Iterable<Map<String, Object>> resultSet, long count) {

        IntrusionRule tmpRule;
        IntrusionRuleRelation tmpRelation;
        EntityList<IntrusionRule> ruleEntityList = new EntityList<>();

        // A null result yields an empty entity list whose count is not set here.
        if (resultSet != null) {

            List<IntrusionRule> ruleList = new ArrayList<>();

            for (Map<String, Object> queryValue : resultSet) {

                tmpRule = (IntrusionRule) queryValue.get("n");
                tmpRelation = (IntrusionRuleRelation) queryValue.get("d");

                // The override state is only written when o is present; with no override the
                // rule's overrideState is left as loaded.
                if(queryValue.containsKey("o") && queryValue.get("o") != null) {
                    IntrusionRuleRelation rel = (IntrusionRuleRelation) queryValue.get("o");
                    tmpRule.setOverrideState(rel.getRuleState());
                }
                // Column d must be present in every row, since its relation supplies the default
                // state.
                tmpRule.setDefaultState(tmpRelation.getRuleState());

                ruleList.add(tmpRule);
            }

            ruleEntityList.setEntities(ruleList);
            if (count == 0) {
                ruleEntityList.setCount(ruleList.size());
            } else {
                ruleEntityList.setCount(count);
            }
        } else {
            List<IntrusionRule> ruleList = new ArrayList<>(0);
            ruleEntityList.setEntities(ruleList);
        }

        return ruleEntityList;
    }

    /**
     * Finds the head-of-chain IntrusionPolicy linked to the SRU policy with the given uuid.
     */
    @Transactional(readOnly = true)
    public IntrusionPolicy getAssociatedIntrusionPolicy(String sruIntrusionPolicyUuid,
                                                        RepositoryParam<?> param) {

        Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("defaultPolicy", sruIntrusionPolicyUuid);
        }};;

        String sruIntrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
        String intrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionPolicy.class);

        String query = String.format(GET_ASSOCIATED_INTRUSIONPOLICY_QUERY,
                sruIntrusionPolicyLabels, intrusionPolicyLabels);

        // Guava's getOnlyElement returns the null default for no match and throws
        // IllegalArgumentException if more than one policy matches.
        IntrusionPolicy result = Iterables.getOnlyElement((template.query(IntrusionPolicy.class, query, parameterMap)), null);

        return result;
    }

    /**
     * Returns the uuid of the IntrusionPolicy for a provided SRUIntrusionPolicy.
     */
    @Transactional(readOnly = true)
    public String getAssociatedIntrusionPolicyUuid(String sruIntrusionPolicyUuid,
                                                        RepositoryParam<?> param) {

        // Keyed to the {defaultPolicy} placeholder in the uuid query.
        Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("defaultPolicy", sruIntrusionPolicyUuid);
        }};;

        String sruIntrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
        String intrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionPolicy.class);

        String query = String.format(GET_ASSOCIATED_INTRUSIONPOLICY_UUID_QUERY,
                sruIntrusionPolicyLabels, intrusionPolicyLabels);

        // Same single-or-null rule as getAssociatedIntrusionPolicy, applied to the returned u
        // column.
        String result = Iterables.getOnlyElement((template.query(String.class, query, parameterMap)), null);

        return result;
    }

    /**
     * Maps every rule uuid of the SRU policy to its default state; a null result gives an empty
     * map.
     */
    @Transactional(readOnly = true)
    public HashMap<String, IntrusionRuleState> getAllRuleUuidsAndDefaultStateBySRUPolicyId(Long sruPolicyId,
                                                                       RepositoryParam<?> param) {

        Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("sruPolicyId", sruPolicyId);
        }};;

        StringBuilder query = new StringBuilder(GET_ALL_RULE_UUID_DEFAULTSTATE_QUERY);

        Result resultSet = template.query(query.toString(), parameterMap);

        HashMap<String, IntrusionRuleState> ruleStateMap = new HashMap<>();

        if (resultSet != null) {

            for (Map<String, Object> queryValue : resultSet) {

                String uuid = (String) queryValue.get("u");
                // The stored state string must be an IntrusionRuleState constant name for valueOf
                // to succeed.
                IntrusionRuleState state = IntrusionRuleState.valueOf(queryValue.get("d").toString());
                // A repeated uuid keeps the state from its last row.
                ruleStateMap.put(uuid, state);
            }
        }

        return ruleStateMap;
    }

    /**
     * Returns the directed relation from the given policy to the rule, or null; updateRules calls
     * it for both the IntrusionPolicy and its SRU base policy.
     */
    @Transactional(readOnly = true)
    public IntrusionRuleRelation getRuleRelationBetween(AbstractIntrusionPolicy policy, IntrusionRule rule) {

        final String getRelBetweenQueryFmt = "MATCH (a:%s) -[b:INTRUSION_RULE_RELATION]-> (c:%s)"
                + " WHERE ID(a)={policyId} AND ID(c)={ruleId} RETURN a,b,c";

        // Labels of AbstractIntrusionPolicy are used so that one query template serves both policy
        // kinds.
        String policyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(AbstractIntrusionPolicy.class);
        String ruleLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);

        String query = String.format(getRelBetweenQueryFmt, policyLabels, ruleLabels);

        Map<String, Object> parameterMap = new HashMap<>(2);

        // Both ends are matched by graph node ID, so the policy and rule must already be saved and
        // carry node IDs.
        parameterMap.put("policyId", policy.getNodeId());
        parameterMap.put("ruleId", rule.getNodeId());

        // Guava's getOnlyElement gives null for no row and throws IllegalArgumentException if more
        // than one relation links the pair.
        Map<String, Object> resultSet = Iterables.getOnlyElement(
                template.query(query, parameterMap).queryResults(), null);

        if (null == resultSet) {
            return null;
        }

        IntrusionRuleRelation result = (IntrusionRuleRelation) resultSet.get("b");

        return result;
    }
}
