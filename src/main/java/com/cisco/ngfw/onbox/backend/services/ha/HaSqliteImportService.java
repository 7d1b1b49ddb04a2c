/*
 * Loads a sqlite configuration export from the HA peer into the Neo4j database.
 * importFromSqliteFile first compares the schema version stored in the sqlite meta info with the
 * local software version and stops on any difference, then reads the live Lina checksum before
 * anything changes. Inside one Neo4j write-lock transaction it runs the importer and then
 * postImportAction, which marks the fixed DeployedConfigChecksum entity as synced from the peer
 * and stores the Lina checksum as the last deployment checksum. The transaction is finalized with
 * success only when both steps return without throwing.
 */
package com.cisco.ngfw.onbox.backend.services.ha;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemDefinedConfigEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbReader;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.SoftwareVersionMismatchException;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksumType;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;

import java.io.File;
import java.sql.SQLException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Imports a sqlite config export received from the HA peer into the neo4j database.
 */
@Component
public class HaSqliteImportService {


    private static final Logger LOGGER = LoggerFactory.getLogger(HaSqliteImportService.class);

    private static final String POLICY_DEPLOYMENT_PATH_FRAGMENT = "/policy_deployment.db";
    /**
     * Counts ConfigEntity nodes in state COMMITTED, excluding nodes labelled NonUserData or
     * ExternalData.
     */
    public final static String CHECK_FOR_COMMITTED_QUERY =
            "MATCH (n:ConfigEntity) " +
                    "WHERE n.objectState=\"COMMITTED\" AND NOT (n:NonUserData or n:ExternalData) " +
            "RETURN count(n)";

    /**
     * Handed unchanged to the importer's importFromSqlite; protected so subclasses can set a
     * different value.
     */
    protected int maxUncommittedEntityCount = 300;

    @Autowired
    protected ApplicationContext applicationContext;

    @Autowired
    protected DeploymentUtils deploymentUtils;

    @Autowired
    protected PlatformTransactionManager txManager;

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    @Autowired
    protected DeploymentRepository deploymentRepository;

    @Autowired
    SystemInformationRepository systemInformationRepository;

    @Autowired
    protected NgfwTemplate ngfwTemplate;

    @Autowired
    SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository;

    @Autowired
    LockManager lockManager;

    public void importFromSqliteFile(File sqliteFile, ImporterParam importerParam, Boolean isLinaOnly)
            throws NGFWApplicationException {

        // Runs before the importer bean is fetched or a transaction opened, so a version mismatch
        // throws with the database untouched.
        validateSystemInformation(sqliteFile, importerParam);

        HaSqliteToNeo4jImporter importer =
                applicationContext.getBean(HaSqliteToNeo4jImporter.class);

        // Fetched before the import so it reflects the device configuration before any change; it
        // is stored later by postImportAction.
        String linaChecksum = deploymentUtils.getConfigChecksumFromConfigDispatcher(null);
        LOGGER.info("fetched live lina checksum before import..." + linaChecksum);

        Neo4jTransactionHandle neo4jTransactionHandle = new Neo4jTransactionHandle(txManager,
                Neo4jTransactionHandle.LockType.WRITE_LOCK, lockManager, 180000L);
        // Set only after both importFromSqlite and postImportAction return; any exception leaves
        // it false, so finalizeTransaction receives false.
        boolean isSuccess = false;
        try {
            neo4jTransactionHandle.initTransaction();

            importer.importFromSqlite(sqliteFile, neo4jTransactionHandle,
                    maxUncommittedEntityCount, (RepositoryParam)importerParam);
            postImportAction(linaChecksum, sqliteFile, isLinaOnly);

            isSuccess = true;
        } finally {
            neo4jTransactionHandle.finalizeTransaction(isSuccess);
        }
    }

    protected void validateSystemInformation(final File sqliteFile, ImporterParam importerParam)
            throws NGFWApplicationException {
        SqliteDbHandlerBase.ExportMetaInfo metainfo = null;
        SqliteDbReader reader = null;
        try {
            // A SQLException while opening or reading is only logged, leaving metainfo null; the
            // reader is closed in the finally block whenever it was created.
            reader = new SqliteDbReader(sqliteFile);
            metainfo = reader.getExportMetaInfo();
        } catch (SQLException e) {
            LOGGER.error("failed to read meta_info from sqlite file " + sqliteFile.getAbsolutePath());
            LOGGER.error(e.getMessage());
            LOGGER.error(ExceptionUtils.getStackTrace(e));
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (SQLException e) {
                    LOGGER.error("failed to close sqlite db reader, possible locking issues ahead.");
                    LOGGER.error(e.getMessage());
                    LOGGER.error(ExceptionUtils.getStackTrace(e));
                }
            }
        }

        // The two fallbacks differ, so missing meta info and missing system information together
        // still count as a mismatch; e.g. a missing schema version gives NULL_METAINFO, which
        // differs from any real software version.
        String sqliteVersion = null != metainfo && metainfo.modelSchemaVersion != null
                ? metainfo.modelSchemaVersion : "NULL_METAINFO";
        String systemVersion = systemInformationRepository.getObjectForClass(FTDSystemInformation.class)
                .map(FTDSystemInformation::getSoftwareVersion).orElse("NULL_SYSINFO");

        LOGGER.info("import db version: " +  sqliteVersion);
        LOGGER.info("current system version: " + systemVersion);

        // Exact, case-sensitive comparison: schema version 6.2.0 against software version 6.2.0
        // passes, anything else throws IMPORT.configSkipped with both versions as arguments.
        if (!sqliteVersion.equals(systemVersion)) {
            LOGGER.error("version mismatch when doing an HA import");
            throw new NGFWApplicationException(new SoftwareVersionMismatchException("IMPORT.configSkipped",
                new String[]{sqliteVersion, systemVersion}));
        }
    }
    // Marks the DeployedConfigChecksum object as synced from the peer
    // and records the live Lina checksum as the last deployment checksum.
    protected void postImportAction(String linaChecksum, File sqliteFile, Boolean isLinaOnly)
            throws NGFWApplicationException {

        // Looks up the single checksum entity by a fixed uuid with zero reference levels, loading
        // only the object itself.
        DeployedConfigChecksum deployedConfigChecksum = configurationEntityRepository
                .getObjectByUuid(DeployedConfigChecksum.class,
                        "7eeefb4b-f5f8-4a63-962e-de12edf5e4e6",
                        new RepositoryParam().numRefLevels(0));

        // Thrown inside the open transaction, so importFromSqliteFile finalizes it with false.
        if(deployedConfigChecksum == null)  {
            LOGGER.error("Unable to find deployedConfigChecksum failing haImport");
            throw new ApplicationException("GENERAL.unknownError");
        }

        // The entity is updated first; a null Lina checksum afterwards is only logged, and the
        // import still counts as successful.
        deployedConfigChecksum.setUpdatedFrom(DeployedConfigChecksumType.SYNCED_FROM_PEER);
            systemDefinedConfigEntityRepository.update(DeployedConfigChecksum.class, deployedConfigChecksum, new ServiceParam());

            if (null != linaChecksum) {
                deploymentUtils.updateLastDeploymentChecksum(linaChecksum);
            } else {
                LOGGER.error("Checksum obtained from Lina is null");
            }

    }

}
