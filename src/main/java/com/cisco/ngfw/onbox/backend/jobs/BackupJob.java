/*
 * Builds a full backup of the system and records it as an ArchivedBackup entity. backupProcess
 * drives the run. It writes the restored-from-backup flag file and takes a read lock from
 * LockManager. While holding the lock, it has helper methods write one archive each into a
 * temporary directory: the graph store, the audit data, the deployment databases and the legacy
 * data. After the lock is released, the misc files and the rule package are added. Those pieces
 * are combined into a tar, zipped with an optional password into a .bin file, and bundled with a
 * properties manifest into an outer tar. That tar and the manifest are then moved into the backup
 * directory. The fields backupLocation and backupLocationEnum are set at the start of each run,
 * and the later steps read them.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CliCommandDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.services.BackupRestoreUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ArchivedBackup;
import com.cisco.ngfw.onbox.models.BackupImmediate;
import com.cisco.ngfw.onbox.models.BackupScheduled;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryBackup;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.enums.BackupLocation;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.utils.IntrusionPolicyUtils;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.cisco.ngfw.onbox.utils.security.FileUtil;
import com.cisco.ngfw.utils.IOUtils;
import com.cisco.ngfw.utils.UUIDUtils;
import com.cisco.ngfw.utils.ZipFileUtils;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.neo4j.backup.OnlineBackup;
import org.neo4j.com.ComException;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

/**
 * Base class for all backup jobs.
 */

@Component
public abstract class BackupJob<T extends JobExecution<S>, S extends JobHistoryEntity>  extends NgfwJob<T, S> {

    /**
     * Directory path taken from the label of the run's BackupLocation. The validation, the outer
     * tar, the final moves and the manifest destination all build their paths from it.
     */
    String backupLocation;

    /**
     * File name for the graph-store archive. When it is empty, the Neo4j backup is skipped and the
     * restored-from-backup flag is left untouched during the run.
     */
    @Value("${backupFiles.JavaDB}")
    String JAVA_DB_ARCHIVE;

    /**
     * Archive name for the audit CSV export. When it is empty, the audit step is skipped.
     */
    @Value("${backupFiles.AuditDB}")
    String AUDIT_DB_ARCHIVE;

    /**
     * Archive name backupDeployment gives to its compressed tar of the two database copies.
     */
    @Value("${backupFiles.DeploymentDB}")
    String DEPLOYMENT_DB_ARCHIVE;

    /**
     * File name of the vacuumed copy of the CLI commands database. The copy is written inside the
     * temporary directory.
     */
    @Value("${cisco.deploy.db.cliCommands.file}")
    String CLI_COMMANDS_DB_FILE_NAME;

    /**
     * File name of the vacuumed copy of the snort CRUD database. The copy is written inside the
     * temporary directory.
     */
    @Value("${snortCrudDb.file}")
    String SNORT_CRUD_DB_FILE_NAME;

    /**
     * Path of the legacy backup script. The perl wrapper runs it under sudo. backupProcess aborts
     * if this path does not exist while either legacy setting is non-empty.
     */
    @Value("${backupFiles.LegacyBackup}")
    String LEGACY_BACKUP;

    /**
     * Archive name handed to the legacy script and its initialisation call. The legacy step runs
     * when this or LEGACY_BACKUP is non-empty.
     */
    @Value("${backupFiles.LegacyArchive}")
    String LEGACY_ARCHIVE;

    /**
     * Archive name for the miscellaneous configuration files. When it is empty, that step is
     * skipped.
     */
    @Value("${backupFiles.Misc}")
    String MISC_ARCHIVE;

    @Value("${backupFiles.Os}")
    String OS_ARCHIVE;

    /**
     * Directory that holds the SQLite audit database read by backupAudit.
     */
    @Value("${auditEvents.location}")
    String AUDIT_EVENTS_LOCATION;

    /**
     * File name of the audit database. It also serves as the prefix of both exported CSV names.
     */
    @Value("${auditEvents.file}")
    String AUDIT_EVENTS_FILE_NAME;

    @Value("${deploy.packages.location}")
    String deployPackagesDirectory;

    /**
     * Path of the flag file. It holds the current restored-from-backup state name while the
     * database backups run, and it is deleted once they finish or the lock cannot be taken.
     */
    @Value("${backup.db.flag.file}")
    String backupDbFlagFilePath;

    @Value("${dbms.backup.address:127.0.0.1:9090}")
    String dbmsBackupAddress;

    // extensions used to generate archive and manifest files
    public static final String MANIFEST_EXTENSION = ".manifest";
    /**
     * Suffix of the zip file made from the inner tar. That zip and the manifest are the two
     * members of the outer tar.
     */
    public static final String ENCODED_EXTENSION = ".bin";
    /**
     * Suffix given to the final outer archive when it is renamed from its _TMP name inside the
     * backup directory.
     */
    public static final String ARCHIVE_EXTENSION = ".tar";

    /**
     * Reads the DatabaseInfo entity, stores the finished ArchivedBackup, and is passed to the
     * static helper that sets the restored-from-backup flag.
     */
    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    @Autowired
    SystemInformationRepository systemInformationRepository;

    /**
     * Supplies the purge step and the manifest property set.
     */
    @Autowired
    BackupRestoreUtils backupRestoreUtils;

