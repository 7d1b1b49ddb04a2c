/*
 * Manages on-disk backup archives and keeps the database's ArchivedBackup records in step with
 * them. Archives are built as tar or gzip-compressed tar files, and each has a properties-format
 * manifest that records the device, software and schema details at backup time.
 * populateArchivedBackups and syncDiskFileToDB reconcile the two sides: they delete records whose
 * .tar file is gone and re-create records from manifests that have none. purgeOldestFile trims
 * each backup location to the configured count and then runs the same sync. Repository reads and
 * writes run in explicit transactions on the injected transaction manager, and each catch block
 * rolls back and rethrows.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.backuprestore;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SerialNumberRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.models.ArchivedBackup;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.enums.BackupLocation;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.security.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.validation.constraints.NotNull;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Utilities for Backup & Restore processes
 *
 */
@Component
public class BackupRestoreUtils {

    /**
     * Property keys used both when writing a manifest in setBackupManifestFileContents and when
     * reading one back in manifestToEntity.
     */
    public static final String UUID     = "uuid";
    public static final String NAME     = "name";
    public static final String ARCHIVE_NAME = "archiveName";
    public static final String TYPE     = "type";
    public static final String USER     = "user";
    public static final String START_DATE = "startDate";
    public static final String FILE_SIZE = "fileSize";
    public static final String CHECKSUM = "checksum";
    public static final String MODEL    = "model";
    public static final String SOFTWARE_VERSION = "swVersion";
    public static final String VDB_VERSION = "vdbVersion";
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String MODEL_NUMBER = "modelNumber";
    public static final String MODEL_ID = "modelId";
    public static final String DESCRIPTION = "description";
    public static final String BUILD_VERSION = "buildVersion";
    public static final String SCHEMA_VERSION = "schemaVersion";
    /**
     * Placeholder written into the manifest for any device or database value that could not be
     * read.
     */
    public static final String NA        = "N/A";


    private static final Logger LOGGER = LoggerFactory.getLogger(BackupRestoreUtils.class);

    private static final long TIMEOUT = 1000L;

    /**
     * Kept as text and parsed with Integer.parseInt on every purgeOldestFile call, so a
     * non-numeric setting fails there with NumberFormatException rather than at startup.
     */
    private String maxBackupFileCount;
    private ManagementEntityRepository managementEntityRepository;
    private SystemInformationRepository systemInformationRepository;
    private SerialNumberRepository serialNumberRepository;
    private PlatformTransactionManager txManager;
    private EntityRepository entityRepository;

    /**
     * Spring injects all collaborators, and maxBackupFileCount comes from the backupFiles.count
     * property.
     */
    @Autowired
    public BackupRestoreUtils(@Value("${backupFiles.count}") String maxBackupFileCount,
                              ManagementEntityRepository managementEntityRepository,
                              SystemInformationRepository systemInformationRepository,
                              SerialNumberRepository serialNumberRepository,
                              PlatformTransactionManager txManager,
                              EntityRepository entityRepository) {
        this.maxBackupFileCount = maxBackupFileCount;
        this.managementEntityRepository = managementEntityRepository;
        this.systemInformationRepository = systemInformationRepository;
        this.serialNumberRepository = serialNumberRepository;
        this.txManager = txManager;
        this.entityRepository = entityRepository;
    }

    /**
     * Extracts archives from file archive node
     *
     * @param archiveFile
     * @param outputDir
     * @param compressed
     * @param pattern
     * @return
     */
    public static final List<File> extractTarArchive(File archiveFile, String outputDir, boolean compressed, String pattern) {
        // Delegates unchanged to NGFWFileUtils and returns its result.
        return NGFWFileUtils.extractTarArchive(archiveFile, outputDir, compressed, pattern);
    }

    /**
     * Checks if database was restored from backup
     */
    public static final BackupStateType isDatabaseRestoredFromBackup(ManagementEntityRepository repo) {
        // DatabaseInfo is a single record looked up by a fixed UUID; when the lookup returns null,
        // the state is reported as NONE.
        DatabaseInfo dbInfo = repo.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", new RepositoryParam<>());
        if (null != dbInfo) {
            return dbInfo.getRestoredFromBackup();
        }
        return BackupStateType.NONE;
    }

    /**
     * Collapses the stored state to a boolean that is true only for BACKUP_RESTORED or
     * BACKUP_RESTORED_NEW; NONE, BACKUP_NEW and any other value give false.
     */
    public boolean isDatabaseRestoredFromBackup() {
        BackupStateType isDbRestored;
        try {
            isDbRestored = isDatabaseRestoredFromBackup(managementEntityRepository);
        } finally {
        }
        return isDbRestored == BackupStateType.BACKUP_RESTORED ||
            isDbRestored == BackupStateType.BACKUP_RESTORED_NEW;
    }

