/*
 * Runs a scheduled job that imports configuration from the active HA unit and then tidies the
 * local deployment files. execute reads the deploy metadata for the job's transaction id, asks
 * HAService whether a delta import is possible, fetches sync files via rsync, imports and waits on
 * the returned futures, and retries a failed delta import as a full one. Cache flags mark the
 * import kind while it runs, and import status messages are published before and after. Only when
 * a full or delta import succeeds does it copy the new export files, prune deploy packages and
 * fetch the recycle db.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.ha;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAPublisherRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.util.DirectoryUserDownloadUtils;
import com.cisco.ngfw.onbox.cache.CacheFactory;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.deploy.RsyncUtils;
import com.cisco.ngfw.onbox.deploy.ha.HADeployMetaDataUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.messaging.models.pubsub.ImportStatus;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.HaConfigSyncImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.JobHistoryHaConfigSync;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.models.ha.HADeployMetaData;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * The purpose of this manager is to handle the config import for HA
 */
public class HaConfigSyncManager extends ScheduleHandler<HaConfigSyncImmediate, JobHistoryHaConfigSync> {

    /**
     * Cache keys set true while a full or a delta import runs; execute resets both to false in its
     * finally block.
     */
    public static final String HA_STANDBY_FULL_IMPORT_IN_PROGRESS = "HA_STANDBY_FULL_FDM_IMPORT_IN_PROGRESS";
    public static final String HA_STANDBY_DETLA_IMPORT_IN_PROGRESS = "HA_STANDBY_DELTA_IMPORT_IN_PROGRESS";
    public static final String MODULE_PREFIX = "modules-";
    public static final String VDB_HA_PACKAGE_PREFIX = "vdb-";
    /**
     * Kept alongside the current modules and VDB packages when cleanUpDeployPkgs prunes the
     * packages directory.
     */
    private static final String GEO_DB_UPDATE_FILE="GeoDB_Update.sh.REL.tar";

    private static Logger logger = LoggerFactory.getLogger(HaConfigSyncManager.class);
    /**
     * The scheduled job whose transaction id and restore flag execute reads; set only by the
     * one-argument constructor.
     */
    private HaConfigSyncImmediate scheduledHaConfigSync;

    @Autowired
    HAService haService;

    @Autowired
    private DirectoryUserDownloadUtils directoryUserDownloadUtils;

    @Autowired
    private ManagementEntityRepository mgmtEntityRepo;

    @Autowired
    HAPublisherRepository haPublisherRepository;

    @Autowired
    HADeployMetaDataUtils haDeployMetaDataUtils;

    @Value("${deploy.packages.location}")
    String deployPackagesLocation;
    /**
     * Root of the sync area, holding one subdirectory per transaction id.
     */
    @Value("${haSync.filesToBundle.rsyncTarget}")
    String fdmSyncDirPath;


    /**
     * Expected to end with a separator, since deleteDeployDirByTransactionID appends the
     * transaction id directly.
     */
    @Value("${cisco.deploy.db.location:/ngfw/var/cisco/deploy/db/}")
    public String deployDbDir;

    @Value("${cisco.deploy.archive.location:/ngfw/var/cisco/deploy/}")
    private String deployArchiveDir;

    @Autowired
    RsyncUtils rsyncUtils;

    @Autowired
    DeploymentRepository deploymentRepository;

    @Autowired
    ProcessTaskHelper processTaskHelper;

    /**
     * Timeout for the chown command; 60000 ms is one minute.
     */
    protected static final int CMD_TIMEOUT_MSECS = 60000;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    public HaConfigSyncManager(HaConfigSyncImmediate scheduledHaConfigSync) {
        super(scheduledHaConfigSync, JobHistoryHaConfigSync.class);
        this.scheduledHaConfigSync = scheduledHaConfigSync;
    }

    public HaConfigSyncManager(){}

