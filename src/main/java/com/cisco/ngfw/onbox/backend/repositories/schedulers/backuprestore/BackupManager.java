/*
 * Runs one backup job from start to finish. It reads the name, description and location from an
 * immediate or scheduled job, then writes each configured component as a tar file into a .BKP work
 * directory under the target: the Neo4j configuration database, the audit tables exported as CSV,
 * legacy data from a generated Perl script, and miscellaneous files. These are bundled into one
 * tar, which is encoded, and a Properties manifest is written; the encoded file and the manifest
 * are packed into the final .tar, with a copy of the manifest placed beside it. The database steps
 * run under a LockManager read lock with the restored-from-backup flag set to BACKUP_NEW, and a
 * finally block undoes both. On success an ArchivedBackup entity is stored in its own transaction,
 * and every exit path after the work directory exists removes it.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.backuprestore;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ArchivedBackupRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.util.DataSourceService;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.util.DateUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.models.ArchivedBackup;
import com.cisco.ngfw.onbox.models.BackupImmediate;
import com.cisco.ngfw.onbox.models.BackupScheduled;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryBackup;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.enums.BackupLocation;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.utils.security.FileUtil;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.apache.commons.io.IOUtils;
import org.neo4j.backup.OnlineBackup;
import org.neo4j.com.ComException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Typed with JobExecution as the job and JobHistoryBackup as the history entry; status changes go
 * through the inherited logStatusMessage and getCurrentJobHistory.
 */
public class BackupManager extends ScheduleHandler<JobExecution, JobHistoryBackup> {

    /**
     * Directory path taken from the job's BackupLocation label in execute; every file of the run,
     * including the work directory, is created under it.
     */
    String backupLocation;

    /**
     * Name of the Neo4j component archive; an empty value skips both the Neo4j step and the switch
     * of the flag to BACKUP_NEW.
     */
    @Value("${backupFiles.JavaDB}")
    String JAVA_DB_ARCHIVE;

    /**
     * Name of the audit component archive; an empty value skips the audit export.
     */
    @Value("${backupFiles.AuditDB}")
    String AUDIT_DB_ARCHIVE;

    /**
     * Path of the legacy script run through sudo; if this or LEGACY_ARCHIVE is non-empty, this
     * file must exist or the whole backup stops.
     */
    @Value("${backupFiles.LegacyBackup}")
    String LEGACY_BACKUP;

    /**
     * Passed to the generated Perl script and used as the base name of the legacy tar file.
     */
    @Value("${backupFiles.LegacyArchive}")
    String LEGACY_ARCHIVE;

    /**
     * Name of the miscellaneous-files tar; an empty value skips that step, which runs after the
     * read lock is released.
     */
    @Value("${backupFiles.Misc}")
    String MISC_ARCHIVE;

    @Value("${backupFiles.Os}")
    String OS_ARCHIVE;

    /**
     * Directory and file name of the SQLite audit database that backupAudit exports; the file name
     * also prefixes the exported CSV names.
     */
    @Value("${auditEvents.location}")
    String AUDIT_EVENTS_LOCATION;

    @Value("${auditEvents.file}")
    String AUDIT_EVENTS_FILE_NAME;

    /**
     * Suffixes for the manifest, the encoded bundle and tar files; a finished run leaves
     * <archive>.tar and <archive>.manifest in the backup directory.
     */
    public static final String MANIFEST_EXTENSION = ".manifest";
    public static final String ENCODED_EXTENSION = ".bin";
    public static final String ARCHIVE_EXTENSION = ".tar";

    @Autowired private ManagementEntityRepository managementEntityRepository;
    @Autowired BackupRestoreUtils backupRestoreUtils;
    @Autowired private ApplicationContext applicationContext;
    @Autowired SystemInformationRepository systemInformationRepository;
    @Autowired private LockManager lockManager;
    @Autowired ProcessTaskHelper processTaskHelper;
    @Autowired private PlatformTransactionManager txManager;
    @Autowired ArchivedBackupRepository archivedBackupRepository;
    @Autowired DeploymentRepository deploymentRepository;
    @Autowired DataSourceService auditDataSourceService;

    /**
     * The job being run; execute casts it to BackupImmediate or BackupScheduled according to its
     * schedule type.
     */
    private JobExecution backup;

