/*
 * Exports the current configuration for an upgrade as a compressed file. exportConfig first writes
 * a temporary SQLite database next to the target file. It does this inside a write-locked Neo4j
 * transaction that runs preExportValidation and then the upgrade exporter. The validation refuses
 * to export while a deployment is running or while changes are pending, and it marks any committed
 * objects as deployed. After the transaction ends, the database is compressed into the target file
 * and the temporary file is deleted. Progress messages go through DefaultExportProgHandler to
 * standard output.
 */
package com.cisco.ngfw.onbox.exporter.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteExporterBase;
import com.cisco.ngfw.onbox.backend.services.diff.PendingChangesAnalyser;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.ExportImportUtils;
import com.cisco.ngfw.onbox.utils.security.FileUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Service managing upgrade to sqlite export
 */
@Component
@Scope(value = "prototype")
public class UpgradeSqliteExportService {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeSqliteExportService.class);
    /**
     * Name of the entry that holds the database inside the compressed output.
     */
    private static final String ZIP_ENTRY_NAME = "fdmConfigSqlite";
    /**
     * Added to the absolute export path to name the temporary database, for example
     * /work/export.dat becomes /work/export.dat.db.
     */
    private static final String EXPORT_FILE_EXT_DB = ".db";
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    protected DeploymentRepository deploymentRepository;
    @Autowired
    protected UpgradeNeo4jToSqliteExporter upgradeNeo4jToSqliteExporter;
    @Autowired
    protected PlatformTransactionManager txManager;
    @Autowired
    protected LockManager lockManager;
    @Autowired
    protected ExportImportUtils exportImportUtils;
    @Autowired
    protected PendingChangesAnalyser pendingChangesAnalyser;


    /**
     * Exports the current device Neo4j configuration state to a file
     * @param exportToFile the file to write the compressed export to
     * @param exportVersion the target version of the export
     * @param importerParam the repository parameters used for the export
     * @throws NGFWApplicationException thrown if the validation or the export fails
     */
    public void exportConfig(File exportToFile, String exportVersion, ImporterParam importerParam)
                throws NGFWApplicationException {
        LOGGER.info("exportConfig() - Starts");

        // A temporary database left by an earlier run is deleted first, so the export starts from
        // a fresh file.
        File dbFile = new File(exportToFile.getAbsolutePath() + EXPORT_FILE_EXT_DB);
        if (dbFile.exists()) {
            LOGGER.info("Found the temporary Sqlite DB file, deleting it: {}", dbFile.getAbsolutePath());
            FileUtil.safeDelete(dbFile);
        }

        final SqliteExporterBase.ExportProgressHandler progHandler = new DefaultExportProgHandler();
        upgradeNeo4jToSqliteExporter.setProgressHandler(progHandler);
        // 180000 ms is the 3-minute transaction timeout; the write lock is held while validation
        // and export run.
        final Neo4jTransactionHandle neo4jTransactionHandle = new Neo4jTransactionHandle(txManager, Neo4jTransactionHandle.LockType.WRITE_LOCK,
                lockManager, 180000L); //transaction timeout = 3 minutes
        // Set to true only after both validation and export return, and passed to
        // finalizeTransaction, so the objects validation marks as deployed share the export's
        // outcome.
        boolean isSuccess = false;
        try {
            neo4jTransactionHandle.initTransaction();
            preExportValidation(importerParam);
            upgradeNeo4jToSqliteExporter.exportToSqliteFile(dbFile, neo4jTransactionHandle, false, importerParam);
            isSuccess = true;
        } catch (SQLException e) {
            LOGGER.error("Got SQLException with exporting config", e);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail"));
        } finally {
            neo4jTransactionHandle.finalizeTransaction(isSuccess);
        }
        // Compression runs only after the transaction has been finalized, so it happens outside
        // the lock.
        compressAndEncryptFile(dbFile, exportToFile);
        LOGGER.info("Deleting the temporary Sqlite DB file: {}", dbFile.getAbsolutePath());
        FileUtil.safeDelete(dbFile);
        LOGGER.info("exportConfig() - Ends");
    }

    /**
     * Rejects the export if any ConfigEntity is DEPLOYING or any change is pending since the last
     * deployment. Only when both checks pass does it move committed objects to deployed.
     */
    protected void preExportValidation(ImporterParam param) throws NGFWApplicationException {
        LOGGER.info("preExportValidation() - Starts");
        final long numberOfDeployingObjs = configurationEntityRepository.getCountByState(ConfigEntity.class, ObjectState.DEPLOYING, param);
        if (numberOfDeployingObjs > 0) {
            LOGGER.error("Cannot export DB as number of DEPLOYING COnfigEntity is {}", numberOfDeployingObjs);
            upgradeNeo4jToSqliteExporter.handleProgressMessage("Cannot export configuration when deployment is in progress");
            throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail"));
        }

        // A null entity collection counts as zero pending changes.
        final Collection<BaseEntityDiff> pendingChanges =  pendingChangesAnalyser.analyzeChangesSinceLastDeployment(
                PendingChangesAnalyser.DEFAULT_SORT, 0l, null, PendingChangesAnalyser.NO_FILTERS).getEntities();
        final int numberOfCommittedObjs = pendingChanges == null ? 0 : pendingChanges.size();

        if (numberOfCommittedObjs > 0) {
            LOGGER.error("The following objects are in committed state. Please deploy before exporting.");
            for (final BaseEntityDiff pendingChange : pendingChanges) {
                // Entries missing an id, name or type are not logged, but they still count toward
                // the total above.
                if (pendingChange.getEntityId() == null || pendingChange.getEntityName() == null ||
                        pendingChange.getEntityType() == null) {
                    continue;
                }
                LOGGER.error("{} type object with name {} and uuid {} pending deployment.",
                        pendingChange.getEntityType(), pendingChange.getEntityName(), pendingChange.getEntityId());
            }
            final long numberOfDeployedObjs = configurationEntityRepository.getCountByState(ConfigEntity.class, ObjectState.DEPLOYED, param);
            // Both branches throw; the DEPLOYED count only chooses which message is reported.
            if (numberOfDeployedObjs > 0) {
                // this is case when we have  a mix of deployed and uncommitted objs
                LOGGER.error("Cannot export DB as number of COMMITTED ConfigEntity is {}, number of DEPLOYED ConfigEntity is {}",
                        numberOfCommittedObjs, numberOfDeployedObjs);
                upgradeNeo4jToSqliteExporter.handleProgressMessage("Cannot export configuration with mixed un-deployed and deployed objects");
                throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail"));
            } else {
                LOGGER.error("Cannot export DB as number of COMMITTED ConfigEntity is {}, number of DEPLOYED ConfigEntity is 0",
                        numberOfCommittedObjs);
                upgradeNeo4jToSqliteExporter.handleProgressMessage("Cannot export configuration with un-deployed objects found");
                throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail"));
            }
        }

        // Returns how many objects were marked. Completion is recorded only when at least one was
        // marked, so a database with none is left unchanged.
        final int objectsMarkedForDeployment = deploymentRepository.markObjectsForDeployment(null, true);
        if (objectsMarkedForDeployment > 0) {
            LOGGER.info("Found " + objectsMarkedForDeployment + " objects in COMMITTED state.  Marking them as deployed.");
            deploymentRepository.markObjectsForDeploymentCompleted();
        }
        LOGGER.info("preExportValidation() - Ends");
    }

    /**
     * Posts a progress message, then compresses inputFile into finalOutputFile under the single
     * entry fdmConfigSqlite using ExportImportUtils.compressFile.
     */
    protected void compressAndEncryptFile(File inputFile, File finalOutputFile) {
        LOGGER.info("compressAndEncryptFile() - Starts");
        upgradeNeo4jToSqliteExporter.handleProgressMessage("Compressing the exported config data");
        exportImportUtils.compressFile(inputFile, finalOutputFile, ZIP_ENTRY_NAME);
        LOGGER.info("compressAndEncryptFile() - Ends");
    }

    /**
     * Prints each export progress message to standard output.
     */
    public static class DefaultExportProgHandler implements SqliteExporterBase.ExportProgressHandler {

        public DefaultExportProgHandler() {
        }

        @Override
        public void handleExportMessage(String message) {
            System.out.println(message);
        }
    }
}