    @Override
    protected void execute() {

        // The transaction id keys both the metadata lookup and the job history entry.
        String transactionId = this.scheduledHaConfigSync.getTransactionId().toString();
        HADeployMetaData haDeployMetaData = haService.getHADeployMetaData(transactionId);

        logger.info("The transaction ID is "+scheduledHaConfigSync.getTransactionId());
        // Transaction id and restore flag are copied into the job history before any status is
        // logged.
        getCurrentJobHistory().setTransactionId(scheduledHaConfigSync.getTransactionId());
        getCurrentJobHistory().setIsRestore(scheduledHaConfigSync.isRestore());

        logStatus("Executing configuration import from Active node", JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);

        NGFWCache ngfwCache = CacheFactory.getInstance().getCache();

        // canDoDelta has three meanings: null means no database change on either side, false needs
        // a full import and true allows a delta import; success gates the post-import file work,
        // imported gates the SUCCEEDED message.
        Boolean canDoDelta = null;
        boolean success = false;
        boolean imported = false;
        // Runs before the try block, so anything it throws skips the finally block: no cache flags
        // change and no import status is published.
        haService.validateHADeployMetaData(haDeployMetaData);
        try
        {
            canDoDelta = this.haService.isDeployedConfigChecksumCurrent(haDeployMetaData);
            if(null != canDoDelta && !canDoDelta) {
                // deployed config checksum is not current, a full import is needed
                ngfwCache.setKey(HA_STANDBY_FULL_IMPORT_IN_PROGRESS, true);
            } else {
                // Reached for both true and null, so a no-change run is also flagged as a delta
                // import.
                ngfwCache.setKey(HA_STANDBY_DETLA_IMPORT_IN_PROGRESS, true);
            }

            haPublisherRepository.publishImportStatusMessage(ImportStatus.STARTED, null);
            // Skipped when canDoDelta is null; for true or false the sync files are fetched before
            // importing.
            getNeededFilesViaRsync(canDoDelta, haDeployMetaData);
            performHAImport(canDoDelta,haDeployMetaData);
            // A null canDoDelta still runs the import but leaves success false, so the file copy,
            // package cleanup and recycle db steps in finally are skipped.
            success = canDoDelta == null ? false : true;
            imported = true;
            logger.info("triggered user/group download");

        } catch( NGFWApplicationException | ApplicationException appEx )
        {
            // If the exception came from the checksum check, canDoDelta is still null here and
            // the failure is reported without a retry.
            if(Boolean.TRUE.equals(canDoDelta)) {
                // When canDoDelta was true, a failure in the rsync fetch or the delta import leads
                // to a second import with canDoDelta false, forcing a full import without fetching
                // files again.
                logger.error("Retrying import with full config to recover the database");
                ngfwCache.setKey(HA_STANDBY_FULL_IMPORT_IN_PROGRESS, true);
                ngfwCache.setKey(HA_STANDBY_DETLA_IMPORT_IN_PROGRESS, false);
                try{
                    performHAImport(false,haDeployMetaData);
                    success = true;
                    imported = true;
                } catch( NGFWApplicationException appEx2 )
                {
                    logger.error("Failed to import configuration from Active node");
                    logStatus(appEx.getLocalizedMessage(), JobHistoryEntity.JobHistoryStatus.FAILED);
                    haPublisherRepository.publishImportStatusMessage(ImportStatus.FAILED, appEx.getLocalizedMessage());
                }
            } else {
                logger.error("Failed to import configuration from Active node");
                logStatus(appEx.getLocalizedMessage(), JobHistoryEntity.JobHistoryStatus.FAILED);
                haPublisherRepository.publishImportStatusMessage(ImportStatus.FAILED, appEx.getLocalizedMessage());
            }
        }
        finally
        {
            // Both flags are cleared whatever the outcome, including after a failed retry.
            ngfwCache.setKey(HA_STANDBY_FULL_IMPORT_IN_PROGRESS, false);
            ngfwCache.setKey(HA_STANDBY_DETLA_IMPORT_IN_PROGRESS, false);
            // Sent only when the import completed.
            if(imported) {
                haPublisherRepository.publishImportStatusMessage(ImportStatus.SUCCEEDED, null);
            }

            if(success)
            {
                // Runs before rsyncOldDbForRecycling; its purge removes every sync subdirectory
                // but this transaction's, which is the one the recycle db is then copied into.
                copyNewHAExportFiles(haDeployMetaData);
                cleanUpDeployPkgs();
                rsyncOldDbForRecycling(haDeployMetaData);
            }
            // Lina-only deployments get this handling even when the import failed.
            if ( haDeployMetaData.isLinaOnlyDeployment() ) {
                deploymentRepository.getDeploymentInfo();
                // Grant permissions to the Current policy bundle to www user
                changeCurrentPolicyBundlePermission();
                // Path to this transaction's db directory under the archive dir, joined as
                // deployArchiveDir, db, then the transaction id.
                String lastDeployDBFilePath = deployArchiveDir + File.separator + "db" + File.separator + haDeployMetaData.getTransactionId();
                NGFWFileUtils.updateFDMDirectoryInCurrentPolicyBundle(deployArchiveDir, lastDeployDBFilePath, fdmSyncDirPath, haDeployMetaData.isLinaOnlyHasSnortObjects(), null);
               // The transaction's deploy db directory is deleted only when the lina-only
               // deployment carries no snort objects.
               if( !haDeployMetaData.isLinaOnlyHasSnortObjects() ) {
                   deleteDeployDirByTransactionID(haDeployMetaData.getTransactionId());
               }
            }
        }
    }

