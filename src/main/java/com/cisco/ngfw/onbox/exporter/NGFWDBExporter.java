/*
 * Runs a command-line tool that exports the local configuration database to a file and exits with
 * 0 on success or -1 on any failure. main reads -exportFile and -exportVersion from the arguments,
 * falling back to DEFAULT_EXPORT_FILE for the path, and reads the db.location system property. It
 * checks that the output path can be created, then builds a Spring context, disables auditing and
 * hands the path and version to UpgradeSqliteExportService. The context is held in a field so main
 * can close it after the export, whether or not the export succeeded.
 */
package com.cisco.ngfw.onbox.exporter;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exporter.configurations.ExporterConfiguration;
import com.cisco.ngfw.onbox.exporter.services.UpgradeSqliteExportService;
import com.cisco.ngfw.onbox.utils.ArgumentUtils;
import com.cisco.ngfw.onbox.utils.SpringProfilesUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Special app that exports the DB to a file. Usage (optional params): java -Ddb.location=PATH_TO_DB -cp DB EXPORTER TOOL
 * JAR -exportFile ./export.dat -exportVersion VERSION
 */
public final class NGFWDBExporter {
    /**
     * Set only by setup, so it stays null if setup fails before the context is built; main's
     * finally block checks for that before closing it.
     */
    private AnnotationConfigApplicationContext context = null;
    public static final String DEFAULT_EXPORT_FILE = "./export.dat";

    public NGFWDBExporter() {
    }

    /**
     * Main entry point for the application.  Attempts to export the local database to the provided location.
     * @param args Command-line arguments, parsed into option names and values
     */
    public static void main(final String[] args) {
        final int failCode = -1;
        final int successCode = 0;
        // Option names come without the leading dash, so "-exportFile ./x.dat" is looked up as
        // "exportFile".
        Map<String, String> options = ArgumentUtils.parseCommandArgs(args);

        String exportFilePath = options.get("exportFile");
        if (null == exportFilePath) {
            LOGGER.error("FTD Onbox Export: Missing output filename (-exportFile) using default:" + DEFAULT_EXPORT_FILE);
            exportFilePath = DEFAULT_EXPORT_FILE;
        }

        String exportVersion = options.get("exportVersion");
        // A missing version is not replaced here; null is passed through to exportConfig
        // unchanged.
        if (null == exportVersion) {
            LOGGER.info("FTD Onbox Export: Missing target version (-exportVersion). Default format will be used.");
        }

        String dbLocation = System.getProperty("db.location");
        if (null == dbLocation) {
            LOGGER.error("FTD Onbox Export: Missing path to DB (db.location) using default.");
        }

        // Deleting and then creating the file checks that the path is writable; the finally block
        // deletes it again, so the export later writes to a path that does not exist yet.
        File exportFile = new File(exportFilePath);
        try {
            exportFile.delete();
            exportFile.createNewFile();
        } catch (IOException ie) {
            LOGGER.error("FTD Onbox Export failed: Unable to create output file:" + exportFilePath);
            // Exits straight away, so no context is created for an unusable path.
            System.exit(failCode);
        } finally {
            if (null != exportFile) {
                exportFile.delete();
            }
        }

        NGFWDBExporter exporter = new NGFWDBExporter();
        // Starts as the failure code and becomes successCode only after every export step returns
        // without throwing.
        int exitCode = failCode;
        try {
            // setup must run first, because the remaining steps read beans from the context it
            // creates.
            exporter.setup();
            exporter.preExportAction();
            LOGGER.info("Calling sqlite-based upgrade export service");
            exporter.exportConfigSqlite(exportFilePath, exportVersion);
            LOGGER.info("Done calling sqlite-based upgrade export service");
            exporter.postExportAction();
            exitCode = successCode;
        } catch (Exception ex) {
            LOGGER.error("FTD Onbox Export failed: " + ex.getMessage());
            LOGGER.error("FTD Onbox Export failed: ", ex);
            exitCode = failCode;
        } finally {
            if (exporter.context != null) {
                exporter.context.close();
            }
        }

        LOGGER.info("Shutting-down");
        // Reached on both success and failure, after the context has been closed.
        System.exit(exitCode);
    }

    /**
     * Performs setup and initialization.
     * @throws Exception Thrown if the application context could not be initialized
     */
    private void setup() throws Exception {
        // Profiles are set before the context is built because ExporterConfiguration is only
        // active under the db or production profile.
        SpringProfilesUtil.setActiveProfiles();
        context = new AnnotationConfigApplicationContext(ExporterConfiguration.class);

        AuditService auditService = context.getBean(AuditService.class);
        // Auditing is switched off for this run, before any export work touches the repositories.
        auditService.disable();
    }

    private void preExportAction() throws NGFWApplicationException {
    }

    private void postExportAction() throws NGFWApplicationException {
    }

    /**
     * Fetches the prototype export service from the context and builds the repository parameter
     * from the OS user.name property, tagged with the UPGRADE_IMPORT_EXPORT request source.
     */
    private void exportConfigSqlite(String exportFileName, String exportVersion) throws NGFWApplicationException {
        UpgradeSqliteExportService upgradeSqliteExportService  = context.getBean(UpgradeSqliteExportService.class);
        ImporterParam param = (ImporterParam) new ImporterParam().userName(System.getProperty("user.name"));
        param.requestSource(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT);
        upgradeSqliteExportService.exportConfig(new File(exportFileName), exportVersion, param);
    }

    /** Class's logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(NGFWDBExporter.class);
}
