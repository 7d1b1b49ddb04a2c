/*
 * Moves the configuration entities that reference one network interface over to another interface,
 * in three stages. First the migration utilities validate the interface pair, and any failure
 * carries all of their messages joined together. Next the interface exporter writes the
 * referencing entities, with the source replaced by the destination, to a file and returns that
 * file's path. Finally that file is imported as a delta import inside a write-locked graph
 * transaction, without deploying it. The exporter and the importer share nothing here except the
 * file path passed from one to the other.
 */
package com.cisco.ngfw.onbox.backend;

import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.ConfigExportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.SqliteCfgInterfaceExporter;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigFileDbImporter;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImporterParam;
import com.cisco.ngfw.onbox.backend.exceptions.NothingToMigrateException;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.utils.InterfaceMigrationUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.cfgimpexp.ScheduleConfigImport;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

@Component
public class InterfaceMigration {

    private static final Logger LOGGER = LoggerFactory.getLogger(InterfaceMigration.class);

    @Autowired
    SqliteCfgInterfaceExporter sqliteCfgInterfaceExporter;

    @Autowired
    ConfigFileDbImporter configFileDbImporter;

    @Autowired
    LockManager lockManager;

    @Autowired
    PlatformTransactionManager txManager;

    @Autowired
    DeploymentRepository deploymentRepository;

    @Autowired
    InterfaceMigrationUtils interfaceMigrationUtils;

    /**
     * Directory handed to the importer as its location for temporary files, read from the
     * ConfigImportExport.import.tmp.files property.
     */
    @Value("${ConfigImportExport.import.tmp.files}")
    String configImportTmpFilesDirPath;

    /**
     * Method for Interface Migration.
     */
    public <ANI extends AddressableNetworkInterface, C extends ConfigEntity> void migrateInterfaceConfiguration(ANI sourceIntf, ANI destinationIntf, ServiceParam param)
            throws NGFWApplicationException, ConfigImportFailedException, NothingToMigrateException {

        // Validate interface compatibility
        List<MessageData> validationErrors = interfaceMigrationUtils.validate(sourceIntf, destinationIntf, param);

        // A null or empty list means the pair passed validation. Otherwise each message is added
        // after a newline, so messages "A" and "B" become "\nA\nB", and that whole text is the
        // single argument of the thrown error.
        if (null != validationErrors && !validationErrors.isEmpty()) {
            final StringBuilder validationErrorsStrBud = new StringBuilder();
            for (MessageData detailedMessage : validationErrors) {
                validationErrorsStrBud.append('\n').append(detailedMessage.getMessage());
            }
            throw new NGFWApplicationException(new ApplicationException("VAL.intfMigrationExportValidationFailed", new String[]{validationErrorsStrBud.toString()}));
        }

        // Step 1: Export the entities that reference the source interface using the export API.
        // Convert the relevant portion of configuration to a sqlite file.
        String sqliteFilePath = null;
        // The exporter returns the path of the text file it writes beside its SQLite file, and
        // that path is what the import step reads. A ConfigImportFailedException holding its
        // incompatibility violations is not caught here and reaches the caller as it is.
        try {
            sqliteFilePath = sqliteCfgInterfaceExporter.exportInterfaceConfigToSqlite(sourceIntf, destinationIntf, param);
        } catch (ConfigExportFailedException e) {
            // Export failures are logged with both hardware names and the cause, then rethrown as
            // an application error that carries only the cause's message.
            StringBuilder stb = new StringBuilder();
            stb.append("Failed at export step. Unable to create the sqlite file. Configuration dependent on sourceInterface:")
                    .append(sourceIntf.getHardwareName())
                    .append(" cannot be migrated to destinationInterface:")
                    .append(destinationIntf.getHardwareName());
            LOGGER.error(stb.toString(), e);
            throw new NGFWApplicationException(new ApplicationException("VAL.intfMigrationExportFailed", new String[]{e.getMessage()}));
        } catch (NothingToMigrateException e) {
            throw e;
        }

        // A null path and a path that does not exist on disk both end in the same
        // unable-to-create-file error.
        if (null == sqliteFilePath) {
            throw new NGFWApplicationException(new ApplicationException("VAL.intfMigrationExportUnableToCreateSqliteFile", new String[]{}));
        }

        File sqliteFile = new File(sqliteFilePath);

        if (null != sqliteFile && sqliteFile.exists()) {
            // Step 2: Import the file that was exported in step 1, without deploying it.
            ConfigImporterParam importParam = new ConfigImporterParam();
            // The import is set up as a non-draft delta import that may sit on top of pending
            // changes and is not deployed automatically.
            importParam.asDraft(false).userName("")
                    .requestSource(RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)
                    .numRefLevels(1);
            importParam.setConfigImportType(ScheduleConfigImport.ConfigImportType.DELTA_IMPORT);
            importParam.setAllowPendingChange(true);
            importParam.setAutoDeploy(false);
            importParam.setPreserveConfigFile(false);

            // The import runs under its own write-locked transaction, separate from the
            // exporter's, which has already been finalized by the time this line runs.
            Neo4jTransactionHandle neo4jTransactionHandle = new Neo4jTransactionHandle(txManager,
                    Neo4jTransactionHandle.LockType.WRITE_LOCK, lockManager, 180000);
            neo4jTransactionHandle.initTransaction();
            // success becomes true only when the import returns normally, so any exception makes
            // the finally block finalize the transaction as failed before the exception
            // propagates.
            boolean success = false;
            try {
                configFileDbImporter.importConfigFromFile(new File(configImportTmpFilesDirPath), sqliteFile, neo4jTransactionHandle, importParam);
                success = true;
            } finally {
                neo4jTransactionHandle.finalizeTransaction(success);
            }
        } else {
            throw new NGFWApplicationException(new ApplicationException("VAL.intfMigrationExportUnableToCreateSqliteFile", new String[]{}));
        }
    }
}
