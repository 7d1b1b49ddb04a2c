/*
 * Runs a scheduled restore of a device backup. It takes one .tar archive from a backup location,
 * pulls out its manifest and encrypted payload, checks both, then decrypts and unpacks the payload
 * and puts each inner archive back in place. execute drives the whole flow and hands each inner
 * archive to restoreNeo4j, restoreAudit, restoreMiscFiles or restoreOSFiles by filename prefix,
 * running restoreLegacy after all the others. All intermediate files live in a ".RES" directory
 * under the backup location, which most exit paths remove. Any failure is reported through
 * logStatusMessage with JobHistoryStatus.FAILED and ends the run early.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.backuprestore;

import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ArchivedBackupRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.audit.AuditEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.change.AuditEntityChangesRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.util.DateUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ArchivedBackup;
import com.cisco.ngfw.onbox.models.JobHistoryEntity.JobHistoryStatus;
import com.cisco.ngfw.onbox.models.JobHistoryRestore;
import com.cisco.ngfw.onbox.models.RestoreImmediate;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.security.FileUtil;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.neo4j.ogm.session.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Restore job driven by ScheduleHandler. It reads a RestoreImmediate request and fills a
 * JobHistoryRestore record.
 */
@SuppressWarnings("deprecation")
public class RestoreManager extends ScheduleHandler<RestoreImmediate, JobHistoryRestore> {
    /**
     * The JavaDB, AuditDB, LegacyArchive, Misc and Os values are filename prefixes of entries
     * inside the decrypted payload. execute routes each extracted entry by the prefix it starts
     * with, and an empty value turns that category off. The JavaDB and AuditDB values also name
     * the decompressed tar files in the work dir.
     */
    @Value("${backupFiles.JavaDB}")
    String JAVA_DB_ARCHIVE;
    @Value("${backupFiles.AuditDB}")
    String AUDIT_DB_ARCHIVE;
    /**
     * Path of the program that the generated restore.pl runs through sudo. It is not a prefix.
     */
    @Value("${backupFiles.LegacyRestore}")
    String LEGACY_RESTORE;
    @Value("${backupFiles.LegacyArchive}")
    String LEGACY_ARCHIVE;
    @Value("${backupFiles.Misc}")
    String MISC_ARCHIVE;
    @Value("${backupFiles.Os}")
    String OS_ARCHIVE;
    /**
     * Directory of the live Neo4j store, which restoreNeo4j deletes and replaces. The relative
     * default resolves against the process working directory.
     */
    @Value("${db.location:db/ngfw.db}")
    String dbLocation;
    /**
     * Parent directory of restored_audit_log. The file name below plus "_restored_" selects which
     * audit files are moved there.
     */
    @Value("${auditEvents.location}")
    String AUDIT_EVENTS_LOCATION;
    @Value("${auditEvents.file}")
    String AUDIT_EVENTS_FILE_NAME;
    /**
     * Set at the start of each execute from the archived backup's location label. The temp dir and
     * the original archive paths are built from it.
     */
    String backupLocation;
    @Autowired SystemInformationRepository systemInformationRepository;
    @Autowired private ArchivedBackupRepository archivedBackupRepository;
    @Autowired private AuditEntityRepository auditRepository;
    @Autowired private AuditEntityChangesRepository auditChangesRepository;
    @Autowired private DeploymentRepository deploymentRepository;
    @Autowired private LockManager lockManager;
    @Autowired ProcessTaskHelper processTaskHelper;
    @Autowired private BackupRestoreUtils backupRestoreUtils;
    @Autowired private HAStatusRepository haStatusRepository;
    @Autowired private SessionFactory sessionFactory;

    /**
     * The request being run. It is null when the no-argument constructor is used, and execute
     * reads the user from it on its first line.
     */
    private RestoreImmediate scheduledRestore;
    private static final int TOTAL_RESTORE_JOBS_HISTORY = 1;
    private static Logger logger = LoggerFactory.getLogger(RestoreManager.class);

