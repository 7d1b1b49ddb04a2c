package com.cisco.ngfw.onbox.backend.cfgimpexp.exporters;

import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.models.cfgimpexp.ScheduleConfigExport;
import com.cisco.ngfw.onbox.utils.security.FileUtil;
import com.cisco.ngfw.utils.ZipFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * A component that exports config entries into a temporary Sqlite DB file and
 * then writes them to a text file, which is compressed into the final ZIP file
 * together with any exported file objects.
 */
@Component
public class DbConfigFileExporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DbConfigFileExporter.class);

    //
    // Export related file names
    //
    protected static final String FULL_CONFIG_FILE_NAME = "full_config.txt";
    protected static final String PENDING_CONFIG_FILE_NAME = "pending_change_config.txt";
    protected static final String PARTIAL_CONFIG_FILE_NAME = "partial_config.txt";

    protected static final String SQLITE_FILE_EXT = ".db";

    public static final String FILE_OBJS_FOLDER_NAME = "fileobjects";
    public static final String ZIP_FILE_NAME_SEP = "/";

    //
    // Inject App-Context to look up sqlite-exporter-beans
    //
    @Autowired
    protected ApplicationContext applicationContext;

    /**
     * Export DB to the config file.
     * @param tmpFilesDir temporary output directory
     * @param outputZipFile user exported ZIP file
     * @param txHandler neo4j transaction handler
     * @param exportParam export related input parameters
     */
    public void exportConfigToZipFile(File tmpFilesDir, File outputZipFile, Neo4jTransactionHandle txHandler,
            ConfigExporterParam exportParam)
            throws ConfigExportFailedException {

        ScheduleConfigExport.ConfigExportType exportType = exportParam.getConfigExportType();
        LOGGER.info("exportConfigToZipFile() - exportType={}, tmpFilesDir={}, outputZipFile: {}",
                new Object[] {exportType, tmpFilesDir.getAbsoluteFile(), outputZipFile.getAbsolutePath()});

        //
        // Clean up any of temporary existing files, to avoid counting them in final exports.
        //
        try {
            // This must run before anything is written: it clears leftovers from earlier runs that
            // would otherwise be zipped and counted again, and removes any old output ZIP.
            cleanExistingFilesPreExport(tmpFilesDir, outputZipFile);
        } catch (IOException e) {
            LOGGER.error("Error cleaning tmp-dir/files", e);
            // The export aborts here before any exporter bean is looked up.
            throw new ConfigExportFailedException(e);
        }

        //
        // (1) Get a config-exporter implementation based on a given config-export-type.
        //
        SqliteCfgExporterBase sqliteExporter = getSqliteExporter(exportType);

        //
        // (2) Setup an export-context object, and pass it around for sqlite-config-exporter.
        //
        CfgExportContext exportContext = sqliteExporter.resetConfigExportContext(exportParam);

        // Set after the reset, because resetting the context could otherwise drop these values.
        exportContext.setExportParam(exportParam);
        exportContext.setNeo4jTransactionHandle(txHandler);

        String txtFileName = getOutputTxtFileName(exportType);

        // All temp. files are created in tmpFilesDir
        File outputSqliteFile = new File(tmpFilesDir, txtFileName + SQLITE_FILE_EXT);

        //
        // Output txt file uses fixed default file name
        //
        File outputTxtFile = new File(tmpFilesDir, txtFileName);
        // The Sqlite file is named after the text file plus ".db", for example
        // "full_config.txt.db", and sits beside it in tmpFilesDir.
        exportContext.setTempFilesDir(tmpFilesDir).setOutputSqliteFile(outputSqliteFile).
                setOutputTxtFile(outputTxtFile);

        int origNumRefs = exportParam.getNumRefLevels();
        // The export always walks exactly one reference level; the caller's value is put back in
        // the finally block so the shared param is left unchanged.
        if (origNumRefs != 1) {
            LOGGER.info("Re-Setting numRefLevels from {} to 1", origNumRefs);
            exportParam.numRefLevels(1);
        }
        try {
            //
            // (3) Call exporter implementation to Sqlite File
            //
            int count = sqliteExporter.exportToSqliteFile();
            // A count of zero is only logged; the text file and the ZIP are still produced.
            LOGGER.info("Number of ID-entities exported to Sqlite file: {}", count);

            //
            // (4) Export Sqlite File to DB TXT file with enclosed field and field-separator.
            //
            SqliteCfgToTxtFileWriter txtWriter = applicationContext.getBean(SqliteCfgToTxtFileWriter.class);
            txtWriter.setExportContext(exportContext);
            txtWriter.writeSqliteEntriesToTxtFile();
            LOGGER.info("Sqlite entries are written to text file: {}", outputTxtFile.getAbsolutePath());

            //
            // (5) Generate the final ZIP file
            //
            try {
                // The encryption key may be null; it goes to every ZIP call unchanged, so all
                // entries share the same key.
                generateZipFile(outputZipFile, exportContext, exportParam.getEncryptionKey());
            } catch (IOException | ZipFileUtils.ZipFileUtilException e) {
                LOGGER.error("Error generating ZIP file", e);
                throw new ConfigExportFailedException("Failed to generate final ZIP file", e);
            }
        } finally {
            //
            // Resume back to original value.
            //
            exportParam.numRefLevels(origNumRefs);

            //
            // Finally remove the temporary export-import directory
            //
            if (tmpFilesDir.exists()) {
                LOGGER.info("Deleting temp-directory after export: {}", tmpFilesDir.getAbsoluteFile());
                // The whole temp dir is deleted even when the export fails; deleteQuietly
                // suppresses any errors, so cleanup never hides the original exception.
                FileUtils.deleteQuietly(tmpFilesDir);
            }
        }
    }

    /**
     * Generate the final export ZIP file from an export context. A helper method for {@link #exportConfigToZipFile}
     * method. At this point, the config export txt file is already generated. The config txt file
     * will be compressed first, then the file objects.
     */
    protected void generateZipFile(File outputZipFile, CfgExportContext exportContext, String encryptionKey)
            throws IOException, ZipFileUtils.ZipFileUtilException {
        LOGGER.info("generateZipFile() - Starts");
        // The count starts at 1 to include the config text file, and is then raised once for each
        // file object whatever path that object takes.
        int count = 1;

        //
        // Config text file are compressed to the zip file
        //
        ZipFileUtils.compressToZipFile(Arrays.asList(new File[]{exportContext.getOutputTxtFile()}),
                outputZipFile, encryptionKey);

        // Any file objects under the TargetFileName, are compressed under sub-folder:
        // "fileobjects/[TargetFileName]"
        List<File> files4Zip = new ArrayList<File>();
        Iterable<CfgExportContext.FileObjectExportEntry> fileObjs = exportContext.getFileObjectExportEntries();
        for (CfgExportContext.FileObjectExportEntry fileObj : fileObjs) {
            count++;
            // Name differs between the entry file-name and the zip file's relative path
            if (!StringUtils.isEmpty(fileObj.targetFileName) &&
                    !fileObj.srcFileObject.getName().equals(fileObj.targetFileName)) {
                // For example, target "a.bin" becomes the entry "fileobjects/a.bin".
                String thisFullName = FILE_OBJS_FOLDER_NAME + ZIP_FILE_NAME_SEP + fileObj.targetFileName;
                ZipFileUtils.compressToZipFileWithDifferentName(fileObj.srcFileObject, outputZipFile,
                        encryptionKey, thisFullName);
            } else {
                // Accumulate all other entries to go into the same directory
                files4Zip.add(fileObj.srcFileObject);
            }
        }

        // After export, add any file objects in one shot to the directory
        if (files4Zip.size() > 0) {
            // All batched files are added in a single call under "fileobjects/", each keeping its
            // source file name.
            ZipFileUtils.compressToZipFileInFolder(files4Zip, outputZipFile, encryptionKey, FILE_OBJS_FOLDER_NAME + ZIP_FILE_NAME_SEP);
        }
        LOGGER.info("generateZipFile() - Ends, number of files included: {}", count);
    }

    /**
     * Clean-up existing export files in the temporary directory, and also output zipFil, if they exist
     * There are 2 reasons: (1) Avoid previous export files affecting the final total count, which are
     * also resided in the previous temp directory (2) Delete previous export ZIP file.
     */
    protected void cleanExistingFilesPreExport(File tmpFilesDir, File outputZipFile) throws IOException {
        // Cleaning the existing files under tmp-dir
        FileUtil.resetDirectory(tmpFilesDir);

        // Finally cleaning in-coming outputZipFile, if it exists
        if (outputZipFile.exists()) {
            LOGGER.info("outputZipFile exists, deleting it: {}", outputZipFile.getAbsolutePath());
            FileUtils.deleteQuietly(outputZipFile);
        }
    }

    /**
     * Get the right exporter bean based on the config-export-type.
     */
    protected SqliteCfgExporterBase getSqliteExporter(ScheduleConfigExport.ConfigExportType exportType) {

        // Any type not handled here throws IllegalArgumentException; a new export type must be
        // added both here and in getOutputTxtFileName.
        switch(exportType) {
        case FULL_EXPORT:
            return applicationContext.getBean(SqliteCfgFullExporter.class);

        case PENDING_CHANGE_EXPORT:
            return applicationContext.getBean(SqliteCfgPendingExporter.class);

        case PARTIAL_EXPORT:
            return applicationContext.getBean(SqliteCfgPartialExporter.class);

        default:
            throw new IllegalArgumentException("Un-expected config-export type: " + exportType);

        }
    }

    /**
     * Get the output text file name for a specific config-export-type, i.e.
     *
     * @param exportType config-export-type
     * @return a config-txt file name
     */
    protected String getOutputTxtFileName(ScheduleConfigExport.ConfigExportType exportType) {

        switch(exportType) {
        case FULL_EXPORT:
            return FULL_CONFIG_FILE_NAME;

        case PENDING_CHANGE_EXPORT:
            return PENDING_CONFIG_FILE_NAME;

        case PARTIAL_EXPORT:
            return PARTIAL_CONFIG_FILE_NAME;

        default:
            throw new IllegalArgumentException("Un-expected config-export type: " + exportType);

        }
    }
}
