package com.cisco.ngfw.onbox.backend.cfgimpexp.utils;

import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.ConfigImportHandlerBase;
import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.ConfigImportHandlerFactory;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.helpers.collection.Iterables;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Class that collects and populates information about existing IdEntity(s) from the Neo4j backend store.
 *
 */
@Component
@Scope("prototype")
public class IdEntityInfoCacheCreator
{
    private static final Logger LOGGER = LoggerFactory.getLogger(IdEntityInfoCacheCreator.class);

    /**
     * Selects only the newest live version of each IdEntity. A node with an incoming PREDECESSOR
     * edge has been superseded, and an outgoing PREDECESSOR edge whose action is DEL or
     * DEL_CONTAINED marks it as deleted.
     */
    public static final String GET_ALL_ID_ENTITIES_QUERY = "MATCH (s:IdEntity)" +
                                                            " WHERE (NOT (s)<-[:PREDECESSOR]-())" +
                                                            " AND (NOT (s)-[:PREDECESSOR {action:'DEL'}]->())" +
                                                            " AND (NOT (s)-[:PREDECESSOR {action:'DEL_CONTAINED'}]->())" +
                                                            " return ID(s)";

    /**
     * The column aliases must match the keys read in convertToInfoEntry and the feature-id fields
     * read by the import handlers. Properties that a node lacks come back as null instead of
     * dropping the row.
     */
    public static final String GET_INFO_ENTRIES_BY_IDS_QUERY = "MATCH (n:IdEntity)" +
                                                               " WHERE ID(n) IN {objids}" +
                                                               " return n.uuid AS uuid," +
                                                               " ID(n) AS nodeId," +
                                                               " n.concreteType AS concreteType," +
                                                               " n.name AS name," +
                                                               " n.objectState AS objectState," +
                                                               " n.systemDefined AS systemDefined," +
                                                               " n.isSystemDefined AS isSystemDefined," +
                                                               " n.appId AS appId," +
                                                               " n.code AS code," +
                                                               " n.hardwareName AS hardwareName," +
                                                               " n.type AS type," +
                                                               " n.bridgeGroupId AS bridgeGroupId," +
                                                               " n.ruleId AS ruleId," +
                                                               " n.realmId AS realmId," +
                                                               " n.fqdnId as fqdnId";

    /**
     * Only nodes whose objectState is exactly 'DEPLOYED' match, so each committed uuid maps to the
     * node ID of its deployed version. A uuid with no deployed version simply produces no row.
     */
    public static final String GET_DEPLOYED_NODE_IDS_QUERY = "MATCH (n:ConfigEntity)" +
                                                               " WHERE (n.uuid IN {uuids}) AND (n.objectState='DEPLOYED')" +
                                                               " RETURN n.uuid AS uuid, ID(n) AS nodeId";

    /**
     * String representation of boolean true value that is expected in certain field values of the neo4j query results
     */
    private static final String TRUE_VAL = "true";

    /**
     * Neo4j template for querying neo4j database
     */
    @Autowired
    protected NgfwTemplate ngfwTemplate;

    /**
     * Utility for looking up the model class by type or by class simple name
     */
    @Autowired
    protected IdEntityClassNameUtil idEntityClassNameUtil;

    /**
     * Factory class that contains handlers for importing the concrete IdEntity(s) to the neo4j
     */
    @Autowired
    protected ConfigImportHandlerFactory configImportHandlerFactory;

    /**
     * Populate the specified IdEntityInfoEntries object with entries of all IdEntity information from the Neo4j
     * backend store
     *
     * @param idEntityInfoEntries the holder for the entries to populate
     * @param batchReadSize number of records to batch for each request to neo4j
     */
    public void populateAllIdEntityInfoEntries(IdEntityInfoEntries idEntityInfoEntries, int batchReadSize)
    {
        // The node IDs are fetched in full first and then read in batches, so the second step sees
        // only nodes that the first query found live at that time.
        List<Long>  allNodeIds = collectAllIdEntityNodeIds();
        addInfoEntries(allNodeIds, idEntityInfoEntries, batchReadSize);
    }

