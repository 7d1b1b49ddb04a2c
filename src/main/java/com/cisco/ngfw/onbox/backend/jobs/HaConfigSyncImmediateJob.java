/*
 * Quartz job that imports, on the standby unit of an HA pair, the configuration the Active node
 * synced for one transaction ID. run has HAService decide between a delta and a full FDM import
 * and flags the chosen kind in the shared NGFWCache. It then pulls the needed files with rsync,
 * runs the import and audits it; a failed delta attempt, or one with no decision, is retried once
 * as a full import. On success its finally block keeps the new sync files, prunes old packages,
 * fetches a recycle DB and publishes SUCCEEDED. Lina-only deployments also get their policy bundle
 * updated and their deployment flags cleared. run stores the job in scheduledHaConfigSync first,
 * because auditHaImport reads it later.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.DiskFileObjectProcessor;
import com.cisco.ngfw.onbox.backend.repositories.FileListProcessor;
import com.cisco.ngfw.onbox.backend.repositories.InterfaceInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAPublisherRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ha.AuditHAConfigSyncEventComposer;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ha.HAService;
import com.cisco.ngfw.onbox.backend.repositories.util.DirectoryUserDownloadUtils;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.cache.CacheFactory;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.deploy.RsyncUtils;
import com.cisco.ngfw.onbox.deploy.ha.HADeployMetaDataFolderUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.SoftwareVersionMismatchException;
import com.cisco.ngfw.onbox.messaging.models.pubsub.ImportStatus;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.HaConfigSyncImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.JobHistoryHaConfigSync;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.models.audit.AuditHAConfigSyncEvent;
import com.cisco.ngfw.onbox.models.ha.HADeployMetaData;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HaConfigSyncImmediateJob extends NgfwJob<HaConfigSyncImmediate, JobHistoryHaConfigSync> {

    /**
     * Prefix joined with the current SRU modules version to name the module packages that
     * cleanUpDeployPkgs keeps.
     */
    public static final String MODULE_PREFIX = "modules-";
    /**
     * Joined with the current VDB version to name the VDB packages kept during cleanup.
     */
    public static final String VDB_HA_PACKAGE_PREFIX = "vdb-";
    /**
     * A package counts as LSP only when its name both starts with this prefix and ends with
     * LSP_SUFFIX, so lsp-a.tar is kept while lsp-a.zip is deleted.
     */
    public static final String LSP_PREFIX = "lsp";
    public static final String LSP_SUFFIX = "tar";
    private static final String GEO_DB_UPDATE_FILE = "GeoDB_Update.sh.REL.tar";
    /**
     * rsync module name passed to getFileFromPeer when the peer's SRU bundle is fetched.
     */
    private static final String SRU_DIR_MOUNT = "sru";

    private static Logger logger = LoggerFactory.getLogger(HaConfigSyncImmediateJob.class);

    /**
     * Set from the job argument at the start of run, so it holds the job of the most recent run.
     */
    private HaConfigSyncImmediate scheduledHaConfigSync;

    @Autowired
    private AuditService auditService;

    @Autowired
    private AuditHAConfigSyncEventComposer auditHAConfigSyncEventComposer;


    protected DeploymentSchedule deploymentSchedule;

    @Autowired
    HAService haService;

    @Autowired
    private DirectoryUserDownloadUtils directoryUserDownloadUtils;

    @Autowired
    HAPublisherRepository haPublisherRepository;

    @Autowired
    HADeployMetaDataFolderUtils haDeployMetaDataUtils;

    @Autowired
    InterfaceInfoRepository interfaceInfoRepo;

    /**
     * Directory scanned by cleanUpDeployPkgs; its path goes through Utils.relocateFile before use.
     */
    @Value("${deploy.packages.location}")
    String deployPackagesLocation;

    /**
     * Root of the per-transaction sync directories: copyNewHAExportFiles keeps only the current
     * transaction's subdirectory here, and rsyncOldDbForRecycling copies the recycle DB into it.
     */
    @Value("${haSync.filesToBundle.rsyncTarget}")
    String fdmSyncDirPath;

    /**
     * Joined directly to a transaction ID in deleteDeployDirByTransactionID, so the value must end
     * with a separator, as the default does.
     */
    @Value("${cisco.deploy.db.location:/ngfw/var/cisco/deploy/db/}")
    public String deployDbDir;

    /**
     * Base for current-policy-bundle.tgz and for the db/<transactionId> path used by lina-only
     * deployments.
     */
    @Value("${cisco.deploy.archive.location:/ngfw/var/cisco/deploy/}")
    private String deployArchiveDir;

    /**
     * Local SRU package directory; the peer's SRU bundle is fetched into it only when no file of
     * that name is listed there.
     */
    @Value("${sru.packageDir}")
    String SRUPackageDir;

    @Autowired
    RsyncUtils rsyncUtils;

    @Autowired
    DeploymentRepository deploymentRepository;

    @Autowired
    ProcessTaskHelper processTaskHelper;

    /**
     * One-minute limit for the chown command run on the current policy bundle.
     */
    protected static final int CMD_TIMEOUT_MSECS = 60_000;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private DiskFileObjectProcessor diskFileObjectProcessor;

    @Autowired
    private FileListProcessor fileListProcessor;

    /**
     * Imports the configuration synced from the Active node.
     */
    @Override
    public boolean run(HaConfigSyncImmediate jobExecution, JobHistoryHaConfigSync jobHistory, JobExecutionContext context) {
        scheduledHaConfigSync = jobExecution;
        String transactionId = scheduledHaConfigSync.getTransactionId().toString();
        HADeployMetaData haDeployMetaData = haService.getHADeployMetaData(transactionId);
        logger.info("The transaction ID is " + scheduledHaConfigSync.getTransactionId());
        jobHistory.setTransactionId(scheduledHaConfigSync.getTransactionId());

        jobHistory.setIsRestore(scheduledHaConfigSync.isRestore());
        logStatus("Executing configuration import from Active node", JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);


        NGFWCache ngfwCache = CacheFactory.getInstance().getCache();
        /*
        A delta import is done only when discarding pending changes allows it and the
        deployed config checksum matches the one from the peer; otherwise a full FDM import is done.
         */
        Boolean canDoDelta = null;
        boolean success = false;
        boolean shouldCleanup = true;
        // Runs outside both try blocks, so anything it throws skips the retry logic and the
        // finally block.
        haService.validateHADeployMetaData(haDeployMetaData);
        try {
            // A delta needs both checks to pass; an exception from either is caught below and
            // forces a full import.
            canDoDelta = haService.discardPendingChanges();
            if (canDoDelta) {
                // delta is possible only if the deployed config matches the peer's checksum
                canDoDelta = haService.isDeployedConfigChecksumCurrent(haDeployMetaData);
            }
        } catch (NGFWApplicationException e) {
            logger.info("discard pending changes didn't work, hence proceeding with full deployment - " + e);
            canDoDelta = false;
        }
        try {

            // flag the kind of import in progress
            if (null != canDoDelta && !canDoDelta) {
                ngfwCache.setKey("HA_STANDBY_FULL_FDM_IMPORT_IN_PROGRESS", true);
            } else {
                ngfwCache.setKey("HA_STANDBY_DELTA_IMPORT_IN_PROGRESS", true);
            }
            // STARTED goes out before any file sync; later paths may publish SUCCEEDED or FAILED.
            haPublisherRepository.publishImportStatusMessage(ImportStatus.STARTED, null);

            // Files are synced first, then imported, then audited; a failure in any step skips the
            // rest and lands in the catch below.
            getNeededFilesViaRsync(canDoDelta, haDeployMetaData);
            performHAImport(canDoDelta, haDeployMetaData);
            auditHaImport(canDoDelta, jobExecution);
            success = true;
            // Post-import file work is kept only when canDoDelta is non-null, which is also when
            // getNeededFilesViaRsync actually synced files.
            shouldCleanup = canDoDelta != null ? true : false;
            logger.debug("canDoDelta: {}, if null it means we didn't do anything, but still marking as success", canDoDelta);
            logger.info("triggered user/group download");
        } catch (NGFWApplicationException | ApplicationException appEx) {
            // A software version mismatch is not a failure: the history gets the text after the
            // first colon, so "x: versions differ" becomes " versions differ", marked SUCCESS,
            // while success stays false. With no colon, indexOf gives -1 and the whole message is
            // kept.
            if(appEx.getCause() instanceof SoftwareVersionMismatchException) {
                String message = appEx.getLocalizedMessage();
                message = message.substring(message.indexOf(':') + 1);
                logStatus(message, JobHistoryEntity.JobHistoryStatus.SUCCESS);
            }
            else if (Optional.ofNullable(canDoDelta).orElse(true)) {
                logger.error("Retrying import with full config to recover the database");
                // The flags switch to full mode before the retry, so cache readers see the right
                // import kind.
                ngfwCache.setKey("HA_STANDBY_FULL_FDM_IMPORT_IN_PROGRESS", true);
                ngfwCache.setKey("HA_STANDBY_DELTA_IMPORT_IN_PROGRESS", false);
                try {
                    // The retry skips file sync and auditing. shouldCleanup is still true from its
                    // initial value, so on success the finally block runs the post-import file
                    // work.
                    performHAImport(Boolean.FALSE, haDeployMetaData);
                    success = true;
                } catch (NGFWApplicationException appException) {
                    logger.error("Failed to import configuration from Active node");
                    // The message reported is that of the first failure.
                    logStatus(appEx.getLocalizedMessage(), JobHistoryEntity.JobHistoryStatus.FAILED);
                    haPublisherRepository.publishImportStatusMessage(ImportStatus.FAILED, appEx.getLocalizedMessage());
                }
            } else {
                logger.error("Failed to import configuration from Active node");
                logStatus(appEx.getLocalizedMessage(), JobHistoryEntity.JobHistoryStatus.FAILED);
                haPublisherRepository.publishImportStatusMessage(ImportStatus.FAILED, appEx.getLocalizedMessage());
            }
        } finally {
            //always end with this...
            ngfwCache.setKey("HA_STANDBY_FULL_FDM_IMPORT_IN_PROGRESS", false);
            ngfwCache.setKey("HA_STANDBY_DELTA_IMPORT_IN_PROGRESS", false);

            // The new sync set is copied before old packages are pruned, then the recycle DB is
            // fetched; SUCCEEDED is published only after all three.
            if (success && shouldCleanup) {
                copyNewHAExportFiles(haDeployMetaData);
                cleanUpDeployPkgs();
                rsyncOldDbForRecycling(haDeployMetaData);

                haPublisherRepository.publishImportStatusMessage(ImportStatus.SUCCEEDED, null);

                logger.info("resetting interface info after successful HA configuration import from Active node.");
                // Drops cached interface info so later reads reflect the imported configuration.
                interfaceInfoRepo.resetCache();
            }

            // For LINA_ONLY deployments, update the current policy bundle and remove the deploy directory
            if (haDeployMetaData.isLinaOnlyDeployment()) {
                // Read up front so the two lina-only flags can be cleared and written back at the
                // end.
                DeploymentInfo info = deploymentRepository.getDeploymentInfo();

                //Hand the current policy bundle over to www
                changeCurrentPolicyBundlePermission();
                // Points at this transaction's db directory under the archive dir, such as
                // <archive>/db/<transactionId>.
                String lastDeployDBFilePath = deployArchiveDir + File.separator
                        + "db" + File.separator + haDeployMetaData.getTransactionId();
                NGFWFileUtils.updateFDMDirectoryInCurrentPolicyBundle(deployArchiveDir, lastDeployDBFilePath, fdmSyncDirPath, haDeployMetaData.isLinaOnlyHasSnortObjects(), null);

                if (!haDeployMetaData.isLinaOnlyHasSnortObjects()) {
                    deleteDeployDirByTransactionID(haDeployMetaData.getTransactionId());
                }
                // Both lina-only flags are cleared and saved once the bundle has been handled.
                info.setIsLinaOnlyDeployment(false);
                info.setLinaOnlyHasSnortObjects(false);
                deploymentRepository.updateDeploymentInfo(info);
            }

        }

        // False after a version mismatch or a failed retry; true after a successful first import
        // or retry.
        return success;
    }

    /*
        Audit the HA configuration import
     */
    private void auditHaImport(boolean delta, HaConfigSyncImmediate jobExecution) {
        // Called only after a successful first import, so the retry path records no audit event.
        AuditHAConfigSyncEvent event = auditHAConfigSyncEventComposer.composeDeploymentEvent(scheduledHaConfigSync.getUuid(),
                true, jobExecution, delta);
        auditService.log(event);
    }

    /**
     * Best effort: skipped when rsyncd is not allowed or the transaction ID is null, and IO or
     * application errors are only logged, so run's result never depends on it.
     */
    private void rsyncOldDbForRecycling(HADeployMetaData metaData) {
        if (!rsyncUtils.isRsyncdAllowed()){
            logger.info("rsync not enabled, skipping recycle db syncing");
            return;
        }
        // fetch the db from the active unit and put it into the sync dir so the next deploy can recycle objects
        String transactionId = metaData.getTransactionId();
        if (null != transactionId) {
            logger.info("attempting to get recycle db for tx id " + transactionId);
            try {
                // The file is copied into the transaction's sync subdirectory only when the call
                // returns a file that exists.
                File recycleDb = rsyncUtils.getDbForRecycling(transactionId);
                if (null != recycleDb && recycleDb.exists()) {
                    File fdmSyncDir = new File(Utils.relocateFile(fdmSyncDirPath));
                    // get target dir
                    File targetDir = new File(fdmSyncDir, metaData.getTransactionId());
                    if (!targetDir.exists()) {
                        targetDir.mkdirs();
                    }
                    FileUtils.copyFileToDirectory(recycleDb, targetDir);
                    DeploymentInfo info = deploymentRepository.getDeploymentInfo();
                    // Records the path of the fetched file, not of its copy in the sync dir.
                    info.setLastDeployDbDirectory(recycleDb.getAbsolutePath());
                    deploymentRepository.updateDeploymentInfo(info);
                } else {
                    logger.warn("recycle db was not snatched from active unit, next deploy from this unit will not recycle objects");
                }
            } catch (IOException | ApplicationException e) {
                logger.error("failed, next deploy will not recycle");
                logger.error(e.getMessage());
                logger.error(ExceptionUtils.getStackTrace(e));
            }
        } else {
            logger.warn("deployment info did not contain a last deploy db directory, next deploy cannot do recycling");
        }
    }

    private void cleanUpDeployPkgs() {
        // Orphan disk files and file lists are removed before the package directory is pruned.
        diskFileObjectProcessor.removeOrphanDiskFiles();
        fileListProcessor.removeOrphanFileLists();

        // purge package files that don't belong to the current versions
        RepositoryParam param = new RepositoryParam();
        // The SRU and VDB version objects are fetched by fixed UUIDs.
        SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(SRUVersion.class,
                "00000003-0000-0000-0000-000000000001", param);
        VDBVersion vdbVersion = configurationEntityRepository.getObjectByUuid(VDBVersion.class,
                "00000003-0000-0000-0000-000000000002", param);
        String modulePrefix = MODULE_PREFIX + sruVersion.getModulesVersion();
        String vdbPrefix = VDB_HA_PACKAGE_PREFIX + vdbVersion.getVdbCurrentVersion();
        File deployPackagesDir = new File(Utils.relocateFile(deployPackagesLocation));
        File[] allFiles = deployPackagesDir.listFiles();
        for (File pkgFile : allFiles) {
            String pkgFileName = pkgFile.getName();
            // Only regular files are deleted. Matching is by prefix, so with VDB version 350 the
            // prefix is vdb-350: vdb-350-a.tgz is kept and vdb-349.tgz is deleted.
            if (!pkgFile.isFile() || pkgFileName.startsWith(modulePrefix) || pkgFileName.startsWith(vdbPrefix)
                    || (pkgFileName.startsWith(LSP_PREFIX) && pkgFileName.endsWith(LSP_SUFFIX))
                    || pkgFileName.equals(GEO_DB_UPDATE_FILE)) {
                logger.info("keeping " + pkgFileName);
                continue;
            }

            logger.info("deleting " + pkgFileName);
            FileUtils.deleteQuietly(pkgFile);
        }
    }

    /**
     * Copies this transaction's HA artifacts into the sync dir under the transaction ID, then, if
     * the copy succeeded, deletes every other subdirectory there so only the latest sync set
     * remains.
     */
    private void copyNewHAExportFiles(HADeployMetaData configMetaData) {
        // Without a transaction ID there is no target subdirectory to name, so nothing is copied
        // or purged.
        if (null == configMetaData.getTransactionId() || configMetaData.getTransactionId().isEmpty()) {
            return;
        }

        File fdmDeployPath = new File(haDeployMetaDataUtils.getHAArtifactsFolder(configMetaData));
        File fdmSyncDir = new File(Utils.relocateFile(fdmSyncDirPath));
        // get target dir
        File targetDir = new File(fdmSyncDir, configMetaData.getTransactionId());
        if (!fdmSyncDir.exists()) {
            // mkdirs on the target also creates the missing sync root.
            targetDir.mkdirs();
        }
        try {
            FileUtils.copyDirectory(fdmDeployPath, targetDir);
        } catch (IOException e) {
            logger.error("failed to copy new good sync files to target dir " + targetDir.getAbsolutePath(), e);
            // Returning here keeps the older sync directories when the copy fails.
            return;
        }

        // clean up any old ones
        File[] allSyncDirs = fdmSyncDir.listFiles();
        for (File syncDir : allSyncDirs) {
            // Plain files stay; every sibling directory other than the target is deleted, and a
            // failed delete is logged without stopping the loop.
            if (!syncDir.isDirectory() || syncDir.getName().equals(targetDir.getName())) {
                continue;
            }

            logger.info("purging old fdm sync dir " + syncDir.getAbsolutePath());
            try {
                FileUtils.deleteDirectory(syncDir);
            } catch (IOException e) {
                logger.error("failed to clean up sync dir " + syncDir.getAbsolutePath(), e);
            }
        }
    }


    /**
     * A null canDoDelta means the DB has not changed, so nothing is synced. Otherwise all HA sync
     * files are pulled, and the peer's SRU bundle is pulled only when no file of that exact name
     * is in SRUPackageDir. Delta or full makes no difference to what is fetched.
     */
    private void getNeededFilesViaRsync(Boolean canDoDelta, HADeployMetaData configMetaData) throws ApplicationException {
        if (null == canDoDelta) {
            logger.info("no need for syncing files, no change in db");
            return;
        }
        rsyncUtils.getAllHASyncFiles(configMetaData);
        String peerSru = configMetaData.getSruBundleFilename();
        File sruDir = new File(SRUPackageDir);
        if (peerSru != null && !peerSru.isEmpty()) {
            // sync the peer's SRU package only if we don't have it yet
            if(Arrays.asList(sruDir.list()).contains(peerSru)) {
                logger.info("already have the same sru package from peer ({}) - we will not rsync this file",peerSru);
            } else {
                logger.info("syncing full sru bundle as it is a different version: {}",peerSru);
                if (peerSru != null) {
                    rsyncUtils.getFileFromPeer(SRU_DIR_MOUNT, peerSru, sruDir.getAbsolutePath());
                }
            }
        } else {
            logger.info("did not receive sru package name from peer; will not attempt to sync.");
        }

    }

    private void performHAImport(Boolean canDoDelta, HADeployMetaData configMetaData) throws NGFWApplicationException {
        // Waits on every task HAService started, so SUCCESS is logged and the user/group download
        // triggered only after blockUntilComplete returns.
        ArrayList<Future<?>> futures = haService.HAImport(configMetaData, canDoDelta);
        haService.blockUntilComplete(futures);
        logStatus("HA configuration import from Active node completed successfully", JobHistoryEntity.JobHistoryStatus.SUCCESS);

        directoryUserDownloadUtils.triggerUserDownload();
    }

    private void logStatus(String msg, JobHistoryEntity.JobHistoryStatus status) {
        // FAILED goes to the error log and any other status to info; the message reaches the job
        // history either way.
        if (status != JobHistoryEntity.JobHistoryStatus.FAILED) {
            logger.info(msg);
        } else {
            logger.error(msg);
        }
        updateJobHistoryMessage(msg);
    }


    /**
     * Removes the deployment directory of the given transaction, if it exists.
     */
    private void deleteDeployDirByTransactionID(String transactionId) {

        File linaOnlyDeploymentDirectory = new File(deployDbDir + transactionId);
        try {
            logger.info("deleting deploy directory at " + linaOnlyDeploymentDirectory.getAbsolutePath());
            // The directory listing is built only at debug level, before the deletion.
            if (logger.isDebugEnabled()) {
                File deployDbDirFile = new File(deployDbDir);
                if (deployDbDirFile.exists()) {
                    logger.debug("directory contents of " + deployDbDir);
                    File[] filesInDeployDir = deployDbDirFile.listFiles();
                    if (filesInDeployDir != null) {
                        for (File file : filesInDeployDir) {
                            logger.debug(file.getAbsolutePath());
                        }
                    }
                } else {
                    logger.debug("deploy db does not exist?");
                }
            }
            FileUtils.deleteDirectory(linaOnlyDeploymentDirectory);
        } catch (Exception e) {
            logger.error("Failed to delete LINA_ONLY deployment directory " + linaOnlyDeploymentDirectory.getAbsolutePath(), e);
        }
    }

    private void changeCurrentPolicyBundlePermission() {
        File policyBundle = new File(Utils.relocateFile(deployArchiveDir + File.separator + "current-policy-bundle.tgz"));
        String[] recurChownCmd = {"/usr/bin/sudo", "/bin/chown", "www:www",
                policyBundle.getAbsolutePath()};
        // Runs sudo chown www:www on the current policy bundle; a non-zero exit is only logged,
        // and the bundle update in run goes on regardless.
        ProcessResponse response = processTaskHelper.executeWithTimeout(recurChownCmd, CMD_TIMEOUT_MSECS, true);

        if (response.getExitCode() != 0) {
            logger.error("Failed to alter permissions in Current policy bundle" + response.getExitCode());
        }
    }

}