    /**
     * Issues the read lock held around the database backups. The lock must be released through
     * releaseReadLock with the same object.
     */
    @Autowired
    private LockManager lockManager;

    /**
     * Runs the generated legacy perl script with a timeout.
     */
    @Autowired
    ProcessTaskHelper processTaskHelper;

    /**
     * Declared with required = false so the context can start without this bean. backupDeployment
     * calls it on every run.
     */
    @Autowired(required = false)
    private CliCommandDbOperations cliCommandDbOperations;

    @Autowired(required = false)
    private SnortDbOperations snortDbOperations;

    /**
     * Optional bean. backupRulePackage asks it which rule package lookup to use.
     */
    @Autowired(required = false)
    private SnortRepository snortRepository;

    @Autowired(required = false)
    private IntrusionPolicyUtils intrusionPolicyUtils;

    /**
     * Location chosen by the current job execution. It is copied into the ArchivedBackup record so
     * the entry points back to where the archive was written.
     */
    private BackupLocation backupLocationEnum;

    /**
     * Number of backup job history entries to keep
     */
    private static final int TOTAL_BACKUP_JOBS_HISTORY = 10;

    /**
     * Class-wide logger shared by the static removeContainerDir and all instance methods.
     */
    private static Logger logger = LoggerFactory.getLogger(BackupJob.class);

    /**
     * Fields are injected by Spring after this constructor runs, so none of them can be used here.
     */
    public BackupJob() {
        logger.debug("Default BackupJob constructor called");
    }

    /**
     * Returns the fixed limit of 10 history entries for backup jobs.
     */
    public int getTotalJobsToStoreInHistory()
    {
        return TOTAL_BACKUP_JOBS_HISTORY;
    }


    /**
     * Takes a full backup of the system databases and files and stores it as an archive with a manifest
     * @return true if the backup completed, false if it was aborted
     * @throws JobExecutionException
     */
    protected boolean backupProcess(T jobExecution, S jobHistory, JobExecutionContext context) throws JobExecutionException
    {
        // A single start instant is formatted three ways: the compact archive prefix, the audit
        // CSV suffix, and the manifest and entity start date. All three therefore describe the
        // same moment.
        final Date startDate = new Date();
        // Collects the path of each component archive in the order it is produced. The list is
        // later the input of the inner tar, and it is then reused for the two members of the outer
        // tar.
        ArrayList<String> backups = new ArrayList<>(3);
        String manifestName = null;
        String archive = null;
        String archiveName = null;
        String tempDir = null;
        String info = "";
        long   fileSize = 0;

        // Derived from System.nanoTime, which only gives meaningful differences. It is used solely
        // to compute the elapsed time reported at the end.
        long startTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);

        //Basic backup data
        String startDateStr;
        String name;
        String description;
        String user = jobExecution.getUser();
        String encryptionKeyStr = null;

        // The cast assumes the job history passed for a backup job is a JobHistoryBackup. Its
        // description and archive name are set on it directly.
        JobHistoryBackup currentJobHistory = (JobHistoryBackup) jobHistory;

        EncryptedString encryptionKey;

        // Immediate runs carry a BackupImmediate and every other schedule type a BackupScheduled.
        // Each branch reads the same name, description, location and key from its own type.
        if (JobExecutionType.IMMEDIATE == jobExecution.getScheduleType()) {
// A missing name is replaced by "Backup" on the execution object itself. The archive name,
// manifest and entity therefore always get a non-null name.
if (null == ((BackupImmediate) jobExecution).getName()) {
             ((BackupImmediate) jobExecution).setName("Backup");
        }
            name = ((BackupImmediate) jobExecution).getName();
            description = ((BackupImmediate) jobExecution).getDescription();
            currentJobHistory.setJobDescription("Backup");
            backupLocationEnum = ((BackupImmediate)jobExecution).getBackupLocation();
            encryptionKey = ((BackupImmediate)jobExecution).getEncryptionKey();
        } else {
// Same defaulting as the immediate branch, applied to the scheduled execution.
if (null == ((BackupScheduled) jobExecution).getName()) {
             ((BackupScheduled) jobExecution).setName("Backup");
        }
            name = ((BackupScheduled) jobExecution).getName();
            description = ((BackupScheduled) jobExecution).getDescription();
            currentJobHistory.setJobDescription("Backup");
            backupLocationEnum = ((BackupScheduled)jobExecution).getBackupLocation();
            encryptionKey = ((BackupScheduled)jobExecution).getEncryptionKey();
        }

