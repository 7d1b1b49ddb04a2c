/*
 * Reads and writes intrusion rule nodes and related flowbit nodes in the Neo4j graph through the
 * shared template, mostly with hand-written Cypher. Single-object create, update, delete and
 * lookup go through the system-defined config entity repository. Bulk creation turns each rule
 * into a property map and sends the maps in fixed-size batches to apoc.create.nodes. The read
 * methods build lookup maps keyed by node ID, by "protocol:flowbitId" or by "gid:sid". The
 * remaining methods prune flowbits and rules, reset revisions and dump a rule-to-uuid text file,
 * each marked transactional.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IntrusionRuleInfo;
import com.cisco.ngfw.onbox.models.sru.models.FlowBit;
import com.cisco.ngfw.onbox.models.sru.models.FlowBitState;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectMapperFactory;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.collect.Iterables;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.validator.constraints.NotEmpty;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository class for Intrusion Rules
 */
@Component
public class IntrusionRuleRepository {

    private static Logger logger = LoggerFactory.getLogger(IntrusionRuleRepository.class);

    /**
     * Number of rules sent in one apoc.create.nodes call by the bulk create, injected from
     * configuration.
     */
    @Value("${sruImporter.ruleRelationPage.size}")
    public Long ruleRelationPageSize;

    @Autowired
    SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository;

    @Autowired
    NgfwTemplate template;

    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;

    /**
     * Matches rules by internal node ID against the list parameter; DETACH DELETE removes their
     * relationships along with the nodes.
     */
    final static String DELETE_RULE_RELATIONS_QUERY = "MATCH (r:IntrusionRule) WHERE ID(r) in {ruleNodeIdList} DETACH DELETE r";

    /**
     * Each %s is filled with the label string from the labels provider before running, and the
     * short aliases are the keys the readers below look up.
     */
    private static final String GET_RULE_ID_AND_UUID_QUERY = "MATCH (r:%s) RETURN ID(r) AS i, r.uuid AS u";
    private static final String RULE_FLOWBIT_DEPENDENCIES_QUERY = "MATCH (f:%s)-[m:FLOWBIT_RULE_RELATION]->(r) return ID(r) as i, ID(f) as n, r.protocol as p, m.state as s";
    private static final String RULE_INFO_QUERY = "MATCH (n:%s) return DISTINCT n.gid as g, n.sid as s, n.revision as r, ID(n) as i, n.preProcessorDependencies as p";

    @Transactional
    public IntrusionRule create(IntrusionRule newObject,
                                RepositoryParam param) throws NGFWApplicationException {
        return systemDefinedConfigEntityRepository.create(IntrusionRule.class, newObject, param);
    }

    /**
     * Converts each rule, collects the maps and flushes them once the collected count reaches the
     * page size, then writes whatever is left. Example: page size 1000 and 2500 rules give writes
     * of 1000, 1000 and 500. An empty iterable writes nothing. Every batch must create exactly as
     * many nodes as maps, or ApplicationException is thrown.
     */
    @Transactional
    public void create(Iterable<IntrusionRule> newObjects,
                       RepositoryParam param) throws NGFWApplicationException {

        ObjectMapper objectMapper = ObjectMapperFactory.getNonIgnoreObjMapper();

        // Computed once and reused for every batch, so all created nodes carry the same label set.
        Set<String> ruleLabels = neo4jLabelsProvider.getRelevantLabelsForClass(IntrusionRule.class);

        List<Map<String, Object>> convertedRules = new ArrayList<>();

        long numberOfRulesInBatch = 0L;

        //Page through all of the rules, writing one batch each time the page size is reached
        for (IntrusionRule rule : newObjects) {

            convertedRules.add(convertRuleToMapForCreate(rule, objectMapper));
            numberOfRulesInBatch++;

            // Checked after adding, so a full batch holds exactly the page size; with a page size
            // of 1 every rule is written alone.
            if (numberOfRulesInBatch >= ruleRelationPageSize) {

                logger.info("Saving batch of " + convertedRules.size() + " intrusion rules");

                createRulesInBatch(convertedRules, ruleLabels);

                // Resetting both the counter and the list starts a fresh batch; the old list has
                // already been sent by the query.
                numberOfRulesInBatch = 0;
                convertedRules = new ArrayList<>();
            }
        }

        //If there are still rules to write, write them here
        if (convertedRules.size() != 0) {
            logger.info("Saving batch of " + convertedRules.size() + " intrusion rules");

            createRulesInBatch(convertedRules, ruleLabels);
        }
    }

