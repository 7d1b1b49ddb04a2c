package com.cisco.ngfw.onbox.backend.services.cloud;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ExportServiceUtil;
import com.cisco.ngfw.onbox.backend.services.ImportServiceUtil;
import com.cisco.ngfw.onbox.backend.services.NGFWSyncerResolver;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManualNatRuleContainer;
import com.cisco.ngfw.onbox.models.SyncToPerl;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.utils.ExportImportUtils;
import com.cisco.ngfw.onbox.utils.security.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Abstract, so a concrete subclass such as the device-agent variant supplies the actual bean.
 */
@Component
public abstract class CloudImportService extends ImportServiceUtil {
    private static final Logger logger = LoggerFactory.getLogger(CloudImportService.class);

    /**
     * List of class simple names that should not be imported
     */
    protected static Set<String> classesToBeSkippedImport = new HashSet<>(Arrays.asList(
            DatabaseInfo.class.getSimpleName(),
            DeploymentInfo.class.getSimpleName(),
            DeploymentStatus.class.getSimpleName(),
            DeploymentSchedule.class.getSimpleName(),
            CertificateBase.class.getSimpleName()
    ));

    @Autowired
    NGFWSyncerResolver syncerResolver;

    @Autowired
    ExportImportUtils exportImportUtils;

    // Marks all the imported objects as COMMITTED objects.
    private static final String markAllObjectsAsCommittedQuery =
            "MATCH (n:ConfigEntity) SET n.objectState=\"COMMITTED\";";