    // Always pass the source backup object to the constructor
    public RestoreManager(RestoreImmediate scheduledRestore) {
        // Passing JobHistoryRestore.class lets the base class build the history record that
        // execute later fetches with getCurrentJobHistory and casts.
        super(scheduledRestore, JobHistoryRestore.class);
        this.scheduledRestore = scheduledRestore;
    }

    public RestoreManager() {
        logger.debug("Default RestoreManager constructor called");
    }

    /**
     * Reports a history limit of one restore entry to ScheduleHandler.
     */
    @Override
    protected int getTotalJobsToStoreInHistory() {
        return TOTAL_RESTORE_JOBS_HISTORY;
    }

    // Implementation of the abstract method
    @SuppressWarnings({"unused", "unchecked"})
    @Override
    protected void execute() {
        // Every repository call in this run uses this parameter carrying the requesting user.
        RepositoryParam param = new RepositoryParam<>().userName(scheduledRestore.getUser());
        HAStatus haStatus = haStatusRepository.getEntity("default", param);
        // A device in HA refuses the restore. An IllegalArgumentException from inHA is treated as
        // an unknown HA state and also fails the job. Both cases end the run before any file is
        // touched.
        try {
            if (HAStatusRepository.inHA(haStatus)) {
                logStatusMessage(new MessageData("VAL.cannotRestoreInHAMode").getMessage(), JobHistoryStatus.FAILED);
                return;
            }
        } catch (IllegalArgumentException e) {
            logger.error("Excetion occured while checking if current node is in HA mode", e);
            logStatusMessage(new MessageData("VAL.cannotRetrieveHAStatus").getMessage(), JobHistoryStatus.FAILED);
            return;
        }

        String tempDir = null;
        long fileSize = 0;
        ArchivedBackup archivedBackup = null;

        // The record's backup location label names the directory holding NAME.tar and
        // NAME.manifest. The record itself is deleted after a successful restore that does not
        // preserve the archive.
        archivedBackup = archivedBackupRepository.getObjectByArchiveName(ArchivedBackup.class,
                scheduledRestore.getArchiveName(), param);

        backupLocation = archivedBackup.getBackupLocation().getLabel();
        logger.info("Starting a new restore for:" + scheduledRestore.getArchiveName());
        // nanoTime converted to milliseconds; only its difference from the end reading is
        // meaningful.
        long startTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        JobHistoryRestore currentJobHistory = (JobHistoryRestore) super.getCurrentJobHistory();
        currentJobHistory.setJobName("Restore of " + scheduledRestore.getArchiveName());
        currentJobHistory.setJobDescription("Restore of " + scheduledRestore.getArchiveName() + " started at:"
                + currentJobHistory.getStartDateTime());

        try {
            // prepareContainerDir returns null only when the canonical path of the .RES directory
            // cannot be resolved.
            tempDir = prepareContainerDir(backupLocation);
            if (null == tempDir) {
                String info = "Unable to create temporary backups' directory. Aborting.";
                logger.error(info);
                logStatusMessage(info, JobHistoryStatus.FAILED);
                return;
            }

            // Files names in the backup directory
            String origArchiveName = backupLocation + File.separator + scheduledRestore.getArchiveName()
                    + ".tar";
            String tempArchiveName = new StringBuilder().append(tempDir).append(File.separator).append(scheduledRestore.getArchiveName())
                    .append("_TMP").append(".tar").toString();
            String origArchiveManifest = backupLocation + File.separator + scheduledRestore.getArchiveName()
                    + ".manifest";
            File origArchive = new File(origArchiveName);
            File tempArchive = new File(tempArchiveName);

            // Both branches copy the archive into the temp dir, so the original stays untouched
            // until the payload has been unpacked. The preserve flag only matters later, when
            // deciding whether to delete the original.
            if (((RestoreImmediate) scheduledRestore).getPreserveArchive()) {
                logger.info("Archive: " + origArchive + " will not be removed after restore is completed.");
                Files.copy(origArchive, tempArchive);
            } else {
                logger.info("Copying files from origArch to tempArch");
                Files.copy(origArchive, tempArchive);
            }

            // The archive is encrypted, open and extract encrypted archive
            logger.info("Extracting encrypted archive and the manifest from the file.");
            // Only root entries matching the manifest and .bin name patterns are extracted here.
            List<File> archivedFiles = extractRootArchive(tempArchive, tempDir);

            // Exactly one manifest and one payload are expected. Any other count, such as two
            // matching .bin entries or a missing manifest, ends the run.
            if (2 != archivedFiles.size()) {
                String info = "Corrupted archive file:" + scheduledRestore.getArchiveName();
                logger.error("Aborting restore:" + info);
                logStatusMessage(info, JobHistoryStatus.FAILED);
                BackupManager.removeContainerDir(tempDir);
                return;
            }
            // The working copy is no longer needed once its two entries sit in tempDir.
            tempArchive.delete();

            String archiveName = null;
            String archiveManifest = null;
            boolean isEncrypted = true; // assume an encrypted archive unless a plain .tar is found
            // The payload's name without its extension becomes archiveName, and tempArchive is
            // repointed at the payload file. Example: 12345678901234.NGFW_backup.abc.bin gives
            // archiveName 12345678901234.NGFW_backup.abc.
            for (File af : archivedFiles) {
                if (af.getName().endsWith(".bin")) {
                    archiveName = af.getName().substring(0, af.getName().length() - ".bin".length());
                    tempArchive = af;
                }
                if (af.getName().endsWith(".tar")) {
                    archiveName = af.getName().substring(0, af.getName().length() - ".tar".length());
                    tempArchive = af;
                    isEncrypted = false;
                } else if (af.getName().endsWith(".manifest")) {
                    archiveManifest = af.getName();
                }
            }

            // The two files could both be manifests or both payloads, so the presence of each kind
            // is checked separately.
            if ((null == archiveName) || (null == archiveManifest)) {
                String info = "Corrupted archive file:" + scheduledRestore.getArchiveName();
                logger.error("Aborting restore: " + info);
                logStatusMessage(info, JobHistoryStatus.FAILED);
                BackupManager.removeContainerDir(tempDir);
                return;
            }


            // Archive name contains the date/timestamp. Validate the date
            String startDate = archiveName.substring(0, archiveName.indexOf('.'));
            logger.info("Checking date length is correct. StartDate: " + startDate);
            if (14 != startDate.length()) {
                String info = "Corrupted archive file:" + scheduledRestore.getArchiveName();
                logger.error("Aborting restore:" + info);
                logStatusMessage(info, JobHistoryStatus.FAILED);
                BackupManager.removeContainerDir(tempDir);
                return;
            }

            // Check if the backup file is compatible with the Hardware
            logger.info("Checking Compatibility of backup file with device.");
            File manifestFile = new File(tempDir + File.separator + archiveManifest);
            // BackupRestoreUtils decides whether the extracted manifest fits this device. If not,
            // the job fails with the VAL.incompatibleBackupFile message.
            if (!backupRestoreUtils.isValidBackupManifestFile(manifestFile)) {
                logger.error("Backup file is incompatible with this Hardware and/or the SW version");
                MessageData msgData = new MessageData("VAL.incompatibleBackupFile");
                logStatusMessage(msgData.getMessage(), JobHistoryStatus.FAILED);
                BackupManager.removeContainerDir(tempDir);
                return;
            }

            // We are ready to decrypt the file now
            fileSize = tempArchive.length();
            String outFileName = tempDir + File.separator + archiveName + ".tar";
            logger.info("Decrypt file.  OutFilename: " + outFileName);// decrypt any files not ending with .tar extension
            if (isEncrypted) {
                File df = new File(outFileName);
                // Concatenates fileSize mod 4096 with startDate from index 6. Example: fileSize
                // 10000 gives 10000 - 2*4096 = 1808, and startDate 12345678901234 gives 78901234,
                // so value is "180878901234". A negative return from decrypt means failure; the
                // partial output is then deleted.
                final String value = "" + (fileSize % 4096) + startDate.substring(6);
                if (0 > EncoderUtils.decrypt(value.getBytes(), tempArchive, df)) {
                    String info = "Unable to perform conversion of backup";
                    logger.error("Aborting restore:" + info);
                    logStatusMessage(info, JobHistoryStatus.FAILED);
                    FileUtil.safeDelete(df);
                    BackupManager.removeContainerDir(tempDir);
                    return;
                }

                // Delete the encrypted archive
                logger.info("Deleting encrypted file.");
                tempArchive.delete();
            } else {
                // if the file is not encrypted
                tempArchive.renameTo(new File(outFileName));
            }

            // We can be certain that we got here with a valid tar file, extract it
            tempArchive = new File(outFileName);
            logger.info("Extract all files from the unencrypted archive.");
            // The decrypted tar is unpacked uncompressed into tempDir. A null result means
            // extraction failed and leads to the corrupted-archive branch at the end.
            archivedFiles = extractArchive(tempArchive, tempDir, false);
            logger.info("Done Extracting files. Now deleting tempArchive: " + tempArchive.getName() + " of length:" + tempArchive.length());
            FileUtil.safeDelete(tempArchive);
            logger.info("Done Deleting tempArchive.");
            if (null != archivedFiles) {
                // Only after the payload has been unpacked are the original .tar, its .manifest
                // and the ArchivedBackup record removed, and only when preservation was not
                // requested.
                if (!((RestoreImmediate) scheduledRestore).getPreserveArchive()) {
                    FileUtil.safeDelete(origArchive);
                    File manifest = new File(origArchiveManifest);
                    FileUtil.safeDelete(manifest);

                    logger.info("Creating archivedBackup: " + scheduledRestore.getArchiveName());

                    if (null != archivedBackup) {
                        logger.info("Removing archivedBackup from DB:" + archivedBackup);
                        archivedBackupRepository.delete(ArchivedBackup.class, archivedBackup.getUuid(), param);
                    }
                }

                // Cleanup audit data 
                auditRepository.removeAll();

                // The lock and the session shutdown happen only when a Neo4j prefix is configured.
                // They come before the dispatch loop, so the store is closed before restoreNeo4j
                // swaps its directory.
                if (0 < JAVA_DB_ARCHIVE.length()) {
                    // Get a write lock before deleting the JAVA_DB and unzipping original
                    logger.info("Acquiring write lock for restore of neo4j");
                    Object lock = lockManager.acquireWriteLock(7200000L); // hold the lock for 2 hours

                    if (null == lock) {
                        String info = "Unable to obtain a lock for the restore. Aborting.";
                        logger.error(info);
                        logStatusMessage(info, JobHistoryStatus.FAILED);
                        return;
                    } else {
                        // After close, no later step in this run uses the graph session factory.
                        sessionFactory.close();
                        logger.info("Neo4j was shut-down as part of the restore. System will reboot shortly.");                      
                    }
                }

                String legacyBackup = null;
                int rc;
                // Prefixes are tested in a fixed order, so an entry matching two prefixes goes to
                // the first. Legacy archives are only recorded here and are restored after the
                // loop.
                for (File file : archivedFiles) {
                    if (null != file) {
                        if (JAVA_DB_ARCHIVE.length() > 0 && file.getName().startsWith(JAVA_DB_ARCHIVE))
                            restoreNeo4j(tempDir, file.getPath(), true);
                        else if (AUDIT_DB_ARCHIVE.length() > 0 && file.getName().startsWith(AUDIT_DB_ARCHIVE))
                            restoreAudit(tempDir, file.getPath());
                        else if (LEGACY_ARCHIVE.length() > 0 && file.getName().startsWith(LEGACY_ARCHIVE))
                            legacyBackup = file.getPath();
                        else if (MISC_ARCHIVE.length() > 0 && file.getName().startsWith(MISC_ARCHIVE))
                            restoreMiscFiles(file, true);
                        else if (OS_ARCHIVE.length() > 0 && file.getName().startsWith(OS_ARCHIVE))
                            restoreOSFiles(file, true);
                        else
                            logger.error("Unsupported file in archive:" + file.getName());
                    }
                }

                // Now the files have been restored. Invoke legacy restore since it overwrites the db
                logger.info("Starting legacy data restore.");
                if (null != legacyBackup) {
                    // rc is either -1 from a setup failure inside restoreLegacy or the exit code
                    // of the perl process. It is shown in the failure message.
                    rc = restoreLegacy(tempDir, legacyBackup, true);
                    if (0 != rc) {
                        logger.error("Restore failed, system may be in an inconsistent state");
                        String info = "Unable to perform restore:" + rc + ". Aborting.";
                        logger.error(info);
                        logStatusMessage(info, JobHistoryStatus.FAILED);
                        BackupManager.removeContainerDir(tempDir);
                        return;
                    }
                }

                long endTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
                // Elapsed milliseconds formatted by DateUtils for the completion log.
                String deltaTime = DateUtils.deltaTimeToString(endTimeMilliSec - startTimeMilliSec);
                logger.info("Restore completed: " + scheduledRestore.getArchiveName() + " in " + deltaTime);
            } else {
                String info = "Corrupted archive file:" + scheduledRestore.getArchiveName();
                logger.error("Aborting restore:" + info);
                logStatusMessage(info, JobHistoryStatus.FAILED);
                BackupManager.removeContainerDir(tempDir);
                return;
            }
        } catch (Exception ex) {
            BackupManager.removeContainerDir(tempDir);
            String info = "Unable to perform restore:" + ex.getMessage() + ". Aborting.";
            logger.error("Unable to perform restore", ex);
            logger.error(info);
            logStatusMessage(info, JobHistoryStatus.FAILED);
            return;
        }
        // Normal completion path: the temp dir with whatever extraction left behind is removed.
        BackupManager.removeContainerDir(tempDir);
        logger.info("Reached the end of restore.");
    }

