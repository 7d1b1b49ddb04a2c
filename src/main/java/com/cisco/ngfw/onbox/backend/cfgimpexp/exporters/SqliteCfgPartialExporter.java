/*
 * Builds the node-ID list for a partial delta export that starts from chosen entities and follows
 * their references through the graph. Start UUIDs come from three sources: explicit UUIDs,
 * entities matched by model type or by lowercased name, and the contained objects of any start
 * container. Separate paths handle config entities and management entities, but both run the same
 * round-by-round walk in getIdEntityRefTargetsBySrcNodeIds. Referenced identity entities are
 * tracked by UUID and nested entities by node ID until no unvisited target remains. The export
 * context holds the start parameters, the cached containers and the cached contained-UUID lists.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exporters;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.neo4j.helpers.collection.Iterables;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance on each lookup, so the export context this
 * exporter reads is not shared between exports.
 */
@Component
@Scope("prototype")
@SuppressWarnings({"unchecked","rawtypes"})
public class SqliteCfgPartialExporter extends SqliteCfgExporterBase {
    /** slf4j logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(SqliteCfgPartialExporter.class);

    // Both collect methods log this message and throw with it when the start UUIDs, start types
    // and start names are all empty.
    private static final String EMPTY_START_IDS_MSG = "Empty start-entity UUIDs, types or names";
    /** Handler for identity entity class and type conversion info */
    @Autowired
    protected IdEntityClassNameUtil idEntityClassNameUtil;

    // Lowercases each requested type string before looking up its model class, and keeps the class
    // only when configImpExpModelClassInfo allows it to be exported; a null type list gives an
    // empty set.
    protected Set<Class> collectStartModelClasses() {
        Set<Class> startModelClasses = new HashSet<>();
        if (getConfigExportContext().getExportParam().getStartEntityTypes() != null) {
            for (String typeStr : getConfigExportContext().getExportParam().getStartEntityTypes()) {
                Class modelClass = idEntityClassNameUtil.getModelClassByType(typeStr.toLowerCase());
                // undertake some additional filtering using configImpExpModelClassInfo
                //   to avoid any unsupported model-class issue
                if (configImpExpModelClassInfo.shouldExportModelClass(modelClass)) {
                    startModelClasses.add(modelClass);
                }
            }
        }
        return startModelClasses;
    }
    