    /**
     * Stamps the rule with a new version and DEPLOYED state, which changes the caller's object,
     * then flattens its Jackson tree into node properties. Int values, text, booleans and arrays
     * are kept, with arrays becoming lists of their elements' text. Null fields are left out, so
     * the node gets no such property. Any other node kind, such as a nested object or a number
     * Jackson does not hold as an int, throws ApplicationException.
     */
    private Map<String, Object> convertRuleToMapForCreate(IntrusionRule rule, ObjectMapper objectMapper) {
        //Convert intrusion rule into a property map for node creation

        rule.setVersion(UUIDUtils.generateVersion());
        rule.setObjectState(ObjectState.DEPLOYED);

        Map<String, Object> convertedRule = new HashMap<>();

        JsonNode jsonRule = objectMapper.valueToTree(rule);

        Iterator<Map.Entry<String, JsonNode>> fieldIterator = jsonRule.fields();

        while (fieldIterator.hasNext()) {
            Map.Entry<String, JsonNode> entry = fieldIterator.next();

            if (entry.getValue().isInt()) {
                convertedRule.put(entry.getKey(), entry.getValue().asInt());
            } else if (entry.getValue().isTextual()) {
                if (entry.getKey().equals("id")) {
                    //The node stores the 'id' value under the 'uuid' property
                    convertedRule.put("uuid", entry.getValue().asText());
                } else {
                    convertedRule.put(entry.getKey(), entry.getValue().asText());
                }
            } else if (entry.getValue().isBoolean()) {
                convertedRule.put(entry.getKey(), entry.getValue().asBoolean());
            } else if (entry.getValue().isNull()) {
                continue;
            } else if (entry.getValue().isArray()) {
                List<String> values = new ArrayList<>();
                // Each element goes through asText, so a numeric element 5 is stored as the string
                // "5".
                for (JsonNode subString : (ArrayNode) entry.getValue()) {
                    values.add(subString.asText());
                }
                convertedRule.put(entry.getKey(), values);
            } else {
                logger.error("We have an unknown/unexpected property on intrusion rule " + entry.getKey());
                throw new ApplicationException("Unknown property on intrusion rule");
            }
        }

        return convertedRule;
    }


    private void createRulesInBatch(List<Map<String, Object>> convertedRules, Set<String> ruleLabels) {
        // apoc.create.nodes makes one node per map, giving each node every label in the set and
        // the map's entries as properties; the query returns how many nodes were created.
        String query = "CALL apoc.create.nodes({labels}, {rules}) YIELD node RETURN count(node) AS c";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("rules", convertedRules);
        paramMap.put("labels", ruleLabels);

        Result result = template.query(query, paramMap);

        // The count aggregate always yields one row, so next() has a row to read; the count
        // arrives as a Long under alias c.
        long resultsCount = (long) result.iterator().next().get("c");

        // A mismatch means some maps produced no node, and the whole batch is treated as an import
        // failure.
        if (resultsCount != convertedRules.size()) {
            logger.error("Unable to create the intrusion rules");
            throw new ApplicationException("VAL.sruImportError");
        }
    }

    @Transactional
    public IntrusionRule update(IntrusionRule updObject,
                                RepositoryParam param) throws NGFWApplicationException {
        return systemDefinedConfigEntityRepository.update(IntrusionRule.class, updObject, param);
    }

