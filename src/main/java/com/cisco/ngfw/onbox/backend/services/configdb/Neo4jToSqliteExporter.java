/*
 * Copies the Neo4j configuration graph into a new SQLite file. exportToSqliteFile runs fixed
 * phases in order: system management entities, then configuration entities, then subclass extras,
 * then instance order rows, and finally a flush. Each entity phase first runs a Cypher query for
 * the node IDs to export, then reads them in slices of numEntitiesBatchRead through a repository
 * and writes each entity with insertOneIdEntity. All phases share the same writer, type index map
 * and instance reference maps. The order rows are written only after every entity has been
 * inserted. When a transaction handle is given, it is committed after each ID query and after each
 * batch.
 */
package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.security.FileUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.helpers.collection.Iterables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of Neo4j DB specific export module.
 */
public class Neo4jToSqliteExporter extends SqliteExporterBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(Neo4jToSqliteExporter.class);

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    @Autowired
    protected NgfwTemplate ngfwTemplate;

    /**
     * Parameters used to access objects during model processing.
     */
    protected RepositoryParam<?> repositoryParam =
            new RepositoryParam().numRefLevels(1).asDraft(false).userName("");

    /**
     * The empty defaults mean no labels are skipped, so the collect queries take their unfiltered
     * form; subclasses override these to leave classes out.
     */
    protected List<Class> getSkipExportManagementEntityClasses() { return new ArrayList<>(0);}
    protected List<Class> getSkipExportConfigEntityClasses() { return new ArrayList<>(0); }

    /**
     * Export the Neo4j configuration to an SQLite file.
     * Returns the number of objects written to the output file.
     */
    public int exportToSqliteFile(File outputFile, Neo4jTransactionHandle neo4jTransactionHandle,
                                  boolean isDeltaExport, RepositoryParam exporterParam)
            throws NGFWApplicationException, SQLException {
        LOGGER.info("exportToSqliteFile() - isDeltaExport={}, outputFile: {}", isDeltaExport, outputFile.getAbsolutePath());
        // The old file is removed first so the writer starts from an empty output file instead of
        // adding to earlier rows.
        if (outputFile.exists()) {
            LOGGER.info("Output file exists, deleting it: {}", outputFile.getAbsolutePath());
            FileUtil.safeDelete(outputFile);
        }

        // The writer holds rows in batches sized by the two batch settings, so the flush at the
        // end of this method is what writes the last partial batch.
        SqliteExportDbWriter sqliteWriter = new SqliteExportDbWriter(outputFile, numEntitiesBatchWrite, numOrderEntriesBatchWrite);
        // The export context is set up before any entity is inserted, because every phase below
        // writes through it.
        initExportContext();
        ObjectMapper objectMapper = getExportObjectMapper();
        Map<String, Integer> typeIndexMap = getModelTypeIndexMap();
        // instanceRefMaps gathers references while entities are inserted across all three phases
        // and is only turned into rows at the end.
        EntityInstanceRefMaps instanceRefMaps = new EntityInstanceRefMaps();

        handleProgressMessage("Exporting system management objects...");
        int totalCount = exportAllManagementEntities(neo4jTransactionHandle, sqliteWriter, objectMapper, isDeltaExport,
                exporterParam, typeIndexMap, instanceRefMaps);
        handleProgressMessage("Number of system management objects exported: " + totalCount);

        handleProgressMessage("Exporting user configuration objects...");
        int configEntityCount = exportAllConfigEntities(neo4jTransactionHandle, sqliteWriter, objectMapper, isDeltaExport,
                exporterParam, typeIndexMap, instanceRefMaps);
        handleProgressMessage("Number of user configuration objects exported: " + configEntityCount);
        // The total adds up the values returned by insertOneIdEntity, so it counts rows reported
        // by the writer helper rather than entities read from Neo4j.
        totalCount += configEntityCount;

        handleProgressMessage("Additional processing on configuration objects...");
        int extraCount = exportExtraEntities(sqliteWriter, objectMapper, isDeltaExport, exporterParam, typeIndexMap, instanceRefMaps);
        handleProgressMessage("Number of objects processed: " + extraCount);
        totalCount += extraCount;

        handleProgressMessage("Exporting meta information...");
        // This step must run after every insert phase, since the maps it writes are only complete
        // once all entities have been seen.
        exportInstanceOrderRows(instanceRefMaps, sqliteWriter);
        handleProgressMessage("Finalizing output file...");
        sqliteWriter.flushBatchUpdates();

        LOGGER.info("Total number of IdEntity exported: {}", totalCount);
        return totalCount;
    }

    /**
     * Export all system managed objects.
     * Returns the total number of objects exported.
     */
    protected int exportAllManagementEntities(Neo4jTransactionHandle neo4jTransactionHandle,
                                            SqliteExportDbWriter sqliteWriter, ObjectMapper objectMapper,
                                            boolean isDeltaExport, RepositoryParam exporterParam,
                                            Map<String, Integer> typeIndexMap, EntityInstanceRefMaps instanceRefMaps)
            throws NGFWApplicationException, SQLException {
        LOGGER.info("exportAllManagementEntities() - Starts");

        // The full ID list is fetched once before reading starts, so later batches walk a fixed
        // list even though the transaction is committed between them.
        List<Long> allNodeIdsToExport = collectAllManagementEntityNodeIdsForExport(neo4jTransactionHandle, exporterParam);

        int startIdx = 0;
        int count = 0;
        // Slices the ID list into half-open ranges; with 2500 IDs and a batch size of 1000 the
        // ranges are 0-1000, 1000-2000 and 2000-2500, and an empty list skips the loop and returns
        // 0.
        while (startIdx < allNodeIdsToExport.size()) {
            int endIdx = startIdx + numEntitiesBatchRead;
            if (endIdx > allNodeIdsToExport.size()) {
                endIdx = allNodeIdsToExport.size();
            }
            List<Long> thisNodeIds = new ArrayList<>(endIdx - startIdx);
            for (int i = startIdx; i < endIdx; ++i) {
                thisNodeIds.add(allNodeIdsToExport.get(i));
            }

            LOGGER.info("exportAllManagementEntities() - Calling getObjsAndRefsByIds(), size of thisNodeIds is {}",
                    thisNodeIds.size());
            // Reads use the repositoryParam field (one reference level, not draft) rather than
            // exporterParam, which is only passed on to the insert helper.
            List<ManagementEntity> entities =
                    managementEntityRepository.getObjsAndRefsByIds(ManagementEntity.class, thisNodeIds, repositoryParam);
            for (ManagementEntity entity : entities) {
                // Management entities are written with null action and state; only configuration
                // entities carry those columns.
                count += insertOneIdEntity(entity, null, null,
                                           sqliteWriter, objectMapper, isDeltaExport, exporterParam,
                                           typeIndexMap, instanceRefMaps);
            }
            // Committing after each batch keeps each read transaction to at most one batch of
            // entities.
            if (neo4jTransactionHandle != null) {
                neo4jTransactionHandle.commit();
            }

            startIdx = endIdx;

            handleProgressMessage("    Number of system management object exported so far: " + count);
        }

        LOGGER.info("exportAllManagementEntities() - Ends, number of ManagementEntities exported is {}", count);

        return count;
    }

    /**
     * Export all the configuration objects.
     * Returns the total number of objects exported.
     */
    protected int exportAllConfigEntities(Neo4jTransactionHandle neo4jTransactionHandle,
                                        SqliteExportDbWriter sqliteWriter, ObjectMapper objectMapper,
                                        boolean isDeltaExport, RepositoryParam exporterParam,
                                        Map<String, Integer> typeIndexMap, EntityInstanceRefMaps instanceRefMaps)
            throws NGFWApplicationException, SQLException {
        LOGGER.info("exportAllConfigEntities() - Starts");

        List<Long> allNodeIdsToExport = collectAllConfigEntityNodeIdsForExport(neo4jTransactionHandle, isDeltaExport, exporterParam);

        int startIdx = 0;
        int count = 0;

        // One meta-info record spans the whole phase: its export type is FULL or DELTA, it is
        // filled per entity inside the loop, and it is inserted once after the loop.
        SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo = new SqliteDbHandlerBase.ExportMetaInfo();
        exportMetaInfo.exportType = isDeltaExport ? "DELTA" : "FULL";
        configDbModelsProcessor.populateExportMetaInfo(exportMetaInfo, objectMapper, exporterParam);

        while (startIdx < allNodeIdsToExport.size()) {
            int endIdx = startIdx + numEntitiesBatchRead;
            if (endIdx > allNodeIdsToExport.size()) {
                endIdx = allNodeIdsToExport.size();
            }
            List<Long> thisNodeIds = new ArrayList<>(endIdx - startIdx);
            for (int i = startIdx; i < endIdx; ++i) {
                thisNodeIds.add(allNodeIdsToExport.get(i));
            }

            LOGGER.info("exportAllConfigEntities() - Calling getObjsAndRefsByIds(), size of thisNodeIds is {}",
                    thisNodeIds.size());
            List<ConfigEntity> entities =
                    configurationEntityRepository.getObjsAndRefsByIds(ConfigEntity.class, thisNodeIds, repositoryParam);
            for (ConfigEntity entity : entities) {
                configDbModelsProcessor.populateExportMetaInfoWithIdEntity(exportMetaInfo, entity, objectMapper, exporterParam);
                // An entity without predecessor is a new object
                String action = entity.getPredecessor() == null ?
                        ActionType.CREATE.toString() : actionTypeToSqliteAction(entity.getPredecessor().getAction());
                String state = objectStateToSqliteState(entity.getObjectState());
                count += insertOneIdEntity(entity, action, state,
                                           sqliteWriter, objectMapper, isDeltaExport, exporterParam,
                                           typeIndexMap, instanceRefMaps);
            }

            if (neo4jTransactionHandle != null) {
                neo4jTransactionHandle.commit();
            }

            startIdx = endIdx;

            handleProgressMessage("    Number of user configuration objects exported so far: " + count);
        }

        // The meta info is inserted after all batches so it covers every configuration entity read
        // above.
        sqliteWriter.insertMetaInfo(exportMetaInfo);

        LOGGER.info("exportAllConfigEntities() - Ends, number of ConfigEntities exported is {}", count);

        return count;
    }

    // The query to collect management entities to export
    // Sub-class can override this to change the query.
    protected String getCollectAllManagementEntityNodeIdsQuery(List<String> skipLabels) {
        // A null or empty skip list gets the unfiltered query; otherwise the query drops any node
        // carrying one of the labels bound to the skipLabels parameter.
        if (skipLabels == null || skipLabels.isEmpty()) {
            return "MATCH (n:ManagementEntity) return ID(n)";
        } else {
            return "MATCH (n:ManagementEntity) WHERE NONE(lbl IN labels(n) WHERE lbl IN {skipLabels}) return ID(n)";
        }
    }

    /**
     * The query used to collect configuration objects for a delta export.
     * Override this one to change the collected set of objects.
     */
    protected String getCollectAllConfigEntityNodeIdsDeltaQuery(List<String> skipLabels) {
        if (skipLabels == null || skipLabels.isEmpty()) {
            // A delta export takes only nodes in the DEPLOYING state, that is, pending changes.
            return "MATCH (n:ConfigEntity {objectState:\'DEPLOYING\'}) return ID(n)";
        } else {
            return "MATCH (n:ConfigEntity {objectState:\'DEPLOYING\'}) " +
                   "WHERE NONE(lbl IN labels(n) WHERE lbl IN {skipLabels}) return ID(n)";
        }
    }

    protected String getCollectAllConfigEntityNodeIdsFullQuery(List<String> skipLabels) {
        if (skipLabels == null || skipLabels.isEmpty()) {
            // A full export takes one version of each object: a DEPLOYING node unless its
            // predecessor link marks a DEL or DEL_CONTAINED, or a DEPLOYED node that no DEPLOYING
            // node points to as its predecessor. For a deployed A edited into pending A', only A'
            // is returned; if the pending change deletes A, neither node is returned.
            return "MATCH (n:ConfigEntity) WHERE " +
                    "((n.objectState = 'DEPLOYING' AND NOT (n)-[:PREDECESSOR {action: 'DEL'}]->() " +
                    "AND NOT (n)-[:PREDECESSOR {action:'DEL_CONTAINED'}]->())" +
                    " OR (n.objectState = 'DEPLOYED' AND (NOT((n)<-[:PREDECESSOR]-({objectState:'DEPLOYING'}))))) " +
                    "return ID(n)";
        } else {
            // The same state rules as the unfiltered form, with the label filter added to them by
            // AND so skipped classes are left out of both branches.
            return "MATCH (n:ConfigEntity) WHERE ( NONE(lbl IN labels(n) WHERE lbl IN {skipLabels}) AND " +
                    "((n.objectState = 'DEPLOYING' AND NOT (n)-[:PREDECESSOR {action: 'DEL'}]->() " +
                    "AND NOT (n)-[:PREDECESSOR {action:'DEL_CONTAINED'}]->())" +
                    " OR (n.objectState = 'DEPLOYED' AND (NOT((n)<-[:PREDECESSOR]-({objectState:'DEPLOYING'}))))))" +
                    " return ID(n)";
        }
    }

    // Collect ManagementEntity nodeIds for export
    protected List<Long> collectAllManagementEntityNodeIdsForExport(Neo4jTransactionHandle neo4jTransactionHandle,
                                                                    RepositoryParam importerParam) {
        // Skip labels are built from the subclass hook, so an empty hook result picks the
        // unfiltered query below.
        List<String> skipLabels = getModelClassLabels(getSkipExportManagementEntityClasses());

        String query = getCollectAllManagementEntityNodeIdsQuery(skipLabels);
        Map<String, Object> parameterMap = new HashMap<>(1);
        // The parameter is bound even when the chosen query does not use it, so both query forms
        // share one parameter map.
        parameterMap.put("skipLabels", skipLabels);

        Iterable<Long> result = ngfwTemplate.query(Long.class, query, parameterMap);
        // The result is copied into a list so the caller can slice it by index and its size is
        // known before batching.
        List<Long> nodeIds = Iterables.asList(result);

        // Committing here ends the transaction used for the ID query before the batch reads start.
        if (neo4jTransactionHandle != null) {
            neo4jTransactionHandle.commit();
        }
        return nodeIds;
    }

    // Collect ConfigEntity nodeIds for export
    protected List<Long> collectAllConfigEntityNodeIdsForExport(Neo4jTransactionHandle neo4jTransactionHandle,
                                                                boolean isDeltaExport,
                                                                RepositoryParam exporterParam) {
        List<Long> nodeIds = null;
        // The export mode only chooses which ID query runs; batching and writing are the same for
        // both modes.
        if (isDeltaExport) {
            nodeIds = collectAllConfigEntityNodeIdsDeltaExport(exporterParam);
        } else {
            nodeIds = collectAllConfigEntityNodeIdsFullExport(exporterParam);
        }
        
        // Both the delta and full branches lead to this commit, so the ID query's transaction is
        // closed before the entity reads.
        if (neo4jTransactionHandle != null) {
            neo4jTransactionHandle.commit();
        }
        return nodeIds;
    }

    protected List<Long> collectAllConfigEntityNodeIdsDeltaExport(RepositoryParam exporterParam) {
        // Delta export uses the same configuration skip list as full export, so a skipped class is
        // left out of both.
        List<String> skipLabels = getModelClassLabels(getSkipExportConfigEntityClasses());

        String query = getCollectAllConfigEntityNodeIdsDeltaQuery(skipLabels);
        Map<String, Object> parameterMap = new HashMap<>(1);
        parameterMap.put("skipLabels", skipLabels);

        Iterable<Long> result = ngfwTemplate.query(Long.class, query, parameterMap);
        List<Long> nodeIds = Iterables.asList(result);
        return nodeIds;
    }

    /**
     * Same steps as the delta collector except for the query text, which keeps one current version
     * per object.
     */
    protected List<Long> collectAllConfigEntityNodeIdsFullExport(RepositoryParam exporterParam) {
        List<String> skipLabels = getModelClassLabels(getSkipExportConfigEntityClasses());

        String query = getCollectAllConfigEntityNodeIdsFullQuery(skipLabels);
        Map<String, Object> parameterMap = new HashMap<>(1);
        parameterMap.put("skipLabels", skipLabels);

        Iterable<Long> result = ngfwTemplate.query(Long.class, query, parameterMap);
        List<Long> nodeIds = Iterables.asList(result);
        return nodeIds;
    }

    /**
     * Each class adds its simple name, not its qualified name, which the collect queries compare
     * with node labels.
     */
    protected List<String> getModelClassLabels(List<Class> modelClasses) {
        List<String> skipLabels = new ArrayList<>(modelClasses.size());
        for (Class c : modelClasses) {
            skipLabels.add(c.getSimpleName());
        }
        return skipLabels;
    }

    // Sub-classes can override this to export additional entities.
    protected int exportExtraEntities(SqliteExportDbWriter sqliteWriter, ObjectMapper objectMapper,
                                      boolean isDeltaExport, RepositoryParam importerParam,
                                      Map<String, Integer> typeIndexMap, EntityInstanceRefMaps instanceRefMaps)
            throws NGFWApplicationException, SQLException {
        // The default adds no extra entities and reports zero, so the total in exportToSqliteFile
        // is then just management plus configuration counts.
        return 0;
    }
}
