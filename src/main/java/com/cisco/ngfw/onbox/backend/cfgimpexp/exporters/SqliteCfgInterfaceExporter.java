/*
 * Builds the export used for interface migration. It finds the configuration entities that have an
 * incoming reference to the source interface and asks the introspection utility for a copy of each
 * with the source swapped for the destination. Those copies are batch-written as EDIT entries into
 * a SQLite file under a fixed temporary folder. Entities that no longer reference the source are
 * skipped, while those that become incompatible are collected and reported together. After the
 * write-locked graph transaction is committed and finalized, the SQLite entries are rendered to a
 * text file whose path is returned. Container contents are looked up through a cache kept in the
 * shared export context.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exporters;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.exceptions.IncompatibleConfigurationException;
import com.cisco.ngfw.onbox.backend.exceptions.NotFoundIntrospectionException;
import com.cisco.ngfw.onbox.backend.exceptions.NothingToMigrateException;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteExportDbWriter;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteExporterBase;
import com.cisco.ngfw.onbox.backend.utils.ConfigEntityInterfaceIntrospectionUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.cfgimpexp.ScheduleConfigExport;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ExportImportUtils;
import com.cisco.ngfw.onbox.utils.security.FileUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

@Component
public class SqliteCfgInterfaceExporter extends SqliteCfgExporterBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqliteCfgInterfaceExporter.class);

    /**
     * Repository used both to find the entities that point at the source interface and to load
     * each of them by uuid.
     */
    @Autowired
    ConfigurationEntityRepository cer;

    @Autowired
    ConfigEntityInterfaceIntrospectionUtils introspectUtil;

    @Autowired
    protected ExportImportUtils exportImportUtils;

    @Autowired
    protected PlatformTransactionManager txManager;

    @Autowired
    SqliteCfgToTxtFileWriter sqliteCfgToTxtFileWriter;

    @Autowired
    protected LockManager lockManager;

    public static final String EXPORT_FILE_EXT_DB = ".db";
    public static final String EXPORT_FILE_EXT_TXT = ".txt";
    public static final String EXPORT_FILE_NAME = "interface-migration-export";
    /**
     * All migration files share this fixed folder, so every run uses the same db, text and
     * temporary-file paths; the db file is deleted at the start of each export.
     */
    public static final String INTF_MIGRATION_FOLDER = "/tmp/interface-migration/";
    public static final String DEFAULT_EXPORT_FILE = INTF_MIGRATION_FOLDER + EXPORT_FILE_NAME;
    public static final String INTF_MIGRATION_EXPORT_TMP_FILES = INTF_MIGRATION_FOLDER + "export_tmp_files";

    // Max entries that will be batch inserted into SQLite db.
    protected int numEntitiesBatchWrite = 200;
    // Max entries that will be batch inserted into entities order table.
    protected int numOrderEntriesBatchWrite = 1000;

    public <ANI extends AddressableNetworkInterface, C extends ConfigEntity> String exportInterfaceConfigToSqlite(ANI sourceIntf, ANI destIntf, ServiceParam sParam)
            throws NGFWApplicationException, ConfigExportFailedException, ConfigImportFailedException, NothingToMigrateException {

        // Incompatibility errors gathered across all entities; they are thrown together only after
        // every entity has been tried.
        List< MessageData> violations = new ArrayList<>();

        // Repository lookups carry only the caller's user name from the service parameters.
        ImporterParam param = (ImporterParam) new ImporterParam().userName(sParam.getUserName());

        String sourceIntfName = sourceIntf.getHardwareName();
        String destIntfName = destIntf.getHardwareName();

        File dbFile = new File(DEFAULT_EXPORT_FILE + EXPORT_FILE_EXT_DB);
        // A db file left over from an earlier run is removed first, so the writer gets a fresh
        // file.
        if (dbFile.exists()) {
            LOGGER.info("Found the temporary Sqlite DB file, deleting it: {}", dbFile.getAbsolutePath());
            FileUtil.safeDelete(dbFile);
        }

        // Delta export cannot be disabled
        ConfigExporterParam exporterParam = new ConfigExporterParam();
        // Objects are included whether or not they are deployed, and the start-uuid set is empty;
        // the entities to write are chosen by the loop below.
        exporterParam.setDeployedObjectsOnly(false);
        exporterParam.setStartEntityUuids(new HashSet<>(0));
        exporterParam.asDraft(false).userName("")
                .requestSource(RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)
                .numRefLevels(1);
        exporterParam.setConfigExportType(ScheduleConfigExport.ConfigExportType.PARTIAL_EXPORT);

        // resetConfigExportContext gives this run a fresh context, and the same context object is
        // used again after the transaction to set up the text-file writer.
        CfgExportContext exportContext = resetConfigExportContext(exporterParam);
        exportContext.setExportParam(exporterParam);

        Neo4jTransactionHandle neo4jTransactionHandle = null;
        boolean isSuccess = false;

        try {
            // The handle is created inside the try so that the finally block, which checks for
            // null, finalizes it only if construction succeeded.
            neo4jTransactionHandle = new Neo4jTransactionHandle(txManager, Neo4jTransactionHandle.LockType.WRITE_LOCK, lockManager, 180000);
            neo4jTransactionHandle.initTransaction();

            // Setup common Export context, other than individual export implementation
            exportContext.setNeo4jTransactionHandle(neo4jTransactionHandle);

            // Database writer for writing entries
            SqliteExportDbWriter sqliteWriter = new SqliteExportDbWriter(dbFile, numEntitiesBatchWrite, numOrderEntriesBatchWrite);

            ObjectMapper objectMapper = getExportObjectMapper();
            Map<String, Integer> typeIndexMap = getModelTypeIndexMap();

            SqliteExporterBase.EntityInstanceRefMaps instanceRefMaps = new SqliteExporterBase.EntityInstanceRefMaps();



            // The incoming-reference query takes a list of node ids; here it holds only the source
            // interface's id, and the source's runtime class is passed as the node type.
            List<Long> nodeIds = new ArrayList(1);
            nodeIds.add(sourceIntf.getNodeId());
            Collection<String> dependentOnOrigIntf = cer.getAllIncomingConfigEntityUuids(sourceIntf.getClass(),
                    nodeIds, param);

            // A null or empty result ends the export with NothingToMigrateException before
            // anything is written; the finally block still finalizes the transaction as failed.
            if (null == dependentOnOrigIntf || dependentOnOrigIntf.isEmpty()) {
                LOGGER.info("Nothing to migrate from sourceSnterface:" + sourceIntfName
                        + " to destinationInterface:" + destIntfName);
                throw new NothingToMigrateException();
            }

            LOGGER.info("Found " + dependentOnOrigIntf.size() + " ConfigEntities referencing sourceInterface:" + sourceIntfName);
            C replacedObj;
            String currentUuid;
            ConfigEntity currentObj;
            for (String uuid : dependentOnOrigIntf) {
                currentUuid = uuid;
                // retrieve ConfigEntity object using its uuid
                currentObj = cer.getObjectByUuid(ConfigEntity.class, currentUuid, param);
                LOGGER.info("Replacing entity.... Type:" + currentObj.getKind() + " nodeId:" + currentObj.getNodeId() + " uuid:" + currentObj.getUuid() + " class:" + currentObj.getClass() + " kind:" + currentObj.getKind() + " state:" + currentObj.getObjectState());

                replacedObj = null;

                // The introspection utility returns the entity with its references to the source
                // replaced by the destination; the cast to C is unchecked.
                try {
                    // call API to replace sourceIntf with destIntf
                    replacedObj = (C) introspectUtil.getTemporarilyReplacedEntity(currentObj, sourceIntf, destIntf);
                } catch (NotFoundIntrospectionException e) {
                    // NotFoundIntrospectionException means the entity no longer references the
                    // source, so it is logged and left out of the export.
                    LOGGER.warn("Failed to replace entity as its no longer dependent on sourceInterface");
                    continue;
                } catch (IncompatibleConfigurationException e) {
                    // The replacement made the entity incompatible with the destination interface.
                    // Add the validation error to the collection of errors and continue
                    LOGGER.error("Entity with UUID of {} is not compatible with the destination interface", currentUuid);

                    // The incompatible entity is attached as the source entity so each violation
                    // can be traced back to it; nothing is inserted for it.
                    MessageData messageData = new MessageData("EXPORT.entityNotCompatibleWithDestinationInterface", currentObj, new String[]{});
                    messageData.setSourceEntity(currentObj);
                    violations.add(messageData);
                    continue;
                }

                // Every replaced entity is written as an EDIT of the existing object, with its
                // current object state mapped to the SQLite state form.
                String action = ActionType.EDIT.toString();
                String state = SqliteExporterBase.objectStateToSqliteState(replacedObj.getObjectState());

                // The type index map and the reference maps are shared by every insert in this
                // loop, so the reference maps build up across all entities of this export.
                insertOneIdEntity(replacedObj, action, state, sqliteWriter, objectMapper, true, param, typeIndexMap,
                        instanceRefMaps);

                LOGGER.info("Successfully inserted replaced entity into sqlite file");
            }

            // Violations are raised before commit as ConfigImportFailedException, with a null
            // cause and the collected messages, so one incompatible entity fails the whole export.
            // For example, three dependents with one incompatible give one violation and no text
            // file.
            if (!violations.isEmpty()) {
                String msg = new MessageData("VAL.intfMigrationExportValidationFailed",new String[]{}).getMessage();
                throw new ConfigImportFailedException(msg, null, violations);
            }

            // The graph transaction is committed before pending SQLite batches are flushed, and
            // isSuccess is set only after both, so a failed flush still finalizes the handle as
            // failed.
            neo4jTransactionHandle.commit();

            // Flush batch updates that may be pending.
            sqliteWriter.flushBatchUpdates();
            isSuccess = true;

        } catch ( SQLException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
            // Reflection, SQL and argument errors are logged and replaced by a generic export
            // failure that does not carry their message.
            LOGGER.error("Got exception while exporting config", e);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail", new String[]{}));
        } finally {
            if (null != neo4jTransactionHandle) {
                neo4jTransactionHandle.finalizeTransaction(isSuccess);
            }
        }

        LOGGER.info("Successfully created the sqlite file at " + dbFile.getAbsolutePath());

        // The text file is written beside the db file in the migration folder, and its path, not
        // the db file's, is the one handed back.
        File outputTxtFile = new File(INTF_MIGRATION_FOLDER, EXPORT_FILE_NAME + EXPORT_FILE_EXT_TXT);

        // Output locations are set on the context only after the transaction has been finalized;
        // the text writer gets the SQLite file and the temporary folder through this context.
        exportContext
                .setTempFilesDir(new File(INTF_MIGRATION_EXPORT_TMP_FILES))
                .setOutputSqliteFile(dbFile)
                .setOutputTxtFile(outputTxtFile);

        // Write the exported entries to text file
        sqliteCfgToTxtFileWriter.setExportContext(exportContext);
        sqliteCfgToTxtFileWriter.writeSqliteEntriesToTxtFile();

        LOGGER.info("Sqlite entries are written to text file: {}", outputTxtFile.getAbsolutePath());

        LOGGER.info("exportConfig() - Ends");

        return outputTxtFile.getAbsolutePath();
    }

    @Override
    public boolean isDeltaExport() {
        // Always reports delta export to the base class.
        return true;
    }

    @Override
    protected void cacheContainerObjectInfo() {
        // Container info is cached with the same deployed-only flag used for the export, which
        // this exporter sets to false.
        saveContainerObjectInfoToContext(getConfigExportContext().getExportParam().isDeployedObjectsOnly());
    }

    @Override
    protected List<String> getContainedObjectUuidsInsertOrder(ConfigEntity containerObject) {
        // Retrieve the cached info of a container's contained objects
        List<String> containedUuids = getConfigExportContext().getContainedUuids(containerObject.getUuid());
        // null means the container has not been looked up yet. An empty list counts as cached, so
        // a container with no contained objects is not queried again.
        if (containedUuids == null) {
            // Not in cache: Retrieve the info from datastore
            containedUuids = containerContainedQueryHelper.getContainedObjectUuidsInsertOrder(containerObject, getConfigExportContext().getExportParam().isDeployedObjectsOnly(), null);
            // Cache the info
            getConfigExportContext().setContainedUuids(containerObject.getUuid(), containedUuids);
        }
        return containedUuids;
    }
}