    /**
     * Unpacks with "/" as the output dir, so entry paths are written relative to the filesystem
     * root. compress is passed through to the extractor. The result is always null; extracted
     * paths are only logged.
     */
    private String restoreMiscFiles(File archiveFile, boolean compress) {
        List<File> archivedFiles = extractArchive(archiveFile, "/", compress);
        for (File file : archivedFiles) {
            logger.debug("Extracted: " + file.getPath());
        }
        return null;
    }

    /**
     * Restoring the OS data is disabled. Calls in to this function are ignored.
     */
    private String restoreOSFiles(File archiveFile, boolean compress) {
        logger.info("Skipping OS data");
        return null;
    }

    // A hackish way to execute perl as root
    private int restoreLegacy(String workDir, String archiveName, boolean compressed) {
        // Moves the legacy tar into a new "BKP" temp dir as perl.tar and writes a restore.pl
        // there. The script runs LEGACY_RESTORE through sudo -E with that path and RESTORE_CONFIG.
        // The bundled perl then runs the script and this method waits for it. Returns -1 on any
        // setup or launch failure, otherwise the process exit code. workDir and compressed are not
        // read.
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
            // Moving the file takes it out of the work dir, so the later removeContainerDir does
            // not see it.
            java.nio.file.Files.move(Paths.get(archiveName), Paths.get(tempArchive), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            tempDir.delete();
            logger.error("Unable to move legacy backup to the temp dir");
            return -1;
        }

        File restoreScript = new File(tempLocation + File.separator + "restore.pl");
        // In the generated Perl, LEGACY_RESTORE sits inside double quotes and tempArchive inside
        // single quotes. Neither may contain its matching quote character.
        List<String> lines = Lists.newArrayList("#!/ngfw/usr/bin/perl",
                "use FlyLoader;",
                "my @cmd = (\"/usr/bin/sudo\",\"-E\",\"" + LEGACY_RESTORE + "\",'" + tempArchive + "', \"RESTORE_CONFIG\", 0, null);",
                "my $rval = system(@cmd);", "exit $rval;");
        try {
            Files.asCharSink(restoreScript, Charsets.UTF_8).writeLines(lines);
        } catch (IOException e) {
            tempDir.delete();
            logger.error("Unable to create restore.pl");
            return -1;
        }

        restoreScript.setExecutable(true);
        try {
            // The command is split on single spaces, so the script path must contain none.
            String cmd = "/ngfw/usr/bin/perl -f " + restoreScript.getAbsolutePath();
            logger.debug("Executing cmd:" + cmd);
            // Output and error are merged and passed to this JVM's own output rather than read
            // here.
            Process p = new ProcessBuilder(cmd.split(" ")).redirectErrorStream(true)
                    .redirectOutput(Redirect.INHERIT).start();
            // waitFor blocks with no timeout until the script exits.
            int rc = p.waitFor();
            if (0 != rc)
                logger.error("Legacy restore failed:" + rc);
            return rc;
        } catch (IOException | InterruptedException e) {
            logger.error("Legacy restore failed:" + e.getMessage());
            tempDir.delete();
            return -1;
        }
    }