    /**
     * Fetches the db for recycling via rsync and records it for the next deployment
     */
    private void rsyncOldDbForRecycling(HADeployMetaData metaData) {
        // Best effort throughout: every early return and caught failure only logs, so the import
        // result is unaffected and the next deploy just does no recycling.
        if( !rsyncUtils.isRsyncdAllowed() ) {
            logger.info("rsync not enabled, skipping recycle db syncing");
            return;
        }
        String transactionId = metaData.getTransactionId();
        if( null != transactionId ) {
            logger.info("attempting to get recycle db for tx id " + transactionId);
            try
            {
                File recycleDb = rsyncUtils.getDbForRecycling(transactionId);
                if( null != recycleDb && recycleDb.exists()) {
                    //copy into the directory for this deployment inside the fdm sync dir
                    File fdmSyncDir = new File(Utils.relocateFile(fdmSyncDirPath));
                    File targetDir = new File(fdmSyncDir,metaData.getTransactionId());
                    if( ! targetDir.exists() ) {
                        targetDir.mkdirs();
                    }
                    FileUtils.copyFileToDirectory(recycleDb, targetDir);
                    //record the recycle db location in the deployment info
                    DeploymentInfo info = deploymentRepository.getDeploymentInfo();
                    // Records the fetched file's own path, not that of the copy placed in the sync
                    // dir.
                    info.setLastDeployDbDirectory(recycleDb.getAbsolutePath());
                    deploymentRepository.updateDeploymentInfo(info);
                } else {
                    logger.warn("recycle db was not snatched from active unit, next deploy from this unit will not recycle objects");
                }
            }
            catch ( IOException |  ApplicationException e) {
                //this is best effort
                logger.error("failed, next deploy will not recycle");
                logger.error(e.getMessage());
                logger.error(ExceptionUtils.getStackTrace(e));
            }
        } else {
            logger.warn("deployment info did not contain a last deploy db directory, next deploy cannot do recycling");
        }
    }

    /**
     * Deletes every plain file in the deploy packages directory except packages of the current
     * modules and VDB versions and the GeoDB update archive; directories are left alone.
     */
    private void cleanUpDeployPkgs() {

        //first clean up orphaned uploaded files
        this.configurationEntityRepository.cleanupOrphanUploadedFiles();

        //now clean off old unused modules and VDB packages
        RepositoryParam param = new RepositoryParam();
        // The SRU and VDB version records are read by fixed UUIDs.
        SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", param);
        VDBVersion vdbVersion = configurationEntityRepository.getObjectByUuid(VDBVersion.class, "00000003-0000-0000-0000-000000000002", param);

        // Matching is by prefix: with modules version 123 the prefix is modules-123, so
        // modules-123.tgz is kept and modules-122.tgz is deleted.
        String modulePrefix = MODULE_PREFIX + sruVersion.getModulesVersion();
        String vdbPrefix = VDB_HA_PACKAGE_PREFIX + vdbVersion.getVdbCurrentVersion();

        File deployPackagesDir = new File(Utils.relocateFile(deployPackagesLocation));
        File[] allFiles = deployPackagesDir.listFiles();
        for (File pkgFile : allFiles) {
            String pkgFileName = pkgFile.getName();
            if (!pkgFile.isFile() || pkgFileName.startsWith(modulePrefix) || pkgFileName.startsWith(vdbPrefix) || pkgFileName.equals(GEO_DB_UPDATE_FILE)) {
                logger.info("keeping "+pkgFileName);
                continue;
            }
            logger.info("deleting "+pkgFileName);
            pkgFile.delete();
        }
    }