        try {

            // Everything from here runs inside a try whose catch deletes the temporary directory
            // and any manifest or archive already named, logs the error, and rethrows.
            backupLocation = backupLocationEnum.getLabel();
            logger.info("got backup location as " + backupLocation);

            // Let's do final verifications for the backup location

            File fp = new File(backupLocation);
            // The backup directory is created on demand, including parents. The run stops only if
            // it is missing and mkdirs fails.
            if (!fp.exists()) {
                if (!fp.mkdirs()) {
                    info = "Unable to create backups' directory. Aborting.";
                    logger.error(info);
                    updateJobHistoryMessage(info);
                    return false;
                }
            }
            // Catches a path that exists but is a regular file, which the mkdirs branch above does
            // not cover.
            if (!fp.isDirectory()) {
                info = "Invalid backups' directory: " + backupLocation + ". Aborting.";
                logger.error(info);
                updateJobHistoryMessage(info);
                return false;
            }

            // Wipes and recreates the .BKP working directory. All intermediate archives are
            // written there, and every exit path below removes it.
            tempDir = prepareContainerDir(backupLocation);
            if (null == tempDir) {
                info = "Unable to create temporary backups' directory. Aborting.";
                logger.error(info);
                updateJobHistoryMessage(info);
                return false;
            }

            // format start time for archive
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            // Formatting in UTC makes the archive prefix independent of the box's local zone.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            startDateStr = df.format(startDate);
            // Gives the final archive name: the 14-digit UTC timestamp, then ".NGFW_backup.", then
            // the user-supplied name.
            archive = startDateStr + ".NGFW_backup." + name;
            // The user-supplied name is part of a file path, so it must resolve to a direct child
            // of both directories. For example, the name "x/y" resolves under a subdirectory whose
            // name ends in "x", which is not the backup directory, so the run aborts.
            if (!isFileNameInDir(fp, archive) || !isFileNameInDir(new File(tempDir), archive)) {
                info = "Invalid backup name: " + name + ". Aborting.";
                logger.error(info);
                updateJobHistoryMessage(info);
                removeContainerDir(tempDir);
                return false;
            }

            // Called after the name checks pass and before any new file is written into the backup
            // directory.
            backupRestoreUtils.purgeOldestFile();

            TransactionStatus txStatus = null;
            RepositoryParam<?> repositoryParam = new RepositoryParam();
            String fileName = null;

            // check if the system had been restored before. If a new backup is taken,
            // the backup executed flag in db_inf needs to be set
            BackupStateType isRestoredFromBackup = BackupStateType.NONE;


            // acquire read lock, take the backups, release lock
            Thread.yield();

            // record the current restored-from-backup state in the flag file while the backup runs
            DatabaseInfo dbInfo;
            // Fetches the DatabaseInfo entity by a fixed UUID. The content written is the name of
            // its restored-from-backup state, or an empty string when the entity or the state is
            // null.
            dbInfo = managementEntityRepository.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", new RepositoryParam().userName(""));
            String contentToWrite = "";
            if (null != dbInfo) {
                BackupStateType currentRestoredFromBackup = dbInfo.getRestoredFromBackup();
                if (currentRestoredFromBackup != null) {
                    contentToWrite = currentRestoredFromBackup.name();
                }
            }

            try {
                logger.info("writing current db backup state {} to file", contentToWrite);
                // If the flag file cannot be written, the run stops before the database flag is
                // touched or any lock is taken, so only the temporary directory needs cleaning.
                IOUtils.writeStringtoSystemFile(backupDbFlagFilePath, contentToWrite);
            } catch (ApplicationException e) {
                logger.error("unable to write " + backupDbFlagFilePath, e);
                updateJobHistoryMessage("Unable to start database backup");
                removeContainerDir(tempDir);
                return false;
            }

            // The database flag is set to BACKUP_NEW only when the graph store is being backed up,
            // so the copy taken under the lock carries that value. The returned value is kept in
            // isRestoredFromBackup and written back once the copy is done.
            if (0 < JAVA_DB_ARCHIVE.length())
            {
                isRestoredFromBackup = setDatabaseRestoredFromBackupFlag(BackupStateType.BACKUP_NEW);
            }

            logger.debug("Acquiring read lock for backup");
            // wait up to one hour for the lock
            Object lock = lockManager.acquireReadLock(3600000L);
            // No lock means no backup. Before returning, the flag change, the flag file and the
            // temporary directory are all undone here, because the finally block below is not
            // reached.
            if (null == lock) {
                info = "Unable to obtain a lock for the backup. Aborting.";
                logger.error(info);
                updateJobHistoryMessage(info);
                setDatabaseRestoredFromBackupFlag(isRestoredFromBackup);
                FileUtil.safeDelete(new File(backupDbFlagFilePath));
                removeContainerDir(tempDir);
                return false;
            }
            // Any return or exception inside this try passes through the finally block. That block
            // releases the lock, puts the saved flag value back, deletes the flag file, and
            // records the latest info text in the job history. Early returns here therefore only
            // log and remove the temporary directory.
            try {
                logger.info("Acquired backup read lock");
                if (0 < JAVA_DB_ARCHIVE.length()) {
                    // backup the neo4j database
                    fileName = backupNeo4j(tempDir, JAVA_DB_ARCHIVE, true);
                    if (null == fileName) {
                        info = "Unable to backup the Configuration DB.";
                        logger.error("Aborting backup:" + info);
                        removeContainerDir(tempDir);
                        return false;
                    }
                    backups.add(fileName);
                    info = "Backup of Configuration DB completed";
                    logger.debug(info);
                } else {
                    logger.info("Backup of the NGFW database will not be performed.");
                }

                if (0 < AUDIT_DB_ARCHIVE.length()) {
                    // backup the audit database
                    fileName = backupAudit(tempDir, AUDIT_DB_ARCHIVE, df.format(startDate));
                    if (null == fileName) {
                        info = "Unable to backup the Audit DB.";
                        logger.error("Aborting backup: " + info);
                        removeContainerDir(tempDir);
                        return false;
                    }
                    backups.add(fileName);
                    info = "Backup of Audit DB completed";
                    logger.debug(info);
                } else {
                    logger.info("Audit backup will not be performed.");
                }

                logger.info("Backing up deployment DBs (CLI commands and Snort CRUD).");
                // backup the deployment commands database
                fileName = backupDeployment(tempDir);
                if (null == fileName) {
                    logger.error("Aborting backup: Unable to backup deployment DBs (CLI commands and Snort CRUD).");
                    removeContainerDir(tempDir);
                    return false;
                }
                backups.add(fileName);
                logger.info("Backup of deployment DBs (CLI commands and Snort CRUD) completed.");


                if (0 < LEGACY_BACKUP.length() || 0 < LEGACY_ARCHIVE.length()) {
                    /* check if the legacy code is available */
                    File legacyScript = new File(LEGACY_BACKUP);
                    if (!legacyScript.exists()){
                        info = "Unable to perform backup of the legacy database. " + LEGACY_BACKUP + " script is missing";
                        logger.error(info);
                        removeContainerDir(tempDir);
                        return false;
                    }

                    // backup the legacy data
                    fileName = backupLegacy(tempDir, LEGACY_ARCHIVE, true);
                    if (null == fileName) {
                        info = "Unable to backup Legacy data.";
                        logger.error("Aborting backup:" + info);
                        removeContainerDir(tempDir);
                        return false;
                    }
                    backups.add(fileName);
                    info = "Backup of Legacy " + LEGACY_ARCHIVE + " completed";
                    logger.debug(info);
                } else {
                    logger.info("Backup of the legacy database will not be performed.");
                }
            } finally {
                // Released before the flag is reset and the file deleted, so the live database is
                // unlocked as soon as the copies exist.
                lockManager.releaseReadLock(lock);
                logger.info("Released backup read lock");
                updateJobHistoryMessage(info);

                // Writes back the value saved when BACKUP_NEW was set. If the flag was never
                // changed, this writes NONE, the variable's initial value.
                setDatabaseRestoredFromBackupFlag(isRestoredFromBackup);

                // also clean up flag file
                File backupDbFlagFile = new File(backupDbFlagFilePath);
                if(backupDbFlagFile.exists()) {
                    FileUtil.safeDelete(backupDbFlagFile);
                    logger.info("Deleted DB backup flag file:" + backupDbFlagFilePath);
                }
            }
            /**
             * OS backup is not performed.
             */
            Thread.yield();

            // Misc files are read outside the lock. They are plain files, not database content.
            if (0 < MISC_ARCHIVE.length()) {
                // backup misc files
                fileName = backupMiscFiles(tempDir, MISC_ARCHIVE, true);
                if (null == fileName) {
                    info = "Unable to backup Misc files.";
                    logger.error("Aborting backup:" + info);
                    updateJobHistoryMessage(info);
                    removeContainerDir(tempDir);
                    return false;
                }
                backups.add(fileName);
                info = "Backup of " + MISC_ARCHIVE + " completed";
                updateJobHistoryMessage(info);
                logger.debug(info);
            }

            // Returns the path of an existing rule package rather than a new archive. It is added
            // to the component list, so the package file itself goes into the inner tar.
            fileName = backupRulePackage();
            if (fileName == null) {
                info = "Unable to backup rule package.";
                logger.error("Aborting backup:" + info);
                updateJobHistoryMessage(info);
                removeContainerDir(tempDir);
                return false;
            }
            backups.add(fileName);
            info = "Backup of " + fileName + " completed";
            updateJobHistoryMessage(info);
            logger.debug(info);

            //Combine the backup files into one uncompressed tar archive.

            archiveName = createArchive(tempDir, archive, backups, null, false, true);
            logger.debug("Created backup file:" + archiveName);

            //compute the total file size for display and storage in database

            fp = new File(archiveName);
            // The recorded size is that of the inner tar before zipping. The manifest and the
            // ArchivedBackup entity both report this value, not the size of the final file.
            fileSize = fp.length();

            // convert the file into an encoded file

            File ef = null;
            String encodedFileName = archiveName;
            // The zip is written as tempDir/<archive>.bin. It replaces the inner tar as the
            // payload of the outer archive.
            encodedFileName = tempDir + File.separator + archive + ENCODED_EXTENSION;
            ef = new File(encodedFileName);
            List<File> srcFilesToZip = new ArrayList<File>();
            srcFilesToZip.add(fp);

            if (encryptionKey != null) {
                // The stored key is decrypted to plain text only for the zip call. When no key is
                // set, null is passed and the zip is made without a password from this method.
                encryptionKeyStr = EncryptionUtil.decrypt(encryptionKey.getEncryptedString());
            }

            try {
                ZipFileUtils.compressToZipFile(srcFilesToZip, ef, encryptionKeyStr);
            } catch (ZipFileUtils.ZipFileUtilException e) {
                info = "Unable to perform final conversion of backup";
                logger.error("Aborting backup:" + info);
                updateJobHistoryMessage(info);
                // On zip failure, both the inner tar and the partial zip are removed before the
                // temporary directory, and the run returns false instead of throwing.
                fp.delete();
                ef.delete();
                removeContainerDir(tempDir);
                return false;
            }
            // Once the zip exists the inner tar is no longer needed, so it is deleted at once
            // rather than left for the directory removal.
            fp.delete();

            //create manifest file
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            // The checksum is passed as -1. The manifest is written into tempDir under
            // <archive>.manifest and moved to the backup directory later.
            manifestName = createManifest(
                    jobExecution.getScheduleType(),
                    name,
                    description,
                    user,
                    -1,
                    df.format(startDate),
                    fileSize,
                    tempDir,
                    archive);
            if (null == manifestName) {
                info = "Unable to create Manifest file";
                logger.error("Aborting backup:" + info);
                updateJobHistoryMessage(info);
                if (null != ef) {
                    ef.delete();
                }
                fp = new File(archiveName);
                FileUtil.safeDelete(fp);

                removeContainerDir(tempDir);
                return false;
            }

            // The outer archive holds exactly two members: the encoded zip and the manifest.
            backups.clear();
            backups.add(encodedFileName);
            backups.add(manifestName);

            // Written into the backup directory under a _TMP name and renamed afterwards. A file
            // under the final .tar name therefore appears only once the archive has been fully
            // written.
            archiveName = createArchive(backupLocation,archive + "_TMP", backups, null, false, true);

            if (null != ef) {
                ef.delete();
            }
            try {
                // A failed move is only logged. The run still records the ArchivedBackup entity
                // and reports success.
                java.nio.file.Files.move(java.nio.file.Paths.get(archiveName),
                        java.nio.file.Paths.get(backupLocation + "/" + archive + ARCHIVE_EXTENSION),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                logger.error("Unable to move Archive:" + archiveName + " to " + backupLocation + "/" + archive + ARCHIVE_EXTENSION);
            }
            try {
                // The manifest is moved beside the final tar because tempDir, its current home, is
                // deleted at the end of the run.
                java.nio.file.Files.move(java.nio.file.Paths.get(manifestName),
                        java.nio.file.Paths.get(backupLocation + "/" + archive + MANIFEST_EXTENSION),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                logger.error("Unable to move Manifest:" + manifestName + " to " + backupLocation + "/" + archive + MANIFEST_EXTENSION);
            }
            //record the archived backup
            ArchivedBackup archivedBackup = new ArchivedBackup();
            // The archive name, timestamp plus user name, serves as both the entity UUID and its
            // archive name, tying the database record to the files on disk.
            archivedBackup.setUuid(archive);
            archivedBackup.setVersion(UUIDUtils.generateVersion());
            archivedBackup.setName(name);
            archivedBackup.setDescription(description);
            archivedBackup.setUser(jobExecution.getUser());
            archivedBackup.setStartDate(df.format(startDate));
            archivedBackup.setFileSize(fileSize);
            archivedBackup.setOriginalScheduleType(jobExecution.getScheduleType());
            archivedBackup.setArchiveName(archive);
            archivedBackup.setBackupLocation(backupLocationEnum);

            try {
                managementEntityRepository.create(ArchivedBackup.class, archivedBackup, repositoryParam);
                logger.debug("Added ArchivedBackup entity to DB :" + archivedBackup);
            } catch (Exception e) {
                logger.error(e.getMessage());
                // Rethrown so the outer catch deletes the manifest and archive files before
                // propagating the failure.
                throw e;
            }
        } catch (Exception ex) {
            info = "Unable to perform backup:" + ex.getMessage();
            logger.error(info, ex);
            updateJobHistoryMessage(info);
            removeContainerDir(tempDir);
            // manifestName and archiveName hold whatever stage was reached. archiveName may point
            // at the inner tar in tempDir or at the _TMP outer tar in the backup directory.
            if (null != manifestName) {
                File fp = new File(manifestName);
                FileUtil.safeDelete(fp);
            }
            if (null != archiveName) {
                File fp = new File(archiveName);
                FileUtil.safeDelete(fp);
            }
            throw ex;
        }
        // Reached only on success. The job history gets the archive name so the entry can be
        // matched to the stored backup.
        currentJobHistory.setArchiveName(archive);
        long endTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        // The elapsed time is the difference of two nanoTime readings converted to milliseconds,
        // then rendered as text by DateUtils.
        String deltaTime = DateUtils.deltaTimeToString(endTimeMilliSec - startTimeMilliSec);
        info = "Backup Task: '" + name + "' Completed in " + deltaTime + ", total size:" + fileSize + " bytes";
        logger.info(info);
        updateJobHistoryMessage(info);
        // Removes tempDir, including any leftover component archives.
        removeContainerDir(tempDir);

        return true;
    }

    /**
     * Checks that a file name resolves to an entry directly inside the given directory
     * @param dir the directory
     * @param fileName the file name
     * @return true if the name resolves directly inside dir
     */
    private static boolean isFileNameInDir(File dir, String fileName) {
        // Both paths are resolved canonically, so "..", "." and symbolic links are followed before
        // the parent is compared. Any IOException during resolution counts as a rejection.
        try {
            File child = new File(dir, fileName).getCanonicalFile();
            return dir.getCanonicalFile().equals(child.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns whatever BackupRestoreUtils reports for the change. On any failure it logs and
     * returns NONE instead, so a later restore call writes NONE.
     */
    private BackupStateType setDatabaseRestoredFromBackupFlag(BackupStateType set) {
        BackupStateType currentValue = BackupStateType.NONE;
        try {
            currentValue = BackupRestoreUtils.setDatabaseRestoredFromBackup(set, managementEntityRepository);
        } catch (Exception e) {
            logger.error("Unable to set (" + set + ") the databaseRestoredFromBackup flag:" + e.getMessage());
            // Restores the thread's interrupt status that catching InterruptedException would
            // otherwise clear.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return currentValue;
    }

    /**
     * Recreates an empty temporary directory inside the backup directory
     * @param backupDir the backup directory
     * @return the canonical path of the temporary directory, or null on failure
     */
    private String prepareContainerDir(String backupDir) {
        // The fixed .BKP name means a directory left by an earlier run is deleted first. Each run
        // therefore starts empty, and two runs on the same location share this path.
        try {
            File tempDir = new File(backupDir + File.separator + ".BKP");
            FileUtils.deleteDirectory(tempDir);
            tempDir.mkdir();
            // The canonical path is returned so the name checks in backupProcess compare against a
            // resolved directory.
            return tempDir.getCanonicalPath();
        } catch (IOException ie) {
            return null;
        }
    }

    /**
     * Removes a directory and all its files
     * @param path the directory's root
     */
    final static void removeContainerDir(String path) {
        // Failures are only logged, so cleanup never interrupts a return or a rethrow in the
        // caller.
        try {
            FileUtils.deleteDirectory(new File(path));
        } catch (IOException ie) {
            logger.error("Unable to delete dir:"+ie.getMessage());
        }
    }

    /**
     * Creates a manifest file that describes the back up to the user
     * @param name Name of the backup
     * @param description Description of the backup
     * @param user User that initiated the backup
     * @param checksum Manifest file's checksum
     * @param startDate Date of when backup job has started
     * @param fileSize total size of all files being backed up
     * @param targetContainerDir Existing directory, where the manifest should be created
     */
    private String createManifest(JobExecutionType type, String name, String description, String user, long checksum, String startDate, long fileSize, String targetContainerDir, String archive)
    {
        logger.info("Creating Archive manifest");
        String fileName = targetContainerDir + '/' + archive + MANIFEST_EXTENSION;
        // The stream is opened without append, so an existing manifest of the same name is
        // overwritten. try-with-resources closes it before the file is deleted on error.
        try(OutputStream outputStream = new FileOutputStream(fileName, false)) {
            Properties properties = backupRestoreUtils.setBackupManifestFileContents(type,
                    name,
                    description,
                    user,
                    checksum,
                    startDate,
                    fileSize,
                    archive);
            // A null comments argument means only the properties and the standard timestamp line
            // are written.
            properties.store(outputStream, null);
        } catch (IOException ex) {
            logger.error("Unable to create Manifest:" + ex.getMessage());
            // A partially written manifest is removed, and null is returned so backupProcess
            // aborts.
            File fp = new File(fileName);
            if (null != fp) {
                FileUtil.safeDelete(fp);
            }
            return null;
        }
        return fileName;
    }

    /**
     * Archives a fixed list of OS files and directories into targetContainerDir
     * @param targetContainerDir Existing directory where archive is to be created
     * @param archiveName Name to be given to the archive
     * @param compress Whether the archive is to be compressed
     * @return the path of the archive
     */
    private String backupOSFiles(String targetContainerDir, String archiveName, boolean compress) {
        logger.info("Backing up OS data");
        // Absolute system paths are listed here. The archive keeps their paths because
        // skipInitialPath is false.
        List<String> filesToArchive = Arrays.asList("/etc/group",
                "/etc/gshadow",
                "/etc/hosts",
                "/etc/issue",
                "/etc/ldap.conf",
                "/etc/login.defs",
                "/etc/nsswitch.conf",
                "/etc/ntp.conf",
                "/etc/passwd",
                "/etc/resolv.conf",
                "/etc/shadow",
                "/etc/clish",
                "/etc/cron.d",
                "/etc/openldap",
                "/etc/pam.d/system-auth",
                "/etc/raddb",
                "/etc/radiusclient",
                "/etc/sf/",
                "/etc/ssh/sshd_config",
                "/etc/ssl/server.crt",
                "/etc/ssl/server.key",
                "/etc/sysconfig",
                "/var/sf/detection_engines",
                "/var/sf/iprep_download",
                "/var/sf/peers",
                "/var/sf/remediations",
                "/var/sf/reports",
                "/var/sf/ma",
                "/var/sf/rules",
                "/var/sf/time_series",
                "/Volume/home/admin",
                "/Volume/home/sfremediation",
                "/Volume/home/sfrna",
                "Volume/home/sfsnort",
                "Volume/home/snorty");

        return createArchive(targetContainerDir, archiveName, filesToArchive, null, compress, false);
    }


    /**
     * Archives miscellaneous configuration files into targetContainerDir
     * @param targetContainerDir Existing directory where archive is to be created
     * @param archiveName Name to be given to the archive
     * @param compress Whether the archive is to be compressed
     * @return the path of the archive
     */
    private String backupMiscFiles(String targetContainerDir, String archiveName, boolean compress) {
        logger.info("Backing up Miscellaneous data");
        // A single absolute file is archived. skipInitialPath is false, so the archive keeps that
        // path.
        List<String> filesToArchive = Arrays.asList("/ngfw/var/cisco/ngfwManager/log4j.properties");

        return createArchive(targetContainerDir, archiveName, filesToArchive, null, compress, false);

    }

    /**
     * Writes and runs a perl script that performs the legacy backup into workDir
     * @param workDir Existing directory where the archive is to be placed
     * @param archiveName Name of the legacy archive
     * @param compress unused
     * @return the path of the archive, or null on failure
     */
    private String backupLegacy(String workDir, String archiveName, boolean compress) {
        logger.info("Backing up Legacy data");
        // call backup from legacy code
        String fileName = workDir + File.separator + archiveName + ARCHIVE_EXTENSION;

        File backupScript = new File(workDir + File.separator + "backup.pl");

        // The generated script clears and recreates /tmp/BKP and /tmp/BKP/tmp, exiting 1 if either
        // mkdir fails. It then initialises the legacy backup for LEGACY_ARCHIVE and runs
        // LEGACY_BACKUP under sudo -E with the target file. Finally it removes the scratch
        // subdirectory and exits with that run's status.
        List<String> lines = Lists.newArrayList(
                "#!" + Utils.relocateFile("/ngfw/usr/bin/perl"),
                "use FlyLoader;",
                "my @cmd = (\"rm\", \"-fr\", \"/tmp/BKP\");",
                "system(@cmd);",
                "@cmd = (\"mkdir\", \"/tmp/BKP\");",
                "system(@cmd) == 0 or exit 1;",
                "@cmd = (\"mkdir\", \"/tmp/BKP/tmp\");",
                "system(@cmd) == 0 or exit 1;",
                "SF::BackupRestore::CommonBackupInitializations(\""+LEGACY_ARCHIVE+"\", 0, 1, 0, [], [], undef, undef, undef);",
                "@cmd = (\"/usr/bin/sudo\",\"-E\",\"" + LEGACY_BACKUP + "\",\"" + fileName + "\",0,null);",
                "my $rval = system(@cmd);",
                "@cmd = (\"rm\", \"-fr\", \"/tmp/BKP/tmp\");",
                "system(@cmd);",
                "exit $rval;");
        try {
            // A write failure is only logged. The script path is still marked executable and run,
            // and the exit code decides the result.
            com.google.common.io.Files.asCharSink(backupScript, Charsets.UTF_8).writeLines(lines);
        } catch (IOException e) {
            logger.error("Unable to rewrite backup.pl");
        }
        backupScript.setExecutable(true);

        // 20 * 60 * 1000 = 1,200,000 ms, so the legacy script gets 20 minutes.
        long timeout = 20 * 60 * 1000;
        ProcessResponse pr = processTaskHelper.executeWithTimeout(new String[]{backupScript.getAbsolutePath()}, timeout, true);
        // Only exit code 0 counts as success. Any other code is logged along with the process
        // output, and the step returns null.
        if (0 == pr.getExitCode()) {
            logger.debug("Legacy backup completed:" + archiveName);
        } else {
            logger.error("Legacy backup failed:" + pr.getExitCode() + pr.getResult().toString());
            return null;
        }
        // The legacy output is written into the work directory so it is removed with it.
        return fileName;
    }

    /**
     * Returns the intrusion rule package matching the running Snort version
     * @return the package path, or null if it cannot be determined
     */
    private String backupRulePackage() {
        try {
            // The snort3 check selects between two package lookups, one by SRU version and one by
            // module version. The result is a path to an existing file, not a new archive.
            if (snortRepository.isSnort3Enabled()) {
                return intrusionPolicyUtils.getLspPackageBySruVersion();
            } else
            {
                return intrusionPolicyUtils.getPackageByModuleVersion();
            }
        } catch (NGFWApplicationException e) {
            // Logged at info level. The null return makes backupProcess abort with "Unable to
            // backup rule package."
            logger.info(e.getMessage());

            return null;
        }
    }

    /**
     * Store the database directory backup in location workDir/Neo4j
     *
     * @return the path of the archive, or null on failure
     */
    private String backupNeo4j(String workDir, String archiveName, boolean compress) {
        logger.info("Backing up Neo4j DB");
        try {
            // The raw online copy is staged in workDir/Neo4j. The directory is deleted once it has
            // been tarred, leaving only the archive.
            String neo4jDirStr = workDir + "/" + "Neo4j";
            File neo4jDir = new File(neo4jDirStr);
            neo4jDir.mkdir();
            logger.debug("Connecting with Neo4j Server");
            // the store's own backup server (Neo4jImplConfiguration)
            int colon = dbmsBackupAddress.lastIndexOf(':');
            OnlineBackup backup = OnlineBackup.from(dbmsBackupAddress.substring(0, colon), Integer.parseInt(dbmsBackupAddress.substring(colon + 1)));
            logger.debug(backup.toString());
            // Runs a full online backup from the running store into the staging directory.
            backup.full(neo4jDirStr, true);
            List<String> dirToArchive = Arrays.asList(neo4jDirStr);
            // The archive takes its name from JAVA_DB_ARCHIVE and is compressed, with
            // skipInitialPath true so the staging path is dropped.
            String archiveFileName = createArchive(workDir, JAVA_DB_ARCHIVE, dirToArchive, null, true, true);
            FileUtils.deleteDirectory(neo4jDir);
            return archiveFileName;
        } catch (ComException | IOException ex) {
            logger.error("Unable to perform Neo4j online backup:" + ex.getMessage());
        }
        return null;
    }

    private String backupAudit(String workDir, String archiveName, String startTime) {
        logger.info("Backing up Audit logs");
        try {
            File sourceFile = new File(AUDIT_EVENTS_LOCATION, AUDIT_EVENTS_FILE_NAME);
            String destinationDirStr = workDir + "/" + "Audit";
            File destinationDir = new File(destinationDirStr);
            destinationDir.mkdir();

            String auditDestinationFileName = String.format("%s_restored_%s.csv", AUDIT_EVENTS_FILE_NAME, startTime);
            File auditDestinationFile = new File(destinationDir, auditDestinationFileName);

            // sqlite3 is given the database path and one query as arguments, with -header and
            // -csv. Its standard output goes straight into the destination file, so no rows pass
            // through Java.
            ProcessBuilder auditBuilder = new ProcessBuilder("sqlite3", "-header", "-csv", sourceFile.getAbsolutePath(),
                    "SELECT * FROM auditevents;");
            auditBuilder.redirectOutput(auditDestinationFile);

            try {
                Process pr = auditBuilder.start();
                // waitFor blocks until sqlite3 exits. On a non-zero exit, its error stream is read
                // for the log, and null is returned before the changes export is attempted.
                if (pr.waitFor() != 0) {
                    String errorOutput = org.apache.commons.io.IOUtils.toString(pr.getErrorStream());
                    logger.error("Audit backup couldn't finish: " + errorOutput);
                    return null;
                }
            } catch (IOException | InterruptedException e) {
                logger.error("Exception during Audit backup of the Audit table");
                return null;
            }

            String changesDestinationFileName = String.format("%s_changes_restored_%s.csv", AUDIT_EVENTS_FILE_NAME, startTime);
            File changesDestinationFile = new File(destinationDir, changesDestinationFileName);

            // Same export as above, applied to the entitychanges table and a second file in the
            // same Audit directory.
            ProcessBuilder changesBuilder = new ProcessBuilder("sqlite3", "-header", "-csv", sourceFile.getAbsolutePath(),
                    "SELECT * FROM entitychanges;");
            changesBuilder.redirectOutput(changesDestinationFile);

            try {
                Process pr = changesBuilder.start();
                if (pr.waitFor() != 0) {
                    String errorOutput = org.apache.commons.io.IOUtils.toString(pr.getErrorStream());
                    logger.error("Audit backup couldn't finish: " + errorOutput);
                    return null;
                }
            } catch (IOException | InterruptedException e) {
                logger.error("Exception during Audit backup of the Changes table");
                return null;
            }

            List<String> dirToArchive = Collections.singletonList(destinationDirStr);
            // Both CSVs are packed into one compressed archive. The Audit directory is then
            // deleted, leaving only the archive in workDir.
            String archiveFileName = createArchive(workDir, archiveName, dirToArchive, null, true, true);
            FileUtils.deleteDirectory(destinationDir);
            return archiveFileName;
        } catch (IOException ex) {
            logger.error("Unable to perform Audit logs backup:" + ex.getMessage());
        }
        return null;
    }

    /**
     * Writes vacuumed copies of the CLI commands and snort CRUD databases into workDir, then packs
     * both into one compressed tar named DEPLOYMENT_DB_ARCHIVE. The loose copies stay in workDir
     * until the caller removes it.
     */
    protected String backupDeployment(String workDir) {
        File cliCommandsDestFile = new File(workDir, CLI_COMMANDS_DB_FILE_NAME);
        // The destination is given as an absolute path, so the copy lands in the temporary
        // directory regardless of the process's working directory.
        cliCommandDbOperations.vacuumDbIntoNewLocation(cliCommandsDestFile.getAbsolutePath());

        File snortCrudDestFile = new File(workDir, SNORT_CRUD_DB_FILE_NAME);
        snortDbOperations.vacuumDbIntoNewLocation(snortCrudDestFile.getAbsolutePath());

        // Both copies go into the same archive. The result reflects only the createArchive
        // outcome, as the vacuum calls return nothing checked here.
        List<String> filesToArchive = Arrays.asList(
                cliCommandsDestFile.getAbsolutePath(),
                snortCrudDestFile.getAbsolutePath()
        );

        return createArchive(workDir, DEPLOYMENT_DB_ARCHIVE, filesToArchive, null, true, true);
    }

    /**
     * Creates a tar archive of filesToArchive named archiveFileName, optionally compressed
     * @param archiveFilePath Existing directory where it should be created
     * @param archiveFileName Name to be given to archive
     * @param filesToArchive files to be added
     * @param compressed whether the archive is to be compressed
     * @return the path of the archive
     */
    private String createArchive(String archiveFilePath, String archiveFileName, List<String> filesToArchive, List<String> filesToExclude, boolean compressed, boolean skipInitialPath) {
        // Delegates to the static tar builder. Every call in this class passes null for
        // filesToExclude. skipInitialPath is true for content staged in the temporary directory
        // and false for absolute system files.
        return BackupRestoreUtils.createTarArchive(archiveFilePath, archiveFileName, filesToArchive, filesToExclude, compressed, skipInitialPath);
    }
}