    // Supports only delta export and throws otherwise; the result holds each exported config
    // entity's node ID once, in no set order.
    protected List<Long> collectAllConfigEntityNodeIdsForExport(Neo4jTransactionHandle neo4jTransactionHandle,
            boolean isDeltaExport, RepositoryParam exporterParam) {
        if (!isDeltaExport) {
            // Partial export currently has only 1 export-mode : DeltaExport
            throw new IllegalStateException("Non delta-export is not handled here");
        }
        // One flag picks the state filter both for resolving start entities by type or name and
        // for every per-round node lookup below.
        boolean isDeployedOnly = getConfigExportContext().getExportParam().isDeployedObjectsOnly();
        Set<String> startUuids = getConfigExportContext().getExportParam().getStartEntityUuids(); // original list of start-UUIDs ( does not include contained-object UUIDs ) 
        Set<Class> startModelClasses = collectStartModelClasses(); // starting entity-types
        Set<String> startNames = getConfigExportContext().getExportParam().getStartEntityNames(); // starting entity-Names
        // startUuids and startNames are dereferenced without a null check, so the export
        // parameters must supply non-null sets.
        if (startUuids.isEmpty() && startModelClasses.isEmpty() && startNames.isEmpty()) {
            LOGGER.error(EMPTY_START_IDS_MSG);
            throw new IllegalStateException(EMPTY_START_IDS_MSG);
        }
        Set<String> allStartConfigEntityUuids = collectAllStartConfigEntityUuids(startUuids, startModelClasses, startNames, isDeployedOnly);
        LOGGER.info("Size of allStartConfigEntityUuids: {}", allStartConfigEntityUuids.size());
        Collection<Long> allConfigEntityNodeIds = new HashSet<Long>();
        // Entities whose concrete type is excluded never resolve to a node ID, so they are not
        // exported and their outgoing references are not followed.
        List<String> skipLabels = getModelClassLabels(configImpExpModelClassInfo.getExcludeConfigEntityClasses());
        Set<String> thisTargetIdEntityUuids = new HashSet<>(allStartConfigEntityUuids);
        Set<Long> thisTargetNestedEntityNodeIds = new HashSet<>();
        Set<String> visitedIdEntityUuids = new HashSet<>();
        Set<Long> visitedNestedEntityNodeIds = new HashSet<>();
        // Example: start UUID A resolves to node 10, and node 10 refers to identity entity B and
        // nested node 20; the next round looks up B and walks from both B's node and node 20. The
        // visited sets only grow, so the loop ends once a round yields nothing new.
        while (thisTargetIdEntityUuids.size() + thisTargetNestedEntityNodeIds.size() > 0) {
            Set<Long> thisSrcNodeIds = new HashSet<>();
            // A UUID that is unknown, has a skipped type or is in the wrong state gives no node
            // here; it is still marked visited, so it is never queried again.
            Collection<Long> thisSrcIdEntityNodeIds = getConfigEntityNodeIdsByUuids(thisTargetIdEntityUuids, skipLabels, isDeployedOnly);
            thisSrcNodeIds.addAll(thisSrcIdEntityNodeIds);
            // Nested node IDs serve only as walk sources; they are never added to
            // allConfigEntityNodeIds.
            thisSrcNodeIds.addAll(thisTargetNestedEntityNodeIds);
            allConfigEntityNodeIds.addAll(thisSrcIdEntityNodeIds);

            // Both target sets are cleared and then refilled by the call below, so they become the
            // next round's input. Targets already visited in an earlier round are dropped, so each
            // is queried and followed only once.
            visitedIdEntityUuids.addAll(thisTargetIdEntityUuids);
            visitedNestedEntityNodeIds.addAll(thisTargetNestedEntityNodeIds);
            thisTargetNestedEntityNodeIds.clear();
            thisTargetIdEntityUuids.clear();
            getIdEntityRefTargetsBySrcNodeIds(thisSrcNodeIds, thisTargetIdEntityUuids, thisTargetNestedEntityNodeIds);
            thisTargetIdEntityUuids.removeAll(visitedIdEntityUuids);
            thisTargetNestedEntityNodeIds.removeAll(visitedNestedEntityNodeIds);
        }
        return new ArrayList<Long>(allConfigEntityNodeIds);
    }

