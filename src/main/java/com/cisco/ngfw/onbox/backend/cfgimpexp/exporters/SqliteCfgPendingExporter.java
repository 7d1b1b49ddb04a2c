/*
 * Exports every config entity in COMMITTED state, skipping excluded types, as a delta of pending
 * changes. Contained objects marked deleted get special handling. cacheContainerObjectInfo first
 * caches the containers and then maps each deleted contained object to its container UUID in the
 * export context. getParamMapOfContainedObject reads that map to fill parentId for deleted objects
 * and throws when a deleted object has no entry.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exporters;

import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigImpExpModelClassInfo;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.Predecessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.helpers.collection.Iterables;
import org.neo4j.ogm.model.Result;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SqliteCfgPendingExporter extends SqliteCfgExporterBase {
    /**
     * Uses one query and no reference walk; the start-entity parameters play no part here.
     */
    protected List<Long> collectAllConfigEntityNodeIdsForExport(Neo4jTransactionHandle neo4jTransactionHandle, boolean isDeltaExport, RepositoryParam exporterParam) {
        if (!isDeltaExport) {
            // Pending-Config export should be all delta-export
            throw new IllegalStateException("Non delta-export is not handled here");
        }
        @SuppressWarnings({ "rawtypes", "unchecked" })
        List<String> skipLabels = getModelClassLabels(configImpExpModelClassInfo.getExcludeConfigEntityClasses());
        String query = "MATCH (n:ConfigEntity) WHERE (NOT n.concreteType IN {skipLabels}) AND (n.objectState = 'COMMITTED') return ID(n)";
        Map<String, Object> parameterMap = new HashMap<>(1);
        parameterMap.put("skipLabels", skipLabels);
        Iterable<Long> result = ngfwTemplate.query(Long.class, query, parameterMap);
        List<Long> nodeIds = Iterables.asList(result);
        return nodeIds;
    }
    
    @Override
    /*
     * Cache information for container objects, then collect the deleted contained-objects
     */
    protected void cacheContainerObjectInfo() {
        // first, cache the container objects
        saveContainerObjectInfoToContext(false);
        // next, collect deleted contained-objects
        saveDeletedContainedObjectInfo();
    }
    
    @Override
    protected Map<String, String> getParamMapOfContainedObject(IdEntity idEntity) {
        // An entity counts as deleted only when it is a ConfigEntity whose predecessor action is
        // DEL or DEL_CONTAINED; every other entity uses the base mapping.
        boolean isDeleteAction = false;
        if (idEntity instanceof ConfigEntity) {
            ConfigEntity ce = (ConfigEntity) idEntity;
            if (ce.getPredecessor() != null) {
                Predecessor ps = ce.getPredecessor();
                if (ActionType.DEL == ps.getAction() || ActionType.DEL_CONTAINED == ps.getAction()) {
                    isDeleteAction = true;
                }
            }
        }
        if (!isDeleteAction) {
            return super.getParamMapOfContainedObject(idEntity);
        }
        Map<String, String> paramMap = new HashMap<>(2);
        // The map is null when no deleted contained objects were found, because
        // saveDeletedContainedObjectInfo returns before storing it; a deleted object then fails
        // the check below.
        Map<String,String> deletedMap = getConfigExportContext().getDeletedContainedToContainerUuidMap();
        String containerUuid = deletedMap == null ? null : deletedMap.get(idEntity.getUuid());
        if (containerUuid == null) {
            throw new IllegalStateException("Failed to find container-UUID for deleted contained-object: " + idEntity);
        }
        // parentId is always set once the check passes; parentName is added only when the
        // container is in the context cache.
        ConfigEntity containerObj = containerUuid == null ? null : getConfigExportContext().getContainerByUuid(containerUuid);
        paramMap.put("parentId", containerUuid);
        if (containerObj != null) {
            paramMap.put("parentName", containerObj.getName());
        }
        return paramMap;
    }
    
    /*
     * This function is called for a given container-object to search / return a list of contained-object UUIDs for
     *   the given container-object; the result is cached in the export context
     */
    @Override
    protected List<String> getContainedObjectUuidsInsertOrder(ConfigEntity containerObject) {
        List<String> containedUuids = getConfigExportContext().getContainedUuids(containerObject.getUuid());
        if (containedUuids == null) {
            // Passes false for the deployed-only argument, matching the container cache built with
            // false above.
            containedUuids = containerContainedQueryHelper.getContainedObjectUuidsInsertOrder(containerObject,
                    false, null);
            getConfigExportContext().setContainedUuids(containerObject.getUuid(), containedUuids);
        }
        return containedUuids;
    }
    
    @Override
    public boolean isDeltaExport() {
        return true;
    }

    /**
     * Maps each deleted contained object to its container UUID in up to three steps: find the
     * deleted objects, read containerUuid from the NEXT edges that touch them, then match the rest
     * against container head and tail UUIDs.
     */
    protected void saveDeletedContainedObjectInfo() {
        // First collect deleted contained-objects
        List<String> containedLabels = ConfigImpExpModelClassInfo.getModelClassSimpleNames(ConfigImpExpModelClassInfo.getAllContainedObjectClasses());
        // Matches nodes of any contained-object type that have a PREDECESSOR edge marked DEL or
        // DEL_CONTAINED.
        String query = "MATCH (s:ConfigEntity) WHERE (s.concreteType IN {containedLabels}) AND ((s)-[:PREDECESSOR {action:'DEL'}]->() OR (s)-[:PREDECESSOR {action:'DEL_CONTAINED'}]->()) return s";
        Map<String, Object> parameterMap = new HashMap<>(1);
        parameterMap.put("containedLabels", containedLabels);
        Iterable<ConfigEntity> result = ngfwTemplate.query(ConfigEntity.class, query, parameterMap);
        Set<String> deletedContainedUuids = new HashSet<>();
        for (ConfigEntity e : result) {
            deletedContainedUuids.add(e.getUuid());
        }
        // Returns before the map is stored in the context, so the context gets no map in this
        // case.
        if (deletedContainedUuids.isEmpty()) {
            // no deleted contained-objects...
            return;
        }
        // Next, collect any pair of deleted contained-objects and their container
        Map<String, String> deletedContainedToContainerUuidMap = new HashMap<>(deletedContainedUuids.size());
        // Example: for edge A -NEXT{containerUuid: C}-> B with only B deleted, B is mapped to C.
        String nextQuery = "MATCH (s) -[r:NEXT]-> (e) WHERE (s.uuid IN {uuidsStart} OR e.uuid IN {uuidsEnd}) RETURN s.uuid AS startUuid, e.uuid AS endUuid, r.containerUuid AS containerUuid";
        Map<String, Object> nextParamMap = new HashMap<>(2);
        nextParamMap.put("uuidsStart", deletedContainedUuids);
        nextParamMap.put("uuidsEnd", deletedContainedUuids);
        Result nextResult = ngfwTemplate.query(nextQuery, nextParamMap);
        for (final Map m : nextResult) {
            String startUuid = (String) m.get("startUuid");
            String endUuid = (String) m.get("endUuid");
            String containerUuid = (String) m.get("containerUuid");
            // Removing a mapped UUID makes its first matching edge decide its container and leaves
            // only unmapped UUIDs for the head/tail step.
            if (deletedContainedUuids.contains(startUuid)) {
                // pair(startUuid, containerUuid)
                deletedContainedToContainerUuidMap.put(startUuid, containerUuid);
                deletedContainedUuids.remove(startUuid);
            }
            if (deletedContainedUuids.contains(endUuid)) {
                // pair(endUuid, containerUuid)
                deletedContainedToContainerUuidMap.put(endUuid, containerUuid);
                deletedContainedUuids.remove(endUuid);
            }
        }
        // The map is stored here, before the head/tail step below adds more entries to the same
        // map object.
        getConfigExportContext().setDeletedContainedToContainerUuidMap(deletedContainedToContainerUuidMap);
        if (deletedContainedUuids.isEmpty()) {
            // we have obtained mapping of all deleted contained-objects to their containers...
            return;
        }
        // Finally, map the remaining deleted contained-objects that are the head or tail of a container
        List<ConfigEntity> containers = containerContainedQueryHelper.getAllContainerObjectsFromDb(true);
        // Each returned entity is cast to ContainerObject; any deleted object still unmatched
        // after this loop has no entry, and getParamMapOfContainedObject throws for it.
        for (ConfigEntity ce : containers) {
            ContainerObject container = (ContainerObject) ce;
            if (container.getContainedHeadUuid() != null && deletedContainedUuids.contains(container.getContainedHeadUuid())) {
                deletedContainedToContainerUuidMap.put(container.getContainedHeadUuid(), ce.getUuid());
                deletedContainedUuids.remove(container.getContainedHeadUuid());
            }
            if (container.getContainedTailUuid() != null && deletedContainedUuids.contains(container.getContainedTailUuid())) {
                deletedContainedToContainerUuidMap.put(container.getContainedTailUuid(), ce.getUuid());
                deletedContainedUuids.remove(container.getContainedTailUuid());
            }
        }
    }
}
