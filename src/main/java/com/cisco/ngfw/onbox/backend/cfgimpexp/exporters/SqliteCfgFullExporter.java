/*
 * Performs full, never delta, exports and is a Spring prototype bean, so each export gets its own
 * instance and context. Management entities are picked by a whitelist of concrete types. Config
 * entities are picked with the deployed-only or head-version query, using the excluded config
 * classes as skipLabels. cacheContainerObjectInfo preloads the containers and the insert order of
 * all containers. getContainedObjectUuidsInsertOrder falls back to a query for one container when
 * it is not cached, then caches the result.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exporters;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.helpers.collection.Iterables;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SqliteCfgFullExporter extends SqliteCfgExporterBase {

    @Override
    @SuppressWarnings("rawtypes")
    protected List<Long> collectAllManagementEntityNodeIdsForExport(Neo4jTransactionHandle neo4jTransactionHandle,
                                                                    RepositoryParam importerParam) {

        List<String> includeLabels = getModelClassLabels(configImpExpModelClassInfo.getIncludeManagementEntityClasses());

        // An empty whitelist is rejected before querying, because "IN" with an empty list would
        // match no nodes and the export would silently carry no management entities.
        if (includeLabels.isEmpty()) {
            throw new IllegalStateException("ManagementEntity class white list cannot be empty!");
        }

        String query = "MATCH (n:ManagementEntity) " +
                "WHERE n.concreteType IN {includeLabels} " +
                "return ID(n)";

        Map<String, Object> parameterMap = new HashMap<>(1);
        parameterMap.put("includeLabels", includeLabels);

        Iterable<Long> result = ngfwTemplate.query(Long.class, query, parameterMap);
        List<Long> nodeIds = Iterables.asList(result);
        return nodeIds;
    }

    @Override
    protected List<Long> collectAllConfigEntityNodeIdsForExport(Neo4jTransactionHandle neo4jTransactionHandle,
                                                                boolean isDeltaExport, RepositoryParam exporterParam) {
        // Reaching this with a delta flag is a misuse, because isDeltaExport always returns false
        // here.
        if (isDeltaExport) {
            throw new IllegalStateException("Delta-export is not handled here");
        }

        List<String> skipLabels = getModelClassLabels(configImpExpModelClassInfo.getExcludeConfigEntityClasses());

        String query = (getConfigExportContext().getExportParam().isDeployedObjectsOnly() ?
                ALL_CONFIG_ENTITY_UUIDS_QUERY_DEPLOYED_ONLY : ALL_CONFIG_ENTITY_UUIDS_QUERY);

        Map<String, Object> parameterMap = new HashMap<>(1);
        parameterMap.put("skipLabels", skipLabels);

        Iterable<Long> result = ngfwTemplate.query(Long.class, query, parameterMap);
        List<Long> nodeIds = Iterables.asList(result);
        return nodeIds;
    }

    @Override
    protected void cacheContainerObjectInfo() {
        // container & contained objects info
        saveContainerObjectInfoToContext( getConfigExportContext().getExportParam().isDeployedObjectsOnly() );

        // A null second argument is passed to the helper for all containers; the returned map is
        // copied entry by entry into the context.
        Map<String, List<String>> containerToContainedUuids = containerContainedQueryHelper.getAllContainedObjectUuidsInsertOrder(
                getConfigExportContext().getExportParam().isDeployedObjectsOnly(), null);

        for (String containerUuid : containerToContainedUuids.keySet()) {
            getConfigExportContext().setContainedUuids(containerUuid, containerToContainedUuids.get(containerUuid));
        }
    }

    @Override
    protected List<String> getContainedObjectUuidsInsertOrder(ConfigEntity containerObject) {
        List<String> containedUuids = getConfigExportContext().getContainedUuids(containerObject.getUuid());
        // Cache miss: the single container is queried with the same deployed-only flag, and the
        // result is stored so that later contained objects of that container reuse it.
        if (containedUuids == null) {
            containedUuids = containerContainedQueryHelper.getContainedObjectUuidsInsertOrder(
                    containerObject, getConfigExportContext().getExportParam().isDeployedObjectsOnly(), null);
            getConfigExportContext().setContainedUuids(containerObject.getUuid(), containedUuids);
        }

        return containedUuids;
    }

    @Override
    public boolean isDeltaExport() {
        return false;
    }
}
