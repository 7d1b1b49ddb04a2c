/*
 * Exports configuration entities from the Neo4j graph into an SQLite file, adding per-class export
 * handlers, exclude filters and container/contained parameters to the generic Neo4j-to-SQLite
 * exporter. Before exportToSqliteFile runs, resetConfigExportContext must build a
 * CfgExportContext, because the output file, transaction handle and export parameters are all read
 * from it. For each entity, insertOneIdEntity asks the handler for the entity's class to expand it
 * into zero or more entries. It drops entries matched by the exclude lists, writes the rest and
 * tells the handler after each write. Contained objects get parent id, parent name and index
 * parameters, worked out from container maps cached in the context and the insert order that
 * subclasses supply.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exporters;

import com.cisco.ngfw.onbox.backend.cfgimpexp.common.ImpexpModelClassProvider;
import com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers.ConfigExportHandlerBase;
import com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers.ConfigExportHandlerFactory;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigImpExpModelClassInfo;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ContainerContainedQueryHelper;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.services.configdb.Neo4jToSqliteExporter;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteExportDbWriter;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteExporterBase;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.Next;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class SqliteCfgExporterBase extends Neo4jToSqliteExporter {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqliteCfgExporterBase.class);

    /**
     * Selects node ids of config entities whose concrete type is not in skipLabels and whose
     * objectState is DEPLOYED, with no check on PREDECESSOR relationships.
     */
    protected static final String ALL_CONFIG_ENTITY_UUIDS_QUERY_DEPLOYED_ONLY =
            "MATCH (s:ConfigEntity) " +
                    "WHERE (NOT s.concreteType IN {skipLabels}) " +
                    "AND (s.objectState = 'DEPLOYED') " +
                    "return ID(s)";

    /**
     * Selects node ids of head versions only: nothing points at the node through PREDECESSOR, and
     * the node has no outgoing PREDECESSOR with action DEL or DEL_CONTAINED, so objects marked as
     * deleted are left out.
     */
    protected static final String ALL_CONFIG_ENTITY_UUIDS_QUERY =
            "MATCH (s:ConfigEntity) " +
                    "WHERE (NOT s.concreteType IN {skipLabels}) " +
                    "AND (NOT (s)<-[:PREDECESSOR]-()) " +  // has to be a HEAD object
                    "AND (NOT (s)-[:PREDECESSOR {action:'DEL'}]->()) " +
                    "AND (NOT (s)-[:PREDECESSOR {action:'DEL_CONTAINED'}]->()) " +
                    "return ID(s)";

    // Map parameters
    public static final String PARENT_ID_PARAM = "parentId";
    public static final String PARENT_NAME_PARAM = "parentName";
    public static final String INDEX_PARAM = "index";
    public static final String NAME_PARAM = "name";
    public static final String OLD_NAME_PARAM = "oldName";

    @Autowired
    protected ConfigExportHandlerFactory configExportHandlerFactory;

    @Autowired
    protected ContainerContainedQueryHelper containerContainedQueryHelper;

    @Autowired
    protected ConfigImpExpModelClassInfo configImpExpModelClassInfo;

    @Autowired
    protected ImpexpModelClassProvider impexpModelClassProvider;

    protected List<Class> getSkipExportManagementEntityClasses() {
        return null;
    }

    protected List<Class> getSkipExportConfigEntityClasses() {
        return null;
    }

    /**
     * Logs SQL and application errors and rethrows them wrapped in ConfigExportFailedException, so
     * callers see a single checked exception type.
     */
    public int exportToSqliteFile() throws ConfigExportFailedException {
        CfgExportContext ctx = getConfigExportContext();
        int count = -1;
        try {
            count = exportToSqliteFile(ctx.getOutputSqliteFile(),
                    ctx.getNeo4jTransactionHandle(), isDeltaExport(), ctx.getExportParam());
        } catch (SQLException e) {
            LOGGER.error("SQL error exporting objects to Sqlite file", e);
            throw new ConfigExportFailedException(e);
        } catch (NGFWApplicationException e) {
            LOGGER.error("Error exporting objects to Sqlite file", e);
            throw new ConfigExportFailedException(e);
        }

        return count;
    }

    public abstract boolean isDeltaExport();

    @Override
    @SuppressWarnings("rawtypes")
    protected List<Long> collectAllManagementEntityNodeIdsForExport(Neo4jTransactionHandle neo4jTransactionHandle,
                                                                    RepositoryParam importerParam) {
        // Returns an empty list, so no ManagementEntity nodes are exported unless a subclass
        // overrides this, as the full exporter does.
        return new ArrayList<Long>(0);
    }

    public ObjectMapper getExportObjectMapper() {
        return configImpExpModelClassInfo.getJsonObjectMapper();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <S extends IdEntity>
    String convertEntity(Class<S> entityClass, ObjectMapper objectMapper, IdEntity entity,
                         String exportVersion, RepositoryParam exporterParam) throws NGFWApplicationException {

        // The handler is chosen by the entity's runtime class and decides which object is actually
        // serialized. A JSON failure is logged and rethrown as the EXPORT.exportFail application
        // error, without the original cause.
        ConfigExportHandlerBase<IdEntity> exportHandler = (ConfigExportHandlerBase<IdEntity>) configExportHandlerFactory.getConfigExportHandler(entity.getClass());
        IdEntity entityForJsonConvert = exportHandler.getEntityForJsonConvert(entity, getConfigExportContext());
        try {
            return ConfigImpExpModelClassInfo.convertToJsonStr(entityForJsonConvert, objectMapper);
        } catch (JsonProcessingException e) {
            if (entityForJsonConvert != null) {
                LOGGER.error("Unable to convert IdEntity to json string: " + entityForJsonConvert.toString());
            }
            throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail", new String[] {}));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected int insertOneIdEntity(IdEntity idEntity, String action, String state,
                                    SqliteExportDbWriter sqliteWriter, ObjectMapper objectMapper, boolean isDeltaExport,
                                    RepositoryParam exporterParam,
                                    Map<String, Integer> typeIndexMap, SqliteExporterBase.EntityInstanceRefMaps instanceRefMaps)
            throws NGFWApplicationException, SQLException {

        // The handler turns one entity into a list of entries, each with its own action and state.
        // A null or empty list means nothing is written and 0 is returned.
        ConfigExportHandlerBase<IdEntity> exportHandler = (ConfigExportHandlerBase<IdEntity>) configExportHandlerFactory.getConfigExportHandler(idEntity.getClass());
        List<ConfigExportHandlerBase.IdEntityExportEntry> derivedIdEntities = exportHandler.beforeSaveIdEntityToSqlite(
                new ConfigExportHandlerBase.IdEntityExportEntry<>(idEntity, action, state), getConfigExportContext()
        );
        if (derivedIdEntities == null || derivedIdEntities.isEmpty()) {
            return 0;
        }

        int count = 0;

        // Only entries that are actually written are counted. For example, if the handler returns
        // three entries and one is excluded, the method returns 2.
        for (ConfigExportHandlerBase.IdEntityExportEntry entityItem : derivedIdEntities) {
            if (shouldExcludeEntry(entityItem)) {
                continue;
            }

            insertOneIdEntityImpl(entityItem.getIdEntity(), entityItem.getAction(), entityItem.getState(),
                    sqliteWriter, objectMapper, isDeltaExport, exporterParam,
                    typeIndexMap, instanceRefMaps);

            // The handler is looked up again for each entry, because a derived entity may have a
            // different class from the original one.
            @SuppressWarnings("unchecked")
            ConfigExportHandlerBase<IdEntity> itemHandler =
                    (ConfigExportHandlerBase) configExportHandlerFactory.getConfigExportHandler(entityItem.getIdEntity().getClass());
            itemHandler.afterSaveIdEntityToSqlite(entityItem, getConfigExportContext());
            ++count;
        }

        return count;
    }

    /**
     * @param entityItemParam
     * @return true when export param specifies one or more of the following: excluded object types, excluded object names,
     * excluded uuids, that entityItemParam belongs to.
     */
    protected boolean shouldExcludeEntry(ConfigExportHandlerBase.IdEntityExportEntry entityItemParam) {
        // Types are matched by lowercased simple class name and names by lowercased value, so
        // these exclude lists must hold lowercase strings; for example, class NetworkObject is
        // skipped by "networkobject". Names are checked only for ConfigEntity subclasses. Uuids
        // are matched exactly as given.
        ConfigExporterParam param = getConfigExportContext().getExportParam();

        Class idEntityClass = entityItemParam.getIdEntity().getClass();
        if (param.getExcludeTypes() != null && param.getExcludeTypes().size() > 0) {
            if (param.getExcludeTypes().contains(idEntityClass.getSimpleName().toLowerCase())) {
                LOGGER.info("Skip exporting object as type is excluded " + idEntityClass.getSimpleName());
                return true;
            }

        }

        if (param.getExcludeNames() != null && param.getExcludeNames().size() > 0) {
            if (ConfigEntity.class.isAssignableFrom(idEntityClass)) {
                String name = ((ConfigEntity)entityItemParam.getIdEntity()).getName();
                if (name != null && param.getExcludeNames().contains(name.toLowerCase())) {
                    LOGGER.info("Skip exporting object as name is excluded, type is " + idEntityClass.getSimpleName() + ", name is " + name);
                    return true;
                }
            }
        }

        if (param.getExcludeUuids() != null && param.getExcludeUuids().size() > 0) {
            String uuid = entityItemParam.getIdEntity().getUuid();
            if (uuid != null && param.getExcludeUuids().contains(uuid)) {
                LOGGER.info("Skip exporting object as uuid is excluded, type is " + idEntityClass.getSimpleName() + ", uuid is " + uuid);
                return true;
            }
        }

        return false;
    }

    /**
     * Contained objects start with parent and index parameters; other objects start with an empty
     * map that the handler may fill. An empty result is returned as null, not as an empty map.
     */
    protected Map<String, String> getParamMap(IdEntity idEntity) {
        Map<String, String> paramMap = null;
        if (idEntity instanceof ContainedObject) {
            paramMap = getParamMapOfContainedObject(idEntity);
        } else {
            // allow a concrete config entity class to add special param with empty value
            paramMap = new HashMap<>();
        }

        @SuppressWarnings("unchecked")
        ConfigExportHandlerBase<IdEntity> exportHandler = (ConfigExportHandlerBase<IdEntity>) configExportHandlerFactory.getConfigExportHandler(idEntity.getClass());
        paramMap = exportHandler.updateParamMapForExport(idEntity, paramMap, getConfigExportContext());

        return (paramMap.isEmpty() ? null : paramMap);
    }

    /**
     * The container is found first through the cached head/tail map. Otherwise it is taken from
     * the object's Next relationship, and any count other than exactly one throws
     * IllegalStateException.
     */
    protected Map<String, String> getParamMapOfContainedObject(IdEntity idEntity) {
        Map<String, String> params = new HashMap<>(2);

        String uuid = idEntity.getUuid();
        String containerUuid =
                getConfigExportContext().getContainerUuidForHeadOrTailContained(uuid);
        if (containerUuid == null) {
            ContainedObject containedObj = (ContainedObject)idEntity;
            List<Next> nexts = containedObj.getNextRelationships();
            int numNexts = (nexts == null ? 0 : nexts.size());
            if (numNexts != 1) {
                throw new IllegalStateException("Number of Next relationships not supported: " + numNexts + ", ContainedObject is: " + idEntity);
            }
            containerUuid = nexts.iterator().next().getContainerUuid();
        }

        ConfigEntity containerObj = getConfigExportContext().getContainerByUuid(containerUuid);

        // insert-order of the contained objects of the container
        List<String> containedUuids = getContainedObjectUuidsInsertOrder(containerObj);
        // The index is the zero-based position in the container's insert order. For example, with
        // the order [a, b, c], uuid b gives index "1". A uuid missing from the list throws.
        int indexInt = containedUuids.indexOf( uuid );
        if (indexInt < 0) {
            throw new IllegalStateException("ContainedObject uuid is not found in its container-object. ContainedObject is " + idEntity + ", ContainerObject is " + containerObj);
        }

        String parentName = containerObj.getName();
        params.put(PARENT_ID_PARAM, containerObj.getUuid());
        params.put(PARENT_NAME_PARAM, parentName);
        params.put(INDEX_PARAM, indexInt+"");

        // let the model class provider add its own params for the contained object
        impexpModelClassProvider.populateExportedParamMap(idEntity, (ContainerObject)containerObj, params);

        return params;
    }

    /**
     * Left empty so that the base class does not replace the context; the context is created in
     * resetConfigExportContext instead.
     */
    protected void initExportContext() {
        // don't override exportContext variable of base
    }

    /**
     * Replaces any earlier context. The export parameter is set before cacheContainerObjectInfo
     * runs, because subclasses read the deployed-only flag from it.
     */
    public CfgExportContext resetConfigExportContext(ConfigExporterParam exportParam) {

        this.exportContext = new CfgExportContext();
        ((CfgExportContext)this.exportContext).setExportParam(exportParam);

        cacheContainerObjectInfo();

        return (CfgExportContext)this.exportContext;
    }

    public CfgExportContext getConfigExportContext() {
        return (CfgExportContext)this.exportContext;
    }

    protected abstract void cacheContainerObjectInfo();
    protected abstract List<String> getContainedObjectUuidsInsertOrder(ConfigEntity containerObject);

    /**
     * Loads the container objects, limited to deployed ones when the flag is set. It stores a
     * uuid-to-container map and a map from head or tail contained uuid to container uuid.
     * Contained objects in the middle of a container are not in the second map and are resolved
     * through their Next relationship.
     */
    protected void saveContainerObjectInfoToContext(boolean isDeployedOnly) {
        Map<String, ConfigEntity> uuidToContainerMap = new HashMap<>();
        Map<String, String> headTailContainedToContainerUuidMap = new HashMap<>();

        List<ConfigEntity> list = containerContainedQueryHelper.getAllContainerObjectsFromDb(isDeployedOnly);
        updateContainerUuidMaps(list, uuidToContainerMap, headTailContainedToContainerUuidMap);

        getConfigExportContext().setUuidToContainerMap(uuidToContainerMap);
        getConfigExportContext().setHeadTailContainedToContainerUuidMap(headTailContainedToContainerUuidMap);
    }

    protected void updateContainerUuidMaps(
            List<ConfigEntity> containerObjects,
            Map<String, ConfigEntity> uuidToContainerMap,
            Map<String, String> headTailContainedToContainerUuidMap)
    {
        // Each listed object is cast to ContainerObject. If a uuid appears twice, the later
        // container overwrites the earlier entry.
        for(ConfigEntity e: containerObjects) {
            uuidToContainerMap.put(e.getUuid(), e);
            ContainerObject container = (ContainerObject) e;
            if (container.getContainedHeadUuid() != null) {
                headTailContainedToContainerUuidMap.put(container.getContainedHeadUuid(), e.getUuid());
            }
            if (container.getContainedTailUuid() != null) {
                headTailContainedToContainerUuidMap.put(container.getContainedTailUuid(), e.getUuid());
            }
        }
    }
}