    @Override
    public <T extends Entity> boolean shouldSyncToPerl(Class<T> entityClass) {
        if (syncerResolver.shouldSkipPerlSync()) {
            return false;
        }
        if (SyncToPerl.class.isAssignableFrom(entityClass)) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean validateConfigPostImport() {
        // Post-import validation is always turned off for this import path.
        return false;
    }

    /**
     * Get class names to be skipped from import
     *
     * @return class names
     */
    @Override
    protected Set<String> getClassesToBeSkippedImport() {
        return classesToBeSkippedImport;
    }

    /**
     * An action to take before every import is perform
     * @param importType type of import
     * @param exportObjectState exported object state attribute from import file
     * @param importedSystemInformation imported System information
     * @param cachedObjectsByUuid
     * @param param params
     * @throws NGFWApplicationException
     * @return
     */
    @Override
    protected String preImportAction(ExportServiceUtil.ExportType importType, ExportServiceUtil.ExportObjectState exportObjectState, SysInfo importedSystemInformation,
                                     Map<String, IdEntity> cachedObjectsByUuid, ImporterParam param) throws NGFWApplicationException {
        DeploymentInfo deploymentInfo;
        DatabaseInfo databaseInfo;
        // The recreated objects are persisted in a transaction that joins the import transaction
        DefaultTransactionDefinition defaultTransactionDefinition =
                new DefaultTransactionDefinition();
        logger.info("Removing existing configuration");
        // The existing graph is deleted before anything else, inside the caller's import
        // transaction, so a later failure rolls the delete back too.
        deleteModelGraph();

        // DatabaseInfo and DeploymentInfo are rebuilt only for baseline imports; other types just
        // clear the graph.
        if (ExportServiceUtil.ExportType.EXPORT_TYPE_BASELINE == importType) {
            TransactionStatus txStatus = txManager.getTransaction(defaultTransactionDefinition);
            try {
                // Obtain what is required and recreate the DBInfo and Deploy Info
                logger.info("Recreating SystemInformation and get what is required");
                // Fails with GENERAL.unknownError if no FTDSystemInformation node survived the
                // delete.
                String softwareVersion =
                        systemInformationRepository
                                .getObjectForClass(FTDSystemInformation.class)
                                .map(FTDSystemInformation::getSoftwareVersion)
                                .orElseThrow(
                                        () -> {
                                            logger.error("Error in getting System Information object of type " +
                                                    "Software Version");
                                            return new ApplicationException(
                                                    "GENERAL.unknownError", new String[]{});
                                        });

                // The version must contain a "-": "6.3.0-83" gives build "6.3.0" and schema "83";
                // without a dash swVersion[1] throws ArrayIndexOutOfBoundsException.
                String[] swVersion = softwareVersion.split("-");
                databaseInfo = managementEntityRepository.getObjectByUuid(DatabaseInfo.class,
                                                    "00000001-0000-0000-0000-000000000001", (RepositoryParam) param);
                if (databaseInfo == null) {
                    databaseInfo = new DatabaseInfo();
                }
                databaseInfo.setSoftwareVersion(softwareVersion);
                databaseInfo.setBuildVersion(swVersion[0]);
                databaseInfo.setSchemaVersion(swVersion[1]);
                // The fixed uuid keeps a single DatabaseInfo node that later lookups find by this
                // id.
                databaseInfo.setUuid("00000001-0000-0000-0000-000000000001");
                // Mark the database as restored from backup
                databaseInfo.setRestoredFromBackup(BackupStateType.BACKUP_RESTORED);
                // Mark the bootstrap as successful
                databaseInfo.setIsBootstrapSuccessFul(true);
                managementEntityRepository.create(DatabaseInfo.class, databaseInfo, (RepositoryParam) param);
                logger.info("Recreated or updated DatabaseInfo:" + databaseInfo);
                // Recreate the DeploymentInfo, or clear its last deployed config checksum
                deploymentInfo = managementEntityRepository.getObjectByUuid(DeploymentInfo.class,
                                                         "00000002-0000-0000-0000-000000000001", (RepositoryParam) param);
                if(null == deploymentInfo) {
                    deploymentInfo = new DeploymentInfo();
                    deploymentInfo.setUuid("00000002-0000-0000-0000-000000000001");
                    logger.info("Recreated DeploymentInfo:" + deploymentInfo);
                    managementEntityRepository.create(DeploymentInfo.class, deploymentInfo, (RepositoryParam) param);
                } else {
                    // Clearing the last deployed checksum makes the imported config count as not
                    // yet deployed.
                    deploymentInfo.setLastDeployedConfigChecksum(null);
                    managementEntityRepository.update(DeploymentInfo.class, deploymentInfo, (RepositoryParam) param);
                }
                txManager.commit(txStatus);
            } catch (Exception e) {
                // Any failure rolls back the recreated objects and is rethrown to abort the
                // import.
                logger.error("Unable to reinitialize the DB:" + e.getMessage());
                txManager.rollback(txStatus);
                throw e;
            }
        }
        // This implementation always returns null.
        return null;
    }

    /**
     * Do some post import activity after the core import is over.
     *
     * @param importType
     * @param exportObjectState
     * @param originalSwVersion
     * @param linaChecksum
     * @param param
     */
    @Override
    protected void postImportAction(ExportServiceUtil.ExportType importType, ExportServiceUtil.ExportObjectState exportObjectState,
                                    String originalSwVersion, String linaChecksum, ImporterParam param) throws NGFWApplicationException {
        logger.debug("Entering the postImport steps");
        // Containers are loaded with one reference level, outside the transaction opened below.
        EntityList<ManualNatRuleContainer> manualNatRuleContainers =
                configurationEntityRepository.getAll(ManualNatRuleContainer.class, new RepositoryParam().numRefLevels(1));
        DefaultTransactionDefinition defaultTransactionDefinition =
                new DefaultTransactionDefinition();
        TransactionStatus txStatus = txManager.getTransaction(defaultTransactionDefinition);
        // Signature repair and the COMMITTED marking share one transaction, so either both apply
        // or neither does.
        try {
            // check the validity and re-populate the signatures list of all manual nat rules if required.
            populateManualNatRuleSignatures(manualNatRuleContainers, param);
            // Mark all the ConfigEntity as COMMITTED objects.
            markAllObjectsAsCommitted();
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            logger.error("Error while running the postImport steps:" + e.getMessage());
            throw e;
        }
    }

    protected void markAllObjectsAsCommitted() {
        // Every ConfigEntity node gets objectState COMMITTED, so imported objects appear as
        // committed rather than pending.
        neo4jTemplate.query(markAllObjectsAsCommittedQuery, Collections.emptyMap());
    }

    /**
     * Decompress the given zip file into a file with the ".unzip" suffix.
     *
     * @return Unzipped filename
     * @throws NGFWApplicationException
     */
    @Override
    protected String decompressFile(String srcFilename) throws NGFWApplicationException {
        File srcFile = new File(srcFilename);
        File outFile = new File(srcFilename + ".unzip");
        // A leftover ".unzip" file from an earlier run is deleted first so decompression starts
        // from an empty target.
        if (outFile.exists()) {
            FileUtil.safeDelete(outFile);
        }
        this.exportImportUtils.decompressZipFile(srcFile, outFile);
        return outFile.getAbsolutePath();
    }

    /**
     * Clean import files when import is done
     *
     * @param filename file name
     */
    @Override
    protected void cleanupImportFiles(String filename) {
        // Removes the "_tmp" working copy and its ".unzip" output; files that do not exist are
        // skipped.
        File ef = new File(filename + "_tmp");
        if (ef.exists()) FileUtil.safeDelete(ef);
        File zef = new File(filename + "_tmp" + ".unzip");
        if (zef.exists()) FileUtil.safeDelete(zef);
    }
}
