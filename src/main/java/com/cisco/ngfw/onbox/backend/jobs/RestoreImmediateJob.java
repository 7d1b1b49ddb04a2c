/*
 * Restores the appliance from a stored backup archive in one pass. It refuses to run in HA mode,
 * then copies the outer tar into a ".RES" working directory under the backup location. From there
 * it extracts the manifest and payload and checks the name's timestamp and the manifest's
 * compatibility. It then decrypts or renames the payload and unpacks the inner archives. Audit
 * entries are wiped and preserved entities exported. The Neo4j session factory is closed under a
 * write lock, and each inner archive goes to a restorer chosen by name prefix, with the legacy
 * perl restore run last. The fields scheduledRestore and backupLocation carry state from run into
 * its helpers, and every failure returns false after cleanup.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.PreservedEntitiesRegistry;
import com.cisco.ngfw.onbox.backend.repositories.ArchivedBackupRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.audit.AuditEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CliCommandDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.services.BackupRestoreUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ArchivedBackup;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.JobHistoryRestore;
import com.cisco.ngfw.onbox.models.RestoreImmediate;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.cisco.ngfw.onbox.utils.security.FileUtil;
import com.cisco.ngfw.utils.ZipFileUtils;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.neo4j.ogm.session.SessionFactory;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Restore Job runner. Processes restore job.
 */
@Component
public class RestoreImmediateJob extends NgfwJob<RestoreImmediate, JobHistoryRestore> {

    /**
     * Name prefix of the Neo4j inner archive. When empty, run never routes files to restoreNeo4j
     * and shutdownNeo4j skips both locking and closing the session factory.
     */
    @Value("${backupFiles.JavaDB}")
    String JAVA_DB_ARCHIVE;

    /**
     * Name prefix of the audit inner archive. When empty, audit archives are never dispatched.
     */
    @Value("${backupFiles.AuditDB}")
    String AUDIT_DB_ARCHIVE;

    /**
     * Name prefix of the deployment DB inner archive. Unlike the other prefixes, run tests it with
     * startsWith and no length check.
     */
    @Value("${backupFiles.DeploymentDB}")
    String DEPLOYMENT_DB_ARCHIVE;

    /**
     * File name that restoreDeployment expects inside the working directory once the deployment
     * archive has been unpacked.
     */
    @Value("${cisco.deploy.db.cliCommands.file}")
    String CLI_COMMANDS_DB_FILE_NAME;

    @Value("${snortCrudDb.file}")
    String SNORT_CRUD_DB_FILE_NAME;

    /**
     * Path of the legacy restore program. It is written into the generated restore.pl and run
     * there through sudo -E.
     */
    @Value("${backupFiles.LegacyRestore}")
    String LEGACY_RESTORE;

    /**
     * Name prefix of the legacy archive. A matching file's path is only remembered during dispatch
     * and restored after all other archives.
     */
    @Value("${backupFiles.LegacyArchive}")
    String LEGACY_ARCHIVE;

    @Value("${backupFiles.Misc}")
    String MISC_ARCHIVE;

    @Value("${backupFiles.Os}")
    String OS_ARCHIVE;

    /**
     * Neo4j store directory, relative by default. restoreNeo4j deletes it and replaces it with the
     * restored Neo4j directory.
     */
    @Value("${db.location:db/ngfw.db}")
    String dbLocation;

    /**
     * Parent directory of the restored_audit_log folder that restoreAudit fills.
     */
    @Value("${auditEvents.location}")
    String AUDIT_EVENTS_LOCATION;

    /**
     * Prefix of audit log files to restore. Only names starting with this value plus "_restored_"
     * are moved.
     */
    @Value("${auditEvents.file}")
    String AUDIT_EVENTS_FILE_NAME;

    /**
     * Set on each run from the archived backup's location label. It holds the original .tar and
     * .manifest and is the parent of the working directory.
     */
    String backupLocation;

    /**
     * Destination for module packages, passed through Utils.relocateFile before the copy.
     */
    @Value("${deploy.packages.location}")
    private String deployPackagesDirectory;

    /**
     * Destination for lsp rule packages, passed through Utils.relocateFile before the copy.
     */
    @Value("${sru.packageDir}")
    private String sruPackageDir;

    @Autowired
    SystemInformationRepository systemInformationRepository;

    @Autowired
    private ArchivedBackupRepository archivedBackupRepository;