    /**
     * Kept so the stored ArchivedBackup entity records the location the archive was written to.
     */
    private BackupLocation backupLocationEnum;

    /**
     * Returned by getTotalJobsToStoreInHistory as the number of backup history entries to keep.
     */
    private static final int TOTAL_BACKUP_JOBS_HISTORY = 10;

    private static Logger logger = LoggerFactory.getLogger(BackupManager.class);

    /**
     * Passes the job to ScheduleHandler together with the history entry class and keeps its own
     * reference for the casts in execute.
     */
    public BackupManager(JobExecution backup) {
        super(backup, JobHistoryBackup.class);
        this.backup = backup;
    }

    /**
     * Leaves backup null; execute reads backup at once, so it needs an instance built with the
     * one-argument constructor.
     */
    public BackupManager() {
        logger.debug("Default BackupManager constructor called");
    }

    @Override
    protected int getTotalJobsToStoreInHistory() {
        return TOTAL_BACKUP_JOBS_HISTORY;
    }

    /*
    Main method to perform the backup
     */
    @Override
    protected void execute() {

        Date startDate = new Date();

        ArrayList<String> backups = new ArrayList<>(3);
        String manifestName = null;
        String archive = null;
        String archiveName = null;
        String tempDir = null;
        String info = "";
        long fileSize = 0;
        long startTimeMilliSec, endTimeMilliSec;
        // nanoTime is a monotonic clock, so only the difference with endTimeMilliSec at the end
        // has meaning, not the absolute value.
        startTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);

        // Retrieve Backup information
        String user;
        String name;
        String description;
        user = backup.getUser();

        final JobHistoryBackup currentJobHistory = super.getCurrentJobHistory();

