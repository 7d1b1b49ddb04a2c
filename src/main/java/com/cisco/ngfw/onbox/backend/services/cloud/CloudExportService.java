/*
 * Adapts the shared export logic for cloud use. exportConfigImpl runs the parent export first,
 * then logs the produced file size and reports that compression is starting. Compression goes
 * through ExportImportUtils as a zip, and cleanup also removes a ".prezip" file left beside the
 * export.
 */
package com.cisco.ngfw.onbox.backend.services.cloud;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.ExportServiceUtil;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.utils.ExportImportUtils;
import com.cisco.ngfw.onbox.utils.security.FileUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Makes use of {@link ExportServiceUtil} to export database
 * into a compressed file.
 */
@Component
public class CloudExportService extends ExportServiceUtil {
    private static final Logger logger = LoggerFactory.getLogger(CloudExportService.class);

    @Autowired
    ExportImportUtils exportImportUtils;

    /**
     * Export configuration of given type
     * @param exportType export type {@link ExportServiceUtil.ExportType}
     * @param filename export filename
     * @param exportVersion export version
     * @param progressHandler progress handler
     * @param defaultTransactionDefinition transaction properties
     * @throws NGFWApplicationException
     */
    @Override
    protected void exportConfigImpl(com.cisco.ngfw.onbox.backend.services.ExportServiceUtil.
            ExportType exportType, String filename, String exportVersion, ProgressHandler progressHandler,
                                    DefaultTransactionDefinition defaultTransactionDefinition, ImporterParam param)
            throws NGFWApplicationException {
        File fileHandle = new File(filename);
        super.exportConfigImpl(exportType, filename, exportVersion, progressHandler,
                defaultTransactionDefinition, param);
        // The length is read after the parent export has written the file, so it reflects the
        // exported content; File.length gives 0 if the file is absent.
        logger.info("Config was exported successfully into file {}, file size is {} bytes",
                filename, fileHandle.length());
        // The progress handler is optional, so the event is sent only when one was supplied.
        if ( progressHandler != null )
            progressHandler.progressEvent("Start compressing file: "+filename);
    }

    @Override
    protected String compressExportFile(String tmpFilename, String finalFilename) {
       // Returns whatever filename the zip utility reports as its result.
       return this.exportImportUtils.compressZipFile(tmpFilename, finalFilename);
    }

    @Override
    public void cleanUpExporterFiles(String filename, boolean success) {
        super.cleanUpExporterFiles(filename, success);
        // Runs after the parent cleanup and removes filename + ".prezip" whenever it exists,
        // whatever the success flag says.
        File fp = new File(filename + ".prezip");
        if (null != fp && fp.exists()) {
            FileUtil.safeDelete(fp);
        }
    }
}
