/*
 * Manages FlowBit nodes and their FLOWBIT_RULE_RELATION edges to intrusion rules in the graph
 * database. Every Cypher query is built by formatting the label string that Neo4jLabelsProvider
 * returns for FlowBit or IntrusionRule into a template, and values are passed as named parameters.
 * FlowBits are created through the system-defined entity repository. Relations are saved either as
 * mapped objects or through an APOC procedure call. Cleanup takes two steps:
 * deleteFlowBitsFromRuleById removes the edges pointing at given rules, then
 * deleteOrphanedFlowBits removes FlowBits that have no outgoing edges left. The class-level
 * @Transactional runs each public method in a Spring transaction.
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
     * Returns only the name property, one row per FlowBit node.
     */
    private static final String getAllFlowBitsNameQueryFmt = "MATCH (n:%s) return n.name";

    /**
     * The aliases n and i are the keys that getFlowBitNameToIdMap reads from each row.
     */
    private static final String getFlowBitNameToIdMapQueryFmt = "MATCH (n:%s) return n.name as n, ID(n) as i";

    /**
     * Removes only the edges that end at the listed rule nodes. The rule nodes and the FlowBit
     * nodes stay in place.
     */
    final static String DELETE_FLOWBITS_FROM_RULE_QUERY =
            "MATCH ()-[f:FLOWBIT_RULE_RELATION]->(r:%s) WHERE ID(r) in {ruleNodeIdList} DELETE f";

    /**
     * A FlowBit counts as orphaned when it has no outgoing relationship, which is the case once
     * all its rule edges have been removed.
     */
    private static final String DELETE_ORPHANED_FLOWBITS_QUERY = "MATCH (f:%s) WHERE NOT ( (f)-->() ) DELETE f";

    public FlowBit create(FlowBit newObject, RepositoryParam param) {
        newObject = systemDefinedConfigEntityRepository.create(FlowBit.class, newObject, param);
        return newObject;
    }

    /**
     * Each FlowBit is created separately, and the returned list keeps the input order.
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
        final String query = String.format(getAllFlowBitsNameQueryFmt, queryLabels);
        // Each single-column row is mapped to a String and copied into a new list. The param
        // argument does not change the query.
        List<String> results = Lists.newArrayList(template.query(String.class, query, Collections.emptyMap()));
        return results;
    }

    public Map<String, Long> getFlowBitNameToIdMap(RepositoryParam param) {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(FlowBit.class);
        final String query = String.format(getFlowBitNameToIdMapQueryFmt, queryLabels);
        // Node ids come back as Long under alias i.
        Iterable<Map<String, Object>> resultSet = template.query(query, Collections.EMPTY_MAP).queryResults();
        Map<String, Long> flowBitNameToIdMap = new HashMap<>();
        for (Map<String, Object> queryValue : resultSet) {
            String key = (String) queryValue.get("n");
            Long value = (Long) queryValue.get("i");
            // If two FlowBits share a name, the row read later overwrites the earlier id.
            flowBitNameToIdMap.put(key, value);
        }
        return flowBitNameToIdMap;
    }

    public List<FlowBitRuleRelation> createFlowBitRuleRelation(List<FlowBitRuleRelation> relations,
                                                               RepositoryParam param) {
        List<FlowBitRuleRelation> addedRelations = new ArrayList<>();
        for (FlowBitRuleRelation relation : relations) {
            // Each relation is saved on its own with depth 1, and the same instances are returned
            // in input order.
            template.saveSuperImpl(relation, 1);
            addedRelations.add(relation);
        }
        return addedRelations;
    }

    public List<FlowBitRuleRelation> createFlowBitRuleRelation(Long flowBitId,
                                                               Long intrusionRuleId,
                                                               FlowBitState flowBitState) {
        // apoc.create.relationship creates an edge whose type and properties are given as values.
        // Here the edge runs from the FlowBit to the rule and carries a single property, state. If
        // either id does not match a node with the formatted labels, MATCH yields no rows and no
        // edge is created.
        String queryFormatStr = "MATCH (f:%s), (i:%s) WHERE ID(f)={flowBitId} AND ID(i)={irRuleId} " +
                "CALL apoc.create.relationship(f, 'FLOWBIT_RULE_RELATION', {relMap}, i) YIELD rel RETURN rel, f, i ";

        String flowBitLabels = neo4jLabelsProvider.getRelevantLabelsAsString(FlowBit.class);
        String irRuleLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);
        String query = String.format(queryFormatStr, flowBitLabels, irRuleLabels);

        Map<String, Object> relPropertyMap = Collections.singletonMap("state", flowBitState);
        Map<String, Object> paramMap = new HashMap<>(3);
        paramMap.put("flowBitId", flowBitId);
        paramMap.put("irRuleId", intrusionRuleId);
        paramMap.put("relMap", relPropertyMap);

        List<FlowBitRuleRelation> createdRelations = new ArrayList<>();
        Result result = template.query(query, paramMap);
        // The hasNext check comes first so the debug message is logged only when no row came back.
        // In that case the returned list is empty.
        if (null != result && result.iterator().hasNext()) {
            for (Map<String, Object> res : result) {
                createdRelations.add((FlowBitRuleRelation) res.get("rel"));
            }
        } else {
            logger.debug("No FlowBitRuleRelation created");
        }
        return createdRelations;
    }

    public void deleteFlowBitsFromRuleById(List<Long> ruleNodeIds) {
        // A null or empty id list returns before any query runs.
        if ((null == ruleNodeIds) || (0 == ruleNodeIds.size())) {
            return;
        }
        Map<String, Object> parameterMap = Collections.singletonMap("ruleNodeIdList", ruleNodeIds);

        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);
        final String query = String.format(DELETE_FLOWBITS_FROM_RULE_QUERY, queryLabels);
        Result result = template.query(query, parameterMap);
        // queryStatistics reports how many edges the DELETE removed.
        logger.debug("Deleted " + result.queryStatistics().getRelationshipsDeleted()
                + " FlowBitRuleRelation instances from DB");
    }

    /**
     * Meant to run after edge deletion, so that FlowBits no longer linked to any rule are removed.
     */
    public void deleteOrphanedFlowBits() {
        //delete orphaned flow bits in db
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(FlowBit.class);
        final String query = String.format(DELETE_ORPHANED_FLOWBITS_QUERY, queryLabels);
        Result result = template.query(query, Collections.<String, Object>emptyMap());
        logger.debug("Deleted " + result.queryStatistics().getNodesDeleted() + " orphaned FlowBit nodes from DB");
        return;
    }

    public FlowBitRuleRelation getRuleRelationBetween(FlowBit flowBit, IntrusionRule rule) {
        final String getRelBetweenQueryFmt = "MATCH (a:%s) -[b:FLOWBIT_RULE_RELATION]-> (c:%s) " +
                "WHERE ID(a)={flowBit} AND ID(c)={ruleId} return a,b,c";

        String flowBitLabels = neo4jLabelsProvider.getRelevantLabelsAsString(FlowBit.class);
        String ruleLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);
        final String query = String.format(getRelBetweenQueryFmt, flowBitLabels, ruleLabels);
        Map<String, Object> parameterMap = new HashMap<>(2);
        parameterMap.put("flowBit", flowBit.getNodeId());
        parameterMap.put("ruleId", rule.getNodeId());

        // getOnlyElement with a default returns null when no edge exists and throws
        // IllegalArgumentException if more than one edge links the same pair.
        Map<String, Object> resultSet =
                (Map<String, Object>) Iterables.getOnlyElement(template.query(query, parameterMap).queryResults(), null);
        if (null == resultSet) {
            return null;
        }

        // The relationship is read from alias b. The endpoints a and c are returned too but not
        // used.
        FlowBitRuleRelation result = (FlowBitRuleRelation) resultSet.get("b");
        return result;
    }
}