    @Autowired
    private AuditEntityRepository auditRepository;

    @Autowired
    private LockManager lockManager;

    @Autowired
    ProcessTaskHelper processTaskHelper;

    @Autowired
    private BackupRestoreUtils backupRestoreUtils;

    @Autowired
    private HAStatusRepository haStatusRepository;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PreservedEntitiesRegistry preservedEntitiesRegistry;

    /**
     * Optional bean, used only by restoreDeployment.
     */
    @Autowired(required = false)
    private CliCommandDbOperations cliCommandDbOperations;

    @Autowired(required = false)
    private SnortDbOperations snortDbOperations;

    /**
     * Job being run, stored on entry to run. Later steps read the archive name, user, encryption
     * key and preserve flag from it.
     */
    private RestoreImmediate scheduledRestore;

    /**
     * Only the most recent restore job history is kept.
     */
    private static final int TOTAL_RESTORE_JOBS_HISTORY = 1;

    private static Logger logger = LoggerFactory.getLogger(RestoreImmediateJob.class);

    public RestoreImmediateJob() {
        logger.debug("Default RestoreImmediateJob constructor called");
    }

    /**
     * Return number of job histories, related to this job, that must be stored.
     *
     * @return - number of job history to store
     */
    public int getTotalJobsToStoreInHistory() {

        return TOTAL_RESTORE_JOBS_HISTORY;
    }