    /**
     * Collect all the IdEntity nodeIds that are not deleted or superseded
     *
     * @return list of nodeIds for all the non-deleted and non-superseded IdEntity objects
     */
    protected List<Long> collectAllIdEntityNodeIds()
    {
        LOGGER.info("collectAllIdEntityNodeIds - Starts");
        Map<String, Object> parameterMap = new HashMap<>(0);

        Iterable<Long> result = ngfwTemplate.query(Long.class, GET_ALL_ID_ENTITIES_QUERY,
                parameterMap);
        // Copies the lazy query result into a list so its size is known and addInfoEntries can
        // index it by batch.
        List<Long> nodeIds = Iterables.asList(result);
        LOGGER.info("collectAllIdEntityNodeIds - Starts, size of nodeIds is {}", nodeIds.size());
        return nodeIds;
    }

    /**
     * Retrieve and populate the information entries from neo4j, of the IdEntity objects, by the specified list of
     * nodeIds, by fetching them with multiple queries, each to neo4j retrieving batchReadSize number of entries
     *
     * @param allNodeIds list of nodeIds of the IdEntity nodes to retrieve information entries from neo4j
     * @param idEntityInfoEntries the holder of the entries
     * @param batchReadSize the size of nodeIds per query request to neo4j
     */
    @SuppressWarnings("unchecked")
    protected void addInfoEntries(List<Long> allNodeIds, IdEntityInfoEntries idEntityInfoEntries, int batchReadSize)
    {
        LOGGER.info("addInfoEntries - Starts");
        Result result;
        Iterable<Map<String, Object>> maps;
        List<Long> thisNodeIds;
        IdEntityInfoEntry infoEntry;

        Set<String> committedConfigEntityUuids = new HashSet<>(); // uuids of the entries whose objectState is COMMITTED
        int endIdx;
        // With an empty allNodeIds the loop never runs and no Neo4j query is sent. A batchReadSize
        // of zero or less would stop endIdx from advancing, so the loop would never end.
        for(int startIdx = 0; startIdx < allNodeIds.size(); startIdx = endIdx)
        {
            endIdx = startIdx + batchReadSize;
            // The last batch is clipped to the list size. For example, 250 IDs with batchReadSize
            // 100 give the ranges [0,100), [100,200) and [200,250).
            if (endIdx > allNodeIds.size()) endIdx = allNodeIds.size();

            thisNodeIds = new ArrayList<>(endIdx-startIdx);
            for(int i = startIdx; i < endIdx; i++)
            {
                thisNodeIds.add(allNodeIds.get(i));
            }

            Map<String, Object> parameterMap = new HashMap<>(1);
            parameterMap.put("objids", thisNodeIds);

            result  = ngfwTemplate.query(GET_INFO_ENTRIES_BY_IDS_QUERY, parameterMap);
            maps = result.queryResults();

            for(Map<String, Object> map : maps)
            {
                infoEntry = convertToInfoEntry(map);
                idEntityInfoEntries.add(infoEntry);
                // The comparison ignores case, and a null objectState never counts as committed.
                // Only committed uuids are then looked up for a deployed counterpart.
                if (ObjectState.COMMITTED.name().equalsIgnoreCase(infoEntry.getObjectState()))
                {
                    committedConfigEntityUuids.add(infoEntry.getUuid());
                }
            }
        }

        LOGGER.info("addInfoEntries - size of committedConfigEntityUuids is {}", committedConfigEntityUuids.size());
        // The deployed-node query is skipped when nothing is committed, so an empty uuid list is
        // never sent.
        if (committedConfigEntityUuids.size() > 0)
        {
            collectDeployedNodeIds(idEntityInfoEntries, committedConfigEntityUuids);
        }
        LOGGER.info("addInfoEntries - Ends");
    }

    /**
     * Query neo4j for the deployed ConfigEntity nodes with the specified uuids and register their node IDs
     * as deployed nodeId mapping entries in the specified IdEntityInfoEntries.
     *
     * @param idEntityInfoEntries the IdEntityInfoEntries holder of the added info entries
     * @param committedConfigEntityUuids set of the uuids of the committed entries
     */
    protected void collectDeployedNodeIds(IdEntityInfoEntries idEntityInfoEntries, Set<String> committedConfigEntityUuids)
    {
        LOGGER.info("collectDeployedNodeIds - Startsn size of committedConfigEntityUuids is {}",
                committedConfigEntityUuids.size());
        Result result;
        Iterable<Map<String, Object>> maps;

        Map<String, Object> parameterMap = new HashMap<>(1);
        parameterMap.put("uuids", committedConfigEntityUuids);

        Object uuidObj;
        Object nodeIdObj;

        result  = ngfwTemplate.query(GET_DEPLOYED_NODE_IDS_QUERY, parameterMap);
        maps = result.queryResults();

        for(Map<String, Object> map : maps)
        {
            uuidObj = map.get("uuid");
            nodeIdObj = map.get("nodeId");

            // The uuid and nodeId columns are non-null for every matched node, so calling toString
            // here cannot see a null. If a uuid has several deployed nodes, the last row read
            // wins.
            idEntityInfoEntries.addDeployedNodeIdMapEntry(uuidObj.toString(), new Long(nodeIdObj.toString()));
        }
        LOGGER.info("collectDeployedNodeIds - Ends");
    }