    /**
     * When compressed, decompresses into workDir/JAVA_DB_ARCHIVE and deletes the source. It then
     * starts mysqldump in workDir with that file as standard input and output appended to a file
     * named log. Returns -1 only when starting or waiting fails; a nonzero exit code is logged as
     * a failure.
     */
    private int restoreMySql(String workDir, String archiveName, boolean compressed) {
        String mySqlFileName;
        if (compressed) {
            mySqlFileName = workDir + File.separator + JAVA_DB_ARCHIVE;
            File compressedFile = new File(archiveName);
            File decompressedFile = new File(mySqlFileName);
            BackupRestoreUtils.decompressFile(compressedFile, decompressedFile);
            compressedFile.delete();
        } else
            mySqlFileName = archiveName;

        logger.info("Restoring MySql DB");
        // Restore MySQL DB
        String MYSQLDUMP = "/ngfw/usr/bin/mysqldump";

        ProcessBuilder pb = null;
        pb = new ProcessBuilder(MYSQLDUMP, "--host=localhost", "--user=barnyard", "--password=<PASSWORD>", "sfsnort");
        pb.directory(new File(workDir));
        File log = new File("log");
        pb.redirectErrorStream(true);
        pb.redirectOutput(Redirect.appendTo(log));
        pb.redirectInput(new File(mySqlFileName));

        String lineRead = "";
        try {
            Process p = pb.start();
            // Read the output of the process
            try (InputStreamReader isr = new InputStreamReader(p.getInputStream());
                    BufferedReader br = new BufferedReader(isr)) {
                // Drains the process output until end of stream before waitFor is called.
                while ((lineRead = br.readLine()) != null) {
                }
            }

            int rc = p.waitFor();
            if (0 == rc)
                logger.debug("MySql restore completed:" + workDir + File.separator + archiveName + " rc:" + rc);
            else
                logger.error("MySql restore failed:" + rc);

        } catch (IOException | InterruptedException ie) {
            logger.error("Unable to restore MySql DB:" + ie.getMessage());
            logger.error("Warning! The MySql DB is potentially corrupted!");
            return -1;
        }
        return 0;
    }

