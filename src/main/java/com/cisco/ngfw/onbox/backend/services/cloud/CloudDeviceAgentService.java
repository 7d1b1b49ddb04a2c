/*
 * Moves the device database to and from files for a cloud agent. exportDatabase runs a baseline
 * export through CloudExportService into one file, and exportDatabaseAsChunkFiles splits that file
 * into 1 MiB pieces under the configured chunk directory, then deletes the single file. The
 * reverse path merges the chunks named by a FileChunksInfo into a target file and passes it to
 * importToDatabase. That method runs a baseline import through CloudDeviceAgentImportService while
 * a syncer-disable touch file exists. Export and chunk-handling failures surface as a generic
 * "EXPORT.exportFail" application exception, with the cause only logged.
 */
package com.cisco.ngfw.onbox.backend.services.cloud;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.ExportServiceUtil;
import com.cisco.ngfw.onbox.backend.services.ImportServiceUtil;
import com.cisco.ngfw.onbox.backend.services.NGFWSyncerResolver;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.utils.FileChunksInfo;
import com.cisco.ngfw.utils.FileChunkUtils;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.StringUtils;

/**
 * Makes use of {@link CloudExportService} and {@link CloudImportService} to talk to the database
 * from the Device Agent perspective.
 */
@Component
public class CloudDeviceAgentService {
    private static Logger logger = LoggerFactory.getLogger(CloudDeviceAgentService.class);

    @Autowired
    CloudExportService cloudExportService;
    @Autowired
    CloudDeviceAgentImportService cloudDeviceAgentImportService;
    @Autowired
    ManagementEntityRepository managementEntityRepository;
    @Autowired
    protected NgfwTemplate template;
    @Autowired
    NGFWSyncerResolver syncerResolver;
    @Autowired
    protected PlatformTransactionManager txManager;

    /**
     * Root directory shared by splitting, merging and deleteFileChunks; chunk sets inside it are
     * told apart by their file-name prefix, which is the fileId.
     */
    @Value("${FileChunks.location}")
    String chunkFileRootDir;

    /**
     * Export database as a file.
     * @param outputFile
     * @throws NGFWApplicationException
     */
    public void exportDatabase(File outputFile) throws NGFWApplicationException {
        logger.info("exportDatabase() - starts, outputFile is {}", outputFile.getName());
        String fileName = outputFile.getAbsolutePath();
        ImporterParam param = new ImporterParam();
        // Uses a fresh ImporterParam and a null export version; the numeric return code is the
        // only success signal checked here.
        long returnCode = cloudExportService.exportConfigByType(ExportServiceUtil.ExportType.
                        EXPORT_TYPE_BASELINE, fileName, null,
                new ExportProgressLogger(), param);
        // Any value other than 0 counts as failure, and the code itself only appears in the log.
        if (returnCode != 0L) {
            logger.error("Export return code is not success: " + returnCode);
            // Don't make internal exception details returned to outside
            throw new NGFWApplicationException(new ApplicationException(
                    "EXPORT.exportFail", new String[0]));
        }

        logger.info("exportDatabase() - ends, byte-size of outputFile is {}", outputFile.length());
    }

    /**
     * Export database as multiple files.
     * @param outputFile
     * @throws NGFWApplicationException
     */
    public FileChunksInfo exportDatabaseAsChunkFiles(File outputFile) throws NGFWApplicationException {
        // Export database locally into a single file.
        exportDatabase(outputFile);

        // Split the exported file into multiple smaller files.
        FileChunksInfo chunksInfo = new FileChunksInfo();
        File parentDir = new File(chunkFileRootDir);
        String fileName = outputFile.getName();
        // The exported file's name serves both as the fileId reported to the caller and as the
        // chunk prefix below. importToDatabaseFromChunks and deleteFileChunks locate the chunks by
        // this same value, so the two must stay identical.
        chunksInfo.setFileId(fileName);
        try {
            // The chunk size passed is 1048576 bytes (1024 × 1024, i.e. 1 MiB); the returned count
            // is stored so the importer knows how many pieces to merge.
            int numChunks = FileChunkUtils.splitIntoChunks(
                    outputFile,
                    1048576,
                    parentDir,
                    fileName);
            chunksInfo.setNumberOfChunks(numChunks);
            logger.info("exportDatabaseAsChunkFiles() - number of chunks is {}", numChunks);
        } catch (IOException e) {
            logger.error("Error spliting files into chunks ", e);
            // Don't make internal exception details returned to outside
            throw new NGFWApplicationException(new ApplicationException(
                    "EXPORT.exportFail", new String[0]));
        }

        // Delete original exported file
        outputFile.delete();

        // The whole exported file is deleted only when splitting succeeded; on an IOException the
        // exception is thrown first and the file is left on disk.
        return chunksInfo;
    }

