/*
 * Manages backup archives on disk and the ArchivedBackup and DatabaseInfo records that describe
 * them. Static helpers build tar or tgz archives, gzip single files, and turn .manifest property
 * files into ArchivedBackup entities. Instance methods use the injected repositories, the
 * transaction manager and the cache. populateArchivedBackups makes the database agree with the
 * files in each BackupLocation directory: it deletes rows whose files are gone and recreates rows
 * from stray manifests. The manifest keys below are shared by the writer,
 * setBackupManifestFileContents, and the reader, manifestToEntity, so renaming one breaks reading
 * of manifests written before. purgeOldestFile deletes the oldest archive and then runs that sync.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SerialNumberRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.ArchivedBackup;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.VDBVersion;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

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
 * Utility class that provides convenience functions relating to backup and restore
 * 
 */
@Component
public class BackupRestoreUtils {
	
    /**
     * Property keys of a backup .manifest file. setBackupManifestFileContents writes them and
     * manifestToEntity reads them back, so both sides must use the same key text. Changing a value
     * makes existing manifests on disk unreadable for that field.
     */
    public static final String UUID = "uuid";
    public static final String NAME = "name";
    public static final String ARCHIVE_NAME = "archiveName";
    public static final String TYPE = "type";
    public static final String USER = "user";
    public static final String START_DATE = "startDate";
    public static final String FILE_SIZE = "fileSize";
    public static final String CHECKSUM = "checksum";
    public static final String MODEL = "model";
    public static final String SOFTWARE_VERSION = "swVersion";
    public static final String VDB_VERSION = "vdbVersion";
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String MODEL_NUMBER = "modelNumber";
    public static final String MODEL_ID = "modelId";
    public static final String DESCRIPTION = "description";
    public static final String BUILD_VERSION = "buildVersion";
    public static final String SCHEMA_VERSION = "schemaVersion";
    
    /**
     * Placeholder written into a manifest for any device or database field that could not be read.
     */
    public static final String NA = "N/A";
    /**
     * Key under which the single SystemInformation entity is fetched from
     * systemInformationRepository.
     */
    private static final String DEFAULT = "default";

	private static final long TIMEOUT = 1000; // 1 second