    @Transactional
    public void deleteByNodeId(Long delNodeId, RepositoryParam param) throws NGFWApplicationException {
        final String deleteByIdQuery = "MATCH (n:IntrusionRule) WHERE ID(n)={deleteNodeId} DETACH DELETE n";
        Result result = template.query(deleteByIdQuery, Collections.singletonMap("deleteNodeId", delNodeId));
        // Statistics are only logged at debug level; a null result or missing statistics just
        // skips the log line.
        if (result != null && result.queryStatistics() != null) {
            logger.debug("Deleted " + result.queryStatistics().getNodesDeleted() + "nodes and " + result.queryStatistics().getRelationshipsDeleted() + " relationships");
        }
    }

    @Transactional
    public void deleteRuleAndRelations(List<Long> ruleNodeIds) {
        // A null or empty list returns before any query, so nothing is sent to the database.
        if (ruleNodeIds == null || ruleNodeIds.size() == 0) {
            return;
        }

        Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("ruleNodeIdList", ruleNodeIds);
        }};

        StringBuilder sb = new StringBuilder(DELETE_RULE_RELATIONS_QUERY);

        Result result = template.query(sb.toString(), parameterMap);
        if (result != null && result.queryStatistics() != null) {
            logger.debug("Deleted " + result.queryStatistics().getNodesDeleted() + "nodes and " + result.queryStatistics().getRelationshipsDeleted() + " relationships");
        }
    }

    @Transactional
    public void delete(@NotEmpty String delUuid, RepositoryParam param) throws NGFWApplicationException {
        systemDefinedConfigEntityRepository.delete(IntrusionRule.class, delUuid, param);
    }

    @Transactional(readOnly = true)
    public EntityList<IntrusionRule> getAll(RepositoryParam param) {
        return systemDefinedConfigEntityRepository.getAll(IntrusionRule.class, param);
    }

    @Transactional(readOnly = true)
    public IntrusionRule getObjectByUuid(@NotEmpty String uuid,
                                         RepositoryParam param) {
        return systemDefinedConfigEntityRepository.getObjectByUuid(IntrusionRule.class, uuid, param);
    }

    /**
     * Maps each rule's internal node ID to its uuid property for every node carrying the rule
     * labels; a node without a uuid maps to null. The initial capacity of 32000 only pre-sizes the
     * table, and more entries still fit.
     */
    @Transactional(readOnly = true)
    public Map<Long, String> getRuleIdToUuidMap() {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);
        String query = String.format(GET_RULE_ID_AND_UUID_QUERY, queryLabels);

        Iterable<Map<String, Object>> resultSet = template.query(query, Collections.emptyMap()).queryResults();
        Map<Long, String> returnMap = new HashMap<>(32000);

        for (Map<String, Object> queryValue : resultSet) {
            Long key = ((Long) queryValue.get("i"));
            String value = ((String) queryValue.get("u"));
            returnMap.put(key, value);
        }

        return returnMap;
    }

    /**
     * Fills the two caller-supplied maps from every flowbit-to-rule relationship and returns
     * nothing. The key joins the rule's protocol and the flowbit node ID, so "tcp" and node 42
     * give "tcp:42"; one flowbit used under two protocols yields two keys. Rules that test a
     * flowbit (IS_SET, IS_NOT_SET) are added as readers of the key, and rules that change it (SET,
     * SETX, UNSET) as modifiers. Entries already in the maps are kept and appended to.
     */
    @Transactional(readOnly = true)
    public void getRuleToFlowBitMaps(Map<Long, List<String>> ruleToReaderFlowbitMap, Map<String, List<Long>> flowbitToModifierRuleMap, RepositoryParam param) {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(FlowBit.class);
        String query = String.format(RULE_FLOWBIT_DEPENDENCIES_QUERY, queryLabels);

        Iterable<Map<String, Object>> resultSet = template.query(query, Collections.emptyMap()).queryResults();
        String ruleProtocol, keyHash;
        Long ruleId, flowbitId;
        FlowBitState state;

        if (resultSet != null) {
            for (Map<String, Object> queryValue : resultSet) {
                ruleId = (Long) queryValue.get("i");
                flowbitId = (Long) queryValue.get("n");
                ruleProtocol = (String) queryValue.get("p");
                state = FlowBitState.getByName(((String) queryValue.get("s")));
                keyHash = ruleProtocol + ":" + flowbitId;

                switch (state) {
                    case IS_NOT_SET:
                    case IS_SET:
                        if (!ruleToReaderFlowbitMap.containsKey(ruleId)) {
                            ruleToReaderFlowbitMap.put(ruleId, new ArrayList<>());
                        }
                        ruleToReaderFlowbitMap.get(ruleId).add(keyHash);
                        break;
                    case SET:
                    case SETX:
                    case UNSET:
                        if (!flowbitToModifierRuleMap.containsKey(keyHash)) {
                            flowbitToModifierRuleMap.put(keyHash, new ArrayList<>());
                        }
                        flowbitToModifierRuleMap.get(keyHash).add(ruleId);
                        break;
                    // Reached only for a state outside the five handled above; the row is logged
                    // and skipped.
                    default:
                        logger.error("Unable to find flowBitState for rule " + ruleId);
                }
            }
        }
    }

    /**
     * Builds one IntrusionRuleInfo per rule node, holding revision, node ID and preprocessor
     * dependencies, keyed by "gid:sid"; gid 1 and sid 2000 give "1:2000". If two nodes share gid
     * and sid, the row read last replaces the earlier one. Numeric properties are read through
     * Number, so both Long and Integer values work.
     */
    @Transactional(readOnly = true)
    public HashMap<String, IntrusionRuleInfo> populateRuleInfoSet() {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);
        String query = String.format(RULE_INFO_QUERY, queryLabels);

        HashMap<String, IntrusionRuleInfo> ruleInfoSet = new HashMap<>();

        Iterable<Map<String, Object>> resultSet = template.query(query, Collections.emptyMap()).queryResults();

        String ruleHash;
        Integer gid, sid, revision;
        String[] tmpStringList;

        if (resultSet != null) {
            for (Map<String, Object> queryValue : resultSet) {
                gid = ((Number) queryValue.get("g")).intValue();
                sid = ((Number) queryValue.get("s")).intValue();
                revision = ((Number) queryValue.get("r")).intValue();
                // Assumes the property arrives as a String array; a missing property gives null.
                tmpStringList = (String[]) queryValue.get("p");
                ruleHash = gid + ":" + sid;

                IntrusionRuleInfo ruleInfo = new IntrusionRuleInfo();
                ruleInfo.setRevision(revision);
                ruleInfo.setNodeId((Long) queryValue.get("i"));
                // A missing or empty dependency array is stored as null.
                ruleInfo.setPreProcessorDependencies(tmpStringList != null && tmpStringList.length > 0 ? tmpStringList : null);

                ruleInfoSet.put(ruleHash, ruleInfo);
            }
        }

        return ruleInfoSet;
    }

    /**
     * Removes every FlowBit node and all its relationships in one query.
     */
    final static String DELETE_FLOWBIT_RELATIONS = "MATCH (f:FlowBit) DETACH DELETE f;";
    @Transactional
    public void deleteAllFlowBits() {

        logger.info("Force Rule Update optimization - deleting flowbits");
        StringBuilder sb = new StringBuilder(DELETE_FLOWBIT_RELATIONS);
        template.query(sb.toString(), Collections.emptyMap());
    }

    /**
     * Deletes at most 5000 rules that no IntrusionPolicy points at on each run, and returns the
     * count under the literal column name "count(r)".
     */
    final static String DELETE_RULES__WITHOUT_OVERRIDES = " MATCH (r:IntrusionRule) WHERE NOT (:IntrusionPolicy)-->(r) with r limit 5000 DETACH DELETE r return count(r);";
    /**
     * Returns true when this call deleted at least one rule and false once none match, so
     * repeating the call until it returns false clears all such rules in chunks of at most 5000.
     */
    @Transactional
    public boolean deleteAllNonOverriddenIntrusionRules() {

        logger.info("Force Rule Update optimization - deleting rules");

        StringBuilder sb = new StringBuilder(DELETE_RULES__WITHOUT_OVERRIDES);

        Result resultSet = template.query(sb.toString(), Collections.emptyMap());

        // The aggregate yields one row even when nothing matched, so next() always has a row to
        // read.
        long nodesDeleted = (long) resultSet.iterator().next().get("count(r)");

        if (nodesDeleted == 0) {
            return false;
        }

        return true;
    }


    /**
     * Matches rules that some IntrusionPolicy points at but no SRUIntrusionPolicy does, and sets
     * their revision to the parameter.
     */
    final static String UDPATE_VERSION_ON_RULES_WITHOUT_SRU_RELATION = "MATCH (r:IntrusionRule)<--(p:IntrusionPolicy) WHERE NOT (r)<--(:SRUIntrusionPolicy) SET r.revision={newRevision} RETURN count(r) AS c;";

    /**
     * Sets revision 0 on the rules that query matches, logs the count read from column c and
     * returns it.
     */
    @Transactional
    public long resetRuleVersionsForDanglingRules() {
        Integer newRevision = 0;

        Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("newRevision", newRevision);
        }};

        StringBuilder sb = new StringBuilder(UDPATE_VERSION_ON_RULES_WITHOUT_SRU_RELATION);

        Map<String, Object> resultSet = Iterables.getOnlyElement(template.query(sb.toString(), parameterMap), null);

        long nodesDeleted = (long) resultSet.get("c");

        logger.info("Overriding version on " + nodesDeleted + " rules for HA Rule Update import");

        return nodesDeleted;
    }

    /**
     * Reads uuid, sid, gid, revision and revisionUuid of every rule for the map file.
     */
    static final String GET_RULE_UUID_MAP_DATA = "MATCH (n:IntrusionRule) return n.uuid as u, n.sid as s, n.gid as g, n.revision as r, n.revisionUuid as p;";
    /**
     * Fields are separated by " || " and each line ends with a newline; the four-field form leaves
     * out gid.
     */
    static final String RULE_UUID_MAP_FORMAT_5 = "%d || %d || %d || %s || %s\n";
    static final String RULE_UUID_MAP_FORMAT_4 = "%d || %d || %s || %s\n";

    /**
     * Writes one text line per rule to outputFile, replacing any existing content. A gid of 1 or 3
     * uses the four-field format of sid, revision, uuid and revision uuid; any other gid adds the
     * gid after the sid. Example: sid 100, gid 1 and revision 2 give "100 || 2 || <uuid> ||
     * <revUuid>". getBytes encodes with the platform default charset. Any IOException is logged
     * and rethrown as ApplicationException.
     */
    @Transactional
    public void writeRuleUuidMapInfo(File outputFile) {

        try {
            FileOutputStream fos = new FileOutputStream(outputFile);
            DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(fos));

            Iterator<Map<String, Object>> results = template.query(GET_RULE_UUID_MAP_DATA, Collections.emptyMap()).iterator();

            Map<String, Object> result;
            Integer sid, gid, revision;
            String uuid, revUuid;
            while (results.hasNext()) {
                result = results.next();
                gid = ((Number) result.get("g")).intValue();
                sid = ((Number) result.get("s")).intValue();
                uuid = (String) result.get("u");
                revUuid = (String) result.get("p");
                revision = ((Number) result.get("r")).intValue();
                if (gid.equals(1) || gid.equals(3)) {
                    outputStream.write(String.format(RULE_UUID_MAP_FORMAT_4, sid, revision, uuid, revUuid).getBytes());
                } else {
                    outputStream.write(String.format(RULE_UUID_MAP_FORMAT_5, sid, gid, revision, uuid, revUuid).getBytes());
                }
            }

            // Flushing pushes the buffered bytes to the file before the stream is closed.
            outputStream.flush();
            outputStream.close();


        } catch (IOException ioe) {
            logger.error("Unable to write HA meta rule uuid map data file", ioe);
            throw new ApplicationException("VAL.sruImportError");
        }
    }
}
