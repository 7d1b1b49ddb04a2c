package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers.FileListExportHandlerBase;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.filepolicy.SHAList;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * This base class provide the common handling of the file list sqlite record import:
 * - CleanList
 * - CustomDetectionList
 */
public abstract class FileListImportHandlerBase<T extends SHAList> extends ConfigImportHandlerBase<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileListExportHandlerBase.class);

    @Value("${fileList.location}")
    protected String fileListPath;

    /**
     * Override the beforeSaveSanitizedEntity() and copy temp file to file list
     * directory.
     *
     * @param sanitizedEntity sanitized file list entity
     */
    @Override
    public boolean beforeSaveSanitizedEntity(T sanitizedEntity, CfgImportContext importContext,
                                          SqliteDbHandlerBase.EntityRow entityRow) {
        // file list file name
        String fileListFileName = sanitizedEntity.getUuid() + "_" + sanitizedEntity.getName();
        // Rejects a name containing a path separator, so the target cannot land outside the file
        // list directory.
        if (!new File(fileListFileName).getName().equals(fileListFileName)) {
            String msg = "Invalid file-list file name: " + fileListFileName;
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }
        // Plain string concatenation, so the relocated path must already end with a separator.
        File fileListTarget =
                new File(Utils.relocateFile(fileListPath) + fileListFileName);

        // get the temp file list file
        File tmpFilesDir = new File(importContext.getTempFilesDir(), "input");
        // Imported file objects are unpacked under <tempFilesDir>/input/fileobjects.
        String importedTmpDir = tmpFilesDir + "/" + "fileobjects";
        File dir = new File(importedTmpDir);
        
        // note: more than 1 file may end with this name; the shortest file name is used
        FileFilter fileFilter = f -> f.getName().endsWith("_" + sanitizedEntity.getName());
        File[] fileLists = dir.listFiles(fileFilter);
        // listFiles returns null when the directory is missing or unreadable, and that case is
        // treated the same as no match.
        if (fileLists == null || fileLists.length < 1) {
            String msg = "Failed to find file-list file name: " + dir.getAbsolutePath() + "/" + sanitizedEntity.getName();
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }
        // The order returned by listFiles is not guaranteed, so with several matches the file
        // with the shortest prefix before the list name is chosen.
        File importFileToCopy = fileLists[0];
        for (File candidate : fileLists) {
            if (candidate.getName().length() < importFileToCopy.getName().length()) {
                importFileToCopy = candidate;
            }
        }
        LOGGER.info("copying file " + importFileToCopy.getAbsolutePath() + " to " + fileListPath);
        try {
            FileUtils.copyFile(importFileToCopy, fileListTarget);
        } catch (IOException e) {
            LOGGER.error("IOException caught While trying to copy " + importFileToCopy.getAbsolutePath() + " to " + fileListTarget.getAbsolutePath(), e);
            LOGGER.error(ExceptionUtils.getStackTrace(e));

            // throw exception to cancel the import operation
            throw new IllegalStateException(e);
        }
        // Always true; every failure path throws instead of returning false.
        return true;
    }
}