    /**
     * Returns true only when every step succeeds. Early failures record a job history message and
     * remove the working directory before returning false, and unexpected exceptions go to the
     * catch at the end.
     */
    @Override
    public boolean run(RestoreImmediate jobExecution, JobHistoryRestore jobHistory,
                       JobExecutionContext context) throws JobExecutionException {

        this.scheduledRestore = jobExecution;
        RepositoryParam param = new RepositoryParam().userName(this.scheduledRestore.getUser());

        // HA state is read under the key "default". If inHA reports HA, the restore is refused. If
        // inHA throws IllegalArgumentException, the state counts as unknown and the restore is
        // also refused.
        HAStatus haStatus = haStatusRepository.getEntity("default", param);
        try{
            if(HAStatusRepository.inHA(haStatus)){
                updateJobHistoryMessage(new MessageData("VAL.cannotRestoreInHAMode").getMessage());
                return false;
            }
        } catch (IllegalArgumentException e){
            logger.error("Excetion occured while checking if current node is in HA mode",e);
            updateJobHistoryMessage(new MessageData("VAL.cannotRetrieveHAStatus").getMessage());
            return false;
        }


        // Declared outside the try so the catch can remove the working directory. It stays null
        // until prepareContainerDir succeeds.
        String tempDir = null;

        //Getting Archived Backup
        ArchivedBackup archivedBackup = archivedBackupRepository.getObjectByArchiveName(
                ArchivedBackup.class,
                this.scheduledRestore.getArchiveName(),
                param);

        // All original and working paths below are built from this label.
        backupLocation = archivedBackup.getBackupLocation().getLabel();
        logger.info("Starting a new restore for:" + this.scheduledRestore.getArchiveName());

        // Derived from nanoTime, so it only serves to measure elapsed time, not wall-clock time.
        long startTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        jobHistory.setJobName("Restore of " + this.scheduledRestore.getArchiveName());
        jobHistory.setJobDescription("Restore of " + this.scheduledRestore.getArchiveName() +
                " started at:" + jobHistory.getStartDateTime());
        try {
            tempDir = prepareContainerDir(backupLocation);
            if (null == tempDir) {
                String info = "Unable to create temporary backups' directory. Aborting.";
                logger.error(info);
                updateJobHistoryMessage(info);

                return false;
            }

            //1. Move encrypted to temp directory
            String origArchiveName = backupLocation +
                    File.separator +
                    this.scheduledRestore.getArchiveName() +
                    ".tar";
            String tempArchiveName = tempDir +
                    File.separator +
                    this.scheduledRestore.getArchiveName() +
                    "_TMP" +
                    ".tar";
            String origArchiveManifest = backupLocation +
                    File.separator +
                    this.scheduledRestore.getArchiveName() +
                    ".manifest";

            File origArchive = new File(origArchiveName);
            File tempArchive = new File(tempArchiveName);

            logger.info("Copying files from origArch to tempArch");
            // The original is copied rather than moved, so it survives any failed restore. It is
            // deleted only at the very end, and only if preserveArchive is false.
            Files.copy(origArchive, tempArchive);

            //2. Extract encrypted archive from archive file
            logger.info("Extracting encrypted archive and the manifest from the file.");

            // extractRootArchive pulls out only the members matching the manifest and .bin name
            // patterns. A result of anything other than exactly two files, such as a missing
            // payload or two manifests, is treated as a corrupt archive.
            List<File> archivedFiles = extractRootArchive(tempArchive, tempDir);
            if (2 != archivedFiles.size()) {
                String info = "Corrupted archive file:" + this.scheduledRestore.getArchiveName();
                logger.error("Aborting restore:" + info);
                updateJobHistoryMessage(info);

                BackupJob.removeContainerDir(tempDir);
                return false;
            }

            // The working copy is no longer needed once its members are extracted.
            tempArchive.delete();

            String archiveName = null;
            String archiveManifest = null;
            boolean isEncrypted = true;
            // The payload's extension is stripped to get archiveName, for example
            // "N.NGFW_backup.tag.bin" becomes "N.NGFW_backup.tag". tempArchive is repointed at the
            // payload, and the .tar branch clears isEncrypted.
            for (File af : archivedFiles) {
                if (af.getName().endsWith(".bin")) {
                    //encrypted
                    archiveName = af.getName().substring(0, af.getName().length() - ".bin".length());
                    tempArchive = af;
                }
                if (af.getName().endsWith(".tar")) {
                    //unencrypted
                    archiveName = af.getName().substring(0, af.getName().length() - ".tar".length());
                    tempArchive = af;
                    isEncrypted = false;
                } else if (af.getName().endsWith(".manifest")) {
                   archiveManifest = af.getName();
                }
            }
            // Both a payload name and a manifest are needed, because the later steps read the
            // manifest and decrypt or rename the payload.
            if (null == archiveName || null == archiveManifest) {
                String info = "Corrupted archive file:" + this.scheduledRestore.getArchiveName();
                logger.error("Aborting restore: " + info);
                updateJobHistoryMessage(info);

                BackupJob.removeContainerDir(tempDir);
                return false;
            }

            //3. Check date
            //The archive name starts with the date-time
            String startDate = archiveName.substring(0, archiveName.indexOf('.'));
            // startDate is the text before the first dot, which the root name patterns force to be
            // fourteen digits. A name with no dot would make substring throw, ending in the outer
            // catch.
            logger.info("Checking date length is correct. StartDate: " + startDate);

            if (14 != startDate.length()) {
                String info = "Corrupted archive file:" + this.scheduledRestore.getArchiveName();
                logger.error("Aborting restore:" + info);
                updateJobHistoryMessage(info);

                BackupJob.removeContainerDir(tempDir);
                return false;
            }

            //4. Check compatibility
            // - extract manifest
            logger.info("Checking Compatibility of backup file with device.");
            // The manifest was extracted beside the payload, so it is read from tempDir by its
            // bare name.
            File manifestFile = new File(tempDir + File.separator + archiveManifest);
            if (!backupRestoreUtils.isValidBackupManifestFile(manifestFile)){
                //TODO:unextract all files
                logger.error("Backup file is incompatible with this Hardware and/or the SW version");
                MessageData msgData = new MessageData("VAL.incompatibleBackupFile");
                updateJobHistoryMessage(msgData.getMessage());
                BackupJob.removeContainerDir(tempDir);
                return false;
            }

            //5. Decrypt archive
            String outFileName = tempDir + File.separator + archiveName + ".tar";
            logger.info("Decrypt file.  OutFilename: " + outFileName);

            // The stored key is itself encrypted and is decrypted first. With no key, null is
            // passed to extractZipFile.
            if (isEncrypted) {
                File df = new File(outFileName);
                EncryptedString encryptionKey = this.scheduledRestore.getEncryptionKey();
                String encryptionKeyStr = null;
                if (encryptionKey != null) {
                    encryptionKeyStr = EncryptionUtil.decrypt(encryptionKey.getEncryptedString());
                }
                try{
                    ZipFileUtils.extractZipFile(tempArchive, new File(tempDir), encryptionKeyStr);
                } catch (ZipFileUtils.ZipFileUtilException e) {
                    String info = "Unable to decrypt the backup file";
                    logger.error("Aborting restore:" + info);
                    updateJobHistoryMessage(info);

                    //Remove orphaned file as a result of Exception
                    FileUtil.safeDelete(df);
                    BackupJob.removeContainerDir(tempDir);
                    return false;
                }
                logger.info("Deleting encrypted file.");
                tempArchive.delete();
            } else {
                // An unencrypted payload only needs the rename to reach the expected name.
                tempArchive.renameTo(new File(outFileName));
            }

            // From here on tempArchive refers to the inner tar, not the payload.
            tempArchive = new File(outFileName);

            //unpack resulting file
            logger.info("Extract all files from the unencrypted archive.");
            // The inner tar is unpacked uncompressed and deleted before its result is checked. A
            // null list is treated as a corrupt archive.
            archivedFiles = extractArchive(tempArchive, tempDir, false);

            logger.info("Done Extracting files. Now deleting tempArchive: "
                    + tempArchive.getName() + " of length:" + tempArchive.length());
            FileUtil.safeDelete(tempArchive);

            logger.info("Done Deleting tempArchive.");

            if (null == archivedFiles) {
                String info = "Corrupted archive file:" + this.scheduledRestore.getArchiveName();
                logger.error("Aborting restore:" + info);
                updateJobHistoryMessage(info);

                BackupJob.removeContainerDir(tempDir);
                return false;
            }

            // Wipe out the audit entries before restore.
            auditRepository.removeAll();

            // Export entities to restore to the temp folder
            // Do it before neo4j restore is started.
            preservedEntitiesRegistry.exportEntities();

            //Shut down Neo4j before its files are replaced.
            if (!shutdownNeo4j()) {
                // shutdownNeo4j has already recorded the failure. By this point audit entries have
                // been removed and preserved entities exported.
                return false;
            }

            // The legacy restore is deferred so it runs after every other inner archive has been
            // handled.
            String legacyBackup = null;
            // Dispatch order: neo4j*, audit*, deployDb, legacy, misc*, os*, lsp*, modules*

            for (File file : archivedFiles) {
                // The first matching prefix wins. Neo4j and audit failures throw IOException into
                // the outer catch. Results of the deployment, misc, OS and package restorers are
                // not checked, and unknown names are only logged.
                if (null != file) {
                    if (JAVA_DB_ARCHIVE.length() > 0 && file.getName().startsWith(JAVA_DB_ARCHIVE)) {
                        // Inner Neo4j archives are always treated as compressed here.
                        if (0 != restoreNeo4j(tempDir, file.getPath(), true)) {
                            throw new IOException("Neo4j DB restore failed");
                        }
                    } else if (AUDIT_DB_ARCHIVE.length() > 0 && file.getName().startsWith(AUDIT_DB_ARCHIVE)) {
                        if (0 != restoreAudit(tempDir, file.getPath())) {
                            throw new IOException("Audit logs restore failed");
                        }
                    } else if (file.getName().startsWith(DEPLOYMENT_DB_ARCHIVE)) {
                        restoreDeployment(tempDir, file.getPath());
                    } else if (LEGACY_ARCHIVE.length() > 0 && file.getName().startsWith(LEGACY_ARCHIVE)) {
                        legacyBackup = file.getPath();
                    } else if (MISC_ARCHIVE.length() > 0 && file.getName().startsWith(MISC_ARCHIVE)) {
                        restoreMiscFiles(file, true);
                    } else if (OS_ARCHIVE.length() > 0 && file.getName().startsWith(OS_ARCHIVE)) {
                        restoreOSFiles(file, true);
                    } else if (file.getName().startsWith("lsp") || file.getName().startsWith("modules")) {
                        restoreRulePackages(file);
                    } else {
                        logger.error("Unsupported file in archive:" + file.getName());
                    }
                }
            }

            //process perl restore: should be after all archived files are decompressed
            logger.info("Starting legacy data restore.");
            if (null != legacyBackup) {
                // A non-zero code from restoreLegacy (-1 for setup errors, otherwise perl's exit
                // status) aborts the restore after its effects have already been applied.
                int rc = restoreLegacy(tempDir, legacyBackup, true);
                if (0 != rc) {
                    logger.error("Restore failed, system may be in an inconsistent state");
                    String info = "Unable to perform restore:" + rc + ". Aborting.";
                    logger.error(info);
                    BackupJob.removeContainerDir(tempDir);
                    return false;
                }
            }

            //if restore succeeded, delete original backup
            if(! this.scheduledRestore.getPreserveArchive()) {
                // Reached only after every restore step succeeded. The original tar and its
                // manifest are removed unless the job asks to preserve the archive.
                logger.info("Deleting original backup files");
                File originalManifest = new File(origArchiveManifest);
                FileUtil.safeDelete(originalManifest);
                FileUtil.safeDelete(origArchive);

            }

            //If we get here - restore succeeded
            long endTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
            // Elapsed milliseconds are formatted for the completion log only.
            String deltaTime = DateUtils.deltaTimeToString(endTimeMilliSec - startTimeMilliSec);

            logger.info("Restore completed: " + this.scheduledRestore.getArchiveName() +
                    " in " + deltaTime);
        } catch (Exception ex) {
            // Any exception from the steps above, including IOException from the Neo4j or audit
            // dispatch, ends here. The working directory is removed and the exception message goes
            // into the job history.
            BackupJob.removeContainerDir(tempDir);
            String info = "Unable to perform restore:" + ex.getMessage() + ". Aborting.";
            logger.error("Unable to perform restore", ex);
            logger.error(info);
            updateJobHistoryMessage(info);

            return false;
        }

        // On success the working directory is removed too, so nothing extracted remains under the
        // backup location.
        BackupJob.removeContainerDir(tempDir);
        logger.info("Reached the end of restore.");

        return true;
    }