    // Returns the union of the given UUIDs, the UUIDs of config entities matched by type or name,
    // and the first-level contained-object UUIDs of every start container.
    protected Set<String> collectAllStartConfigEntityUuids(Set<String> origStartUuids, Set<Class> startModelClasses, Set<String> startNames, boolean isDeployedOnly) {
        Set<String> allStartUuids = new HashSet<>();
        Set<String> startModelClassNames = new HashSet<>(startModelClasses.size());
        for (Class clz : startModelClasses) {
            // Only ConfigEntity subtypes are kept; management types go through
            // collectAllStartManagementEntityUuids instead.
            if (ConfigEntity.class.isAssignableFrom(clz)) {
                startModelClassNames.add(clz.getSimpleName());
            }
        }
        allStartUuids.addAll(origStartUuids);
        // Names are matched against TOLOWER(s.name) but are not lowercased here, so only lowercase
        // entries can match, e.g. entry "foo" matches an entity named "Foo".
        if (startModelClassNames.size() > 0 || startNames.size() > 0) {
            String query = null;
            String stateCond = null;
            if (isDeployedOnly) {
                // Deployed-only export keeps only nodes whose objectState is DEPLOYED.
                stateCond = "AND (s.objectState = 'DEPLOYED')";
            } else {
                // Otherwise keeps nodes that no node points to by PREDECESSOR and whose own
                // PREDECESSOR edge, if any, is not marked DEL or DEL_CONTAINED.
                stateCond = "AND (NOT (s)<-[:PREDECESSOR]-()) AND (NOT (s)-[:PREDECESSOR {action:'DEL'}]->()) AND (NOT (s)-[:PREDECESSOR {action:'DEL_CONTAINED'}]->())";
            }
            // Only the fixed state condition is pasted into the text; both value lists are passed
            // as query parameters, and an empty list matches nothing, so the other side of the OR
            // decides.
            query = String.format("MATCH (s:ConfigEntity) WHERE ((s.concreteType IN {modelClassNames}) OR (TOLOWER(s.name) IN {names})) %s RETURN s.uuid",
                                  stateCond);
            Map<String, Object> parameterMap = new HashMap<>(2);
            parameterMap.put("modelClassNames", startModelClassNames);
            parameterMap.put("names", startNames);
            Iterable<String> result = ngfwTemplate.query(String.class, query, parameterMap);
            List<String> uuids = Iterables.asList(result);
            allStartUuids.addAll(uuids);
        }
        // For start-entities that are containers, also include the UUIDs of their contained-objects
        Set<String> containedUuids = new HashSet<>();
        // Contained UUIDs are gathered in a separate set, so allStartUuids is not modified while
        // it is being iterated; contained objects of those contained objects are not expanded
        // here.
        for (String uuid : allStartUuids) {
            // Only UUIDs held in the context's container cache return a container; all other start
            // UUIDs are skipped.
            ConfigEntity container = getConfigExportContext().getContainerByUuid(uuid);
            if (container != null) {
                List<String> thisContainedUuids = getContainedObjectUuidsInsertOrder(container);
                LOGGER.info("Top-object is a Container {}/name={}, number of contained-objects is {}", container.getClass().getSimpleName(), container.getName(), thisContainedUuids.size());
                containedUuids.addAll(thisContainedUuids);
            }
        }
        LOGGER.info("Total number of ContainedObject UUIDs collected as top-UUID: {}", containedUuids.size());
        allStartUuids.addAll(containedUuids);
        return allStartUuids;
    }
    
    /*
     * Given a collection of UUIDs, return a collection of node-Ids for such config-entities
     * NOTE: 'skipLabels' holds strings of concrete-types which should NOT be handled for export
     */
    protected Collection<Long> getConfigEntityNodeIdsByUuids(Collection<String> uuids, List<String> skipLabels, boolean isDeployedOnly) {
        // An empty UUID collection returns at once and skips the query; the results go through the
        // same deployed or current-version filters as the start query.
        if (uuids.isEmpty()) {
            return new HashSet<Long>(0);
        }
        String query = null;
        if (isDeployedOnly) {
            query = "MATCH (s:ConfigEntity) WHERE (NOT s.concreteType IN {skipLabels}) AND (s.uuid IN {uuids}) AND (s.objectState = 'DEPLOYED') RETURN ID(s)";
        } else {
            query = "MATCH (s:ConfigEntity) WHERE (NOT s.concreteType IN {skipLabels}) AND (s.uuid IN {uuids}) AND (NOT (s)<-[:PREDECESSOR]-()) AND (NOT (s)-[:PREDECESSOR {action:'DEL'}]->()) AND (NOT (s)-[:PREDECESSOR {action:'DEL_CONTAINED'}]->()) RETURN ID(s)";
        }
        Map<String, Object> parameterMap = new HashMap<>(2);
        parameterMap.put("uuids", uuids);
        parameterMap.put("skipLabels", skipLabels);
        Iterable<Long> result = ngfwTemplate.query(Long.class, query, parameterMap);
        List<Long> nodeIds = Iterables.asList(result);
        return nodeIds;
    }
    
