/*
 * Runs an upgrade import of an exported configuration from the command line. It first settles the
 * import file and rules path, falling back to defaults when they are missing or invalid, and
 * refuses to run when either version option is blank. When allowed, setup builds the Spring
 * context, disables auditing and resets the revisions table. importConfigSqlite then hands the
 * file to the upgrade import service, so setup must run first because the service comes from the
 * context it fills. On failure, a short error report is written to a fixed file, and the process
 * exits with 0 on success or -1 otherwise.
 */
package com.cisco.ngfw.onbox.importer;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.importer.configurations.ImporterConfiguration;
import com.cisco.ngfw.onbox.importer.services.UpgradeSqliteImportService;
import com.cisco.ngfw.onbox.utils.ArgumentUtils;
import com.cisco.ngfw.onbox.utils.SpringProfilesUtil;
import com.cisco.ngfw.utils.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.javers.common.collections.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Command line entry point that imports an exported configuration into the DB
 * during upgrade, using the sqlite-based upgrade import service.
 */
public final class NGFWDBImporter {
    /**
     * Null until setup builds it; both branches of main close it before System.exit if it was
     * created.
     */
    private AnnotationConfigApplicationContext context = null;
    /**
     * Used when -importFile is missing or names a path that does not exist; this fallback path is
     * not checked itself.
     */
    public static final String DEFAULT_IMPORT_FILE = "./export.dat";
    public static final String DEFAULT_RULES_DIR = "./";
    /**
     * Used when rulesPath is given but is neither a classpath resource nor an existing directory.
     */
    public static final String DEFAULT_IMPORTER_PACKAGE = "com/cisco/ngfw/onbox/importer/";
    /**
     * Written only after a failed import, and deleted at the start of setup so a report from an
     * earlier run is removed before this import begins.
     */
    private static final String ERROR_REPORTING_FILE_NAME = Util.relocate("/ngfw/var/cisco/ngfwWebUi/importErrorReport.txt");

    private static final String PRODUCTION_PROF = "production";
    private static final String DEVELOPMENT_PROF = "dev, db, default-platform";
    private static final Logger LOGGER = LoggerFactory.getLogger(NGFWDBImporter.class);
    