    /**
     * Closes the Neo4j session factory so its files can be replaced, after acquiring the write
     * lock with a fixed argument. A null lock aborts with a job history message. The lock is
     * obtained here and not released in this class.
     */
    private boolean shutdownNeo4j() {
        if (JAVA_DB_ARCHIVE.length() > 0) {
            logger.info("Acquiring write lock for restore of neo4j");

            Object lock = lockManager.acquireWriteLock(7200000L);
            if (null == lock) {
                String info = "Unable to obtain a lock for the restore. Aborting.";
                logger.error(info);
                updateJobHistoryMessage(info);

                return false;
            }

            sessionFactory.close();

            logger.info("Neo4j was shut-down as part of the restore. System will reboot shortly.");
        }

        return true;
    }

    /**
     * Unpacks the misc archive onto the filesystem root, overwriting files in place. A null list
     * from extractArchive would make the loop throw, which run turns into a failed restore. Always
     * returns null.
     */
    private String restoreMiscFiles(File archiveFile, boolean compress) {
        List<File> archivedFiles = extractArchive(archiveFile, "/", compress);
        for (File file : archivedFiles) {
            logger.debug("Extracted: " + file.getPath());
        }
        return null;
    }

    /**
     * OS data is deliberately not applied. The archive is accepted and ignored, and the method
     * always returns null.
     */
    private String restoreOSFiles(File archiveFile, boolean compress) {
        //Updating OS files is skipped
        logger.info("Skipping OS data");
        return null;
    }

