/*
 * Stores flow bit nodes, and the FLOWBIT_RULE_RELATION edges that link a flow bit to an intrusion
 * rule, in the graph database. Node creation goes through SystemDefinedConfigEntityRepository.
 * Lookups, relation creation and deletes run Cypher through NgfwTemplate, with node labels filled
 * into query templates by Neo4jLabelsProvider. Relations point from flow bit to rule, so removing
 * a rule's relations with deleteFlowBitsFromRuleById and then calling deleteOrphanedFlowBits
 * clears flow bits no longer attached to anything. The class is @Transactional, so its public
 * calls run within a Spring-managed transaction.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.models.sru.models.FlowBit;
import com.cisco.ngfw.onbox.models.sru.models.FlowBitState;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.relations.FlowBitRuleRelation;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class FlowBitRepository {

    private static Logger logger = LoggerFactory.getLogger(FlowBitRepository.class);

    @Autowired
    SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository;

    @Autowired
    protected NgfwTemplate template;

    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;

    /**
     * Each %s slot in this class's query templates is filled with node labels from
     * Neo4jLabelsProvider before the query runs.
     */
    private final static String getAllFlowBitsNameQueryFmt = "MATCH (n:%s) return n.name";

    /**
     * The aliases n and i are the keys read back in getFlowBitNameToIdMap.
     */
    private final static String getFlowBitNameToIdMapQueryFmt = "MATCH (n:%s) return n.name as n, ID(n) as i";

    /**
     * Creates a flowBit through the system defined config entity repository.
     */
    public FlowBit create(FlowBit newObject, RepositoryParam param) {
        // The object returned by the delegate replaces the argument, so callers should use the
        // result rather than the instance they passed in.
        newObject = systemDefinedConfigEntityRepository.create(FlowBit.class, newObject, param);
        return newObject;
    }


    /**
     * Creates one flow bit at a time in iteration order, so the result list matches the input
     * order. An exception from any single create propagates and ends the loop.
     */
    public Iterable<FlowBit> create(Iterable<FlowBit> newObjects, RepositoryParam param) {
        List<FlowBit> flowBitList = new ArrayList<>();
        for (FlowBit flowBit : newObjects) {
            flowBitList.add(create(flowBit, param));
        }
        return flowBitList;
    }

    public List<String> getAllFlowBitsName(RepositoryParam param) {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(FlowBit.class);
        String query = String.format(getAllFlowBitsNameQueryFmt, queryLabels);
        List<String> results = Lists.newArrayList(template.query(String.class, query,
                Collections.emptyMap()));
        return results;
    }

    /**
     * This method returns a map of flowBit name to its id (Map<String, Long>)
     */
    public Map<String, Long> getFlowBitNameToIdMap(RepositoryParam param) {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(FlowBit.class);
        String query = String.format(getFlowBitNameToIdMapQueryFmt, queryLabels);
        Iterable<Map<String, Object>> resultSet = template.query(query, Collections.EMPTY_MAP).queryResults();
        Map<String, Long> flowBitNameToIdMap = new HashMap<>();
        for (Map<String, Object> queryValue : resultSet) {
            String key = (String) queryValue.get("n");
            Long value = (Long) queryValue.get("i");
            // When names repeat, only the id from the last row read is kept, since put overwrites
            // earlier entries.
            flowBitNameToIdMap.put(key, value);
        }

        return flowBitNameToIdMap;
    }

    /**
     * @return list of relations successfully added
     */
    public List<FlowBitRuleRelation> createFlowBitRuleRelation(List<FlowBitRuleRelation> relations, RepositoryParam param) {
        List<FlowBitRuleRelation> addedRelations = new ArrayList<>();
        for (FlowBitRuleRelation relation : relations) {
            //depth=1 will cause the source node, destination node and the relation between them to be saved
            template.saveSuperImpl(relation, 1);
            // A relation is added once its save returns; a failing save throws rather than being
            // skipped.
            addedRelations.add(relation);
        }
        return addedRelations;
    }

    /**
     * This api uses non-OGM method of addition of CRs.
     */
    public List<FlowBitRuleRelation> createFlowBitRuleRelation(Long flowBitId, Long intrusionRuleId, FlowBitState flowBitState) {
        // Creates the edge through the APOC procedure rather than the OGM mapper, setting its
        // properties from relMap. If either node id matches no node, MATCH finds nothing and no
        // edge is made.
        String queryFormatStr = "MATCH (f:%s), (i:%s) " +
                "WHERE ID(f)={flowBitId} " +
                "AND ID(i)={irRuleId} " +
                "CALL apoc.create.relationship(f, 'FLOWBIT_RULE_RELATION', {relMap}, i) " +
                "YIELD rel " +
                "RETURN rel, f, i ";

        String flowBitLabels = neo4jLabelsProvider.getRelevantLabelsAsString(FlowBit.class);
        String irRuleLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);
        String query = String.format(queryFormatStr, flowBitLabels, irRuleLabels);

        // The only relationship property is state, holding the FlowBitState passed in.
        Map<String, Object> relPropertyMap = Collections.singletonMap("state", flowBitState);

        // Build a map for which keys should be same as the object names referred in the query. In this case it is flowBitId and
        // irRuleId
        Map<String, Object> paramMap = new HashMap<>(3);
        paramMap.put("flowBitId", flowBitId);
        paramMap.put("irRuleId", intrusionRuleId);
        paramMap.put("relMap", relPropertyMap);

        List<FlowBitRuleRelation> createdRelations = new ArrayList<>();
        Result result = template.query(query, paramMap);
        // A null or empty result yields an empty list rather than null.
        if (null != result && result.iterator().hasNext()) {
            for (Map<String, Object> res : result) {
                createdRelations.add((FlowBitRuleRelation) res.get("rel"));
            }
        } else {
            logger.debug("No FlowBitRuleRelation created");
        }
        return createdRelations;
    }

    //MATCH (f:FlowBit)-[i:FLOWBIT_RULE_RELATION]->(r:IntrusionRule) WHERE ID(r) in {ruleNodeIdList} DELETE i
    static final String DELETE_FLOWBITS_FROM_RULE_QUERY = "MATCH ()-[f:FLOWBIT_RULE_RELATION]->(r:%s) " +
                                                           "WHERE ID(r) in {ruleNodeIdList} " +
                                                           "DELETE f";
    /**
     * Deletes all FlowBitRuleRelation from a given list of rule Node IDs
     */
    public void deleteFlowBitsFromRuleById(List<Long> ruleNodeIds) {
        // Null or empty input returns at once without running the delete query.
        if (ruleNodeIds == null || ruleNodeIds.size() == 0) {
            return;
        }
        Map<String, Object> parameterMap = Collections.singletonMap("ruleNodeIdList", ruleNodeIds);
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);
        String query = String.format(DELETE_FLOWBITS_FROM_RULE_QUERY, queryLabels);
        Result result = template.query(query, parameterMap);
        // Reads the relationships-deleted count from the query statistics for the debug log.
        logger.debug("Deleted " + result.queryStatistics().getRelationshipsDeleted()
                + " FlowBitRuleRelation instances from DB");
    }

    //MATCH (f:FlowBit) WHERE NOT ( (f)-->() ) DELETE f
    private final static String DELETE_ORPHANED_FLOWBITS_QUERY = "MATCH (f:%s) " +
            "WHERE NOT ( (f)-->() ) " +
            "DELETE f";

    /**
     * Removes each FlowBit with no outgoing relationship. After deleteFlowBitsFromRuleById, this
     * includes flow bits whose only rule links were removed.
     */
    public void deleteOrphanedFlowBits() {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(FlowBit.class);
        String query = String.format(DELETE_ORPHANED_FLOWBITS_QUERY, queryLabels);
        Result result = template.query(query, Collections.EMPTY_MAP);
        logger.debug("Deleted " + result.queryStatistics().getNodesDeleted()
                + " orphaned FlowBit nodes from DB");
    }

    /**
     * Returns relation between given flowBit and rule
     */
    public FlowBitRuleRelation getRuleRelationBetween(FlowBit flowBit, IntrusionRule rule) {
        // Matches the FLOWBIT_RULE_RELATION edges created above.
        String getRelBetweenQueryFmt = "MATCH (a:%s) -[b:FLOWBIT_RULE_RELATION]-> (c:%s) WHERE ID(a)={flowBit} AND ID(c)={ruleId} return a,b,c";
        String flowBitLabels = neo4jLabelsProvider.getRelevantLabelsAsString(FlowBit.class);
        String ruleLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);
        String query = String.format(getRelBetweenQueryFmt, flowBitLabels, ruleLabels);
        Map<String, Object> parameterMap = new HashMap<>(2);
        // Matching is by internal node ids, so both objects must already be saved with their node
        // ids set.
        parameterMap.put("flowBit", flowBit.getNodeId());
        parameterMap.put("ruleId", rule.getNodeId());
        // With no match, the null default is returned; Guava's getOnlyElement throws
        // IllegalArgumentException when more than one row matches.
        Map<String, Object> resultSet = Iterables.getOnlyElement(template.query(query, parameterMap).queryResults(), null);
        if (null == resultSet) {
            return null;
        }
        // Column b in the query is the relationship itself.
        FlowBitRuleRelation result = (FlowBitRuleRelation) resultSet.get("b");
        return result;
    }

}