    /**
     * Convert the information from the neo4j result set map into an IdEntityInfoEntry
     *
     * @param queryResultMap the neo4j result set map containing information to construct the IdEntityInfoEntry
     *
     * @return the IdEntityInfoEntry constructed from the information retrieved from neo4j
     */
    protected IdEntityInfoEntry convertToInfoEntry(Map<String, Object> queryResultMap)
    {
        Object uuidObj = queryResultMap.get("uuid");
        Object nodeIdObj = queryResultMap.get("nodeId");
        Object concreteTypeObj = queryResultMap.get("concreteType");
        // Nodes without a concreteType property fall back to resolving the model class from their
        // type property. If type is also missing, type.toString() throws a NullPointerException
        // before the missing-field check below is reached.
        if (concreteTypeObj == null)
        {
            Object type = queryResultMap.get("type");
            Class<?> modelClass = idEntityClassNameUtil.getModelClassByType(type.toString());
            concreteTypeObj = modelClass.getSimpleName();
        }
       Object nameObj = queryResultMap.get("name");
        Object objectStateObj = queryResultMap.get("objectState");
        Object systemDefinedObj = queryResultMap.get("systemDefined");
        Object isSystemDefinedObj = queryResultMap.get("isSystemDefined");

        // uuid, nodeId and concreteType are required because the entry is keyed and resolved by
        // them. A node missing any of them aborts the whole population rather than being skipped.
        if (uuidObj == null || nodeIdObj == null || concreteTypeObj == null)
        {
            String msg = "Missing required field(s) in Neo4j IdEntity object."
                    + " name is " + nameObj + ", uuid is " + uuidObj + ", nodeId is " + nodeIdObj
                    + ", concreteType is " + concreteTypeObj;
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }
        String concreteType = concreteTypeObj.toString();
        String name = (nameObj == null)? null : nameObj.toString();
        String systemDefined = (systemDefinedObj == null)? null : systemDefinedObj.toString();
        String isSystemDefined = (isSystemDefinedObj == null)? null : isSystemDefinedObj.toString();
        // Either of the two property spellings marks the entry as system-defined. The string
        // compare ignores case and works whether the stored value was a boolean or a string.
        boolean systemDefinedBool = TRUE_VAL.equalsIgnoreCase(systemDefined) ||
                TRUE_VAL.equalsIgnoreCase(isSystemDefined);


        String featureId = null;

        Class<? extends IdEntity> modelClass = idEntityClassNameUtil.getModelClassBySimpleName(concreteType);
        if(modelClass == null)
        {
            String msg = "Failed to find model class by concreteType value " + concreteType;
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }

        ConfigImportHandlerBase<IdEntity> importHandler = configImportHandlerFactory.getConfigImportHandler(modelClass);

        // Each model class's import handler picks its own feature-id fields out of the raw query
        // row. This is why the query returns extra columns such as appId, code and ruleId.
        Map<String, String> featureIdMap = importHandler.getPreImportFeatureIdMap(modelClass, queryResultMap);

        // A null or empty map leaves featureId null, and such an entry is then left out of the
        // feature-id lookup index.
        if ((featureIdMap != null) && (featureIdMap.size() > 0))
        {
                // the featureId is stored as the query string of the featureId map
            featureId = SqliteDbHandlerBase.EntityRow.toQueryString(featureIdMap);
        }

        IdEntityInfoEntry infoEntry = new IdEntityInfoEntry();
        infoEntry.setUuid(uuidObj.toString());
        infoEntry.setNodeId(new Long(nodeIdObj.toString()));
        infoEntry.setModelClass(concreteType);
        infoEntry.setName(name);
        infoEntry.setFeatureId(featureId);
        infoEntry.setObjectState(objectStateObj == null? null : objectStateObj.toString());
        infoEntry.setSystemDefined(systemDefinedBool);

        return infoEntry;
    }

}