    /*
     * Get targets / destinations for references (except those of types PREDECESSOR and NEXT) originating
     *   from the src-nodes specified via 'refSrcNodeIds'.  Targets that are identity-entities are added by UUID
     *   to 'targetIdEntityUuids', whereas nested-entity targets are added by node-id to 'targetNestedEntityNodeIds'
     */
    protected void getIdEntityRefTargetsBySrcNodeIds(Collection<Long> refSrcNodeIds, Collection<String> targetIdEntityUuids,
            Collection<Long> targetNestedEntityNodeIds) {
        // Adds results to the caller's collections rather than returning them, and the caller
        // clears those collections first.
        if (refSrcNodeIds.isEmpty()) {
            return;
        }
        // Follows every outgoing relationship type except PREDECESSOR and NEXT, to a target of any
        // label, so version links and ordering links are not walked.
        String query = "MATCH (s)-[r]->(t) WHERE ID(s) in {refSrcNodeIds} AND (NOT (TYPE(r) IN ['PREDECESSOR', 'NEXT'])) RETURN ID(t) AS targetNodeId, t.uuid AS targetUuid";
        Map<String, Object> parameterMap = new HashMap<>(1);
        parameterMap.put("refSrcNodeIds", refSrcNodeIds);
        Result result = ngfwTemplate.query(query, parameterMap);
        for (Map<String, Object> map : result) {
            Object uuidObj = map.get("targetUuid");
            String uuid = uuidObj == null ? null : uuidObj.toString();
            // A target with a missing or empty uuid is treated as a nested entity and recorded by
            // node ID instead.
            if (!StringUtils.isEmpty(uuid)) {
                targetIdEntityUuids.add(uuid);
            } else {
                Long nodeId = new Long(map.get("targetNodeId").toString());
                targetNestedEntityNodeIds.add(nodeId);
            }
        }
    }
    
    @Override
    protected List<Long> collectAllManagementEntityNodeIdsForExport(Neo4jTransactionHandle neo4jTransactionHandle, RepositoryParam importerParam) {
        Set<String> startUuids = getConfigExportContext().getExportParam().getStartEntityUuids();
        Set<Class> startModelClasses = collectStartModelClasses();
        Set<String> startNames = getConfigExportContext().getExportParam().getStartEntityNames();
        if (startUuids.isEmpty() && startModelClasses.isEmpty() && startNames.isEmpty()) {
            LOGGER.error(EMPTY_START_IDS_MSG);
            throw new IllegalStateException(EMPTY_START_IDS_MSG);
        }
        Set<String> allStartManagementEntityUuids = collectAllStartManagementEntityUuids(startUuids, startModelClasses, startNames);
        LOGGER.info("Size of allStartManagementEntityUuids: {}", allStartManagementEntityUuids.size());
        List<String> includeLabels = getModelClassLabels(configImpExpModelClassInfo.getIncludeManagementEntityClasses());
        Collection<Long> allManagementEntityNodeIds = new HashSet<Long>();
        Set<String> thisTargetIdEntityUuids = new HashSet<>(allStartManagementEntityUuids);
        Set<Long> thisTargetNestedEntityNodeIds = new HashSet<>();
        Set<String> visitedIdEntityUuids = new HashSet<>();
        Set<Long> visitedNestedEntityNodeIds = new HashSet<>();
        while (thisTargetIdEntityUuids.size() + thisTargetNestedEntityNodeIds.size() > 0) {
            Set<Long> thisSrcNodeIds = new HashSet<>();
            Collection<Long> thisSrcIdEntityNodeIds = getManagementEntityNodeIdsByUuids(thisTargetIdEntityUuids, includeLabels);
            thisSrcNodeIds.addAll(thisSrcIdEntityNodeIds);
            thisSrcNodeIds.addAll(thisTargetNestedEntityNodeIds);
            allManagementEntityNodeIds.addAll(thisSrcIdEntityNodeIds);

            visitedIdEntityUuids.addAll(thisTargetIdEntityUuids);
            visitedNestedEntityNodeIds.addAll(thisTargetNestedEntityNodeIds);
            thisTargetNestedEntityNodeIds.clear();
            thisTargetIdEntityUuids.clear();
            getIdEntityRefTargetsBySrcNodeIds(thisSrcNodeIds, thisTargetIdEntityUuids, thisTargetNestedEntityNodeIds);
            thisTargetIdEntityUuids.removeAll(visitedIdEntityUuids);
            thisTargetNestedEntityNodeIds.removeAll(visitedNestedEntityNodeIds);
        }
        return new ArrayList<Long>(allManagementEntityNodeIds);
    }