    /**
     * Writes database is restored from backup state
     */
    public static final BackupStateType setDatabaseRestoredFromBackup(BackupStateType restoredFromBackup, ManagementEntityRepository repo) {
        // The same fixed DatabaseInfo UUID is read here with an empty user name, and the record is
        // then updated in place.
        DatabaseInfo dbInfo = repo.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", new RepositoryParam<>().userName(""));
        if (null != dbInfo) {
            BackupStateType wasRestoredFromBackup = dbInfo.getRestoredFromBackup();
            /*
             * If a new backup is being made and restored backup state is present then designate state as BACKUP_RESTORED_NEW
             */
            if (restoredFromBackup == BackupStateType.BACKUP_NEW && (wasRestoredFromBackup == BackupStateType.BACKUP_RESTORED
                    || wasRestoredFromBackup == BackupStateType.BACKUP_RESTORED_NEW)) {
                // Example: the stored state is BACKUP_RESTORED and the caller passes BACKUP_NEW,
                // so BACKUP_RESTORED_NEW is written and the restored marker survives the new
                // backup.
                restoredFromBackup =  BackupStateType.BACKUP_RESTORED_NEW;
            }
            dbInfo.setRestoredFromBackup(restoredFromBackup);
            repo.update(DatabaseInfo.class, dbInfo, new RepositoryParam<>());
            // Returns the state held before the update, so the caller can tell what it replaced;
            // NONE also covers the case where no DatabaseInfo record exists.
            return wasRestoredFromBackup;
        }
        return BackupStateType.NONE;
    }

    /**
     * Checks if specific backup files exists
     *
     * @param backupLocation
     * @param archiveName
     */
    public static final boolean backupArchiveExists(String backupLocation, String archiveName) {
        // Presence is judged only by a readable <archiveName>.manifest in the location; the .tar
        // file itself is not checked.
        String fileName = backupLocation + File.separator + archiveName + ".manifest";
        File file = new File(fileName);
        if ((file.exists()) && (file.canRead())) {
            return true;
        }
        LOGGER.debug("Unable to find:" + fileName);
        return false;
    }

