/*
 * Builds an HA sync export by writing the configuration graph to a SQLite file inside a
 * read-locked transaction, then writing an MD5 checksum of that file. When no target or checksum
 * file is given, the paths default by export kind: the delta or full sync location from
 * properties, and ha_delta_sync.md5 or ha_sync.md5 under the bundle folder. getHADeployMetaData
 * separately writes the deploy metadata file and returns it if it exists.
 */
package com.cisco.ngfw.onbox.backend.services.ha;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.deploy.ha.HADeployMetaDataUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

@Component
public class HaNeo4jToSqliteExportService {
    private static final Logger LOGGER = LoggerFactory.getLogger(HaNeo4jToSqliteExportService.class);

    @Value("${haDeltaSync.location}")
    public String haDeltaSyncFile;

    @Value("${haSync.location}")
    protected String haFullSyncFile;

    @Value("${haSync.filesToBundle.location}")
    protected String filesToBundleLocation;

    @Autowired
    protected ApplicationContext applicationContext;

    @Autowired
    private HADeployMetaDataUtils haDeployMetaDataUtils;

    @Autowired
    protected PlatformTransactionManager txManager;

    @Autowired
    protected LockManager lockManager;

    public File getHADeployMetaData() {
        String metadataFileName = haDeployMetaDataUtils.getHADeployMetadataFilePath();
        haDeployMetaDataUtils.writeHADeployMetadataToFile(metadataFileName);

        File metadataFileToBundle = new File(metadataFileName);

        // Returns null when the file is absent after writing, so callers must handle null.
        if (metadataFileToBundle.exists()) {
            return metadataFileToBundle;
        }
        return null;
    }

    public void exportConfig(File exportToFile, File checksumFile, boolean isDeltaExport, String exportVersion, ImporterParam importerParam) throws NGFWApplicationException {

        if (exportToFile == null) {
            exportToFile = isDeltaExport ? new File(Utils.relocateFile(haDeltaSyncFile)) : new File(Utils.relocateFile(haFullSyncFile));
        }

        if (checksumFile == null) {
            checksumFile = isDeltaExport ? new File(Utils.relocateFile(filesToBundleLocation) + "/" + "ha_delta_sync.md5")
                    : new File(Utils.relocateFile(filesToBundleLocation) + "/" + "ha_sync.md5");
        }


        HaNeo4jToSqliteExporter exporter = applicationContext.getBean(HaNeo4jToSqliteExporter.class);
        Neo4jTransactionHandle neo4jTransactionHandle  = new Neo4jTransactionHandle(txManager, Neo4jTransactionHandle.LockType.READ_LOCK, lockManager, 180000L);
        // The flag turns true only after the export returns, so the finally block finalizes with
        // false on any exception, including unchecked ones.
        boolean isSuccess = false;
        try{
            neo4jTransactionHandle.initTransaction();
            exporter.exportToSqliteFile(exportToFile, neo4jTransactionHandle, isDeltaExport, importerParam);
            isSuccess = true;
        } catch (SQLException e) {
            LOGGER.error("Got SQLException with exporting config", e);
            // Only SQLException is converted to EXPORT.exportFail here; other exceptions propagate
            // unchanged, and the transaction is still finalized.
            throw new ApplicationException("EXPORT.exportFail");
        }finally {
           neo4jTransactionHandle.finalizeTransaction(isSuccess);
        }

        try {
            // This step is reached only after a successful export, so a failed export never leaves
            // a fresh checksum file.
            String md5sumValue = NGFWFileUtils.getMd5Checksum(exportToFile);
            LOGGER.debug("Calculated checksum for file: {}, md5: {}", exportToFile.getName(), md5sumValue);

            NGFWFileUtils.writeStringToFile(checksumFile, md5sumValue);
        } catch (IOException ioe) {
            LOGGER.error("Unable to generate checksum file for " + exportToFile, ioe);
            throw new ApplicationException("EXPORT.exportFail");
        }
    }

}
