/*
 * Runs a scheduled configuration import as a job. run first copies the ScheduleConfigImport
 * settings onto the job status and resolves the input file. It then builds a ConfigImporterParam
 * through initImportParams, opens a write-locked transaction and hands both to the database
 * importer. While the importer runs, a cache key is set and the status is flagged as
 * database-committed; ConfigImportJobHandler reads that flag to clean up after an interrupted
 * import. The finally block finalizes the transaction with the outcome, records the result
 * message, optionally starts a deployment, and clears the cache key in a nested finally.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.common.ImpexpModelClassProvider;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigFileDbImporter;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImporterParam;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.CfgImpExpDataUtils;
import com.cisco.ngfw.onbox.backend.jobs.NgfwJob;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.cfgimpexp.ConfigImportJobStatus;
import com.cisco.ngfw.onbox.models.cfgimpexp.ScheduleConfigImport;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

@Component
public class ScheduleConfigImportImmediateJob extends NgfwJob<ScheduleConfigImport, ConfigImportJobStatus> {
    /**
     * Cache key set to TRUE only for the duration of the import in run, and removed in its
     * innermost finally block whether the import succeeds or fails.
     */
    public static final String IMPORT_FROM_CONFIG_FILE_IN_PROGRESS = "IMPORT_FROM_CONFIG_FILE_IN_PROGRESS";
    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleConfigImportImmediateJob.class);
    private static final String COMMA_SPACE = ", ";
    private static final String NEW_LINE = "\n";

    @Autowired
    protected LockManager lockManager;
    @Autowired
    protected PlatformTransactionManager txManager;
    @Autowired
    protected ConfigFileDbImporter configFileDbImporter;
    @Autowired
    protected NGFWCache ngfwCache;
    @Autowired
    protected ImpexpModelClassProvider impexpModelClassProvider;

    /**
     * Passed to the importer as a File, alongside the input config file.
     */
    @Value("${ConfigImportExport.import.tmp.files}")
    protected String configImportTmpFilesDirPath;

    /**
     * Default directory in which the input file named by diskFileName is resolved.
     */
    @Value("${ConfigImportExport.config.files}")
    protected String configImportExportConfigFilesDirPath;

    /**
     * Used instead of the default directory when diskFileName carries the "sse:" prefix.
     */
    @Value("${ConfigImportExport.config.ssefiles}")
    protected String configImportExportConfigSseFilesDirPath;

    /**
     * Initializes the importParam with the parameters/properties from given ScheduleConfigImport.
     */
    public static void initImportParams(ConfigImporterParam importParam, ScheduleConfigImport scheduleConfigImport,
            ConfigImportJobStatus configImportJobStatus) {
        importParam.setConfigImportType(scheduleConfigImport.getConfigImportType());
        // Each nullable Boolean flag is treated as false when null, so a missing
        // allowPendingChange, autoDeploy or preserveConfigFile never turns that behaviour on.
        importParam.setAllowPendingChange(
                scheduleConfigImport.getAllowPendingChange() != null && scheduleConfigImport.getAllowPendingChange());
        importParam.setAutoDeploy(scheduleConfigImport.getAutoDeploy() != null && scheduleConfigImport.getAutoDeploy());
        importParam.setDiskFileName(scheduleConfigImport.getDiskFileName());
        importParam.setPreserveConfigFile(
                scheduleConfigImport.getPreserveConfigFile() != null && scheduleConfigImport.getPreserveConfigFile());

        // The excludeEntities strings are sorted into three exclusion sets; entries the parser
        // cannot classify land in otherItems, which is only counted in a warning and otherwise
        // ignored.
        Set<String> excludeTypes = new HashSet<String>();
        Set<String> excludeNames = new HashSet<String>();
        Set<String> excludeIds = new HashSet<String>();
        Set<String> otherItems = new HashSet<String>(); // unexpected items
        CfgImpExpDataUtils.parseTypeNameIdValues(scheduleConfigImport.getExcludeEntities(), excludeTypes, excludeNames,
                excludeIds, otherItems);

        // Interpret excludeTypes as lower-case leaf simple class names.
        importParam.setExcludeTypes(
                ScheduleConfigExportImmediateJob.getLeafClassSimpleNamesLowerCase(excludeTypes));
        importParam.setExcludeNames(excludeNames);
        importParam.setExcludeUuids(excludeIds);

        LOGGER.info("Exclude types: {}", String.join(COMMA_SPACE, importParam.getExcludeTypes()));
        LOGGER.info("Exclude names: {}", String.join(COMMA_SPACE, importParam.getExcludeNames()));
        LOGGER.info("Exclude UUIDs: {}", String.join(COMMA_SPACE, importParam.getExcludeUuids()));
        if (otherItems.size() > 0) {
            LOGGER.warn("Number of invalid excludeEntities match strings: {}", otherItems.size());
        }

        // Decrypt the stored encryption key, if any, for use by the importer.
        EncryptedString encryptKey = scheduleConfigImport.getEncryptionKey();
        // A null key object and an empty stored string both leave the importer with a null key;
        // otherwise the stored value is decrypted before being set.
        if (encryptKey != null && !StringUtils.isEmpty(encryptKey.getEncryptedString())) {
            importParam.setEncryptionKey(EncryptionUtil.decrypt(encryptKey.getEncryptedString()));
        } else {
            importParam.setEncryptionKey(null);
        }
    }

    /**
     * Failures thrown by the importer are caught and turned into a job history message instead of
     * being rethrown, and the return value carries the outcome.
     */
    @Override
    public boolean run(final ScheduleConfigImport jobExecution, final ConfigImportJobStatus jobHistory,
            JobExecutionContext context) throws JobExecutionException {
        boolean isJobSuccessful = false;
        LOGGER.info("config import execute() - Starts");

        // This runs before the transaction is opened and outside the try block, so an error here
        // ends the job without setting the cache key or touching the transaction.
        File inputConfigFile = this.initJobStatusAndGetInputFile(jobExecution, jobHistory);

        // Import with one level of references.
        ConfigImporterParam importParam = new ConfigImporterParam();
        // These are defaults: a non-draft import under an empty user name, tagged as a config
        // import/export request, with one reference level; initImportParams then adds the
        // scheduled job's own settings.
        importParam.asDraft(false).userName("").requestSource(RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)
                .numRefLevels(1);
        initImportParams(importParam, jobExecution, jobHistory);

        // The transaction is started before the try block, and finalizeTransaction in the finally
        // block receives success, so the import outcome decides how it is closed.
        Neo4jTransactionHandle neo4jTransactionHandle = new Neo4jTransactionHandle(txManager,
                Neo4jTransactionHandle.LockType.WRITE_LOCK, lockManager, 180000);
        neo4jTransactionHandle.initTransaction();

        String errorMessage = null;
        boolean success = false;
        try {
            // Let other services know that an import from a config file is in progress.
            ngfwCache.setKey(IMPORT_FROM_CONFIG_FILE_IN_PROGRESS, Boolean.TRUE);

            // The importer may commit objects to the database before the job finishes. Mark the job so that
            // the pending changes can be discarded on the next startup if the job does not complete.
            jobHistory.setDatabaseCommitted(true);
            // This interim text stays on the job history until the finally block replaces it with
            // the success text or the error message.
            updateJobHistoryMessage("Imported objects partially committed to database");

            configFileDbImporter.importConfigFromFile(new File(this.configImportTmpFilesDirPath), inputConfigFile,
                    neo4jTransactionHandle, importParam);
            success = true;
        } catch (ConfigImportFailedException e) {
            // The custom message contains the essential failure information; detailed messages are appended,
            // capped to 5 messages followed by dots (...) if there are more.
            LOGGER.error("Failed to import configuration", e);
            // The custom message is preferred, falling back to the exception's own message when it
            // is empty.
            errorMessage = e.getCustomMessage();
            if (StringUtils.isEmpty(errorMessage)) {
                errorMessage = e.getMessage();
            }
            List<String> detailedMsgs = e.getDetailedMessagesAsStringList();
            if (detailedMsgs != null && detailedMsgs.size() > 0) {
                // Example: with 8 detailed messages the first 5 are kept and "..." is added as a
                // sixth entry; with 3 messages all 3 are kept and no dots are added.
                List<String> someMsgs = new ArrayList<String>(6);
                for (int i = 0; i < 5 && i < detailedMsgs.size(); i++) {
                    someMsgs.add(detailedMsgs.get(i));
                }
                if (someMsgs.size() < detailedMsgs.size()) {
                    someMsgs.add("...");
                }
                errorMessage = errorMessage + NEW_LINE + String.join(NEW_LINE, someMsgs);
            }
            // The job history receives the full detailed list; only the summary message is capped.
            jobHistory.setMessages(detailedMsgs);
        } catch (Throwable e) {
            LOGGER.error("config import execute() - Error importing configuration", e);
            errorMessage = e.getMessage();
            if (StringUtils.isEmpty(errorMessage)) {
                // Example: a NullPointerException with no message yields "Failed to import
                // configuration. Exception type is NullPointerException".
                errorMessage = "Failed to import configuration. Exception type is " + e.getClass().getSimpleName();
            }
        } finally {
            // The inner try/finally removes the cache key even if finalizing the transaction or
            // recording the result throws.
            try {
                neo4jTransactionHandle.finalizeTransaction(success);
                if (success) {
                    updateJobHistoryMessage("The configuration was imported successfully");
                    isJobSuccessful = true;
                    // Deployment starts only after the transaction has been finalized
                    // successfully; because that method catches its own errors, a failed
                    // deployment start does not change the job result.
                    this.startDeploymentJobPostImport(importParam);
                } else {
                    updateJobHistoryMessage(errorMessage);
                    isJobSuccessful = false;
                }
            } finally {
                ngfwCache.removeKey(IMPORT_FROM_CONFIG_FILE_IN_PROGRESS);
            }
        }
        LOGGER.info("config import execute() - Ends");
        return isJobSuccessful;
    }

    /**
     * Starts a deployment only when autoDeploy is set, using the import's user name, one reference
     * level and non-draft mode. Every Throwable is logged and swallowed, so the import job still
     * reports its own result.
     */
    protected void startDeploymentJobPostImport(ConfigImporterParam importParam) {
        boolean startDeployment = importParam.isAutoDeploy();
        if (!startDeployment) {
            LOGGER.info("startDeploymentJobPostImport - skip deployment as autoDeploy is false");
            return;
        }
        LOGGER.info("startDeploymentJobPostImport - Starts");
        try {
            ServiceParam serviceParam = new ServiceParam();
            serviceParam.userName(importParam.getUserName()).numRefLevels(1).asDraft(false);
            impexpModelClassProvider.startDeployment("Post Configuration Import Deployment",
                    serviceParam);
        } catch (Throwable e) {
            LOGGER.error("Error starting post-import deployment-job", e);
        }
        LOGGER.info("startDeploymentJobPostImport - Ends");
    }

    /**
     * Updates job history with the configuration of ScheduleConfigImport and returns its input file object.
     */
    protected File initJobStatusAndGetInputFile(ScheduleConfigImport jobExecution, ConfigImportJobStatus jobHistory) {
        ScheduleConfigImport scheduleConfigImport = jobExecution;
        ConfigImportJobStatus jobStatus = jobHistory;

        // Settings are copied as they are, so null flags stay null on the status, unlike
        // initImportParams, which turns them into false.
        jobStatus.setConfigImportType(scheduleConfigImport.getConfigImportType());
        jobStatus.setPreserveConfigFile(scheduleConfigImport.getPreserveConfigFile());
        jobStatus.setAutoDeploy(scheduleConfigImport.getAutoDeploy());
        jobStatus.setAllowPendingChange(scheduleConfigImport.getAllowPendingChange());
        if (scheduleConfigImport.getExcludeEntities() != null) {
            // A new list is stored, so the status does not share the job execution's list.
            jobStatus.setExcludeEntities(new ArrayList<String>(scheduleConfigImport.getExcludeEntities()));
        }

        String inputFile = scheduleConfigImport.getDiskFileName();
        String inputFileDirectory = this.configImportExportConfigFilesDirPath;

        // Example: "sse:backup.zip" resolves to backup.zip in the SSE directory, while
        // "backup.zip" resolves in the default config files directory.
        if (inputFile.startsWith("sse:")) {
            LOGGER.info("reading " + inputFile + " to sse directory");
            String[] tokens = inputFile.split(":");
            inputFile = tokens[1];
            inputFileDirectory = this.configImportExportConfigSseFilesDirPath;
        }
        // The status records the file name without the "sse:" prefix.
        jobStatus.setDiskFileName(inputFile);

        return new File(inputFileDirectory, inputFile);
    }
}