    /**
     * Decompresses the Neo4j tar if needed, extracts it, finds the entry named exactly "Neo4j" and
     * makes it the new dbLocation. Returns 0 on success. Returns -1 when no such directory is
     * found, when leftovers block the fallback copy, or when that copy fails.
     */
    private int restoreNeo4j(String workDir, String archiveName, boolean compressed) {
        logger.info("Restoring Neo4j DB:" + archiveName);
        File neo4jArchive;
        if (compressed) {
            File compressedFile = new File(archiveName);
            // The decompressed tar goes to workDir/JAVA_DB_ARCHIVE.tar and the compressed source
            // is deleted.
            File decompressedFile = new File(workDir + File.separator + JAVA_DB_ARCHIVE + ".tar");
            BackupRestoreUtils.decompressFile(compressedFile, decompressedFile);
            compressedFile.delete();
            neo4jArchive = decompressedFile;
        } else
            neo4jArchive = new File(archiveName);

        String restoredDBDir = null;
        // The canonical path of the found directory is kept for the move. An IOException on one
        // entry is logged and the search goes on with the next.
        List<File> archivedFiles = extractArchive(neo4jArchive, workDir, false);
        if (null != archivedFiles) {
            for (File file : archivedFiles) {
                try {
                    if ("Neo4j".equals(file.getName())) {
                        // Found the directory form the backup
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
            // Overwrite the DB
            // Try to overwrite the DB 3 times, separated by 1 second sleep, on failure. 
            // restart will cleanup the rest
            for (int i = 0; i < 3; i++) {
                try {
                    if (i > 0) 
                        Thread.sleep(1000);
                    logger.info("Deleting original DB:" + dbLocation + " attempt " + i);
                    FileUtils.deleteDirectory(new File(dbLocation));
                    FileUtils.moveDirectory(new File(restoredDBDir), new File(dbLocation));                   
                    deleteMoveFailed = false; // delete and move didn't fail
                    break;
                } catch (IOException ex) {
                    logger.error("Unable to delete/recreate DB:" + dbLocation + " " + ex.getMessage(), ex);
                } catch (InterruptedException ex) {
                    // do nothing. should never reach here
                }
            }
            // if deleting and moving the DB fails - copy the DB over and delete the temp DB
            if (deleteMoveFailed) {

                // first, check if copying to destination will work
                // check if anything is in the db folder that shouldn't be there
                Collection<File> filesLeft = FileUtils.listFiles(new File(dbLocation), null, true);
                for (File fileLeft : filesLeft) {
                    String filename = fileLeft.getName();
                    if (filename.equals("logs") && fileLeft.isDirectory()) {
                        logger.debug("found debug folder at " + fileLeft.getAbsolutePath());
                        continue;
                    }
                    if (filename.equals("debug.log")) {
                        logger.debug("found debug log at " + fileLeft.getAbsolutePath());
                        continue;
                    }

                    // anything else found inside that folder, error
                    logger.error("deletion of DB failed, found file " + fileLeft.getAbsolutePath());
                    return -1;
                }

                // then copy and delete the temp DB
                try {
                    // The restored directory is copied over and then removed. If either step
                    // throws, the method returns -1 and the decompressed tar is kept.
                    FileUtils.copyDirectory(new File(restoredDBDir), new File(dbLocation));
                    FileUtils.deleteDirectory(new File(restoredDBDir));
                } catch (IOException e) {
                    logger.error("copy+delete attempt failed");
                    return -1;
                }

            }

            // Done with restore, clean up the decompressed file
            FileUtil.safeDelete(neo4jArchive);
        } else {
            logger.error("Unable to locate Neo4j Backup dir");
            return -1;
        }
        // End restoreNeo4j
        return 0;
    }

    /**
     * Decompresses into workDir/AUDIT_DB_ARCHIVE.tar, extracts it and finds the entry named
     * exactly "Audit". Files from it are moved into AUDIT_EVENTS_LOCATION/restored_audit_log.
     * Returns -1 on a missing directory, a failed listing, a failed setup of the target directory
     * or an IOException; otherwise 0.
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
                        // Found the directory form the backup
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
            // Example: with AUDIT_EVENTS_FILE_NAME "events", "events_restored_1" is taken and
            // "events_1" is left.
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
            // create the 'restored_audit_log' folder, or clear/replace whatever is already there
            if (!destinationDir.mkdir()) {
                if (!destinationDir.isDirectory()) {
                    if (!destinationDir.delete()) {
                        logger.error("Couldn't remove 'restored_audit_log' directory");
                        return -1;
                    }
                    destinationDir.mkdir();
                } else {
                    File[] existingRestoredLogs = destinationDir.listFiles();
                    if (existingRestoredLogs != null && existingRestoredLogs.length > 0) {
                        // delete anything already in the restored_audit_log directory if exists
                        for (File file : existingRestoredLogs) {
                            file.delete();
                        }
                    }
                }
            }
            // Each matching file is moved by name into the destination directory.
            for (File source : logFile) {
                File destination = new File(destinationDir, source.getName());
                Files.move(source, destination);
            }
        } catch (IOException ex) {
            logger.error("Unable to obtain Audit logs: " + ex.getMessage());
            return -1;

        }
        // Done with restore, clean up the decompressed file
        FileUtil.safeDelete(decompressedFile);
        // End restoreAudit
        return 0;
    }

    private static final Pattern relPattern =
            Pattern.compile("create _([\\d]+)-\\[:`([\\w]+)`\\]->_([\\d]+)");

    /**
     * A null filter extracts every entry. Callers in execute and the restore helpers treat a null
     * result as failure.
     */
    private List<File> extractArchive(File archiveFile, String outputDir, boolean compressed) {
        return NGFWFileUtils.extractTarArchive(archiveFile, outputDir, compressed, null/* extract all files*/);
    }

    /**
     *
     * @param archiveFile
     * @param outputDir
     * @return List of restored files
     * <p>
     * This method extract two files from the root-directory of the scheduledRestore archive.
     * They are:
     * - the bin file that contains the encrypted tar of backed up data.
     * - the manifest file that contains meta data of the archive.
     * <p>
     * Note that the method is much different than others in this file, that is it only copies
     * the needed files from the source archive to the temporary working directory.
     * <p>
     * Selecting and extracting of other files from the archive happens
     * later when this method is completed and working env is ready to extract the
     * actual backup files/data.
     */
    private List<File> extractRootArchive(File archiveFile, String outputDir) {

        List<File> allFiles = new ArrayList<>(2);

        // Names must start with 14 digits whose first is non-zero, then ".NGFW_backup.", then a
        // segment beginning with a letter, digit or underscore and continuing with those or "+"
        // and "-", then the extension. The tar is scanned twice, once per pattern, manifest first.
        String pattern = "[1-9][0-9]{13}\\.NGFW_backup\\.[a-zA-Z0-9_][a-zA-Z0-9_+-]*\\.manifest";
        allFiles.addAll(BackupRestoreUtils.extractTarArchive(archiveFile, outputDir,
                false/* not compressed */, pattern/* extract matching files only */));

        pattern = "[1-9][0-9]{13}\\.NGFW_backup\\.[a-zA-Z0-9_][a-zA-Z0-9_+-]*\\.bin";
        allFiles.addAll(BackupRestoreUtils.extractTarArchive(archiveFile, outputDir,
                false/* not compressed */, pattern/* extract matching files only */));

        return allFiles;
    }

    /**
     * Builds ".RES" under backupDir. delete removes only a file or an empty directory, so a
     * non-empty leftover .RES stays and is reused; the mkdir result is ignored. Returns the
     * canonical path, or null only when resolving it throws.
     */
    private String prepareContainerDir(String backupDir) {
        try {
            File tempDir = new File(backupDir + File.separator + ".RES");
            tempDir.delete();
            tempDir.mkdir();
            logger.debug("Temporary restore dir:" + tempDir.getCanonicalPath());
            return tempDir.getCanonicalPath();
        } catch (IOException ie) {
            return null;
        }
    }

    /**
     * Static check callable without a restore job. It returns VAL.deployPackageNotFound when the
     * fixed sqlite deploy file is absent and an empty list otherwise; the archive itself is not
     * examined.
     */
    public static final List<MessageData> validateRestorePrerequisite() {
        List<MessageData> msgList = new ArrayList<MessageData>();
        String deployPackageDir = "/ngfw/var/cisco/deploy/deploy_init_sqlite.db";
        File myFile = new File(deployPackageDir);
        if (myFile.exists() == false) {
            msgList.add(new MessageData("VAL.deployPackageNotFound"));
        }
        return msgList;
    }
}