    /**
     * Kept as text from the backupFiles.count property and parsed only inside purgeOldestFile, so
     * a non-numeric value fails there with NumberFormatException rather than at startup.
     */
    private String maxBackupFileCount;
    private ManagementEntityRepository managementEntityRepository;
    private SystemInformationRepository systemInformationRepository;
    private SerialNumberRepository serialNumberRepository;
    private PlatformTransactionManager txManager;
    private EntityRepository entityRepository;
    private NGFWCache cache;
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupRestoreUtils.class);


    /**
     * All collaborators are injected by Spring. The backup count comes from configuration, and the
     * cache backs the restored-from-different-device flag.
     */
    @Autowired
    public BackupRestoreUtils(final @Value("${backupFiles.count}") String maxBackupFileCount,
            final ManagementEntityRepository managementEntityRepository, 
            final SystemInformationRepository systemInformationRepository, 
            final SerialNumberRepository serialNumberRepository, final
            PlatformTransactionManager txManager, final EntityRepository entityRepository,
			final NGFWCache ngfwCache) {
        this.maxBackupFileCount = maxBackupFileCount; 
        this.managementEntityRepository = managementEntityRepository;
        this.systemInformationRepository = systemInformationRepository;
        this.serialNumberRepository = serialNumberRepository;
        this.txManager = txManager;
        this.entityRepository = entityRepository;
        this.cache = ngfwCache;
    }

	/**
	 * This extracts all the contents of the tar archive to the given directory, in the exact same directory structure
	 * as archived.
	 * 
	 * @param archiveFile
	 * @param outputDir
	 * @param compressed
	 * @param pattern
	 * @return
	 */
	public static final List<File> extractTarArchive(final File archiveFile, final String outputDir,
			final boolean compressed, final String pattern) {
		/**
		 * We forward to NGFWFileUtils.
		 */
		return NGFWFileUtils.extractTarArchive(archiveFile, outputDir, compressed, pattern);
	}
	
    /**
     *  This method allow to retrieve the RestoredFromBackup field from the
     *  database. Returns NONE if the database info entry does not exist.
     */
    public static final BackupStateType isDatabaseRestoredFromBackup(final ManagementEntityRepository repo) {
        // DatabaseInfo is a single row found by this fixed UUID; the same UUID is used by every
        // DatabaseInfo lookup in this class.
        DatabaseInfo dbInfo = repo.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", new RepositoryParam());
        if (null != dbInfo) {
           return dbInfo.getRestoredFromBackup();
        }
        // A missing DatabaseInfo row is reported as NONE rather than null, so callers can compare
        // the result without a null check.
        return BackupStateType.NONE;
    }

    /**
     * Reduces the stored state to a yes or no: true only for BACKUP_RESTORED and
     * BACKUP_RESTORED_NEW, false for NONE and any other value, including a missing row.
     */
    public boolean isDatabaseRestoredFromBackup() {
    	BackupStateType isDbRestored;
    	try {
    		isDbRestored = BackupRestoreUtils.isDatabaseRestoredFromBackup(managementEntityRepository);
    	}catch (Exception e) {
    		throw e;
    	}
    	return isDbRestored == BackupStateType.BACKUP_RESTORED || isDbRestored == BackupStateType.BACKUP_RESTORED_NEW;
    }
   


    /**
     * This method allow update the RestoredFromBackup field retrieved from the
     * database and returns the previous value. In the situation that the entry does not exist the method will
     * return NONE, in this case there is nothing to be updated
     */
    public static final BackupStateType setDatabaseRestoredFromBackup(BackupStateType restoredFromBackup, final ManagementEntityRepository repo) {
        // Reads the row that is about to be changed; its previous state is returned to the caller.
        DatabaseInfo dbInfo = repo.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", new RepositoryParam().userName(""));
        if(null != dbInfo) {
            BackupStateType wasRestoredFromBackup = dbInfo.getRestoredFromBackup();
            
            // Keeps the restore marker when a new backup is recorded after a restore. Requesting
            // BACKUP_NEW while the row holds BACKUP_RESTORED or BACKUP_RESTORED_NEW stores
            // BACKUP_RESTORED_NEW instead. From any other prior state, BACKUP_NEW is stored as
            // given.
            if(restoredFromBackup == BackupStateType.BACKUP_NEW && (wasRestoredFromBackup == BackupStateType.BACKUP_RESTORED
                    || wasRestoredFromBackup == BackupStateType.BACKUP_RESTORED_NEW)) {
                restoredFromBackup = BackupStateType.BACKUP_RESTORED_NEW;
            }
            dbInfo.setRestoredFromBackup(restoredFromBackup);
            // Writes the changed state back through the same repository. This method opens no
            // transaction of its own, so the caller supplies one if it needs one.
            repo.update(DatabaseInfo.class, dbInfo, new RepositoryParam());
            // Returns the value held before the update, not the value just stored.
            return wasRestoredFromBackup;
        }
        return BackupStateType.NONE;
    }
    
    /**
     * This method will check for the existence of both the backup manifest and the
     * backup archive on the disk before declaring that the archive exists.
     * 
     * @param backupLocation
     * @param archiveName
     * @return
     */
    public static final boolean backupArchiveExists(final String backupLocation, final String archiveName) {
        // Both names are built from the same directory and base name, one ending in .manifest and
        // the other in .tar. For location "/backups" and archive "b1" they are
        // "/backups/b1.manifest" and "/backups/b1.tar".
        String archiveFileName = backupLocation + File.separator + archiveName + ".manifest";
        String manifestFileName = backupLocation + File.separator + archiveName + ".tar";
        
        File mfp = new File(manifestFileName);
        File afp = new File(archiveFileName);
        
        // The archive counts as present only when both files exist and both are readable. If
        // either is missing or unreadable, the missing paths are logged and false is returned.
        if(mfp.exists() && mfp.canRead() && afp.exists() && afp.canRead()) {
            return true;
        }
        LOGGER.info("Unable to find:" + archiveFileName + " and/or:" + manifestFileName);
        return false;
    }
    
    /**
     * This method will create a tar file in the designated path with the specified name
     *   after adding the files passed in.
     * 
     * @param archiveFilePath
     * @param archiveFileName
     * @param filesToArchive
     * @param compressed
     * @param skipInitialPath
     * @return
     */
    public static final String createTarArchive(final String archiveFilePath, 
            final String archiveFileName, final List<String> filesToArchive, List<String> filesToExclude, 
            final boolean compressed, final boolean skipInitialPath) {
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        GzipCompressorOutputStream gzipCompressorOutputStream = null;
        TarArchiveOutputStream tarArchiveOutputStream = null;
        
        // The compression flag picks both the stream chain and the extension, ".tgz" for gzip and
        // ".tar" for plain. For path "/backups", name "b1" and compressed true, the file is
        // "/backups/b1.tgz".
        String extension = (true == compressed) ? ".tgz" : ".tar"; 
        String fileName = archiveFilePath + File.separator + archiveFileName + extension;
        File fp = new File(fileName);
        try{
            // Opened with append false, so an existing archive of the same name is overwritten
            // rather than extended.
            fileOutputStream = new FileOutputStream(fp, false);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            if(compressed) {
                gzipCompressorOutputStream = new GzipCompressorOutputStream(bufferedOutputStream);
                tarArchiveOutputStream = new TarArchiveOutputStream(gzipCompressorOutputStream);
            } else {
                tarArchiveOutputStream = new TarArchiveOutputStream(bufferedOutputStream);
            }
            // GNU long-name mode lets entry names longer than the classic 100-character tar limit
            // be stored instead of failing.
            tarArchiveOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
     
            for(String file: filesToArchive) {
                // When initial paths are kept, the entry prefix is the file's directory with any
                // leading slash dropped. For "/var/data/x.db", start is 1 and lastIndexOf('/') + 1
                // is 10, so the prefix is "var/data/" and the entry is "var/data/x.db". For a name
                // with no slash, both bounds are 0, so the prefix is empty.
                int start = 0;
                if(false == skipInitialPath) {
                    if(file.startsWith("/")) {
                        start = 1;
                    }
                    String path = file.substring(start, file.lastIndexOf('/') + 1);
                    addToTar(tarArchiveOutputStream, file, path, filesToExclude);
                } else {
                    // With skipInitialPath, each listed file or directory is stored at the archive
                    // root under its own name; a directory's contents still go below that name.
                    addToTar(tarArchiveOutputStream, file, "", filesToExclude);
                }
            }
            LOGGER.debug("Archive completed:" + fp.getAbsolutePath());
        } catch (IOException ex) {
            LOGGER.error("Unable to prepare archive:" + ex.getMessage());
            LOGGER.error(":", ex);
            // On a write error the method returns null, but the finally block still runs first and
            // closes whatever streams were opened.
            return null;
        } finally {
            try {
                if (null != tarArchiveOutputStream) {
                    // Closing the outermost tar stream finishes the archive and closes the gzip,
                    // buffer and file streams it wraps. If close fails, null is returned.
                    tarArchiveOutputStream.close();
                }
            } catch (IOException ie) {
                LOGGER.error("Unable to close archive:" + ie.getMessage());
                // A failure while closing also makes the result null, because an archive that did
                // not close cleanly may be incomplete.
                fileName = null;
            }
        }
        return fileName;
    }

    /**
     * This is the recursive function used to add files to the tar archive.
     * 
     * @param tarArchiveOutputStream
     * @param path
     * @param base
     * @param filesToExclude
     * @throws IOException
     */
    private static final void addToTar(final TarArchiveOutputStream tarArchiveOutputStream, final String path,
             final String base, List<String> filesToExclude) throws IOException {
        // Files that cannot be read are logged and skipped without an exception. The rest of the
        // archive is still written.
        File fp = new File(path);
        
        if(fp.canRead()) {
            String fname = fp.getName();
            if(null != filesToExclude) {
                // Each exclusion is a regular expression that must match the whole file name, not
                // the path. A directory whose name matches is skipped together with its entire
                // subtree.
                for(String exclusionRegex: filesToExclude) {
                    if(fname.matches(exclusionRegex))
                        return;
                }
            }
            // The entry name is the parent's prefix plus this file's name. Directories pass
            // entryName plus "/" on to their children, so the tree keeps its layout inside the
            // archive.
            String entryName = base + fname;
            TarArchiveEntry tarEntry = new TarArchiveEntry(fp, entryName);
            
            // The header is written before the content. A regular file's bytes are then copied in
            // and the entry is closed.
            tarArchiveOutputStream.putArchiveEntry(tarEntry);
            if(fp.isFile()) {
        	try(FileInputStream in = new FileInputStream(fp)){
                    IOUtils.copy(in, tarArchiveOutputStream);
                    tarArchiveOutputStream.closeArchiveEntry();
            }
        } else {
                // A directory entry has no content, so it is closed straight away and its children
                // are added after it. A null listing, for example on an I/O error, adds no
                // children.
                tarArchiveOutputStream.closeArchiveEntry();
                File[] children = fp.listFiles();
                if (children != null) {
                    for (File child : children) {
                        addToTar(tarArchiveOutputStream, child.getAbsolutePath(), 
                                entryName + "/", filesToExclude);
                    }
                }
            }
        }  else {
            // Unreadable paths only produce this log line; the caller is not told that anything
            // was left out.
            LOGGER.error("Unable to add file to tar:" + path.toString() + ". file cannot be read.");
        }
    }

    /**
     * This method uncompresses a compressed file and writes the contents into a file
     * @param compressedFile: compressed file
     * @param decompressedFile: destination of the uncompressed file
     * @return long size of uncompressed file; -1 if uncompress operation unsuccessful
     */
    public static final long decompressFile(File compressedFile, 
                File decompressedFile) {
        try {
            // Try-with-resources closes the gzip reader, then the source file, then the output, in
            // reverse of their opening order, whether the copy succeeds or fails.
            try(FileOutputStream outputStream = new FileOutputStream(decompressedFile);
                InputStream inputStream = new FileInputStream(compressedFile);
                GzipCompressorInputStream gzipCompressorInputStream = new GzipCompressorInputStream(inputStream)) {
                byte[] buffer = new byte[1024];
                int n = 0;
                long totalCompressedSize = 0;
                // Bytes are copied in chunks of up to 1024 until read returns -1 at end of stream.
                // Each chunk length is added to the running total.
                while (0 < (n = gzipCompressorInputStream.read(buffer))) {
                    outputStream.write(buffer, 0, n);
                    totalCompressedSize = totalCompressedSize + n;
                    }
                // The total counts decompressed bytes written to the destination, not the size of
                // the compressed input.
                return totalCompressedSize;
            } 
        } catch (IOException ex) {
            LOGGER.error("Unable to decompress file:" + ex.getMessage());
        }
        // -1 signals failure. Any IOException is logged here and not passed to the caller, and a
        // partly written destination file may remain.
        return -1;
    }
    
    /**
     * This method will compress the entry file passed in. Note this method uses GZIP compression.
     * @param uncompressedFile
     * @param compressedFile
     * @return
     */
    public static final long compressFile(final File uncompressedFile, final File compressedFile){

        try {
            // The gzip stream wraps a buffered file stream. Closing it in try-with-resources
            // writes the gzip trailer, so the output is only complete once the block exits.
            try(FileInputStream fis = new FileInputStream(uncompressedFile);
                OutputStream os = new BufferedOutputStream(new FileOutputStream(compressedFile));
                GzipCompressorOutputStream cs = new GzipCompressorOutputStream(os)) {
                byte[] buffer = new byte[1024];
                int readBytes = 0;
                long originalSize = 0;
                // Loops until read returns -1. A zero-length read still passes the >= 0 test and
                // just writes nothing.
                while ((readBytes = fis.read(buffer)) >= 0) {
                    cs.write(buffer, 0, readBytes);
                    originalSize = originalSize + readBytes;
                    }
                // Returns the number of uncompressed bytes read from the source, not the size of
                // the compressed file.
                return originalSize;
            }
        } catch (IOException ie) {
            LOGGER.error("Unable to compress file:" + ie.getMessage());
        }
        return -1;
    }

    /**
     * This method will take the manifest properties and return a properly populated ArchivedBackup.
     * 
     * @param manifest
     * @return
     */
    public static final ArchivedBackup manifestToEntity(File manifest) {
        // The manifest is read as a standard key=value Properties file using the key constants
        // above.
        Properties properties = new Properties();
        
        try {
            try(InputStream input = new FileInputStream(manifest)) { 
                properties.load(input);
                
                //we found a valid manifest, create entity and return
                ArchivedBackup archivedBackup = new ArchivedBackup();
                // Each optional key is copied onto the entity only when present, so fields missing
                // from the manifest stay at the entity's defaults.
                String value = properties.getProperty(UUID);
                if (null != value) { 
                    archivedBackup.setUuid(value);
                }
                value = properties.getProperty(NAME);
                if (null != value) { 
                    archivedBackup.setName(value);
                }
                value = properties.getProperty(ARCHIVE_NAME);
                if (null != value) { 
                    archivedBackup.setArchiveName(value);
                }
                value = properties.getProperty(USER);
                if (null != value) { 
                    archivedBackup.setUser(value);
                }
                value = properties.getProperty(START_DATE);
                if (null != value) { 
                    archivedBackup.setStartDate(value);
                }
                value = properties.getProperty(MODEL);
                if (null != value) { 
                    archivedBackup.setModel(value);
                }
                value = properties.getProperty(SOFTWARE_VERSION);
                if (null != value) { 
                    archivedBackup.setSoftwareVersion(value);
                }
                value = properties.getProperty(VDB_VERSION);
                if (null != value) { 
                    archivedBackup.setVdbVersion(value);
                }
                value = properties.getProperty(SERIAL_NUMBER);
                if (null != value) { 
                    archivedBackup.setSerialNumber(value);
                }
                value = properties.getProperty(MODEL_NUMBER);
                if (null != value) {
                    archivedBackup.setModelNumber(value);
                }
                value = properties.getProperty(MODEL_ID);
                if (null != value) {
                    archivedBackup.setModelId(value);
                }
                value = properties.getProperty(BUILD_VERSION);
                if (null != value) {
                    archivedBackup.setBuildVersion(value);
                }
                value = properties.getProperty(SCHEMA_VERSION);
                if (null != value) {
                    archivedBackup.setSchemaVersion(value);
                }
                // fileSize is the one key whose absence is logged as corruption, but the entity is
                // still built and returned without it. A value that is not a number throws
                // NumberFormatException, which is caught below and makes the result null.
                value = properties.getProperty(FILE_SIZE);
                if (null != value) {
                    archivedBackup.setFileSize(Long.parseLong(value));
                } else {
                    LOGGER.error("Corrupted Manifest file:" + manifest.getName());
                }
                value = properties.getProperty(TYPE);
                if (null != value) {
                    // The type is matched against JobExecutionType names after upper-casing and
                    // trimming, so " scheduled " becomes "SCHEDULED". An unknown name throws
                    // IllegalArgumentException, and the whole manifest is then treated as
                    // unreadable.
                    archivedBackup.setOriginalScheduleType(JobExecutionType.valueOf(value.toUpperCase().trim()));
                }
                value = properties.getProperty(DESCRIPTION);
                if (null != value) {
                    archivedBackup.setDescription(value);
                } 
                // Every entity built from a manifest gets version "1", whatever the file contains.
                archivedBackup.setVersion("1");
                return archivedBackup;
            }
        } catch (IOException|NullPointerException|IllegalArgumentException ex) {
            LOGGER.error("Unable to read manifest file:" + ex.getMessage());
        }
        return null;
    }
    
    /**
     * This method will prepare the database with any backups present on the disc,
     * removing DB entries whose files are missing.
     */
    public void populateArchivedBackups() {
        // Runs in three phases, each in its own transaction: load every ArchivedBackup row, check
        // each row against the disk, then add rows for manifests found on disk. A failure in any
        // phase rolls that phase back and rethrows, but phases already committed stay committed.
        RepositoryParam<?> param = new RepositoryParam();
        EntityList<ArchivedBackup> entityList = null;
        DefaultTransactionDefinition defaultTransactionDefinition = new DefaultTransactionDefinition();
        defaultTransactionDefinition.setReadOnly(true);
        TransactionStatus txStatus = txManager.getTransaction(defaultTransactionDefinition);
        try {
            // Loads all rows, unsorted and with no paging, inside a read-only transaction that is
            // closed before any file checks begin.
            entityList = managementEntityRepository.getAll(ArchivedBackup.class, ConfigurationEntityRepository.NO_SORT, -1L, -1L, param);
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            throw e;
        }
        
        // The map records which archive names already have a matching row, keyed by archive name.
        // The third phase uses it to avoid creating duplicates.
        HashMap<String, ArchivedBackup> archiveMap = new HashMap<String, ArchivedBackup>((int)entityList.getCount());
        
        defaultTransactionDefinition = new DefaultTransactionDefinition();
        txStatus = txManager.getTransaction(defaultTransactionDefinition); 
        try {
            for(ArchivedBackup entity: entityList.getEntities()) {
                // A row is kept only if both its .manifest and .tar files exist under its
                // location. It is also entered in the map only if the uuid-named .tar exists as
                // well. A row with files but no uuid-named tar stays in the database but is left
                // out of the map.
                if(true == backupArchiveExists(entity.getBackupLocation().getLabel(), entity.getArchiveName())) {
                    File fp = entityToArchive(entity.getBackupLocation().getLabel(), entity);
                    if(fp.exists()) {
                        archiveMap.put(entity.getArchiveName(), entity);
                    } else {
                        LOGGER.debug("File {} not found on system and will not be added to archive map", fp.getAbsolutePath());
                    }
                } else {
                    LOGGER.error("Found an backup DB entry without matching disk file(s), removed from DB:" + entity.getBackupLocation().getLabel() +
                            "/" + entity.getArchiveName());
                    // Rows without their files are deleted in this read-write transaction. One
                    // failure rolls back all the deletions made in this phase.
                    managementEntityRepository.delete(ArchivedBackup.class, entity.getUuid(), param);
                }
            }
            txManager.commit(txStatus);
        } catch (Exception e) {
            LOGGER.error("Unable to delete the old archives:" + e.getMessage());
            txManager.rollback(txStatus);
            throw e;
        }
        
        // Every BackupLocation directory is scanned, not only those that appear in the database. A
        // directory that does not exist or cannot be listed gives a null listing and is skipped.
        BackupLocation[] locations = BackupLocation.values();
        HashMap<BackupLocation, List<File>> manifestInfoMap = new HashMap<BackupLocation, List<File>>();
        
        for(BackupLocation location: locations) {
            File backupDir = new File(location.getLabel());
            ArrayList<File> backupList = null;
            if(null != backupDir.listFiles()) {
                backupList = new ArrayList<File>(Arrays.asList(backupDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".manifest");
                    }
                })));
                manifestInfoMap.put(location, backupList);
            }
        }
        for(Map.Entry<BackupLocation, List<File>> manifestEntry: manifestInfoMap.entrySet()) {
            BackupLocation backupLocation = manifestEntry.getKey();
            List<File> manifestFiles = manifestEntry.getValue();
            
            // Each location with at least one manifest gets its own transaction, so an error at
            // one location leaves the locations committed before it in place.
            if(null != manifestFiles && 0 < manifestFiles.size()) {
                defaultTransactionDefinition = new DefaultTransactionDefinition();
                txStatus = txManager.getTransaction(defaultTransactionDefinition);
                try {
                    for(File manifest: manifestFiles) {
                        ArchivedBackup archivedBackup = manifestToEntity(manifest); 
                        // A manifest that fails to parse, or whose .manifest and .tar pair is
                        // incomplete, is skipped. Otherwise the entity takes its location from the
                        // directory it was found in.
                        if((null != archivedBackup) && (true == backupArchiveExists(backupLocation.getLabel(), archivedBackup.getArchiveName()))) {
                            archivedBackup.setBackupLocation(backupLocation);
                            // A row is created only for archive names missing from the map built
                            // above, so backups already known to the database are not inserted
                            // twice.
                            if(false == archiveMap.containsKey(archivedBackup.getArchiveName())) {
                                LOGGER.info("Found a backup on disk not stored in DB, Recovered Info from Manifest:" +
                                        archivedBackup.getUuid() + " (" + archivedBackup.getFileSize()+ ")");
                                managementEntityRepository.create(ArchivedBackup.class, archivedBackup, null);
                            }
                        }
                    }
                    txManager.commit(txStatus);
                } catch (Exception e) {
                    LOGGER.error("Unable to recover manifest:" + e.getMessage());
                    txManager.rollback(txStatus);
                    throw e;
                }
            }
        }
    } 

    /**
     * Builds the tar path from the entity's uuid, not its archiveName. For "/backups" and uuid
     * "u1" it gives "/backups/u1.tar". It only builds the File object and does not check the disk.
     */
    public static final File entityToArchive(String archiveFilePath, ArchivedBackup entity) {
        String fileName = archiveFilePath + File.separator + entity.getUuid() + ".tar";
        File fp = new File(fileName);
        return fp;
    }
    
    /**
     * Same rule as entityToArchive, but for the manifest: "/backups/u1.manifest" for uuid "u1".
     */
    public static final File entityToManifest(String archiveFilePath, ArchivedBackup entity) {
        String fileName = archiveFilePath + File.separator + entity.getUuid() + ".manifest";
        File fp = new File(fileName);
        return fp;
    }
    
    /**
     * Orders files by last-modified time, newest first. The oldest file therefore ends up last in
     * a sorted array.
     */
    class FileComparator implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            return ((o1.lastModified()) < (o2.lastModified()) ? 1 : -1);
        }
    }
    
    /**
     * For each BackupLocation, removes at most one archive: the oldest .tar and its matching
     * manifest, if there are already too many. The database is then resynced with the disk.
     */
    public void purgeOldestFile(){
        BackupLocation[] locations = BackupLocation.values();
        for(BackupLocation location: locations) {
            String backupLocation = location.getLabel();
            File backupDirFile = new File(backupLocation);
            FilenameFilter filenameFiler = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if(name.endsWith(".tar")) {
                        return true;
                    }
                    return false;
                }
            };
            File[] archivedFiles = backupDirFile.listFiles(filenameFiler);
            int maxFileAllowed = Integer.parseInt(maxBackupFileCount);
            // Purges once the count reaches the limit, which leaves room for a new backup. With
            // backupFiles.count 3 and three .tar files, 3 > 2 holds and one is deleted, leaving
            // two. With two files nothing is removed.
            if(archivedFiles != null && archivedFiles.length > maxFileAllowed - 1) {
                Arrays.sort(archivedFiles, new FileComparator());
                String manifestName;
                // After the newest-first sort, the last element is the oldest archive. Its
                // manifest name replaces the ".tar" suffix, so "b1.tar" becomes "b1.manifest".
                String filename = archivedFiles[archivedFiles.length - 1].getName();
                manifestName =
                        filename.substring(0, filename.length() - ".tar".length()) + ".manifest";

                File manifestFile = new File(backupLocation + File.separator + manifestName);
                if (manifestFile.exists()) {
                    // The manifest is removed first, and only if it exists, through
                    // FileUtil.safeDelete. The tar file is then deleted with a plain File.delete.
                    FileUtil.safeDelete(manifestFile);
                }
                archivedFiles[archivedFiles.length - 1].delete();
            }
        }
        // Resyncs the database after the deletions, so rows for the removed archives are dropped
        // by populateArchivedBackups.
        populateArchivedBackups();
    }
    

    /**
     * Return true if the input file is a valid backup manifest file, matching 
     * DatabaseInfo and SystemInfo. Return false if not
     * @param file
     * @return boolean
     */
    public boolean isValidBackupManifestFile(File file) {
    	//Get definition from repository 
    	DatabaseInfo dbInfo = null;
    	SystemInformation si = null;
    	FTDSystemInformation ftdSysInfo = null;
    	RepositoryParam<?> repositoryParam= new RepositoryParam();
    	TransactionStatus txStatus = null;
    	
    	// The file name must be 14 digits with a non-zero first digit, then ".NGFW_backup.", then
    	// a name of letters, digits, underscore, plus or minus that does not start with plus or
    	// minus, then ".manifest". For example "12345678901234.NGFW_backup.daily_1.manifest"
    	// passes, while a 13-digit prefix fails.
    	String pattern = "[1-9][0-9]{13}\\.NGFW_backup\\.[a-zA-Z0-9_][a-zA-Z0-9_+-]*\\.manifest";
    	if(!file.getName().matches(pattern)) {
    		LOGGER.error("Input file does not match backup manifest file name format");
    		return false;
    	}
    	
    	try{
	    	//Prepare BackupManifestFile from input file
	    	ArchivedBackup tmpArchivedBackup = BackupRestoreUtils.manifestToEntity(file);
	    	
	    	if (null == tmpArchivedBackup) {
	    		return false;
	    	} 
	    	
	    	// The database and system information lookups use separate transactions. A failure in
	    	// either is logged and turns that value into null instead of throwing.
	    	txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
	        try {
	            dbInfo = managementEntityRepository.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", repositoryParam);
	            txManager.commit(txStatus);
	        } catch (Exception e) {
	            LOGGER.error("Could not retireve DataBase information + " + e.getMessage());
	            txManager.rollback(txStatus);
	            dbInfo = null;
	        }
	        
	        txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
	        try{
	        	// The device's own details come from the single default SystemInformation entity,
	        	// narrowed to its FTDSystemInformation view. An absent view gives null.
	        	si = systemInformationRepository.getEntity(DEFAULT, null);	        	
	        	ftdSysInfo = si.ofType(FTDSystemInformation.class).orElse(null);
	        	txManager.commit(txStatus);
	        } catch (Exception e) {
	        	txManager.rollback(txStatus);
	        	LOGGER.error("Could not retrieve System information + " + e.getMessage());
	        	si = null;
	        	ftdSysInfo = null;
	        }
	        
	        // Compatibility cannot be decided without all three lookups, so any null result
	        // rejects the file. DatabaseInfo is only checked for presence; none of its fields are
	        // compared.
	        if(null == dbInfo || si == null || ftdSysInfo == null) {
	        	LOGGER.error("Could not retireve DataBase Information and/or SystemInformation. The compatibility of the backup manifest file with the device cannot be determined");
	        	return false;
	        }
	        
	        // The file is compatible only if software version, platform model, model id and model
	        // number all equal the device's values exactly. A null device value raises an
	        // exception that the outer catch turns into false.
	        if(!ftdSysInfo.getSoftwareVersion().equals(tmpArchivedBackup.getSoftwareVersion()) 
	        		|| !ftdSysInfo.getPlatformModel().equals(tmpArchivedBackup.getModel())
	        		|| !ftdSysInfo.getModelId().equals(tmpArchivedBackup.getModelId())
	        		|| !ftdSysInfo.getModelNumber().equals(tmpArchivedBackup.getModelNumber())) {
	        	LOGGER.error("Backup Manifest file is not compatible with the device. DataBase Information and/or SystemInformation does not match");
	        	LOGGER.info("One or more of the following information does not match: software version, platform model, model id, model number.");
	        	LOGGER.info("Device software version: " + ftdSysInfo.getSoftwareVersion() + ". Backup file software version: " + tmpArchivedBackup.getSoftwareVersion());
	        	LOGGER.info("Device platform model: " + ftdSysInfo.getPlatformModel() + ". Backup file platform model: " + tmpArchivedBackup.getModel());
	        	LOGGER.info("Device model id: " + ftdSysInfo.getModelId() + ". Backup file model id: " + tmpArchivedBackup.getModelId());
	        	LOGGER.info("Device model number: " + ftdSysInfo.getModelNumber() + ". Backup file model number: " + tmpArchivedBackup.getModelNumber());
	        	return false;
	        }
	        
	        LOGGER.debug("The input manifest file matches with the Database and System Information of the device. The manifest file is compatible with the device");
	         
	        return true;
    	} catch (Exception e) {
    		LOGGER.error("Backup Manifest file is not in correct format");
    		return false;
    	}   	
    }
    
    public Properties setBackupManifestFileContents(final JobExecutionType type, final String name, 
    		final String description, final String user, final long checksum, final String startDate,  
    		final long fileSize, final String archive) {
    	// Each device and database field starts as "N/A", so a value that cannot be read still
    	// appears in the manifest as "N/A".
    	String swVersion = NA, model = NA, vdbVersion = NA, serialNumber = NA, modelNumber = NA, modelId = NA, buildVersion = NA, schemaVersion = NA;

    	// The inner catch swallows lookup failures, so this transaction normally commits even when
    	// the system information could not be read. Only a failure of the commit itself reaches
    	// the outer catch, which rolls back and rethrows.
    	TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
        	try {
        		SystemInformation si = systemInformationRepository.getEntity(DEFAULT, null);
                Optional<FTDSystemInformation> optionalFTDSysInfo = si.ofType(FTDSystemInformation.class);
                if (optionalFTDSysInfo.isPresent()) {
                	FTDSystemInformation ftdSystemInformation = optionalFTDSysInfo.get();
                	if (null != ftdSystemInformation.getSoftwareVersion()) {
                		swVersion = ftdSystemInformation.getSoftwareVersion();
                	}
                	if (null != ftdSystemInformation.getPlatformModel()) {
                		model = ftdSystemInformation.getPlatformModel();
                	}
                	if (null != ftdSystemInformation.getModelNumber()) {
                		modelNumber = ftdSystemInformation.getModelNumber();
                	}
                	if(null != ftdSystemInformation.getModelId()) {
                		modelId = ftdSystemInformation.getModelId();
                	}
                }
                // The VDB version comes from a separate typed view of the same SystemInformation
                // entity and is used only when its current version is non-null.
                Optional<VDBVersion> vdbVersionOptional = si.ofType(VDBVersion.class);
                if(vdbVersionOptional.isPresent() && vdbVersionOptional.get().getVdbCurrentVersion()!= null) {
                	vdbVersion =  vdbVersionOptional.get().getVdbCurrentVersion();
                }
                if(null != serialNumberRepository.getSerialNumber()) {
                	serialNumber = serialNumberRepository.getSerialNumber();
                }

        	} catch (Exception nf) {
        		LOGGER.error("Unable to populate system info:" + nf.getMessage());
        		LOGGER.debug("System info:", nf);
        	}
        	txManager.commit(txStatus);
        } catch (Exception e) {
        	txManager.rollback(txStatus);
        	throw e;
        }
        
        txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
        	try{
	        	// A missing DatabaseInfo row raises NullPointerException here. It is logged, and
	        	// both build and schema versions stay "N/A".
	        	DatabaseInfo dbInfo = managementEntityRepository.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", new RepositoryParam());
	        	buildVersion = dbInfo.getBuildVersion();
	        	schemaVersion = dbInfo.getSchemaVersion();
        	} catch (Exception nf) {
        		LOGGER.error("Unable to populate DB info:" + nf.getMessage());
        		LOGGER.debug("DB info:", nf);
        	}
        	
        	txManager.commit(txStatus);
        } catch (Exception e) {
        	txManager.rollback(txStatus);
        	throw e;
        }
        
        // Properties rejects null values with NullPointerException. Optional inputs are therefore
        // checked before each set.
        Properties properties = new Properties();
        
        try {
        	// The archive name is written under both the uuid and archiveName keys, so entities
        	// read back from this manifest have the two equal.
        	properties.setProperty(UUID, archive); 
            properties.setProperty(NAME, name);
            properties.setProperty(ARCHIVE_NAME, archive);
            properties.setProperty(TYPE, type.getLabel());
            if(null != user) { 
                properties.setProperty(USER, user);
            }
            if(null != startDate) { 
                properties.setProperty(START_DATE, startDate);
            }
            properties.setProperty(FILE_SIZE, String.valueOf(fileSize));
            // A checksum of -1 means none was computed, and the checksum key is then left out.
            // manifestToEntity does not read this key back.
            if(-1 != checksum) {
            	properties.setProperty(CHECKSUM, String.valueOf(checksum));
            }
            properties.setProperty(MODEL, model);
            properties.setProperty(SOFTWARE_VERSION, swVersion);
            properties.setProperty(VDB_VERSION, vdbVersion);
            properties.setProperty(SERIAL_NUMBER, serialNumber);
            properties.setProperty(MODEL_NUMBER, modelNumber);
            properties.setProperty(MODEL_ID, modelId);
            properties.setProperty(BUILD_VERSION, buildVersion);
            properties.setProperty(SCHEMA_VERSION, schemaVersion);
            if(null != description) { 
                properties.setProperty(DESCRIPTION, description);
            }
        } catch(NullPointerException ne) {
        	LOGGER.info("Unable to populate correctly the manifest file");
        } 
        return properties;
    	
    }
    
    /**
	 * Returns true if device was restored with backup created on a different device
	 * 
	 * @return
	 */
	public boolean wasBackupCreatedOnADifferentDevice() {
		// Reads DatabaseInfo through entityRepository, not managementEntityRepository, and opens
		// no transaction of its own.
		DatabaseInfo databaseInfo = entityRepository.getObjectByUuid(DatabaseInfo.class,
				"00000001-0000-0000-0000-000000000001", new RepositoryParam());
		// Only a database restored from a backup can have come from another device, so a missing
		// row or state NONE returns false before any serial numbers are compared.
		if (null == databaseInfo || databaseInfo.getRestoredFromBackup() == BackupStateType.NONE) {
			return Boolean.FALSE;
		}
		
		// Check if backup was restored on the another device
		if (isDifferentDevice(databaseInfo)) {
			// Both serial numbers are logged before returning true, which helps diagnose which
			// device the restored backup came from.
			LOGGER.info("Current device serial number is " + this.serialNumberRepository.getSerialNumber()
					+ ", Backup is from different device with serial number: " + databaseInfo.getDeviceSerialNumber());
			
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}

	public boolean isRestoredFromDifferentDevice() {
		// The flag lives only in NGFWCache under this key. An absent entry reads as false.
		Boolean cachedData = (Boolean) cache.getKey("restoredFromDifferentDevice");
		return Optional.ofNullable(cachedData).orElse(Boolean.FALSE);
	}

	public void markDeviceWasRestored() {
		// Sets the shared cache flag to false, so isRestoredFromDifferentDevice reports false from
		// then on.
		cache.setKey("restoredFromDifferentDevice", Boolean.FALSE);
	}
    
    private boolean isDifferentDevice(final DatabaseInfo databaseInfo) {
		// A blank stored serial cannot be compared, so it counts as the same device. Otherwise the
		// stored serial must equal the current one exactly, and any difference in text or case
		// returns true.
		if (null != databaseInfo && StringUtils.isNotBlank(databaseInfo.getDeviceSerialNumber())) {
			if (!databaseInfo.getDeviceSerialNumber().equals(this.serialNumberRepository.getSerialNumber())) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

}