        // IMMEDIATE jobs are cast to BackupImmediate and every other type to BackupScheduled; a
        // null name is set to Backup on the job itself, so it reaches the archive name, manifest
        // and entity. These casts run before the try block, so a failure here is not reported
        // through logStatusMessage.
        if (JobExecutionType.IMMEDIATE == backup.getScheduleType()) {
            if (null == ((BackupImmediate)backup).getName()) {
                ((BackupImmediate)backup).setName("Backup");
            }
            name = ((BackupImmediate)backup).getName();
            description = ((BackupImmediate)backup).getDescription();
            currentJobHistory.setJobDescription(description);
            backupLocationEnum = ((BackupImmediate)backup).getBackupLocation();
        } else {
            if (null == ((BackupScheduled)backup).getName()) {
                ((BackupScheduled)backup).setName("Backup");
            }
            name = ((BackupScheduled)backup).getName();
            description = ((BackupScheduled)backup).getDescription();
            currentJobHistory.setJobDescription(description);
            backupLocationEnum = ((BackupScheduled)backup).getBackupLocation();
        }
        try {
            // Validate the backup directory
            backupLocation = backupLocationEnum.getLabel();
            logger.info("got backup location as " + backupLocation);

            File fp = new File (backupLocation);
            if (!fp.exists() && !fp.mkdirs()) {
                info = "Unable to create backups' directory. Aborting.";
                logger.error(info);
                logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.FAILED);
                return;
            }
            if (!fp.isDirectory()) {
                info = "Invalid backups' directory: " + backupLocation + ". Aborting.";
                logger.error(info);
                logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.FAILED);
                return;
            }

            // Create a temporary directory to store components of the archive
            tempDir = prepareContainerDir(backupLocation);
            if (null == tempDir) {
                info = "Unable to create temporary backups' directory. Aborting.";
                logger.error(info);
                logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.FAILED);
                return;
            }

            // A fixed-width 14-digit UTC stamp leads the archive name, so names sort by start
            // time: <yyyyMMddHHmmss>.NGFW_backup.<name>, ending in .NGFW_backup.Backup when the
            // default name is used.
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String startDateStr = df.format(startDate);
            archive = startDateStr + ".NGFW_backup." + name;

            // Purge oldest backup files, if needed
            backupRestoreUtils.purgeOldestFile();

            // Backup the NGFW and Audit Databases
            TransactionStatus txStatus = null;
            DatabaseInfo dbInfo = null;
            RepositoryParam<?> repositoryParam = new RepositoryParam<>();

            String fileName = null;
            // Ensure nothing is restored while the backup occurs
            BackupStateType isRestoredFromBackup = BackupStateType.NONE;

            Thread.yield();
            // The value returned by the flag setter is kept and written back in the finally block
            // below; when JAVA_DB_ARCHIVE is empty it stays NONE, and NONE is what gets written
            // back.
            if (0 < JAVA_DB_ARCHIVE.length()) {
                isRestoredFromBackup = setDatabaseRestoredFromBackupFlag(BackupStateType.BACKUP_NEW);

            }

            // The early returns in the locked block do not log their own status; the finally block
            // logs the last info and lastStatus pair set. A failure is reported as FAILED with its
            // message, and a full pass as IN_PROGRESS with the last completed step.
            JobHistoryEntity.JobHistoryStatus lastStatus = JobHistoryEntity.JobHistoryStatus.IN_PROGRESS;
            // Backup the NGFW Neo4j database
            Object lock;

            logger.debug("Acquiring read lock for backup");
            // A null lock aborts before any component is written and removes the work directory.
            lock = lockManager.acquireReadLock(3600000L);
            if (null == lock) {
                info = "Unable to obtain a lock for the backup. Aborting.";
                logger.error(info);
                logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.FAILED);
                removeContainerDir(tempDir);
                return;
            }

            try {
                logger.info("Acquired backup read lock");
                if (0 < JAVA_DB_ARCHIVE.length()) {
                    // Each component that succeeds adds its tar path to backups; that list is the
                    // input of the first bundling pass below.
                    fileName = backupNeo4j(tempDir, JAVA_DB_ARCHIVE, true);
                    if (null == fileName) {
                        info = "Unable to backup the Configuration DB.";
                        logger.error("Aborting backup:" + info);
                        lastStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
                        removeContainerDir(tempDir);
                        return;
                    }
                    backups.add(fileName);
                    info = "Backup of Configuration DB completed";
                    lastStatus = JobHistoryEntity.JobHistoryStatus.IN_PROGRESS;
                    logger.debug(info);
                } else {
                    logger.info("Backup of the NGFW database will not be performed.");
                }

                // Backup the Audit Database
                if (0 < AUDIT_DB_ARCHIVE.length()) {
                    // Formats the same instant and pattern as startDateStr, so the CSV names carry
                    // the archive's start stamp.
                    fileName = backupAudit(tempDir, AUDIT_DB_ARCHIVE, df.format(startDate));
                    if (null == fileName) {
                        info = "Unable to backup the Audit DB.";
                        logger.error("Aborting backup: " + info);
                        lastStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
                        removeContainerDir(tempDir);
                        return;
                    }
                    backups.add(fileName);
                    info = "Backup of Audit DB completed";
                    lastStatus = JobHistoryEntity.JobHistoryStatus.IN_PROGRESS;
                    logger.debug(info);
                } else {
                    logger.info("Audit backup will not be performed.");
                }

                // Backup the legacy database if configured to do so
                if ((0 < LEGACY_BACKUP.length()) || (0 < LEGACY_ARCHIVE.length())) {
                    // Confirm that the backup script exists
                    File legacyScript = new File(LEGACY_BACKUP);
                    if (!legacyScript.exists()) {
                        lastStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
                        info = "Unable to perform backup of the legacy database. " + LEGACY_BACKUP +
                                " script is missing";
                        logger.error(info);
                        removeContainerDir(tempDir);
                        return;
                    }
                    fileName = backupLegacy(tempDir, LEGACY_ARCHIVE, true);
                    if (null == fileName) {
                        info = "Unable to backup Legacy data.";
                        logger.error("Aborting backup:" + info);
                        lastStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
                        removeContainerDir(tempDir);
                        return;
                    }
                    backups.add(fileName);
                    info = "Backup of Legacy " + LEGACY_ARCHIVE + " completed";
                    lastStatus = JobHistoryEntity.JobHistoryStatus.IN_PROGRESS;
                    logger.debug(info);
                } else {
                    logger.info("Backup of the legacy database will not be performed.");
                }

            } finally {
                // Runs on every exit from the locked block, including the early returns and
                // exceptions: the lock is released, status is logged and the saved flag is written
                // back.
                lockManager.releaseReadLock(lock);
                logger.info("Released backup read lock");
                logStatusMessage(info, lastStatus);
                setDatabaseRestoredFromBackupFlag(isRestoredFromBackup);
            }

            Thread.yield();

            // Its failure is logged directly as FAILED because it lies outside the locked block
            // and its finally.
            if (0 < MISC_ARCHIVE.length()) {
                // Backup miscellaneous files
                fileName = backupMiscFiles(tempDir, MISC_ARCHIVE, true);
                if (null == fileName) {
                    info = "Unable to backup Misc files.";
                    logger.error("Aborting backup:" + info);
                    logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.FAILED);
                    removeContainerDir(tempDir);
                    return;
                }
                backups.add(fileName);
                info = "Backup of " + MISC_ARCHIVE + " completed";
                logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
                logger.debug(info);
            }

            // Create archive of all backed up components
            archiveName = createArchive(tempDir, archive, backups, null, false, true);
            logger.debug("Created backup file:" + archiveName);
            fp = new File(archiveName);
            fileSize = fp.length();

            // Create final file - always encoded
            File ef = null;
            String encodedFileName = archiveName;
            // The encoded output path is <tempDir>/<archive>.bin.
            encodedFileName = tempDir + File.separator + archive + ENCODED_EXTENSION;
            ef = new File(encodedFileName);

            // Key derived from the archive size and the start date
            String value = String.valueOf(fileSize % 4096) + startDateStr.substring(6);
            // A negative result from EncoderUtils.encrypt counts as failure and deletes both the
            // plain and the encoded file; on success only the plain tar is deleted, leaving the
            // .bin.
            if (0 > EncoderUtils.encrypt(value.getBytes(), fp, ef)) {
                info = "Unable to perform final conversion of backup";
                logger.error("Aborting backup:" + info);
                logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.FAILED);
                fp.delete();
                ef.delete();
                removeContainerDir(tempDir);
                return;
            }
            fp.delete();

            // Create manifest file
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");
            // With the zone set to UTC, the X pattern prints Z; this same string is stored later
            // as the entity's start date.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            // The checksum argument is -1, and fileSize is the length of the plain tar, not of the
            // encoded file.
            manifestName = createManifest(backup.getScheduleType(), name, description,
                    user, -1, df.format(startDate), fileSize, tempDir, archive);
            // On failure the encoded file and the work directory are removed, so nothing from this
            // run is left behind.
            if (null == manifestName) {
                info = "Unable to create Manifest file";
                logger.error("Aborting backup:" + info);
                logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.FAILED);
                if (null != ef) {
                    ef.delete();
                }
                removeContainerDir(tempDir);
                return;
            }

            // Create final archive, containing the encoded archive and the manifest
            backups.clear();
            backups.add(encodedFileName);
            backups.add(manifestName);

            archiveName = createArchive(backupLocation, archive + "_TMP", backups, null, false, true);
            if (null != ef) {
                ef.delete();
            }

            try {
                // Renames the bundle to <archive>.tar and moves the manifest from the work
                // directory to sit beside it, replacing same-named files. A failed move is only
                // logged and the entity is still recorded.
                Files.move(Paths.get(archiveName), Paths.get(backupLocation + '/' + archive + ARCHIVE_EXTENSION),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                logger.error("Unable to move Archive:" + archiveName +
                        " to " + backupLocation + '/' + archive + ARCHIVE_EXTENSION);
            }

            try {
                Files.move(Paths.get(manifestName), Paths.get(backupLocation + '/' + archive + MANIFEST_EXTENSION),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                logger.error("Unable to move Manifest:" + manifestName +
                        " to " + backupLocation + '/' + archive + MANIFEST_EXTENSION);
            }

            // The archive base name is used as both the entity UUID and its archive name; the
            // version comes from UUIDUtils.generateVersion.
            ArchivedBackup archivedBackup = new ArchivedBackup();
            archivedBackup.setUuid(archive);
            archivedBackup.setVersion(UUIDUtils.generateVersion());
            archivedBackup.setName(name);
            archivedBackup.setDescription(description);
            archivedBackup.setUser(backup.getUser());
            archivedBackup.setStartDate(df.format(startDate));
            archivedBackup.setFileSize(fileSize);
            archivedBackup.setOriginalScheduleType(backup.getScheduleType());
            archivedBackup.setArchiveName(archive);
            archivedBackup.setBackupLocation(backupLocationEnum);

            // The entity is written in its own transaction; on failure it is rolled back and the
            // exception is rethrown into the outer catch, which reports FAILED.
            txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
            try {
                managementEntityRepository.create(ArchivedBackup.class, archivedBackup , repositoryParam);
                logger.debug("Added ArchivedBackup entity to DB :" + archivedBackup);
                txManager.commit(txStatus);
            } catch (Exception e) {
                logger.error(e.getMessage());
                txManager.rollback(txStatus);
                throw e;
            }

        } catch (Exception ex) {
            // Any exception from the steps above is reported as FAILED. The work directory is
            // removed, the files named by manifestName and archiveName at that moment are deleted,
            // and the exception goes on to the caller.
            info = "Unable to perform backup:" + ex.getMessage();
            logger.error(info, ex);
            logStatusMessage(info,
                    JobHistoryEntity.JobHistoryStatus.FAILED);
            removeContainerDir(tempDir);
            //Rollback: Remove manifest/archive if they exist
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

        // Set the archive name in the Job History entry
        currentJobHistory.setArchiveName(archive);
        endTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        String deltaTime = DateUtils.deltaTimeToString(endTimeMilliSec - startTimeMilliSec);
        info = "Backup Task: '" + name + "' Completed in " + deltaTime +
                ", total size:" + fileSize + " bytes";
        logger.info(info);
        logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.SUCCESS);
        removeContainerDir(tempDir);
    }

    /*
    Utility methods
     */
    private BackupStateType setDatabaseRestoredFromBackupFlag(BackupStateType set) {
        // Writes the flag in its own transaction and returns the value BackupRestoreUtils gives
        // back, which execute later writes back. When that call throws, the transaction is rolled
        // back, NONE is returned and an interrupt is re-flagged on the thread.
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        BackupStateType currentValue = BackupStateType.NONE;
        try {
            currentValue = BackupRestoreUtils.setDatabaseRestoredFromBackup(set, managementEntityRepository);
            txManager.commit(txStatus);
        } catch (Exception e) {
            logger.error("Unable to set (" + set + ") the databaseRestoredFromBackup flag:" + e.getMessage());
            txManager.rollback(txStatus);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return (currentValue);
    }

    //Create a temporary directory to gather all components of the backup process
    private String prepareContainerDir(String backupDir) {
        try {
            // delete only removes an empty directory and mkdir does nothing if it already exists,
            // so a leftover .BKP with contents is reused; null is returned only when
            // getCanonicalPath throws.
            File tempDir = new File(backupDir + File.separator + ".BKP");
            tempDir.delete();
            tempDir.mkdir();
            return (tempDir.getCanonicalPath());
        } catch(IOException ie) {
            return (null);
        }
    }

    //Remove the temporary backup dir
    static final void removeContainerDir(String path) {
        try {
            // Deletes the whole tree; an IOException is logged and not thrown, so cleanup does not
            // change how the caller exits.
            FileUtils.deleteDirectory(new File(path));
        } catch (IOException ie) {
            logger.error("Unable to delete dir:" + ie.getMessage());
        }
    }

    //Create manifest in the specified location. On success return the manifest full path, otherwise null
    private String createManifest(JobExecutionType type, String name, String description,
                                String user, long checksum, String startDate, long fileSize,
                                String targetContainerDir, String archive) {
        logger.info("Creating Archive manifest");
        // The manifest is written into the given container directory as <archive>.manifest, opened
        // to overwrite rather than append.
        String fileName = targetContainerDir + '/' + archive + MANIFEST_EXTENSION;
        try (OutputStream outputStream = new FileOutputStream(fileName,false)) {
            // The key/value content comes from BackupRestoreUtils; Properties.store also writes a
            // timestamp comment line. On IOException the partial file is deleted and null is
            // returned.
            Properties properties = backupRestoreUtils.setBackupManifestFileContents(type, name, description,
                    user, checksum, startDate, fileSize, archive);
            properties.store(outputStream, null);
            return (fileName);
        } catch (IOException ex) {
            logger.error("Unable to create Manifest:" + ex.getMessage());
            File fp = new File (fileName);
            if (null != fp) {
                FileUtil.safeDelete(fp);
            }
            return (null);
        }
    }

    // Backup OS files
    private String backupOSFiles(String targetContainerDir, String archiveName, boolean compress) {
        logger.info("Backing up OS data");
        // Absolute system paths, directories included, are archived straight from where they live
        // into the given directory.
        List<String> filesToArchive = Arrays.asList("/etc/group", "/etc/gshadow", "/etc/hosts", "/etc/issue",
                "/etc/ldap.conf", "/etc/login.defs", "/etc/nsswitch.conf", "/etc/ntp.conf",
                "/etc/passwd", "/etc/resolv.conf", "/etc/shadow", "/etc/clish",
                "/etc/cron.d", "/etc/openldap", "/etc/pam.d/system-auth", "/etc/raddb", "/etc/radiusclient", "/etc/sf/",
                "/etc/ssh/sshd_config", "/etc/ssl/server.crt", "/etc/ssl/server.key", "/etc/sysconfig",
                "/var/sf/detection_engines", "/var/sf/iprep_download",
                "/var/sf/peers", "/var/sf/remediations", "/var/sf/reports", "/var/sf/ma", "/var/sf/rules",
                "/var/sf/time_series", "/Volume/home/admin",
                "/Volume/home/sfremediation", "/Volume/home/sfrna", "Volume/home/sfsnort",
                "Volume/home/snorty");
        return(createArchive(targetContainerDir, archiveName, filesToArchive, null, compress, false));
    }

    // Backup miscellaneous files
    private String backupMiscFiles(String targetContainerDir, String archiveName, boolean compress) {
        logger.info("Backing up Miscellaneous data");
        // One configuration file is archived; compression follows the caller's flag, which execute
        // passes as true.
        List<String> filesToArchive = Arrays.asList("/ngfw/var/cisco/ngfwManager/log4j.properties");
        return(createArchive(targetContainerDir, archiveName, filesToArchive, null, compress, false));
    }

    //Backup legacy files
    private String backupLegacy(String workDir, String archiveName, boolean compress) {
        logger.info("Backing up Legacy data");
        // The legacy script writes its output to <workDir>/<archiveName>.tar, which is the path
        // returned on success.
        String fileName = workDir + File.separator + archiveName + ARCHIVE_EXTENSION;
        File backupScript = new File(workDir + File.separator + "backup.pl");
        // The generated script recreates /tmp/BKP and /tmp/BKP/tmp, exiting 1 if either mkdir
        // fails. It then runs the common initialisation with LEGACY_ARCHIVE, runs LEGACY_BACKUP
        // through sudo -E with the output path, removes /tmp/BKP/tmp and exits with the value
        // returned by that system call.
        List<String> lines = Lists.newArrayList(
                "#!/ngfw/usr/bin/perl",
                "use FlyLoader;",
                "my @cmd = (\"rm\", \"-fr\", \"/tmp/BKP\");",
                "system(@cmd);",
                "@cmd = (\"mkdir\", \"/tmp/BKP\");",
                "system(@cmd) == 0 or exit 1;",
                "@cmd = (\"mkdir\", \"/tmp/BKP/tmp\");",
                "system(@cmd) == 0 or exit 1;",
                "SF::BackupRestore::CommonBackupInitializations(\"" + LEGACY_ARCHIVE + "\", 0, 1, 0, [], [], undef, undef, undef);",
                "@cmd = (\"/usr/bin/sudo\",\"-E\",\"" + LEGACY_BACKUP + "\",\""+ fileName + "\",0,null);",
                "my $rval = system(@cmd);",
                "@cmd = (\"rm\", \"-fr\", \"/tmp/BKP/tmp\");",
                "system(@cmd);",
                "exit $rval;"
        );
        try {
            // A write failure is only logged; the script is still made executable and run.
            com.google.common.io.Files.asCharSink(backupScript, Charsets.UTF_8).writeLines(lines);
        } catch (IOException e){
            logger.error("Unable to rewrite backup.pl");
        }
        backupScript.setExecutable(true);
        // 20 * 60 * 1000 = 1,200,000, which is twenty minutes counted in milliseconds.
        long timeout = 20 * 60 * 1000;
        ProcessResponse pr = processTaskHelper.executeWithTimeout(new String[]{backupScript.getAbsolutePath()}, timeout, true);
        // Only exit code 0 counts as success; any other code is logged with the process result,
        // and null is returned.
        if (0 == pr.getExitCode()) {
            logger.debug("Legacy backup completed:" + archiveName);
            return (fileName);
        } else {
            logger.error("Legacy backup failed:" + pr.getExitCode() + pr.getResult().toString());
            return (null);
        }
    }

    // Backup Neo4j database
    private String backupNeo4j(String workDir, String archiveName, boolean compress) {
        logger.info("Backing up Neo4j DB");
        try {
            String neo4jDirStr = workDir + "/Neo4j";
            File neo4jDir = new File(neo4jDirStr);
            neo4jDir.mkdir();
            logger.debug("Connecting with Neo4j Server");
            OnlineBackup backup = OnlineBackup.from("127.0.0.1", 9090);
            logger.debug(backup.toString());
            backup.full(neo4jDirStr, true);
            List<String> dirToArchive = Arrays.asList(neo4jDirStr);
            String archiveFileName = createArchive(workDir, JAVA_DB_ARCHIVE, dirToArchive, null, true, true);
            FileUtils.deleteDirectory(neo4jDir);
            return(archiveFileName);
        } catch (ComException|IOException ex) {
            logger.error("Unable to perform Neo4j online backup:" + ex.getMessage());
            return (null);
        }
    }

    private String backupAudit(String workDir, String archiveName, String startTime) {

        logger.info("Backing up Audit logs");
        try {
            File sourceFile = new File(AUDIT_EVENTS_LOCATION, AUDIT_EVENTS_FILE_NAME);
            String destinationDirStr = workDir + "/Audit";
            File destinationDir = new File(destinationDirStr);
            destinationDir.mkdir();

            //Backup Audit table
            String auditDestinationFileName = String.format("%s_restored_%s.csv", AUDIT_EVENTS_FILE_NAME, startTime);
            File auditDestinationFile = new File(destinationDir, auditDestinationFileName);
            // The sqlite3 command-line tool prints the table as CSV with a header row, and its
            // standard output goes straight into the destination file.
            ProcessBuilder auditBuilder = new ProcessBuilder("sqlite3", "-header", "-csv", sourceFile.getAbsolutePath(), "SELECT * FROM auditevents;");
            auditBuilder.redirectOutput(auditDestinationFile);
            try {
                Process pr = auditBuilder.start();
                // waitFor blocks until sqlite3 exits; on a non-zero exit its error stream is read
                // and logged, and null stops the export.
                if (pr.waitFor() != 0) {
                    String errorOutput = IOUtils.toString(pr.getErrorStream());
                    logger.error("Audit backup couldn't finish: " + errorOutput);
                    return null;
                }
            } catch (IOException | InterruptedException e) {
                logger.error("Exception during Audit backup of the Audit table");
                return null;
            }

            //Backup Changes table
            String changesDestinationFileName = String.format("%s_changes_restored_%s.csv", AUDIT_EVENTS_FILE_NAME, startTime);
            File changesDestinationFile = new File(destinationDir, changesDestinationFileName);
            ProcessBuilder changesBuilder = new ProcessBuilder("sqlite3", "-header", "-csv", sourceFile.getAbsolutePath(), "SELECT * FROM entitychanges;");
            changesBuilder.redirectOutput(changesDestinationFile);
            try {
                Process pr = changesBuilder.start();
                if (pr.waitFor() != 0) {
                    String errorOutput = IOUtils.toString(pr.getErrorStream());
                    logger.error("Audit backup couldn't finish: " + errorOutput);
                    return null;
                }
            } catch (IOException | InterruptedException e) {
                logger.error("Exception during Audit backup of the Changes table");
                return null;
            }

            // The Audit directory is packed into a compressed tar in the work directory and then
            // deleted, so only the tar remains.
            List<String> dirToArchive = Collections.singletonList(destinationDirStr);
            String archiveFileName = createArchive(workDir, archiveName, dirToArchive, null, true, true);
            FileUtils.deleteDirectory(destinationDir);
            return(archiveFileName);
        } catch (IOException ex) {
            logger.error("Unable to perform Audit logs backup:" + ex.getMessage());
            return (null);
        }
    }

    /**
     * Delegates to BackupRestoreUtils.createTarArchive; callers add the returned path to their
     * component list or test it for null.
     */
    private String createArchive(String archiveFilePath, String archiveFileName, List<String> filesToArchive,
                                 List<String> filesToExclude, boolean compressed, boolean skipInitialPath) {
        return(BackupRestoreUtils.createTarArchive(archiveFilePath, archiveFileName, filesToArchive, filesToExclude,
                compressed, skipInitialPath));
    }
}
