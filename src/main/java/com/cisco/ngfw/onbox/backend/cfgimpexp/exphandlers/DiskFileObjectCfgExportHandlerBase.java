/*
 * After an entity backed by a file on disk has been written to the SQLite export, this handler
 * finds that file under the configured staging directory. It then registers the file with the
 * export context so that it travels with the database. The exported copy keeps the file's own
 * name. If the file is missing, the handler logs an error and throws IllegalStateException.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.CfgExportContext;
import com.cisco.ngfw.onbox.models.DiskFileObject;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public abstract class DiskFileObjectCfgExportHandlerBase<T extends DiskFileObject> extends ConfigExportHandlerBase<T> {

    /**
     * Directory taken from the DiskFileObject.location property; each entity's diskFileName is
     * resolved relative to it.
     */
    @Value("${DiskFileObject.location}")
    protected String stagingPath;

    private static final Logger LOGGER = LoggerFactory.getLogger(DiskFileObjectCfgExportHandlerBase.class);

    @Override
    public void afterSaveIdEntityToSqlite(IdEntityExportEntry<T> diskFileObjectEntry, CfgExportContext exportContext) {
        T diskFileObject = diskFileObjectEntry.getIdEntity();

        File diskFile = new File(stagingPath, diskFileObject.getDiskFileName());
        // Checked before registering so that the export never lists a source file that is not
        // there.
        if (!diskFile.exists()) {
            String msg = "Failed to find local file with " + diskFileObject.getClass().getSimpleName() + ".diskFileName: " + diskFile.getAbsolutePath();
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }
        CfgExportContext.FileObjectExportEntry entry = new CfgExportContext.FileObjectExportEntry();
        entry.srcFileObject = diskFile;
        entry.targetFileName = diskFile.getName();
        exportContext.addFileObjectExportEntry(entry);
    }
}