    /**
     * Create TAR archive
     *
     * @param archiveFilePath
     * @param archiveFileName
     * @param filesToArchive
     * @param filesToExclude
     * @param compressed
     * @param skipInitialPath
     * @return
     */
    public static final String createTarArchive(String archiveFilePath, String archiveFileName,
        List<String> filesToArchive, List<String> filesToExclude, boolean compressed, boolean skipInitialPath) {
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        GzipCompressorOutputStream gzipCompressorOutputStream = null;
        TarArchiveOutputStream tarArchiveOutputStream = null;
        // The extension follows the compressed flag, so the returned path ends in .tgz or .tar.
        String extension = (true == compressed) ? ".tgz" : ".tar";
        // An existing file at this path is overwritten, because the stream below opens with append
        // set to false.
        String fileName = archiveFilePath + File.separator + archiveFileName + extension;
        File archiveFile = new File(fileName);

        try {
            fileOutputStream = new FileOutputStream(archiveFile, false);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            if (compressed) {
                gzipCompressorOutputStream = new GzipCompressorOutputStream(bufferedOutputStream);
                tarArchiveOutputStream = new TarArchiveOutputStream(gzipCompressorOutputStream);
            } else {
                tarArchiveOutputStream = new TarArchiveOutputStream(bufferedOutputStream);
            }

            // GNU long-name mode lets entry names longer than the plain tar limit of 100
            // characters be stored instead of failing.
            tarArchiveOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);

            for (String file : filesToArchive) {
                // Keeps each file's parent directories in the entry name. Example:
                // "/var/data/db.sql" gives start 1 and lastIndexOf('/') 9, so the base is
                // "var/data/" and the entry is "var/data/db.sql".
                if (false == skipInitialPath) {
                    int start = 0;
                    if (file.startsWith("/")) {
                        start = 1;
                    }
                    String path = file.substring(start, file.lastIndexOf('/') + 1);
                    addToTar(tarArchiveOutputStream, file, path, filesToExclude);
                } else {
                    // With skipInitialPath set, each listed path is stored at the archive root
                    // under its bare name, e.g. "db.sql".
                    addToTar(tarArchiveOutputStream, file, "", filesToExclude);
                }
            }
            LOGGER.debug("Archive completed:" + archiveFile.getAbsolutePath());

        } catch (IOException ex) {
            LOGGER.error("Unable to prepare archive:" + ex.getMessage());
            LOGGER.error(":", ex);
            // Any I/O failure while writing leaves a partial file on disk and returns null, so
            // callers must check for null before using the path.
            return null;
        } finally {
            try {
                if (null != tarArchiveOutputStream) {
                    // Closing the tar stream also closes the gzip, buffered and file streams
                    // beneath it, and writes the tar trailer and gzip footer. Without this close
                    // the archive is truncated. A failure to close is logged and null is returned.
                    tarArchiveOutputStream.close();
                }
            } catch (IOException ex) {
                LOGGER.error("Unable to close archive:" + ex.getMessage());
                // A failed close also makes the method return null, because the trailer may not
                // have been written.
                fileName = null;
            }
        }
        // On success this is the full path of the archive, built from archiveFilePath,
        // archiveFileName and the extension.
        return fileName;
    }

    private static final void addToTar(TarArchiveOutputStream tarArchiveOutputStream, String path,
        String base, List<String> filesToExclude)
        throws IOException {

        File file = new File(path);

        // Unreadable paths are logged and skipped rather than failing the archive; the same check
        // applies to every child during recursion.
        if (file.canRead()) {
            String fname = file.getName();

            /*
             * Check if this file is required to be excluded
             */
            if (null != filesToExclude) {
                // Each exclusion is a regex that must match the whole base name (String.matches),
                // not the path. Example: ".*\\.log" skips "app.log" but not "app.log.1". An
                // excluded directory is skipped along with everything under it.
                for (String exclusionRegex : filesToExclude) {
                    if (fname.matches(exclusionRegex)) {
                        return;
                    }
                }
            }
            // base is either empty or ends with "/", so plain concatenation builds the entry path.
            String entryName = base + fname;

            // The entry takes its size, mode and modification time from the File, so the byte
            // count copied below must equal the file's length when the entry is created.
            TarArchiveEntry tarEntry = new TarArchiveEntry(file, entryName);
            tarArchiveOutputStream.putArchiveEntry(tarEntry);

            // A file's bytes go between putArchiveEntry and closeArchiveEntry; a directory gets an
            // empty entry that is closed at once.
            if (file.isFile()) {
                /*
                 * Add file to archive
                 */
                try (FileInputStream in = new FileInputStream(file)) {
                    IOUtils.copy(in, tarArchiveOutputStream);
                    tarArchiveOutputStream.closeArchiveEntry();
                }
            } else {
                /*
                 * Recurse into the directory's children
                 */
                tarArchiveOutputStream.closeArchiveEntry();

                // listFiles returns null when the directory cannot be listed, and then the
                // directory entry is kept without children.
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        // Children are nested under this entry's name plus "/", so "var/data"
                        // yields entries like "var/data/db.sql".
                        addToTar(tarArchiveOutputStream, child.getAbsolutePath(), entryName + "/", filesToExclude);
                    }
                }
            }
        } else {
            // Logs the path and continues, so the archive is still produced without this entry.
            LOGGER.error("Unable to add file to tar:" + path.toString() + ". file cannot be read.");
        }
    }

    /**
     * Decompress one file
     *
     * @param inFile
     * @param outFile
     * @return original file size, or -1 if unsuccessful
     */
    public static final long decompressFile(File inFile, File outFile) {

        // The try-with-resources closes all three streams whether the copy succeeds or fails.
        try (FileOutputStream fout = new FileOutputStream(outFile);
             InputStream input = new FileInputStream(inFile);
             GzipCompressorInputStream gzip = new GzipCompressorInputStream(input)) {
            byte[] buffer = new byte[1024];
            int len = 0;
            long size = 0L;

            // Copies until read returns -1 at the end of the gzip data; size counts the
            // decompressed bytes written to outFile.
            while (0 < (len = gzip.read(buffer))) {
                fout.write(buffer, 0, len);
                size += (long) len;
            }
            // The result is the uncompressed length of the data.
            return size;
        } catch (IOException ie) {
            LOGGER.error("Unable to decompress file:" + ie.getMessage());
        }
        // -1 signals failure, because a successful run returns a count of at least zero.
        return -1;
    }

    /**
     * Compress one file
     *
     * @param inFile
     * @param outFile
     * @return original file size, or -1 if unsuccessful
     */
    public static final long compressFile(File inFile, File outFile) {

        try (FileInputStream input = new FileInputStream(inFile);
            OutputStream output = new BufferedOutputStream(new FileOutputStream(outFile));
            GzipCompressorOutputStream gzip = new GzipCompressorOutputStream(output)) {
            int len;
            byte[] buffer = new byte[1024];
            long size = 0L;

            // Stops only when read returns -1; a 0 return can only come from an empty buffer,
            // which this 1024-byte buffer never is.
            while (0 <= (len = input.read(buffer))) {
                gzip.write(buffer, 0, len);
                size += (long) len;
            }
            // Returns the number of input bytes read, i.e. the uncompressed size, not the size of
            // the .gz output.
            return size;
        } catch (IOException ie) {
            LOGGER.error("Unable to compress file:" + ie.getMessage());
        }
        return -1;
    }

    /**
     * Read manifest file into ArchivedBackup object
     *
     * @param manifest
     * @return
     */
    public static final ArchivedBackup manifestToEntity(File manifest) {
        // Reads the manifest as a java.util.Properties file, and each key that is present is
        // copied onto a new ArchivedBackup.
        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(manifest)) {
            properties.load(input);
            ArchivedBackup archivedBackup = new ArchivedBackup();
            String value;
            // Absent keys are skipped, so the entity keeps its default for that field.
            if (null != (value = properties.getProperty(UUID))) {
                archivedBackup.setUuid(value);
            }
            if (null != (value = properties.getProperty(NAME))) {
                archivedBackup.setName(value);
            }
            if (null != (value = properties.getProperty(ARCHIVE_NAME))) {
                archivedBackup.setArchiveName(value);
            }
            if (null != (value = properties.getProperty(USER))) {
                archivedBackup.setUser(value);
            }
            if (null != (value = properties.getProperty(START_DATE))) {
                archivedBackup.setStartDate(value);
            }
            if (null != (value = properties.getProperty(MODEL))) {
                archivedBackup.setModel(value);
            }
            if (null != (value = properties.getProperty(SOFTWARE_VERSION))) {
                archivedBackup.setSoftwareVersion(value);
            }
            if (null != (value = properties.getProperty(VDB_VERSION))) {
                archivedBackup.setVdbVersion(value);
            }
            if (null != (value = properties.getProperty(SERIAL_NUMBER))) {
                archivedBackup.setSerialNumber(value);
            }
            if (null != (value = properties.getProperty(MODEL_NUMBER))) {
                archivedBackup.setModelNumber(value);
            }
            if (null != (value = properties.getProperty(MODEL_ID))) {
                archivedBackup.setModelId(value);
            }
            if (null != (value = properties.getProperty(BUILD_VERSION))) {
                archivedBackup.setBuildVersion(value);
            }
            if (null != (value = properties.getProperty(SCHEMA_VERSION))) {
                archivedBackup.setSchemaVersion(value);
            }
            // A non-numeric fileSize throws NumberFormatException, which is an
            // IllegalArgumentException, so the whole read ends in null.
            if (null != (value = properties.getProperty(FILE_SIZE))) {
                archivedBackup.setFileSize(Long.parseLong(value));
            } else {
                // A missing fileSize is only logged, and the entity is still returned.
                LOGGER.error("Corrupted Manifest file:" + manifest.getName());
            }
            if (null != (value = properties.getProperty(TYPE))) {
                // The type is upper-cased and trimmed before the enum lookup. Example: "scheduled
                // " becomes "SCHEDULED". A name with no matching constant throws
                // IllegalArgumentException and ends in null.
                archivedBackup.setOriginalScheduleType(JobExecutionType.valueOf(value.toUpperCase().trim()));
            }
            if (null != (value = properties.getProperty(DESCRIPTION))) {
                archivedBackup.setDescription(value);
            }
            // Every entity built from a manifest gets version "1".
            archivedBackup.setVersion("1");
            return archivedBackup;
        } catch (IOException | NullPointerException | IllegalArgumentException ex) {
            LOGGER.error("Unable to read manifest file:" + ex.getMessage());
        }
        return null;
    }

    /**
     * Runs three phases in separate transactions: a read-only load of all records, deletion of
     * records without a .tar file, and one transaction per location to create records from
     * manifests that are not yet known.
     */
    public final void populateArchivedBackups() {

        RepositoryParam<?> param = new RepositoryParam<>();

        /*
         * Load all archived backups known to the database
         */
        EntityList<ArchivedBackup> entityList = null;
        // The load runs read-only; entityList is used after the commit, outside any transaction.
        DefaultTransactionDefinition defaultTransactionDefinition = new DefaultTransactionDefinition();
        defaultTransactionDefinition.setReadOnly(true);
        TransactionStatus txStatus = txManager.getTransaction(defaultTransactionDefinition);
        try {
            entityList = managementEntityRepository.getAll(ArchivedBackup.class, ConfigurationEntityRepository.NO_SORT,
                -1L, -1L, param);
            txManager.commit(txStatus);
        } catch (Exception ex) {
            txManager.rollback(txStatus);
            throw ex;
        }
        ArrayList<ArchivedBackup> list = new ArrayList<>();
        // archiveMap is keyed by archive name and holds only records whose .tar file exists; phase
        // three uses it to avoid creating duplicates.
        HashMap<String, ArchivedBackup> archiveMap = new HashMap<>((int) entityList.getCount());

        defaultTransactionDefinition = new DefaultTransactionDefinition();
        txStatus = txManager.getTransaction(defaultTransactionDefinition);
        try {
            for (ArchivedBackup entity : entityList.getEntities()) {
                // The file checked is <location label>/<uuid>.tar, while the map key is the
                // archive name; the two match only if each record's UUID equals its archive name,
                // as setBackupManifestFileContents writes them.
                File file = entityToArchive(entity.getBackupLocation().getLabel(), entity);
                if ((null != file) && (file.exists())) {
                    // Kept records are not written back; only missing ones are deleted within this
                    // transaction.
                    archiveMap.put(entity.getArchiveName(), entity);
                } else {
                    LOGGER.debug("Removing obsoleted archive:" + entity.getArchiveName());
                    managementEntityRepository.delete(ArchivedBackup.class, entity.getUuid(), param);
                }
            }
            txManager.commit(txStatus);
        } catch (Exception ex) {
            LOGGER.error("Unable to delete the old archives:" + ex.getMessage());
            txManager.rollback(txStatus);
            throw ex;
        }
        /*
        * Check for any manifest files in the backup location that does not match an existing archive file in the database
        */
        list.clear();
        // Every BackupLocation value is scanned, and its label is used as a directory path.
        BackupLocation[] locations = BackupLocation.values();
        HashMap<BackupLocation, List<File>> manifestInfoMap = new HashMap<>();
        for (BackupLocation location : locations) {
            File backupDir = new File(location.getLabel());
            List<File> backupList = null;
            // Locations whose directory cannot be listed get no map entry, so they are skipped in
            // phase three.
            if (backupDir.listFiles() != null){
                backupList = new ArrayList<>(Arrays.asList(backupDir.listFiles(
                    new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".manifest");
                        }
                    })));
                manifestInfoMap.put(location, backupList);
            }
        }

        // Each location with at least one manifest gets its own transaction, so a failure rolls
        // back only that location's inserts before the exception is rethrown.
        for (Map.Entry<BackupLocation, List<File>> manifestEntry : manifestInfoMap.entrySet()) {
            BackupLocation backupLocation = manifestEntry.getKey();
            List<File> manifestFiles  = manifestEntry.getValue();
            if (null != manifestFiles && 0 < manifestFiles.size()) {
                defaultTransactionDefinition = new DefaultTransactionDefinition();
                txStatus = txManager.getTransaction(defaultTransactionDefinition);
                try {
                    for (File manifest : manifestFiles) {
                        /*
                        * Check it manifest was previously recovered
                        */
                        ArchivedBackup archivedBackup = manifestToEntity(manifest);
                        if (null != archivedBackup) {
                            archivedBackup.setBackupLocation(backupLocation);
                            // Example: a manifest with archiveName "X" creates a record only when
                            // "X" was not kept in phase two; manifests that fail to parse are
                            // skipped.
                            if (!(archiveMap.containsKey(archivedBackup.getArchiveName()))) {
                                LOGGER.debug("Recovered Info from Manifest:"
                                    + archivedBackup.getUuid()
                                    + " (" + archivedBackup.getFileSize() + ")");
                                // The location comes from the directory where the manifest was
                                // found, not from the manifest, so the new record points to that
                                // directory.
                                managementEntityRepository.create(ArchivedBackup.class, archivedBackup, null);
                            }
                        }
                    }
                    txManager.commit(txStatus);
                } catch (Exception ex) {
                    LOGGER.error("Unable to recover manifest:" + ex.getMessage());
                    txManager.rollback(txStatus);
                    throw ex;
                }
            }
        }
    }

    /**
     * Get file archive path from archive entity
     *
     * @param archiveFilePath
     * @param entity
     * @return
     */
    public static final File entityToArchive(String archiveFilePath, ArchivedBackup entity) {
        // The archive path is derived from the entity's UUID with a .tar suffix, not from its
        // archive name; the result is never null.
        String fileName = archiveFilePath + File.separator + entity.getUuid()
            + ".tar";
        File file = new File(fileName);
        return file;
    }

    /**
     * Get manifest file path from archive entity
     *
     * @param archiveFilePath
     * @param entity
     * @return
     */
    public static final File entityToManifest(String archiveFilePath, ArchivedBackup entity) {
        // Same rule as entityToArchive, using the .manifest suffix.
        String fileName = archiveFilePath + File.separator + entity.getUuid()
            + ".manifest";
        File file = new File(fileName);
        return file;
    }

    /**
     * Removes all archives information from the DB if an archive file has been removed
     * externally from the file system
     *
     * param<T>
     * @param entityClass
     * @param sortBy
     * @param skip
     * @param limit
     * @param repositoryParam
     * @return Filtered EntityList object
     */
    public <T extends ManagementEntity> EntityList<T> syncDiskFileToDB(
        @NotNull Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit,
        @NotNull RepositoryParam<?> repositoryParam) {

        /*
         * Keep only the entries whose archive file still exists on disk
         */
        DefaultTransactionDefinition defaultTransactionDefinition = new DefaultTransactionDefinition();
        // The read and any deletes share one transaction, so a failed delete rolls back the
        // earlier ones as well.
        TransactionStatus txStatus = txManager.getTransaction(defaultTransactionDefinition);
        try {
            EntityList<T> entityList = managementEntityRepository.getAll(entityClass, sortBy,
                skip, limit, repositoryParam);
            ArrayList<T> list = new ArrayList<>();
            for (T entity : entityList.getEntities()) {
                // Each entity is cast to ArchivedBackup, so entityClass must be ArchivedBackup or
                // a subtype; any other type throws ClassCastException, which triggers rollback and
                // rethrow.
                File file = entityToArchive(((ArchivedBackup) entity).getBackupLocation().getLabel(), (ArchivedBackup) entity);
                if ((null != file) && (file.exists())) {
                    list.add(entity);
                } else {
                    LOGGER.debug("Removing obsoleted archive:" + ((ArchivedBackup) entity).getArchiveName());
                    managementEntityRepository.delete(ArchivedBackup.class, entity.getUuid(), repositoryParam);
                }
            }
            // Commits before the list is adjusted in memory; the returned EntityList is not
            // re-read from the database.
            txManager.commit(txStatus);
            // The count becomes the number of surviving records on this page, not a total across
            // skip and limit.
            entityList.setCount(list.size());
            entityList.setEntities(list);
            return entityList;
        } catch (Exception ex) {
            LOGGER.error("Error removing nodes from db" + ex.getMessage());
            txManager.rollback(txStatus);
            throw ex;
        }
    }

    /**
     * Orders files newest first by last-modified time, so the oldest file sorts to the end of the
     * array.
     */
    class FileComparator implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            // Returns 1 when o1 is older, which moves o1 later in the sort.
            return o1.lastModified() < o2.lastModified() ? 1 : -1;
        }
    }

    /**
     * function to delete oldest archived backup archive file and its manifest
     * when the num of archived backup archive files reach the configured limit on
     * backup locations
     */
    public void purgeOldestFile() {

        // Each backup location is trimmed on its own, and a directory that cannot be listed is
        // skipped.
        BackupLocation[] locations = BackupLocation.values();
        for (BackupLocation location : locations) {
            String backupLocation = location.getLabel();
            File backupDirFile = new File(backupLocation);
            /*
             * filter only tar files so it does not count manifest files
             */
            FilenameFilter filenameFiler = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.endsWith(".tar"))
                        return true;
                    else
                        return false;
                }
            };
            // Only .tar files are counted, so manifests do not count toward the limit.
            File[] archivedFiles = backupDirFile.listFiles(filenameFiler);
            int maxFileAllowed = Integer.parseInt(maxBackupFileCount);

            // Triggers once the count reaches the limit, i.e. length >= max. Example: with a limit
            // of 5 and 5 archives, one is removed, leaving room for the new backup.
            if (archivedFiles != null && archivedFiles.length > maxFileAllowed - 1) {
                // At most one archive per location is removed per call, even if the count is well
                // above the limit.
                Arrays.sort(archivedFiles, new FileComparator());

                String filename = archivedFiles[archivedFiles.length - 1].getName();
                // The manifest shares the archive's base name. Example: "abc.tar" maps to
                // "abc.manifest".
                String manifestName = filename.substring(0,filename.length()-".tar".length())
                    + ".manifest";
                File manifestFile = new File(backupLocation + File.separator + manifestName);
                if (manifestFile.exists()) {
                    // The manifest is removed before the archive, and only if it exists.
                    FileUtil.safeDelete(manifestFile);
                }
                archivedFiles[archivedFiles.length - 1].delete();
            }
        }
        // Afterwards the database is synced, so records for archives deleted above are removed as
        // well.
        syncDiskFileToDB(ArchivedBackup.class, null, null, null, new RepositoryParam<>());
    }

    /*
    * this function will validate whether the file passed in is a valid device backup manifest file to be restored on this device
    */
    public boolean isValidBackupManifestFile(File file) {
        DatabaseInfo dbInfo = null;
        SystemInformation si = null;
        RepositoryParam<?> repositoryParam = new RepositoryParam<>();
        TransactionStatus txStatus = null;
        // Names must be 14 digits with a nonzero first digit, then ".NGFW_backup.", then a word
        // character followed by word characters, '+' or '-', then ".manifest". Example:
        // "12345678901234.NGFW_backup.daily_1.manifest" matches.
        String pattern = "[1-9][0-9]{13}\\.NGFW_backup\\.[a-zA-Z0-9_][a-zA-Z0-9_+-]*\\.manifest";

        /*
        * first check file name format is convention backupFileName.manifest
        */
        if (!file.getName().matches(pattern)) {
            LOGGER.error("Input file does not match backup manifest file name format");
            return false;
        }

        try {
            // Parse failures come back as null here rather than as an exception.
            ArchivedBackup tmpArchivedBackup = manifestToEntity(file);
            if (null == tmpArchivedBackup){
                return false;
            }

            // dbInfo is read in its own transaction, and a failure is logged and turned into null
            // instead of aborting.
            txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
            try {
                dbInfo = managementEntityRepository.getObjectByUuid(DatabaseInfo.class,
                    "00000001-0000-0000-0000-000000000001", repositoryParam);
                txManager.commit(txStatus);
            } catch (Exception e) {
                LOGGER.error("Could not retireve DataBase information + " + e.getMessage());
                txManager.rollback(txStatus);
                dbInfo = null;
            }

            // System information is read in a separate transaction with the same failure handling.
            txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
            try {
                si = systemInformationRepository.getEntity(null,null);
                txManager.commit(txStatus);
            } catch (Exception e) {
                txManager.rollback(txStatus);
                LOGGER.error("Could not retrieve System information + " + e.getMessage());
                si = null;
            }

            // The manifest's compatibility cannot be judged without both records, so a missing one
            // rejects the file.
            if (null == dbInfo || null == si) {
                LOGGER.error("Could not retireve DataBase Information and/or SystemInformation. The compatibility of " +
                    "the backup manifest file with the device cannot be determined");
                return false;
            }

            //compare the device information with the manifest contents
            if (!(si.getSoftwareVersion().equals(tmpArchivedBackup.getSoftwareVersion()))||
                !(si.getPlatformModel().equals(tmpArchivedBackup.getModel())) ||
                !(si.getModelId().equals(tmpArchivedBackup.getModelId())) ||
                !(si.getModelNumber().equals(tmpArchivedBackup.getModelNumber()))) {
                // Reached when software version, platform model, model id or model number differs
                // between device and manifest; each pair is then logged. A null device value
                // throws here and is caught below, which also returns false.
                LOGGER.error("Backup Manifest file is not compatible with the device. DataBase Information and/or " +
                    "SystemInformation does not match");
                LOGGER.info("One or more of the following information does not match: software version, platform " +
                    "model, model id, model number.");
                LOGGER.info("Device software version: " + si.getSoftwareVersion()
                    + ". Backup file software version: "  + tmpArchivedBackup.getSoftwareVersion());
                LOGGER.info("Device platform model: " + si.getPlatformModel()
                    + ". Backup file platform model: "  + tmpArchivedBackup.getModel());
                LOGGER.info("Device model id: " + si.getModelId()
                    + ". Backup file model id: "  + tmpArchivedBackup.getModelId());
                LOGGER.info("Device model number: " + si.getModelNumber()
                    + ". Backup file model number: "  + tmpArchivedBackup.getModelNumber());
                return false;
            }

            LOGGER.debug("The input manifest file matches with the Database and System Information of the device. " +
                "The manifest file is compatible with the device");

            // Serial number, VDB version, build and schema version are not compared, so a backup
            // from another unit of the same model and software passes.
            return true;
        } catch (Exception e) {
            // Every unexpected exception from parsing or comparison turns into a false result.
            LOGGER.error("Backup Manifest file is not in correct format");
            return false;
        }
    }

    /*
    * this function will create and populate a new property file object with backup file information
    */
    public Properties setBackupManifestFileContents(JobExecutionType type, String name, String description,
                                                   String user, long checksum, String startDate,
                                                   long fileSize, String archive) {

        // Each device and database field starts as "N/A" and keeps that value unless the lookup
        // below yields a non-null value.
        String swVersion = NA;
        String model = NA;
        String vdbVersion = NA;
        String serialNumber = NA;
        String modelNumber = NA;
        String modelId = NA;
        String buildVersion = NA;
        String schemaVersion = NA;
        TransactionStatus txStatus;

        // The inner catch swallows lookup errors and keeps the values read so far. Example: if
        // getEntity returns null, the first check throws and every system field stays "N/A". The
        // outer catch only covers commit failures.
        txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            try {
                SystemInformation si = systemInformationRepository.getEntity(null, null);

                if (null != si.getSoftwareVersion()) {
                    swVersion = si.getSoftwareVersion();
                }
                if (null != si.getPlatformModel()) {
                    model = si.getPlatformModel();
                }
                // Reads getVdbVersion() without a null check; a null there throws into the inner
                // catch and leaves vdbVersion and every later field at their defaults.
                if (null != si.getVdbVersion().getVdbCurrentVersion()) {
                    vdbVersion = si.getVdbVersion().getVdbCurrentVersion();
                }
                if (null != serialNumberRepository.getSerialNumber()) {
                    serialNumber = serialNumberRepository.getSerialNumber();
                }
                if (null != si.getModelNumber()) {
                    modelNumber = si.getModelNumber();
                }
                if (null != si.getModelId()) {
                    modelId = si.getModelId();
                }
            } catch (Exception e) {
                // Logged and ignored, so the manifest is still produced with placeholders.
                LOGGER.error("Unable to populate system info:" + e.getMessage());
                LOGGER.debug("System info:", e);
            }
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            throw e;
        }

        txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            try {
                // A null dbInfo throws here, and buildVersion and schemaVersion stay "N/A".
                DatabaseInfo dbInfo = managementEntityRepository.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", new RepositoryParam<>());
                // Unlike the system fields, these are copied without a null check, so a null value
                // replaces the placeholder.
                buildVersion = dbInfo.getBuildVersion();
                schemaVersion = dbInfo.getSchemaVersion();
            } catch (Exception e) {
                LOGGER.error("Unable to populate DB info:" + e.getMessage());
                LOGGER.debug("DB info:", e);
            }
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            throw e;
        }


            // Properties rejects null values with NullPointerException, so a null name, archive,
            // type or a null build or schema version ends the filling early. The partial object is
            // still returned.
            Properties properties = new Properties();
            try {
                // The archive name is stored as both uuid and archiveName, which lets
                // entityToArchive's UUID-based path match the archive name.
                properties.setProperty(BackupRestoreUtils.UUID, archive);
                properties.setProperty(BackupRestoreUtils.NAME, name);
                properties.setProperty(BackupRestoreUtils.ARCHIVE_NAME, archive);
                properties.setProperty(BackupRestoreUtils.TYPE, type.getLabel());
                if (null != user) {
                    properties.setProperty(BackupRestoreUtils.USER, user);
                }
                if (null != startDate) {
                    properties.setProperty(BackupRestoreUtils.START_DATE, startDate);
                }
                properties.setProperty(BackupRestoreUtils.FILE_SIZE, String.valueOf(fileSize));
                // -1 means no checksum, and the key is then left out; manifestToEntity does not
                // read this key.
                if (-1L != checksum) {
                    properties.setProperty(BackupRestoreUtils.CHECKSUM, String.valueOf(checksum));
                }
                properties.setProperty(BackupRestoreUtils.MODEL, model);
                properties.setProperty(BackupRestoreUtils.SOFTWARE_VERSION, swVersion);
                properties.setProperty(BackupRestoreUtils.VDB_VERSION, vdbVersion);
                properties.setProperty(BackupRestoreUtils.SERIAL_NUMBER, serialNumber);
                properties.setProperty(BackupRestoreUtils.MODEL_NUMBER, modelNumber);
                properties.setProperty(BackupRestoreUtils.MODEL_ID, modelId);
                properties.setProperty(BackupRestoreUtils.BUILD_VERSION, buildVersion);
                properties.setProperty(BackupRestoreUtils.SCHEMA_VERSION, schemaVersion);
                if (null != description) {
                    properties.setProperty(BackupRestoreUtils.DESCRIPTION, description);
                }
            } catch (NullPointerException ne) {
                // Logged only; the caller receives whatever properties were set before the
                // failure.
                LOGGER.info("Unable to populate correctly the manifest file");
            }
        return properties;
    }

    /**
     * Checks whether the backup, that was restored, was created on a different device.
     */
    public boolean wasBackupCreatedOnADifferentDevice() {
        // Uses entityRepository instead of managementEntityRepository and opens no transaction of
        // its own, so it relies on the caller's transactional context.
        DatabaseInfo databaseInfo = entityRepository.getObjectByUuid(DatabaseInfo.class,
            "00000001-0000-0000-0000-000000000001", new RepositoryParam<>());
        // True only when the database is marked as restored in some form, i.e. not NONE, and the
        // stored serial differs from the current one.
        if (databaseInfo != null && databaseInfo.getRestoredFromBackup() != BackupStateType.NONE &&
            isDifferentDevice(databaseInfo)) {
            LOGGER.info("Current device serial number is " + serialNumberRepository.getSerialNumber() +
                ", Backup is from different device with serial number: " + databaseInfo.getDeviceSerialNumber());
            return true;
        }
        return false;
    }

    private boolean isDifferentDevice(DatabaseInfo databaseInfo) {
        // A blank or missing stored serial counts as the same device, so backups without a
        // recorded serial never report a mismatch.
        if(databaseInfo != null && StringUtils.isNotBlank(databaseInfo.getDeviceSerialNumber()) &&
            !databaseInfo.getDeviceSerialNumber().equals(serialNumberRepository.getSerialNumber())) {
            return true;
        }
        return false;
    }

}
