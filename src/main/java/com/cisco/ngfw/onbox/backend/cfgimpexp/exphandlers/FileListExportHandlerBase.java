package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.CfgExportContext;
import com.cisco.ngfw.onbox.models.filepolicy.SHAList;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * This base class provide the common handling for the file list config export:
 * - CleanList
 * - CustomDetectionList
 */
public abstract class FileListExportHandlerBase<T extends SHAList> extends ConfigExportHandlerBase<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileListExportHandlerBase.class);

    @Value("${fileList.location}")
    protected String fileListPath;

    /**
     * Override the afterSaveIdEntityToSqlite() and copy the file to export directory.
     *
     * @param shaListEntry file-list sqlite entity record
     * @param exportContext export context
     */
    @Override
    public void afterSaveIdEntityToSqlite(IdEntityExportEntry<T> shaListEntry, CfgExportContext exportContext) {
        T fileList = shaListEntry.getIdEntity();

        //get the appropriate file list file object
        String fileListFileName = fileList.getUuid() + "_" + fileList.getName();
        // Rejects a name containing a path separator, so the uuid_name file cannot resolve outside
        // fileListPath.
        if (!new File(fileListFileName).getName().equals(fileListFileName)) {
            String msg = "Invalid file-list file name: " + fileListFileName;
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }
        // The on-disk name is the entity uuid, an underscore, then the list name.
        File fileListFile = new File(fileListPath, fileListFileName); // e.g. 123-4567bf-1-7_<name>
        // A missing backing file aborts the export instead of writing a record without its
        // contents.
        if (!fileListFile.exists()) {
            String msg = "Failed to find file-list file name: " + fileListFile.getAbsolutePath();
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }

        CfgExportContext.FileObjectExportEntry entry = new CfgExportContext.FileObjectExportEntry();
        entry.srcFileObject = fileListFile;
        // The archive keeps the same uuid_name file name, which import later matches by its
        // "_name" suffix.
        entry.targetFileName = fileListFile.getName();

        //only add the file object
        exportContext.addFileObjectExportEntry(entry);
    }

}