    /**
     * package restore.
     */
    private String restoreRulePackages(File f) {
        // Files starting with "lsp" go to the relocated sru directory and files starting with
        // "module" to the relocated deploy packages directory. A copy IOException is swallowed,
        // and null is returned in every case.
        try {
            if (f.getName().startsWith("lsp")) {
                logger.info("restore snort 3 rule package.");
                FileUtils.copyFileToDirectory(f, new File(Utils.relocateFile(sruPackageDir)));
            }
            if (f.getName().startsWith("module")) {
                logger.info("restore snort 2 module package.");
                FileUtils.copyFileToDirectory(f, new File(Utils.relocateFile(deployPackagesDirectory)));
            }
        }catch (IOException e){
            return null;
        }
        return null;
    }


    /**
     * Moves the legacy archive into a fresh "BKP" temp directory as perl.tar. It then writes
     * restore.pl, which runs LEGACY_RESTORE on it through sudo, and executes that script with the
     * relocated perl. Returns -1 for setup errors, otherwise the process exit code.
     */
    private int restoreLegacy(String workDir, String archiveName, boolean compressed) {

        logger.info("Restoring Legacy data:" + archiveName);
        String tempLocation;
        try {
            tempLocation = java.nio.file.Files.createTempDirectory("BKP").toString();
        } catch (IOException e) {
            logger.error("Unable to create the temp dir");
            return -1;
        }
        String tempArchive = tempLocation + File.separator + "perl.tar";
        File tempDir = new File(tempLocation);

        try {
            java.nio.file.Files.move(Paths.get(archiveName),
                    Paths.get(tempArchive),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // File.delete removes only an empty directory, so this cleanup can leave the directory
            // behind.
            tempDir.delete();
            logger.error("Unable to move legacy backup to the temp dir");
            return -1;
        }
        //create restore script
        File restoreScript = new File(tempLocation + File.separator + "restore.pl");
        // The generated script builds the command as a list, so the archive path reaches
        // LEGACY_RESTORE as a single argument. The script exits with whatever system returns.
        List<String> lines = Lists.newArrayList("#!" + Utils.relocateFile("/ngfw/usr/bin/perl"),
                "use FlyLoader;",
                "my @cmd = (\"/usr/bin/sudo\",\"-E\",\"" + LEGACY_RESTORE + "\",'" +
                        tempArchive + "', \"RESTORE_CONFIG\", 0, null);",
                "my $rval = system(@cmd);",
                "exit $rval;"
        );

        try {
            Files.asCharSink(restoreScript, Charsets.UTF_8).writeLines(lines);
        } catch (IOException e) {
            tempDir.delete();
            logger.error("Unable to create restore.pl");
            return -1;
        }

        restoreScript.setExecutable(true);

        try {
            // The command is split on single spaces, so neither the relocated perl path nor the
            // script path may contain a space.
            String cmd = Utils.relocateFile("/ngfw/usr/bin/perl") + " -f " + restoreScript.getAbsolutePath();
            logger.debug("Executing cmd:" + cmd);

            // The child's stderr is merged into stdout and inherited by the JVM's output, and
            // waitFor blocks until the legacy restore finishes.
            Process p = new ProcessBuilder(cmd.split(" ")).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            int rc = p.waitFor();
            if (0 != rc) {
                logger.error("Legacy restore failed:" + rc);
                return rc;
            }
        } catch (IOException | InterruptedException e) {
            logger.error("Legacy restore failed:" + e.getMessage());
            tempDir.delete();
            return -1;
        }

        return 0;
    }

    /**
     * For compressed input, the file is first decompressed to workDir/JAVA_DB_ARCHIVE.tar and the
     * compressed copy deleted. The tar is then unpacked, the extracted entry named "Neo4j" is
     * located, and that directory replaces dbLocation. Returns 0 on success and -1 if the
     * directory is missing or cannot be installed.
     */
    private int restoreNeo4j(String workDir, String archiveName, boolean compressed) {
        logger.info("Restoring Neo4j DB:" + archiveName);

        File neo4jArchive = null;
        if (compressed) {
            File compressedFile = new File(archiveName);

            File decompressedFile = new File(workDir + File.separator + JAVA_DB_ARCHIVE + ".tar");
            BackupRestoreUtils.decompressFile(compressedFile, decompressedFile);
            compressedFile.delete();

            neo4jArchive = decompressedFile;
        } else {
            neo4jArchive = new File(archiveName);
        }

        String restoredDBDir = null;
        List<File> archivedFiles = extractArchive(neo4jArchive, workDir, false);
        if (null != archivedFiles) {
            for (File file : archivedFiles) {
                try {
                    // The first extracted entry named exactly "Neo4j" is taken, by canonical path.
                    // An IOException on one entry is logged and the search continues.
                    if ("Neo4j".equals(file.getName())) {
                        restoredDBDir = file.getCanonicalPath();
                        break;
                    }
                } catch (IOException ex) {
                    logger.error("Error searching neo4j dir:" + ex.getMessage());
                }
            }
        }
        boolean deleteMoveFailed = true;
        if (null != restoredDBDir) {
            // Up to three delete-then-move attempts, sleeping one second before the second and
            // third. An interrupt during the sleep is ignored and the loop goes on.
            for (int i = 0; i < 3; ++i) {
                try {
                    if (i > 0) {
                        Thread.sleep(1000);
                    }
                    logger.info("Deleting original DB:" + dbLocation + " attempt " + i);
                    FileUtils.deleteDirectory(new File(dbLocation));
                    FileUtils.moveDirectory(new File(restoredDBDir), new File(dbLocation));
                    deleteMoveFailed = false;
                    break;
                } catch (IOException ex) {
                    logger.error("Unable to delete/recreate DB:" + dbLocation + " " + ex.getMessage(), ex);
                } catch (InterruptedException ex) {

                }
            }
            // Fall back to copying when only log files remain in the old DB location
            if (deleteMoveFailed) {
                // Fallback after three failed attempts. Every file still under dbLocation must be
                // debug.log, or named logs and be a directory; anything else fails the restore.
                // Otherwise the restored directory is copied over and then deleted.
                Collection<File> filesLeft = FileUtils.listFiles(new File(dbLocation), null, true);
                for (File fileLeft: filesLeft) {
                    String filename = fileLeft.getName();
                    if (filename.equals("logs") && fileLeft.isDirectory()) {
                        logger.debug("found debug folder at " + fileLeft.getAbsolutePath());
                    } else if (filename.equals("debug.log")) {
                        logger.debug("found debug log at " + fileLeft.getAbsolutePath());
                    } else {
                        logger.error("deletion of DB failed, found file " + fileLeft.getAbsolutePath());
                        return -1;
                    }
                }
                try {
                    FileUtils.copyDirectory(new File(restoredDBDir), new File(dbLocation));
                    FileUtils.deleteDirectory(new File(restoredDBDir));
                } catch (IOException e) {
                    logger.error("copy+delete attempt failed");
                    return -1;
                }
            }

            // Only the decompressed tar is removed here. The compressed original was already
            // deleted during decompression.
            FileUtil.safeDelete(neo4jArchive);

            return 0;
        } else {
            logger.error("Unable to locate Neo4j Backup dir");
            return -1;
        }

    }


    /**
     * Decompresses and unpacks the audit archive and finds the extracted "Audit" directory. Its
     * restored log files are moved into AUDIT_EVENTS_LOCATION/restored_audit_log. Returns 0 on
     * success and -1 on any failure.
     */
    private int restoreAudit(String workDir, String archiveName) {
        logger.info("Restoring Audit logs:" + archiveName);

        File compressedFile = new File(archiveName);

        File decompressedFile = new File(workDir + File.separator + AUDIT_DB_ARCHIVE + ".tar");
        BackupRestoreUtils.decompressFile(compressedFile, decompressedFile);
        compressedFile.delete();

        String restoredDBDirPath = null;
        List<File> archivedFiles = extractArchive(decompressedFile, workDir, false);
        if (null != archivedFiles) {
            for (File file : archivedFiles) {
                try {
                    if ("Audit".equals(file.getName())) {
                        restoredDBDirPath = file.getCanonicalPath();
                        break;
                    }
                } catch (IOException ex) {
                    logger.error("Error searching Audit logs dir:" + ex.getMessage());
                }
            }
        }

        if (null == restoredDBDirPath) {
            logger.error("Unable to locate Audit logs Backup dir");
            return -1;
        }

        try {
            File restoredDBDir = new File(restoredDBDirPath);

            // With a prefix of "events", a file named "events_restored_1" is accepted and
            // "events_1" is not.
            File[] logFile = restoredDBDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(AUDIT_EVENTS_FILE_NAME + "_restored_");
                }
            });

