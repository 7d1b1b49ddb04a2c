/*
 * Stores intrusion rules as nodes in a Neo4j graph through NgfwTemplate and mirrors each rule
 * create, update and delete into a SQLite store through IntrusionRuleSnortExporter. Single-rule
 * create, update and delete go through SystemDefinedConfigEntityRepository. Bulk create turns
 * rules into property maps and creates all nodes with one APOC call inside a manual transaction.
 * The Cypher deletes return the uuids of removed rules, which removeRuleDataInSqlite collects and
 * passes to the exporter. Read methods build lookup maps keyed by node id, "gid:sid" or flowbit,
 * and writeRuleUuidMapInfo writes every rule to a text file.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.deployment.exporter.IntrusionRuleSnortExporter;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IntrusionRuleInfo;
import com.cisco.ngfw.onbox.models.sru.models.FlowBit;
import com.cisco.ngfw.onbox.models.sru.models.FlowBitState;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectMapperFactory;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Stopwatch;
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
import java.util.concurrent.TimeUnit;

import org.hibernate.validator.constraints.NotEmpty;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component public class IntrusionRuleRepository {
    private static Logger logger=LoggerFactory.getLogger(IntrusionRuleRepository.class);

    private final SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository;
    /**
     * Injected with required set to false, so this field is null when no exporter bean exists;
     * every SQLite mirroring step in this class goes through it.
     */
    private final IntrusionRuleSnortExporter intrusionRuleSnortExporter;
    private final NgfwTemplate template;
    private final Neo4jLabelsProvider neo4jLabelsProvider;
    private final PlatformTransactionManager txManager;

    /**
     * The uuid is captured with WITH before DETACH DELETE so each returned row still carries it
     * after the node is gone; removeRuleDataInSqlite reads that "uuid" column.
     */
    private static final String DELETE_RULE_BY_NODE_ID= "MATCH (n:IntrusionRule) WHERE ID(n)={deleteNodeId} WITH n, n.uuid AS uuid DETACH DELETE n RETURN uuid";

    private static final String DELETE_RULE_RELATIONS_QUERY="MATCH (r:IntrusionRule) WHERE ID(r) in " +
            "{ruleNodeIdList} WITH r, r.uuid as uuid DETACH DELETE r RETURN uuid";

    /**
     * The %s is filled with the label string from Neo4jLabelsProvider; the short aliases i and u
     * are the keys getRuleIdToUuidMap reads back.
     */
    private static final String GET_RULE_ID_AND_UUID_QUERY = "MATCH (r:%s) RETURN ID(r) AS i, r.uuid AS u";

    /**
     * Yields one row per flowbit-to-rule relation, so a rule linked to several flowbits appears
     * once per link, each with that link's state.
     */
    private static final String RULE_FLOWBIT_DEPENDENCIES_QUERY = "MATCH (f:%s)-[m:FLOWBIT_RULE_RELATION]->(r) " +
            "return ID(r) as i, " +
            "ID(f) as n, " +
            "r.protocol as p, " +
            "m.state as s";

    /**
     * The aliases g, s, r, i and p are read by populateRuleInfoSet, where rows are keyed by
     * "gid:sid".
     */
    private static final String RULE_INFO_QUERY = "MATCH (n:%s) return DISTINCT " +
            "n.gid as g, " +
            "n.sid as s, " +
            "n.revision as r, " +
            "ID(n) as i, " +
            "n.preProcessorDependencies as p";

    static final String DELETE_FLOWBIT_RELATIONS = "MATCH (f:FlowBit) DETACH DELETE f;";

    /**
     * LIMIT 5000 caps one call at 5000 deleted rules. Rules reached by any IntrusionPolicy
     * relation are kept, and the uuid is captured before deletion for the SQLite mirror.
     */
    private static final String DELETE_RULES__WITHOUT_OVERRIDES = "MATCH (r:IntrusionRule) WHERE NOT " +
            "(:IntrusionPolicy)-->(r) WITH r, r.uuid AS uuid LIMIT 5000 DETACH DELETE r RETURN uuid;";

    /**
     * Matches rules linked from an IntrusionPolicy but not from any SRUIntrusionPolicy and sets
     * their revision to the newRevision parameter, returning each touched uuid.
     */
    private static final String UPDATE_VERSION_ON_RULES_WITHOUT_SRU_RELATION = "MATCH (r:IntrusionRule)<--" +
            "(p:IntrusionPolicy) WHERE NOT (r)<--(:SRUIntrusionPolicy) WITH r, r.uuid AS uuid SET " +
            "r.revision={newRevision} RETURN uuid;";

    /**
     * The alias p carries revisionUuid, which writeRuleUuidMapInfo writes as the last field of
     * each line.
     */
    static final String GET_RULE_UUID_MAP_DATA = "MATCH (n:IntrusionRule) return n.uuid as u, n.sid as s, n.gid"+
        " as g, n.revision as r, n.revisionUuid as p;";

    /**
     * Fields are sid, gid, revision, uuid and revisionUuid; for example, sid 2000, gid 129 and
     * revision 3 give "2000 || 129 || 3 || <uuid> || <revUuid>".
     */
    static final String RULE_UUID_MAP_FORMAT_5 = "%d || %d || %d || %s || %s\n";
    /**
     * The same layout without gid, so sid 2000 and revision 3 give "2000 || 3 || <uuid> ||
     * <revUuid>".
     */
    static final String RULE_UUID_MAP_FORMAT_4 = "%d || %d || %s || %s\n";

    /**
     * Counts rules whose revisionUuid property is absent; read by getCountOfRulesMissingRevUuid.
     */
    static final String QUERY_REV_UUID_COUNT="MATCH (n:IntrusionRule) WHERE n.revisionUuid IS NULL RETURN count(n)" +
            " AS c;";

    @Autowired public IntrusionRuleRepository(SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository,
                                              @Autowired(required = false)IntrusionRuleSnortExporter intrusionRuleSnortExporter, NgfwTemplate template,
                                              Neo4jLabelsProvider neo4jLabelsProvider, PlatformTransactionManager txManager){
        this.systemDefinedConfigEntityRepository=systemDefinedConfigEntityRepository;
        this.intrusionRuleSnortExporter=intrusionRuleSnortExporter;
        this.template=template;
        this.neo4jLabelsProvider=neo4jLabelsProvider;
        this.txManager=txManager;
    }

    @Transactional
    public IntrusionRule create(IntrusionRule newObject,RepositoryParam param){
        // The graph write comes first, and the persisted rule it returns is what gets mirrored to
        // SQLite, in the same transaction.
        IntrusionRule persistedRule = systemDefinedConfigEntityRepository.create(IntrusionRule.class, newObject, param);
        insertOrUpdateRuleDataInSqlite(Collections.singletonList(persistedRule));
        return persistedRule;
    }

    /**
     * Every rule is converted before anything is saved, so a rule with an unsupported property
     * makes the whole batch fail before any write. The label set is fetched once and shared by all
     * nodes.
     */
    public void create(List<IntrusionRule> newObjects, RepositoryParam param) throws NGFWApplicationException{
        Stopwatch stopwatch = Stopwatch.createStarted();

        ObjectMapper objectMapper = ObjectMapperFactory.getNonIgnoreObjMapper();
        Set<String> ruleLabels = neo4jLabelsProvider.getRelevantLabelsForClass(IntrusionRule.class);

        //Convert each intrusion rule to a property map
        List<Map<String, Object>> convertedRules= new ArrayList<>();
        for (IntrusionRule rule : newObjects){
            convertedRules.add(convertRuleToMapForCreate(rule, objectMapper));
        }

        // The size is kept for the log line because the list is cleared right after saving.
        final int size = convertedRules.size();

        saveRules(newObjects, convertedRules, ruleLabels);
        convertedRules.clear();

        logger.info(String.format("Saved a batch of %s rules to Neo4j and SQLite in %s ms",
                size, stopwatch.elapsed(TimeUnit.MILLISECONDS)));
    }

    private void saveRules(List<IntrusionRule> newObjects, List<Map<String, Object>> convertedRules,
                           Set<String> ruleLabels) {
        // One manual transaction wraps both the SQLite write and the Neo4j node creation, so a
        // failure in either rolls the graph work back. Any exception is logged, rolled back
        // and reported to the caller as an import error.
        final TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            insertOrUpdateRuleDataInSqlite(newObjects);
            createRulesInBatch(convertedRules, ruleLabels);
            txManager.commit(txStatus);
        }
        catch (Exception e) {
            logger.error("Unable to save rules to db", e);
            txManager.rollback(txStatus);
            throw new ApplicationException("VAL.sruImportError");
        }
    }

    /**
     * Mutates the rule, stamping a new version and DEPLOYED state. Because create passes the same
     * objects to saveRules, the SQLite write sees these values too.
     */
    private Map<String, Object> convertRuleToMapForCreate(IntrusionRule rule, ObjectMapper objectMapper) {

        rule.setVersion(UUIDUtils.generateVersion());
        rule.setObjectState(ObjectState.DEPLOYED);

        Map<String, Object> convertedRule = new HashMap<>();



        // Each top-level JSON field is mapped by its node type. Example: id "abc" becomes uuid
        // "abc", type is dropped, null fields are skipped, and an array such as ["x","y"] becomes
        // a list of strings. Numbers Jackson holds as long or double, and nested objects, reach
        // the last branch and throw.
        JsonNode jsonRule = objectMapper.valueToTree(rule);
        for (Iterator<Map.Entry<String, JsonNode>> fieldIterator = jsonRule.fields(); fieldIterator.hasNext();) {
            Map.Entry<String, JsonNode> entry = fieldIterator.next();
            if (entry.getValue().isInt())
                convertedRule.put(entry.getKey(), entry.getValue().asInt());
            else if (entry.getValue().isTextual()) {
                // The node key is stored as "uuid", the property the Cypher queries in this class
                // read back.
                if (entry.getKey().equals("id"))
                    convertedRule.put("uuid", entry.getValue().asText());
                else if (entry.getKey().equals("type"))
                    continue;
                else
                    convertedRule.put(entry.getKey(), entry.getValue().asText());
            }
            else if (entry.getValue().isBoolean())
                convertedRule.put(entry.getKey(), entry.getValue().asBoolean());
            else if (entry.getValue().isNull())
                continue;
            else if (entry.getValue().isArray()) {
                List<String> values = new ArrayList<>();
                // Elements are flattened with asText, so each array property is stored as a list
                // of strings whatever the element types.
                for (JsonNode subString : (ArrayNode) entry.getValue())
                    values.add(subString.asText());
                convertedRule.put(entry.getKey(), values);
            }
            else {
                logger.error("We have an unknown/unexpected property on intrusion rule " + entry.getKey());
                throw new ApplicationException("Unknown property on intrusion rule");
            }
        }
        return convertedRule;
    }

    /*
     * Creates the rules using apoc library in a batch mode.
     */
    private void createRulesInBatch(List<Map<String, Object>> convertedRules,  Set<String> ruleLabels) {
        // apoc.create.nodes makes one node per map, giving each node every label in the set, and
        // the query returns how many nodes were created.
        String query = "CALL apoc.create.nodes({labels}, {rules}) YIELD node " +
                "RETURN count(node) AS c";
        //store the parameters
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("rules", convertedRules);
        paramMap.put("labels", ruleLabels);
        Result result = template.query(query, paramMap);
        long resultsCount = (long) result.iterator().next().get("c");
        // A count that differs from the input size throws; inside saveRules that exception leads
        // to the rollback.
        if (resultsCount != convertedRules.size()) {
            logger.error("Unable to create the intrusion rules");
            throw new ApplicationException("VAL.sruImportError");
        }
    }

    @Transactional
    public IntrusionRule update(IntrusionRule updObject,RepositoryParam param) throws NGFWApplicationException {
        // The rule returned by the graph update is what gets mirrored into SQLite.
        final IntrusionRule updatedRule = systemDefinedConfigEntityRepository.update(IntrusionRule.class, updObject, param);
        insertOrUpdateRuleDataInSqlite(Collections.singletonList(updatedRule));
        return updatedRule;
    }

    @Transactional
    public void deleteByNodeId(Long delNodeId,RepositoryParam param) throws NGFWApplicationException {
        // The query returns the deleted rule's uuid, so a node id that matches nothing yields no
        // rows and no SQLite removal.
        Result result = template.query(DELETE_RULE_BY_NODE_ID, Collections.singletonMap("deleteNodeId", delNodeId));
        removeRuleDataInSqlite(result);
    }

   // Given a list of rules which are to be deleted, bulk delete all its relationships and the rule itself
    @Transactional
    public void deleteRuleAndRelations(List<Long> ruleNodeIds) {
        // A null or empty list returns before any query runs.
        if (ruleNodeIds == null || ruleNodeIds.size() == 0)
            return;
        Map<String,Object> parameterMap = new HashMap<String,Object>(1){{
            put("ruleNodeIdList", ruleNodeIds);
        }};

        Result result = template.query(DELETE_RULE_RELATIONS_QUERY, parameterMap);
        removeRuleDataInSqlite(result);
    }

    @Transactional
    public void delete(@NotEmpty String delUuid,RepositoryParam param) throws NGFWApplicationException {
        // The SQLite removal uses the given uuid directly and does not depend on what the graph
        // delete returned.
        systemDefinedConfigEntityRepository.delete(IntrusionRule.class,delUuid,param);
        intrusionRuleSnortExporter.removeRuleData(Collections.singletonList(delUuid));
    }

    @Transactional(readOnly = true)
    public EntityList<IntrusionRule> getAll(RepositoryParam param) {
        return systemDefinedConfigEntityRepository.getAll(IntrusionRule.class,param);
    }

    @Transactional(readOnly = true)
    public IntrusionRule getObjectByUuid(@NotEmpty String uuid,RepositoryParam param) {
        return systemDefinedConfigEntityRepository.getObjectByUuid(IntrusionRule.class,uuid,param);
    }

    @Transactional(readOnly = true)
    public Map<Long,String> getRuleIdToUuidMap() {
        // Rows come from every node carrying the rule labels; graph node ids are unique, so no key
        // is overwritten.
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);
        final String query = String.format(GET_RULE_ID_AND_UUID_QUERY, queryLabels);
        Iterable<Map<String, Object>> resultSet = template.query(query, Collections.EMPTY_MAP).queryResults();
        //Initial capacity of 32000 entries
        Map<Long,String> returnMap = new HashMap<>(32000);
        for (Map<String, Object> queryValue : resultSet) {
            Long key = (Long) queryValue.get("i");
            String value = (String) queryValue.get("u");
            returnMap.put(key, value);
        }
        return returnMap;
    }

    /**
     * Fills the two caller-supplied maps instead of returning a result, appending to lists already
     * present. Keys are "protocol:flowbitNodeId": a tcp rule 42 that checks flowbit node 7 adds
     * "tcp:7" to reader entry 42, and a tcp rule 50 that sets node 7 adds 50 under "tcp:7".
     * Readers and modifiers therefore meet only when their protocols match.
     */
    @Transactional(readOnly = true)
    public void getRuleToFlowBitMaps(Map<Long, List<String>> ruleToReaderFlowbitMap, Map<String, List<Long>> flowbitToModifierRuleMap,
                                     RepositoryParam param){
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(FlowBit.class);
        String query = String.format(RULE_FLOWBIT_DEPENDENCIES_QUERY, queryLabels);
        Iterable<Map<String, Object>> resultSet = template.query(query, Collections.EMPTY_MAP).queryResults();

        if (resultSet != null) {
            for (Map<String, Object> queryValue : resultSet) {
                Long ruleId = (Long) queryValue.get("i");
                Long flowbitId = (Long) queryValue.get("n");
                String ruleProtocol = (String) queryValue.get("p");
                FlowBitState state = FlowBitState.getByName((String)queryValue.get("s"));
                // A null protocol is concatenated as the text "null", so such rules share keys
                // like "null:7".
                String keyHash = ruleProtocol + ":" + flowbitId;

                switch (state) {
                    case IS_SET:
                    case IS_NOT_SET:
                        //Rule reads the flowbit
                        if (!ruleToReaderFlowbitMap.containsKey(ruleId))
                            ruleToReaderFlowbitMap.put(ruleId, new ArrayList<String>());
                        ruleToReaderFlowbitMap.get(ruleId).add(keyHash);
                        break;
                    case SET:
                    case SETX:
                    case UNSET:
                        //Rule modifies the flowbit
                        if (!flowbitToModifierRuleMap.containsKey(keyHash))
                            flowbitToModifierRuleMap.put(keyHash, new ArrayList<Long>());
                        flowbitToModifierRuleMap.get(keyHash).add(ruleId);
                        break;
                    // Reached for any state other than the five listed; the row is logged and
                    // skipped.
                    default:
                        logger.error("Unable to find flowBitState for rule " + ruleId);
                        break;
                }
            }
        }
    }

    //Returns a rule info map keyed by "gid:sid"
    @Transactional(readOnly = true)
    public Map<String,IntrusionRuleInfo> populateRuleInfoSet(SRUUpdateType updateType){
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(IntrusionRule.class);
        String query = String.format(RULE_INFO_QUERY, queryLabels);
        Map<String,IntrusionRuleInfo> ruleInfoSet = new HashMap<>();

        Iterable<Map<String, Object>> resultSet = template.query(query, Collections.EMPTY_MAP).queryResults();

        if (resultSet != null) {
            for (Map<String, Object> queryValue : resultSet) {
                Integer gid = ((Number)queryValue.get("g")).intValue();
                Integer sid = ((Number)queryValue.get("s")).intValue();
                Integer revision = ((Number)queryValue.get("r")).intValue();
                // The preprocessor dependency property is cast straight to a String array; it is
                // only used on Snort upgrades.
                String[] tmpStringList = (String[])queryValue.get("p");
                String ruleHash = gid + ":" + sid;

                IntrusionRuleInfo ruleInfo = new IntrusionRuleInfo();
                ruleInfo.setRevision(revision);
                ruleInfo.setNodeId((Long)queryValue.get("i"));
                if (updateType == SRUUpdateType.SNORT_UPGRADED)
                    ruleInfo.setPreProcessorDependencies(tmpStringList != null && tmpStringList.length > 0 ? tmpStringList : null);

                ruleInfoSet.put(ruleHash, ruleInfo);
            }
        }
        return ruleInfoSet;
    }

    @Transactional
    public void deleteAllFlowBits() {
        logger.info("Force Rule Update optimization - deleting flowbits");
        StringBuilder sb = new StringBuilder(DELETE_FLOWBIT_RELATIONS);
        template.query(sb.toString(), Collections.EMPTY_MAP);
    }

    @Transactional
    public boolean deleteAllNonOverriddenIntrusionRules() {
        logger.info("Force Rule Update optimization - deleting rules");
        // The uuids are passed to SQLite before the node count is checked.
        Result resultSet = template.query(DELETE_RULES__WITHOUT_OVERRIDES, Collections.EMPTY_MAP);
        removeRuleDataInSqlite(resultSet);
        long nodesDeleted = resultSet.queryStatistics().getNodesDeleted();
        // Because of the LIMIT in the query, true means this batch deleted something and another
        // call may delete more; false means no matching rules remain.
        return nodesDeleted != 0;
    }

    @Transactional
    public long resetRuleVersionsForDanglingRules(){
        Map<String,Object> parameterMap = Collections.singletonMap("newRevision", 0);
        Result result = template.query(UPDATE_VERSION_ON_RULES_WITHOUT_SRU_RELATION, parameterMap);
        if ((result != null) && (result.queryStatistics() != null)) {
            List<String> updatedUuids = new ArrayList<>();
            result.forEach(row -> updatedUuids.add((String) row.get("uuid")));
            intrusionRuleSnortExporter.zeroOutRevisionRuleData(updatedUuids);
            logger.info("Overriding version on " + updatedUuids.size() + " rules for HA Rule Update import");
            return updatedUuids.size();
        }
        return 0;
    }

    /*
        This function writes the rule uuid map file, one line per intrusion rule.
     */
    @Transactional public void writeRuleUuidMapInfo(File outputFile) {
        try {
            FileOutputStream fos = new FileOutputStream(outputFile);
            DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(fos));
            Iterator<Map<String, Object>> results = template.query(GET_RULE_UUID_MAP_DATA, Collections.emptyMap()).iterator();

            while (results.hasNext()) {
                Map<String, Object> result = results.next();
                Integer gid = ((Number) result.get("g")).intValue();
                Integer sid = ((Number) result.get("s")).intValue();
                String uuid = (String) result.get("u");
                String revUuid = (String) result.get("p");
                Integer revision = ((Number) result.get("r")).intValue();
                // For example, gid 3 with sid 5 and revision 2 gives "5 || 2 || <uuid> ||
                // <revUuid>".
                if (gid.equals(1) || gid.equals(3))
                    //Rules with gid 1 or 3 are written without the gid
                    outputStream.write(String.format(RULE_UUID_MAP_FORMAT_4, sid, revision, uuid, revUuid).getBytes());
                else
                    outputStream.write(String.format(RULE_UUID_MAP_FORMAT_5, sid, gid, revision, uuid, revUuid).getBytes());
            }

            // The buffered stream holds the data until flush, so flush and close both run before
            // the method returns on success.
            outputStream.flush();
            outputStream.close();
        } catch (IOException ioe) {
            logger.error("Unable to write HA meta rule uuid map data file", ioe);
            throw new ApplicationException("VAL.sruImportError");
        }
    }

    /**
     * A count query returns exactly one row, so getOnlyElement yields that row; the null default
     * is used only for an empty result, and more than one row would throw.
     */
    public long getCountOfRulesMissingRevUuid(){
        Map<String,Object> resultSet = Iterables.getOnlyElement(template.query(
                QUERY_REV_UUID_COUNT, Collections.EMPTY_MAP), null);
        // Neo4j returns count as a long, which is why it is unboxed with a long cast.
        long missingRevUuid = (long)resultSet.get("c");
        return missingRevUuid;
    }

    private void insertOrUpdateRuleDataInSqlite(List<IntrusionRule> intrusionRules) {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        // Takes the exporter's insert-or-update path, so it is used by create, update and bulk
        // create alike.
        intrusionRuleSnortExporter.insertOrUpdateRuleData(intrusionRules);
        logger.debug(String.format("Inserted %s rules to SQLite in %s ms", intrusionRules.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS)));
    }

    /**
     * A null result or missing statistics skips the SQLite removal entirely. Callers must alias
     * the deleted uuid as "uuid", as each delete query in this class does.
     */
    private void removeRuleDataInSqlite(Result result) {
        if (result == null || result.queryStatistics() == null )
            return;

        // The list is presized to the deleted-node count, which for these queries equals the
        // number of returned uuid rows.
        List<String> removedUuids = new ArrayList<>(result.queryStatistics().getNodesDeleted());
        result.forEach(row -> removedUuids.add((String)row.get("uuid")));

        intrusionRuleSnortExporter.removeRuleData(removedUuids);
        logger.debug("Deleted " + result.queryStatistics().getNodesDeleted()
                + "nodes and " + result.queryStatistics().getRelationshipsDeleted() + " relationships");
    }
}