    public static void main(String[] args) {

        Map<String, String> options = ArgumentUtils.parseCommandArgs(args);
        String importFilePath = options.get("importFile");
        
        // Verify if the import file exists, or use default
        if (null == importFilePath) {
            LOGGER.error("FTD Onbox Import: Missing input filename (-importFile) using default:" + DEFAULT_IMPORT_FILE);
            importFilePath = DEFAULT_IMPORT_FILE;
        } else {
            File fd = new File(importFilePath);
            if (!fd.exists()) {
                LOGGER.error("FTD Onbox Import: Invalid path to the import file (" + fd.getAbsolutePath() + ") using default:" + DEFAULT_IMPORT_FILE);
                importFilePath = DEFAULT_IMPORT_FILE;
            } else {
                LOGGER.info("FTD Onbox Import: Importing "+ fd.getAbsolutePath());
            }
        }
        
        NGFWDBImporter updater = new NGFWDBImporter();
        
        String rulesPath = options.get("rulesPath");
        // Verify if the rules path exists, or use default
        if (null == rulesPath) {
            LOGGER.error("FTD Onbox Import: Missing path to the upgrade rule files (-rulesPath) using default:" + DEFAULT_RULES_DIR);
            rulesPath = DEFAULT_RULES_DIR;
        } else if(null != updater.getClass().getResourceAsStream(rulesPath)) {
            LOGGER.info("Loading rules file:" + rulesPath);
        } else if (!new File(rulesPath).isDirectory()) {
            LOGGER.error("FTD Onbox Import: Invalid path to the upgrade rule files (" + rulesPath + ") using default:" + DEFAULT_IMPORTER_PACKAGE);
            rulesPath = DEFAULT_IMPORTER_PACKAGE;
        } 
        
        String dbLocation = System.getProperty("db.location");
        
        if (null == dbLocation) {
            LOGGER.error("FTD Onbox Import: Missing path to DB (db.location) using default.");
        } 

        // Both version checks always run, so each missing value is logged. Either one blank means
        // no setup, no import and exit code -1.
        boolean proceedWithUpgrade = true;
        String sourceVersion = options.get("sourceVersion");
        if (StringUtils.isBlank(sourceVersion)) {
            LOGGER.error("FTD Onbox Import: Missing/empty sourceVersion (-sourceVersion) cannot proceed");
            proceedWithUpgrade = false;
        }

        String destinationVersion = options.get("destinationVersion");
        if (StringUtils.isBlank(destinationVersion)) {
            LOGGER.error("FTD Onbox Import: Missing/empty destinationVersion (-destinationVersion) cannot proceed");
            proceedWithUpgrade = false;
        }

        // Stays -1 unless the import returns normally; a POSIX shell sees System.exit(-1) as
        // status 255.
        int exitCode = -1;
        if( proceedWithUpgrade ) {
            try {           
                updater.setup();
                LOGGER.info("Calling sqlite-based upgrade import service");
                updater.importConfigSqlite(importFilePath, rulesPath, sourceVersion, destinationVersion);
                LOGGER.info("Done calling sqlite-based import export service");
                exitCode = 0;
            } catch (Exception ex) {
                // For upgrade purposes, if an exception is raised, notify the failure upstream.
                // Also report the error to file that will be checked in the script if there's exit signal from java
                String errorToReport = updater.getUpgradeErrorToReport(ex);
                // A failure to write the report is only logged inside writeErrorReportToFile and
                // does not change the exit code.
                updater.writeErrorReportToFile(errorToReport, ex, ERROR_REPORTING_FILE_NAME);
                LOGGER.error("FTD Onbox Import failed:", ex);
                exitCode =-1;
            } finally {
                LOGGER.info("Shutting-down");
                // setup can fail before the context is assigned, so the null check is needed here.
                if (updater.context != null) {
                    updater.context.close();
                }            
            }            
        } else {
            LOGGER.info("Shutting-down");
            if (updater.context != null) {
                updater.context.close();
            }            
        }
        System.exit(exitCode);
    }
    
    /**
     * Picks the first message of a known exception type as the report text. For example, a
     * ValidationException with messages [m1, m2] yields m1's text. Any other type, or a null or
     * empty message list, keeps the generic text.
     */
    private String getUpgradeErrorToReport(Exception ex) {
        String errorToReport = "FTD Onbox Upgrade failed";
        // NGFWApplicationException is tested first and unwrapped to its inner
        // ApplicationException. A wrapper with no inner exception keeps the generic text.
        if (ex instanceof NGFWApplicationException) {
            ApplicationException applicationException = ((NGFWApplicationException) ex).getApplicationException();
            if (applicationException != null) {
                if (applicationException.getAllMessages() != null && applicationException.getAllMessages().size() > 0) {
                    errorToReport = applicationException.getAllMessages().get(0).getMessage();
                    LOGGER.error("Caught NGFWApplicationException: " + errorToReport);
                }
            }
        } else if (ex instanceof ValidationException) {
            ValidationException validationException = (ValidationException) ex;
            if (validationException.getAllMessages() != null && validationException.getAllMessages().size() > 0) {
                errorToReport = validationException.getAllMessages().get(0).getMessage();
                LOGGER.error("Caught ValidationException: " + errorToReport);
            }
        } else if (ex instanceof ApplicationException) {
            ApplicationException applicationException = (ApplicationException) ex;
            if (applicationException.getAllMessages() != null && applicationException.getAllMessages().size() > 0) {
                errorToReport = applicationException.getAllMessages().get(0).getMessage();
                LOGGER.error("Caught ApplicationException: " + errorToReport);
            }
        }
        return errorToReport;
    }