    /**
     * Import database from a file.
     * @param chunksInfo
     * @param targetFile
     * @param deviceId
     * @throws NGFWApplicationException
     */
    public void importToDatabaseFromChunks(FileChunksInfo chunksInfo, File targetFile, String deviceId) throws NGFWApplicationException {
        // Rejects an empty fileId and a null, zero or negative chunk count before any file is
        // touched, using IllegalArgumentException rather than the application exception used
        // elsewhere.
        if (StringUtils.isEmpty(chunksInfo.getFileId()) || chunksInfo.getNumberOfChunks() == null ||
            chunksInfo.getNumberOfChunks() <= 0) {
            String msg = "Invalid FileChunksInfo: fileId=" + chunksInfo.getFileId() + ", numberOfChunks=" + chunksInfo.getNumberOfChunks();
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }

        // The flag is set only after combineChunks returns, so the finally block clears the chunk
        // files only when merging failed.
        boolean done = false;
        try {
            // Merge files into single file
            FileChunkUtils.combineChunks(new File(chunkFileRootDir),
                    chunksInfo.getFileId(),
                    chunksInfo.getNumberOfChunks(),
                    targetFile,
                    true);
            done = true;
        } catch (IOException e) {
            logger.error("Error re-assemblying chunk files ", e);
            // Don't make internal exception details returned to outside
            throw new NGFWApplicationException(new ApplicationException(
                    "EXPORT.exportFail", new String[0]));
        } finally  {
            if (!done) {
                // Removes every chunk with this fileId prefix so a failed merge does not leave
                // partial pieces behind.
                FileChunkUtils.clearChunkFiles(new File(chunkFileRootDir), chunksInfo.getFileId());
            }
        }

        // Call importer to import data into database
        importToDatabase(targetFile, new HashMap<>(0), deviceId);
    }

    /**
     * Import database from a file.
     * @param fileFromCloud
     * @param formFields
     * @throws NGFWApplicationException
     */
    public void importToDatabase(File fileFromCloud, Map<String, String> formFields, String deviceId)
            throws NGFWApplicationException {
        ImportProgressLogger progressHandler = new ImportProgressLogger();
        String fileName = fileFromCloud.getAbsolutePath();
        ImporterParam param = new ImporterParam();

        // The touch file is removed afterwards only if it did not exist before.
        boolean fileCreatedByMe = touchFile(syncerResolver.getDisablePerlSyncerFile());

        // The import runs only after the syncer-disable file exists. The finally block deletes it
        // only when this call created it, so a file already present beforehand is kept, even if
        // the import throws.
        try {
            long objCount = cloudDeviceAgentImportService.importConfig(ExportServiceUtil.ExportType.EXPORT_TYPE_BASELINE, fileName,
                    progressHandler, param);
            logger.info("Number of objects imported: " + objCount);
        } finally {
            if (fileCreatedByMe) {
                File syncerTouchFile = syncerResolver.getDisablePerlSyncerFile();
                if (syncerTouchFile.exists()) {
                    syncerTouchFile.delete();
                }
            }
        }
    }

    /**
     * Delete a set of chunk files from local file system.
     * @param chunkFileNamePrefix Prefix
     */
    public void deleteFileChunks(String chunkFileNamePrefix) {
        FileChunkUtils.clearChunkFiles(new File(chunkFileRootDir), chunkFileNamePrefix);
    }

    /**
     * Returns false without changing anything if the file already exists. Otherwise it creates any
     * missing parent directories, creates the file and returns true. An IOException becomes an
     * IllegalStateException naming the path.
     */
    public static boolean touchFile(final File file) {
        if (file.exists()) {
            return false;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try {
            Files.touch(file);
            return true;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to touch file: " + file.getAbsolutePath());
        }
    }

    /**
     * Forwards each import progress message to this class's logger with an "ImportProgress"
     * prefix.
     */
    public static class ImportProgressLogger implements ImportServiceUtil.ProgressHandler {
        @Override
        public void progressEvent(String message) {
            logger.info("ImportProgress: {}", message);
        }
    }

    /**
     * Forwards each export progress message to this class's logger with an "ExportProgress"
     * prefix.
     */
    public static class ExportProgressLogger implements ExportServiceUtil.ProgressHandler {
        @Override
        public void progressEvent(String message) {
            logger.info("ExportProgress: {}", message);
        }
    }
}