    // Combines the given UUIDs with the UUIDs of management entities matched by ManagementEntity
    // subtype or by lowercased name.
    protected Set<String> collectAllStartManagementEntityUuids(Set<String> origStartUuids, Set<Class> startModelClasses, Set<String> startNames) {
        Set<String> allStartUuids = new HashSet<>();
        Set<String> startModelClassNames = new HashSet<>(startModelClasses.size());
        for (Class clz : startModelClasses) {
            if (ManagementEntity.class.isAssignableFrom(clz)) {
                startModelClassNames.add(clz.getSimpleName());
            }
        }
        allStartUuids.addAll(origStartUuids);
        if (startModelClassNames.size() > 0 || startNames.size() > 0) {
            String query = "MATCH (s:ManagementEntity) WHERE ((s.concreteType IN {modelClassNames}) OR (TOLOWER(s.name) IN {names})) RETURN s.uuid";
            Map<String, Object> parameterMap = new HashMap<>(2);
            parameterMap.put("modelClassNames", startModelClassNames);
            parameterMap.put("names", startNames);
            Iterable<String> result = ngfwTemplate.query(String.class, query, parameterMap);
            List<String> uuids = Iterables.asList(result);
            allStartUuids.addAll(uuids);
        }
        return allStartUuids;
    }
    
    // Keeps a node only when its concreteType is in includeLabels, so an empty allow-list exports
    // no management entities.
    protected Collection<Long> getManagementEntityNodeIdsByUuids(Collection<String> uuids, List<String> includeLabels) {
        if (uuids.isEmpty()) {
            return new HashSet<Long>(0);
        }
        String query = "MATCH (n:ManagementEntity) WHERE n.uuid IN {uuids} AND n.concreteType IN {includeLabels} RETURN ID(n)";
        Map<String, Object> parameterMap = new HashMap<>(2);
        parameterMap.put("uuids", uuids);
        parameterMap.put("includeLabels", includeLabels);
        Iterable<Long> result = ngfwTemplate.query(Long.class, query, parameterMap);
        List<Long> nodeIds = Iterables.asList(result);
        return nodeIds;
    }

    @Override
    /*
     * Cache information for container objects
     */
    protected void cacheContainerObjectInfo() {
        // Passes the deployed-only flag through, so the cached containers match the state filter
        // used by the rest of this export.
        saveContainerObjectInfoToContext(getConfigExportContext().getExportParam().isDeployedObjectsOnly());
    }
    
    /*
     * This function is called for a given container-object to search / return a list of contained-object UUIDs for
     *   the given container-object; the result is cached in the export context
     */
    @Override
    protected List<String> getContainedObjectUuidsInsertOrder(ConfigEntity containerObject) {
        // Only a null from the context triggers the query; the result is stored under the
        // container's UUID, so later calls for the same container reuse it.
        List<String> containedUuids = getConfigExportContext().getContainedUuids(containerObject.getUuid());
        if (containedUuids == null) {
            containedUuids = containerContainedQueryHelper.getContainedObjectUuidsInsertOrder(containerObject,
                    getConfigExportContext().getExportParam().isDeployedObjectsOnly(), null);
            getConfigExportContext().setContainedUuids(containerObject.getUuid(), containedUuids);
        }
        return containedUuids;
    }
    
    @Override
    public boolean isDeltaExport() {
        // Always true, which matches the delta-only check in
        // collectAllConfigEntityNodeIdsForExport.
        return true;
    }
}