    /**
     * Copies the new export files to the fdm sync dir and purges the other sync dirs
     */
    private void copyNewHAExportFiles(HADeployMetaData configMetaData) {
        // Without a transaction id nothing is copied and no sync dir is purged.
        if( null==configMetaData.getTransactionId() || configMetaData.getTransactionId().isEmpty() ) {
            return;
        }
        // Source is the HA artifacts folder for this metadata; its contents land in the sync
        // subdirectory named by the transaction id.
        File fdmDeployPath = new File(haDeployMetaDataUtils.getHAArtifactsFolder(configMetaData));
        File fdmSyncDir = new File(Utils.relocateFile(fdmSyncDirPath));
        File targetDir = new File(fdmSyncDir, configMetaData.getTransactionId());
        if( ! fdmSyncDir.exists() ) {
            targetDir.mkdirs();
        }
        try {
            FileUtils.copyDirectory(fdmDeployPath,targetDir);
        } catch (IOException e) {
            logger.error("failed to copy new good sync files to target dir "+targetDir.getAbsolutePath(), e);
            // On a copy failure the old sync dirs are kept, so the purge below only follows a
            // complete copy.
            return;
        }
        // Purges every other directory, leaving only the new transaction's dir.
        File[] allSyncDirs = fdmSyncDir.listFiles();
        for( File syncDir : allSyncDirs ) {
            // Plain files in the sync root are not touched; only directories other than the new
            // one are removed, each failure logged and skipped.
            if( syncDir.isDirectory() && ! syncDir.getName().equals( targetDir.getName() )) {
                logger.info("purging old fdm sync dir "+syncDir.getAbsolutePath());
                try {
                    FileUtils.deleteDirectory(syncDir);
                } catch (IOException e) {
                    logger.error("failed to clean up sync dir "+syncDir.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * Gets all the HA sync files via rsync, unless there is no change in the db
     */
    private void getNeededFilesViaRsync(Boolean canDoDelta, HADeployMetaData configMetaData) throws ApplicationException {
        // Nothing to fetch when canDoDelta is null; true and false both call getAllHASyncFiles
        // with the same metadata.
        if(null == canDoDelta) {
            //no change in the FDM on either side
            logger.info("no need for syncing files, no change in db");
            return;
        }

        rsyncUtils.getAllHASyncFiles(configMetaData);
    }

    /**
     * perform an import in our unit and wait for it to complete, then trigger the user download
     */
    private void performHAImport(Boolean canDoDelta,HADeployMetaData configMetaData ) throws NGFWApplicationException {
        // Passes canDoDelta through unchanged, null included, and blocks until the returned
        // futures finish; a failure reaches execute as NGFWApplicationException.
        ArrayList<Future<?>> futures = this.haService.HAImport(configMetaData, canDoDelta);
        this.haService.blockUntilComplete(futures);
        // Job history is marked SUCCESS here, so a null-canDoDelta run and a successful retry both
        // record success regardless of execute's success flag.
        logStatus("HA configuration import from Active node completed successfully", JobHistoryEntity.JobHistoryStatus.SUCCESS);

        // Only reached after the import completes, so a failed import triggers no user download.
        this.directoryUserDownloadUtils.triggerUserDownload();
    }


    /**
     * Logs at error level for FAILED and info otherwise, then records the message and status
     * through the inherited logStatusMessage.
     */
    private void logStatus(String msg, JobHistoryEntity.JobHistoryStatus status) {
        if( status != JobHistoryEntity.JobHistoryStatus.FAILED ) {
            logger.info(msg);
        } else {
            logger.error(msg);
        }
        logStatusMessage(msg,status);
    }

    // Delete the LINA_ONLY deployment directory
    private void deleteDeployDirByTransactionID(String transactionId) {

        // The transaction id is appended without a separator; with the default db location and id
        // 42 this is /ngfw/var/cisco/deploy/db/42. Any failure is logged, not rethrown.
        File linaOnlyDeploymentDirectory = new File(deployDbDir + transactionId);
        try{
            FileUtils.deleteDirectory(linaOnlyDeploymentDirectory);
        }
        catch (Exception e) {
            logger.error("Failed to delete LINA_ONLY deployment directory " + linaOnlyDeploymentDirectory.getAbsolutePath(), e);
        }
    }

    // Give the www user ownership of the current policy bundle
    private void changeCurrentPolicyBundlePermission() {
        File policyBundle = new File(Utils.relocateFile(
                deployArchiveDir + File.separator + "current-policy-bundle.tgz"));
        // Changes the owner of the bundle file to www:www via sudo, limited to CMD_TIMEOUT_MSECS.
        String[] fdmDirRecurChownCmd = { "/usr/bin/sudo", "/bin/chown", "www:www", policyBundle.getAbsolutePath() };
        ProcessResponse response = processTaskHelper.executeWithTimeout(fdmDirRecurChownCmd, CMD_TIMEOUT_MSECS,true);
        // A nonzero exit code is only logged; execute carries on.
        if (response.getExitCode() != 0) {
            logger.error("Failed to alter permissions in Current policy bundle" + response.getExitCode());
        }
    }
}
