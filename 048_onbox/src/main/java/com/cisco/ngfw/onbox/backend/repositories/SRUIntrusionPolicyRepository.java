/*
 * Stores SRU intrusion policies and manages their INTRUSION_RULE_RELATION edges to IntrusionRule
 * nodes, each relation carrying a per-rule state. Plain create, read and update of the policy node
 * are passed to systemDefinedConfigEntityRepository. Relation edges are handled separately: they
 * are built in memory from a uuid-to-state map and saved through a policy update, changed one rule
 * at a time with a direct Cypher SET, and removed in one batched Cypher DELETE. The queries that
 * take their node labels from Neo4jLabelsProvider fill them in with String.format. Every public
 * method runs inside a Spring transaction, read-only for the lookups.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.relations.IntrusionRuleRelation;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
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

@Component
public class SRUIntrusionPolicyRepository {

    private static Logger logger = LoggerFactory.getLogger(SRUIntrusionPolicyRepository.class);

    @Autowired
    SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository;
    @Autowired
    private IntrusionPolicyRepository    intrusionPolicyRepository;
    @Autowired
    protected NgfwTemplate               template;
    @Autowired
    IntrusionRuleUuidToIdCache           intrusionRuleUuidToIdCache;

    @Autowired
    private Neo4jLabelsProvider      neo4jLabelsProvider;

    /**
     * The first %s takes the policy labels and the second takes the rule labels. Only the
     * relationship edges are deleted, never the rule nodes. Rules are matched by internal node ID,
     * so an empty ID list matches nothing and deletes nothing.
     */
    private static final String deleteRelationQryFmt = "MATCH (n:%s {uuid: {policyUuid}})-[r:INTRUSION_RULE_RELATION]->(m:%s) WHERE ID(m) IN {nodeIds} DELETE r";

    /**
     * The single %s takes the policy labels; the policy is found by internal node ID and its
     * advancedConfig property is returned in column a.
     */
    private static final String getSruPolicyAdvancedConfig= "MATCH (p:%s) WHERE ID(p)={policyNodeId} RETURN p.advancedConfig as a";

    @Transactional
    public SRUIntrusionPolicy create(@NotNull SRUIntrusionPolicy sruPolicy, @NotNull RepositoryParam<?> repoParam) {
        return systemDefinedConfigEntityRepository.create(SRUIntrusionPolicy.class, sruPolicy, repoParam);
    }

    @Transactional
    public SRUIntrusionPolicy update(@NotNull SRUIntrusionPolicy sruPolicy, @NotNull RepositoryParam<?> repoParam) {
        //Save off the rules and null them out before the update
        Set<IntrusionRuleRelation> ruleRelations = sruPolicy.getRules();
        // With the rules nulled, the delegated update receives the policy without its relation
        // set; relations are changed only through the rule-relation methods below.
        sruPolicy.setRules(null);
        //Let the system defined config repository handle the base object.
        SRUIntrusionPolicy updatedPolicy = systemDefinedConfigEntityRepository.update( SRUIntrusionPolicy.class, sruPolicy, repoParam );

        //Restore the saved rule relationships on the updated policy
        updatedPolicy.setRules(ruleRelations);

        // The rules on the returned object are the caller's own set put back unchanged, not a set
        // read back from the store.
        return updatedPolicy;
    }

    @Transactional(readOnly = true)
    public SRUIntrusionPolicy getObjectByUuid(@NotEmpty String objUuid, @NotNull RepositoryParam<?> repoParam) {
        return systemDefinedConfigEntityRepository.getObjectByUuid(SRUIntrusionPolicy.class, objUuid, repoParam);
    }

    @Transactional(readOnly = true)
    public SRUIntrusionPolicy getObjectByName(@NotEmpty String objName, @NotNull RepositoryParam<?> repoParam) {
        return systemDefinedConfigEntityRepository.getObjectByName(SRUIntrusionPolicy.class, objName, repoParam);
    }
    
    @Transactional(readOnly = true)
    public SRUIntrusionPolicy getObjectById(@NotEmpty Long objId, @NotNull RepositoryParam<?> repoParam) {
        return systemDefinedConfigEntityRepository.getObjectById(SRUIntrusionPolicy.class, objId, repoParam);
    }

    @Transactional
    public Set<IntrusionRuleRelation> createRuleRelations(  @NotNull SRUIntrusionPolicy sruPolicy,
                                                           @NotNull Map<String, IntrusionRuleState> ruleConfigMap, @NotNull RepositoryParam<?> repoParam ) 
    {
        //Start with an empty set of rule relations
        sruPolicy.setRules(new HashSet<IntrusionRuleRelation>());

        //Loop through the rules and use the configuration map to configure the current state and populate the new policy
        for( String ruleUuid : ruleConfigMap.keySet()) {
            // The cache maps a rule uuid to its node ID. An unknown uuid is logged and skipped, so
            // the returned set can be smaller than the map.
            Long cachedRuleId = intrusionRuleUuidToIdCache.getRuleNodeIdByUuid(ruleUuid);
            if (cachedRuleId == null) {
                logger.error("Unable to find rule referenced from policy with uuid " + ruleUuid);
                continue;
            }

            IntrusionRuleState state = ruleConfigMap.get(ruleUuid);

            //Create a new IntrusionRule reference
            IntrusionRule newRule = new IntrusionRule();
            // Only the node ID is set, so this IntrusionRule just points at an existing rule node
            // and carries no other fields.
            newRule.setNodeId( cachedRuleId );

            //Create a new IntrusionRuleRelation
            IntrusionRuleRelation newRelation = new IntrusionRuleRelation();
            newRelation.setRule(newRule);
            newRelation.setRuleState(state);
            // The back-reference to the policy completes both ends of the relation before it is
            // added to the policy's set.
            newRelation.setIpsPolicy(sruPolicy);

            sruPolicy.getRules().add(newRelation);
        }

        //Apply the changes to the database
        SRUIntrusionPolicy updatedPolicy = systemDefinedConfigEntityRepository.update( SRUIntrusionPolicy.class, sruPolicy, repoParam );
        // Returns the relation set as it appears on the policy object handed back by the delegated
        // update.
        return updatedPolicy.getRules();
    }
    
    @Transactional
    public List<IntrusionRuleRelation> updateRuleRelations (@NotNull SRUIntrusionPolicy sruPolicy, @NotNull Map<IntrusionRule, IntrusionRuleState> 
            ruleConfigMap, @NotNull RepositoryParam<?> params) {
        logger.info("Updating intrusion rule states");
        // The policy label is written into this query, and the policy and rule are matched by
        // internal node ID. Only the ruleState on the existing edge changes; no edge is created.
        String updateRuleStateQuery =   "MATCH (a:SRUIntrusionPolicy) -[b:INTRUSION_RULE_RELATION]-> (c:IntrusionRule) WHERE ID(a)={policyId} " +
                                        "AND ID(c)={ruleId} " +
                                        "SET b.ruleState = {newState} " +
                                        "RETURN a,b,c";
        IntrusionRuleRelation ruleRelation;
        IntrusionRuleState newState;
        List<IntrusionRuleRelation> intrusionRuleRelations = new ArrayList<>(ruleConfigMap.size());
        // One parameter map serves every iteration: policyId is set once, while ruleId and
        // newState are overwritten for each rule.
        Map<String, Object> parameterMap = new HashMap<>(2);
        parameterMap.put("policyId", sruPolicy.getNodeId());
        List<Long> irRelationNodeIds = new ArrayList<>(ruleConfigMap.size());
        for (IntrusionRule currentRule : ruleConfigMap.keySet())
        {
            newState = ruleConfigMap.get(currentRule);
            parameterMap.put("newState", newState);
            parameterMap.put("ruleId", currentRule.getNodeId());
            // Guava getOnlyElement returns the null default when there are no rows and throws
            // IllegalArgumentException when there is more than one.
            Map<String, Object> resultSet = Iterables.getOnlyElement(template.query(updateRuleStateQuery, parameterMap), null);
            if(null != resultSet && null != resultSet.get("b")) {
                // Column b holds the relationship, mapped back to an IntrusionRuleRelation with
                // its new state.
                ruleRelation = (IntrusionRuleRelation) resultSet.get("b");
                irRelationNodeIds.add(ruleRelation.getObjId());
                intrusionRuleRelations.add(ruleRelation);
            }
            else {
                logger.error("No relation between " + sruPolicy.toString() + " and " + currentRule.toString());
                // The loop stops at the first rule with no relation to this policy, and rules
                // updated earlier in the loop are already inside the same transaction.
                throw new ApplicationException("VAL.sruUpdateError_", new String[0]);
            }
        }
        return intrusionRuleRelations;
    }

    @Transactional
   public void deleteRuleRelations( @NotNull SRUIntrusionPolicy sruPolicy, @NotNull List<IntrusionRule> rules, @NotNull RepositoryParam<?> repoParam ){
       List<Long> ruleIds = new ArrayList<Long>();
       // Only the rules' node IDs are used; other fields on the passed rules are ignored.
       rules.stream().forEach( intrusionRule -> ruleIds.add( intrusionRule.getNodeId() ));
       Map<String, Object> parameterMap = new HashMap<String, Object>(2);
       parameterMap.put("policyUuid", sruPolicy.getUuid());
       parameterMap.put("nodeIds", ruleIds );

       String sruIntrusionPolicyLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
       String intrusionRuleLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);

       String query =String.format( deleteRelationQryFmt, sruIntrusionPolicyLabels, intrusionRuleLabels );
       Result result = template.query(query, parameterMap);
       // The count comes from the query statistics. For example, two IDs of which one is not
       // linked to the policy log 1.
       logger.debug( "Deleted " + result.queryStatistics().getRelationshipsDeleted() + " IntrusionRuleRelation instances");
   }

    @Transactional( readOnly = true )
    public String getSruPolicyAdvancedConfig(Long policyNodeId, RepositoryParam<?> repositoryParam) {
        // A double-brace initializer creates an anonymous HashMap subclass holding the single
        // policyNodeId parameter.
        Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("policyNodeId", policyNodeId );
        }};

        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(SRUIntrusionPolicy.class);
        String query = String.format( getSruPolicyAdvancedConfig, queryLabels );
        // Returns null when no policy has that node ID; getOnlyElement throws if more than one row
        // comes back.
        return Iterables.getOnlyElement(template.query(String.class, query, parameterMap),
                null );
    }
}