            // listFiles returns null when the path is not a directory or cannot be read.
            if (logFile == null) {
                logger.error("Couldn't obtain Audit logs");
                return -1;
            }

            File destinationDir = new File(AUDIT_EVENTS_LOCATION, "restored_audit_log");
            // If mkdir fails and a directory already exists, its top-level entries are deleted so
            // only this restore's logs remain. If a non-directory occupies the name, it is removed
            // and mkdir is tried again with the result unchecked.
            if (!destinationDir.mkdir()) {
                if (destinationDir.isDirectory()) {
                    //A 'restored_audit_log' directory already exists
                    File[] existingRestoredLogs = destinationDir.listFiles();
                    if (existingRestoredLogs != null && existingRestoredLogs.length > 0) {
                        for (File file : existingRestoredLogs) {
                            file.delete();
                        }
                    }
                } else {
                    //'restored_audit_log' could not be created as a directory; remove whatever is there and retry
                    if (!destinationDir.delete()) {
                        logger.error("Couldn't remove 'restored_audit_log' directory");
                        return -1;
                    }
                    destinationDir.mkdir();
                }
            }

            for (File source : logFile) {
                File destination = new File(destinationDir, source.getName());
                // Guava's move renames when possible and otherwise copies and deletes. An
                // IOException here returns -1 with some logs possibly moved already.
                Files.move(source, destination);
            }

        } catch (IOException ex) {
            logger.error("Unable to obtain Audit logs: " + ex.getMessage());
            return -1;
        }

        // Reached only on success, so on failure the decompressed tar stays in the working
        // directory until run removes it.
        FileUtil.safeDelete(decompressedFile);

        return 0;
    }

    /**
     * Restores CLI Commands and Snort CRUD databases.
     *
     * @param workDir a working directory of the current restore job referring
     *                to a location of extracted archives and where unpacked databases might be found
     * @param archiveName a name of archive with db backups
     */
    protected void restoreDeployment(String workDir, String archiveName) {
        // Failures in extraction or in either DB restore are not caught here. They propagate to
        // run's outer catch.
        logger.info("Restoring deployment DBs (CLI commands and Snort CRUD) from: {}", archiveName);

        final File archiveFile = new File(archiveName);
        // The deployment archive is unpacked compressed straight into workDir, where the two DB
        // file names are then resolved.
        extractArchive(archiveFile, workDir, true);

        // Both databases are restored from the unpacked copies by absolute path, CLI commands
        // first and then Snort CRUD.
        cliCommandDbOperations.restoreDbFromAnotherDb(new File(workDir, CLI_COMMANDS_DB_FILE_NAME).getAbsolutePath());
        snortDbOperations.restoreDbFromAnotherDb(new File(workDir, SNORT_CRUD_DB_FILE_NAME).getAbsolutePath());

        logger.info("Successfully restored deployment DBs (CLI commands and Snort CRUD)");

        FileUtil.safeDelete(archiveFile);
    }

    /**
     * Captures two numeric node ids and a backtick-quoted relationship name from text such as
     * "create _1-[:`R`]->_2".
     */
    private static final Pattern relPattern = Pattern.compile("create _([\\d]+)-\\[:`([\\w]+)`\\]->_([\\d]+)");

    private List<File> extractArchive(File archiveFile, String outputDir, boolean compressed) {
        // Passing a null filter means every member of the archive is extracted.
        return NGFWFileUtils.extractTarArchive(archiveFile, outputDir, compressed, null);
    }

    private List<File> extractRootArchive(File archiveFile, String outputDir) {
        // The same tar is read twice, once per pattern, so the manifest always comes before the
        // payload in the returned list.
        List<File> allFiles = new ArrayList<>(2);
        // A matching name is fourteen digits not starting with zero, then ".NGFW_backup.", then a
        // tag starting with a letter, digit or underscore, then the extension. The digit count
        // matches the fourteen-character check in run.
        String pattern = "[1-9][0-9]{13}\\.NGFW_backup\\.[a-zA-Z0-9_][a-zA-Z0-9_+-]*\\.manifest";
        allFiles.addAll(BackupRestoreUtils.extractTarArchive(archiveFile, outputDir, false, pattern));
        pattern = "[1-9][0-9]{13}\\.NGFW_backup\\.[a-zA-Z0-9_][a-zA-Z0-9_+-]*\\.bin";
        allFiles.addAll(BackupRestoreUtils.extractTarArchive(archiveFile, outputDir, false, pattern));

        return allFiles;
    }

    private String prepareContainerDir(String backupDir) {
        try {
            // The working directory is always the ".RES" entry under the backup directory. delete
            // clears a leftover only if it is a file or an empty directory, and the mkdir result
            // is not checked.
            File tempDir = new File(backupDir + File.separator + ".RES");
            tempDir.delete();
            tempDir.mkdir();
            logger.debug("Temporary restore dir:" + tempDir.getCanonicalPath());

            // Null is returned only when canonicalising the path throws IOException.
            return tempDir.getCanonicalPath();
        } catch (IOException ie) {
            return null;
        }
    }

    /**
     * Validates if the platform is ready for restore.
     * @return list of validation messages, empty when the prerequisites are met
     */
    public static final List<MessageData> validateRestorePrerequisite() {

        List<MessageData> msgList = new ArrayList<>();

        String deployPackageDir = "/ngfw/var/cisco/deploy/deploy_init_sqlite.db";
        
        File myFile = new File(Utils.relocateFile(deployPackageDir));

	    if(!myFile.exists()) {
	        msgList.add(new MessageData("VAL.deployPackageNotFound"));
	    }

        return msgList;
    }
}