    /**
     * Overwrites fileName, since FileWriter is opened without append. It writes the summary line,
     * the exception's toString and at most six stack frames.
     */
    public void writeErrorReportToFile(String errorToReport, Exception ex, String fileName) {
        // An empty summary writes no file and only logs the exception type. A null summary fails
        // here instead.
        if (!errorToReport.isEmpty()) {
            try {
                FileWriter fileWriter = new FileWriter(fileName);
                try {
                    LOGGER.info ("Upgrade error reporting file opened");
                    PrintWriter printWriter = new PrintWriter(fileWriter);
                    printWriter.println(errorToReport);
                    printWriter.println(ex);
                    StackTraceElement[] stackTrace = ex.getStackTrace();
                    int count = 0;
                    // count runs from 0 to 5 before the break at 6. A trace of 10 frames prints
                    // frames 0 to 5; a shorter trace prints in full.
                    for (StackTraceElement stackTraceElement : stackTrace) { // truncate the stack trace to the six top most elements in stack trace
                        if (count > 5) {
                            break;
                        }
                        printWriter.println(stackTraceElement.toString());
                        count++;
                    }
                    // Closing the PrintWriter also closes the wrapped FileWriter. The later close
                    // on the success path then has no effect, as Closeable allows.
                    printWriter.close();
                    LOGGER.info("Upgrade error reporting file written.");
                } catch (Throwable primaryError) {
                    if (fileWriter != null) {
                        try {
                            fileWriter.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    }
                    throw primaryError;
                }

                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException e) {
                LOGGER.error("Failed to write the upgrade error reporting file.");
            }
        }
        else {
            LOGGER.error(String.format("Caught exception of type \"%s\". Not writing it to file, handle it in the script upstream.", ex.getClass().getSimpleName()));
        }

    }    

    /**
     * Must run before importConfigSqlite, which looks up its service in the context assigned here.
     */
    private void setup() throws Exception {
        
        // Runs before the context is built. ImporterConfiguration only applies under the db or
        // production profile, so the profiles active at that point decide whether it is loaded.
        SpringProfilesUtil.setActiveProfiles();
                        
        // Clean up pre-existing upgrade error reporting file
        try {
            File file = new File(ERROR_REPORTING_FILE_NAME);
            // File.delete returns false both when the file is absent and when it cannot be
            // removed, so the else message covers both cases. The catch handles exceptions such as
            // SecurityException.
            if (file.delete()) { 
                LOGGER.info("Cleaned up previously written upgrade error reporting file.");
            } else {
                LOGGER.info("No upgrade error reporting file found. Nothing to delete");
            }
        } catch (Exception e) {
            LOGGER.error("Did not find or could not delete the upgrade error reporting file");
        }

        // Create spring context with everything except Controllers
        context = new AnnotationConfigApplicationContext(ImporterConfiguration.class);
        // Disable auditing
        AuditService auditService = context.getBean(AuditService.class);
        // Turned off on this context's bean before any import writes pass through it.
        auditService.disable();
        // Clean up revisions table (repository tables are not being cleaned during import and being used during upgrade import)
        SnortDbOperations snortDbOperations = context.getBean(SnortDbOperations.class);
        LOGGER.info("delete revisions table");
        List<String> revisionsTable = Lists.asList("revisions");
        // Dropped and then recreated empty, with uuid as primary key, so no earlier revision rows
        // remain when the import starts.
        snortDbOperations.dropTables(revisionsTable);
        LOGGER.info("recreate revisions table");
        snortDbOperations.createTable("revisions", "uuid BINARY PRIMARY KEY, revision BLOB");
    }

    private void importConfigSqlite(String filename, String rulesPath, String sourceVersion, String destinationVersion) throws NGFWApplicationException {
        // Call sqlite-based upgrade import service
        UpgradeSqliteImportService upgradeSqliteImportService = context.getBean(UpgradeSqliteImportService.class);
        // The request is tagged with the operating-system user running the process and with the
        // upgrade import/export source.
        ImporterParam param = (ImporterParam) new ImporterParam().userName(System.getProperty("user.name"));
        param.requestSource(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT);
        // Any NGFWApplicationException thrown here reaches main, where its first message becomes
        // the report text.
        upgradeSqliteImportService.importConfig(new File(filename), rulesPath, sourceVersion, destinationVersion, param);
    }
}
