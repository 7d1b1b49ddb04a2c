/*
 * Runs one configuration export job. run first fixes the output file by copying the schedule's
 * settings into the job status, purging old files, and picking a unique .zip name in the config or
 * SSE directory. It then builds exporter parameters from the schedule's include and exclude lists
 * and encryption key, and exports the database into that zip inside a read-locked transaction.
 * Finally it records either success or the error text in the job history. Failures during the
 * export become a false return, while a failure to get a unique file name is thrown as
 * IllegalStateException before any export starts.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.ConfigExportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.ConfigExporterParam;
import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.DbConfigFileExporter;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.CfgImpExpDataUtils;
import com.cisco.ngfw.onbox.backend.jobs.NgfwJob;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.cfgimpexp.ConfigExportJobStatus;
import com.cisco.ngfw.onbox.models.cfgimpexp.ScheduleConfigExport;
import com.cisco.ngfw.onbox.utils.ConfigFileUtils;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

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
public class ScheduleConfigExportImmediateJob
        extends NgfwJob<ScheduleConfigExport, ConfigExportJobStatus> {

    /**
     * Appended when the requested name lacks it; the check ignores case, so "Backup.ZIP" is kept
     * as is.
     */
    private static final String DOT_ZIP    = ".zip";
    /**
     * A requested name starting with this prefix is saved in the SSE directory instead of the
     * regular config files directory.
     */
    public static final String SSE_PREFIX = "sse:";

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleConfigExportImmediateJob.class);

    /**
     * Used to build generated names; with the UTC zone set below, the X pattern renders the zone
     * as "Z".
     */
    public static final DateFormat FILE_NAME_DATE_FORMAT  = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ssX");

    private static final String COMMA_SPACE = ", ";

    static {
        // Makes every generated name use UTC, whatever the host time zone.
        FILE_NAME_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Autowired
    protected PlatformTransactionManager txManager;

    @Autowired
    protected LockManager lockManager;

    @Autowired
    DbConfigFileExporter dbConfigFileExporter;

    @Value("${ConfigImportExport.export.tmp.files}")
    protected String configExportTmpFilesDirPath;
    @Value("${ConfigImportExport.config.files}")
    protected String configImportExportConfigFilesDirPath;
    @Value("${ConfigImportExport.config.ssefiles}")
    protected String configImportExportConfigSseFilesDirPath;

    /**
     * Passed to checkFileCountAndPurge before each new file is added to the target directory.
     */
    @Value("${ConfigImportExport.max.config.files.count}")
    protected int maxConfigFileCount;


    /**
     * Returns true only when the exporter finished without throwing; the history message is set on
     * both paths.
     */
    @Override
    public boolean run(ScheduleConfigExport jobExecution, ConfigExportJobStatus jobHistory,
            JobExecutionContext context) throws JobExecutionException {

        boolean isJobSuccessful = false;

        LOGGER.info("execute() - Starts");

        // Must run before the export so the job history records the same name the zip file
        // actually gets.
        File outputZipFile = initJobStatusAndGetOutputZipFile(jobExecution, jobHistory);
        ConfigExporterParam exporterParam = new ConfigExporterParam();
        // Exports non-draft configuration with an empty user name, tags the request source, and
        // follows one level of references.
        exporterParam.asDraft(false).userName("").requestSource(RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)
                .numRefLevels(1);
        initConfigExportParams(exporterParam, jobExecution, jobHistory);

        // Holds a read lock for the export; 180000L is three minutes if read as milliseconds.
        Neo4jTransactionHandle neo4jTransactionHandle = new Neo4jTransactionHandle(txManager,
                Neo4jTransactionHandle.LockType.READ_LOCK, lockManager, 180000L);
        String errorMessage = null;
        neo4jTransactionHandle.initTransaction();
        try {
            // The tmp directory is the exporter's working area; the finished zip is written to
            // outputZipFile.
            dbConfigFileExporter.exportConfigToZipFile(new File(configExportTmpFilesDirPath), outputZipFile, null,
                    exporterParam);
        } catch (ConfigExportFailedException e) {
            LOGGER.error("execute() - Failed to exporting configuration", e);
            errorMessage = e.getMessage();
        } catch (Throwable e) {
            // Catches anything else, Errors included. When the throwable has no message, a
            // fallback names its type, for example "Failed to export configuration. Exception type
            // is NullPointerException".
            LOGGER.error("execute() - Unexpected error exporting configuration", e);
            errorMessage = e.getMessage();
            if (StringUtils.isEmpty(errorMessage)) {
                errorMessage = "Failed to export configuration. Exception type is "
                        + e.getClass().getSimpleName();
            }
        } finally {
            // Runs on both the success and the failure path, so the transaction and lock are
            // always finalized.
            neo4jTransactionHandle.finalizeTransaction(false);
        }

        // A null errorMessage is the only success signal.
        if (null == errorMessage) {
            updateJobHistoryMessage("The configuration was exported successfully");
            isJobSuccessful = true;
        } else {
            LOGGER.error("Config export failed with error message: {}", errorMessage);
            updateJobHistoryMessage(errorMessage);
            isJobSuccessful = false;
        }

        LOGGER.info("execute() - Ends");
        return isJobSuccessful;
    }

    /**
     * Expands each type or alias into its leaf IdEntity classes and collects their simple names in
     * lower case, for example a leaf class NetworkObject gives "networkobject". A null collection
     * gives an empty set, an alias that resolves to null is skipped, and duplicates collapse in
     * the set.
     */
    public static Set<String> getLeafClassSimpleNamesLowerCase(Collection<String> origClassTypesOrAliases) {
        Set<String> simpleNamesLowerCase = new HashSet<>();
        if (origClassTypesOrAliases != null) {
            for (String classTypeOrAlias : origClassTypesOrAliases) {
                Set<Class<? extends IdEntity>> leafClasses = IdEntityClassNameUtil
                        .getLeafClassesByTypeOrAlias(classTypeOrAlias);

                if (leafClasses != null) {
                    for (Class<?> clz : leafClasses) {
                        simpleNamesLowerCase.add(clz.getSimpleName().toLowerCase());
                    }
                }
            }
        }
        return simpleNamesLowerCase;
    }

    public static void initConfigExportParams(ConfigExporterParam exportParam,
                                              ScheduleConfigExport scheduleConfigExport,
                                              ConfigExportJobStatus configExportJobStatus) {
        // A null Boolean is treated as false, as is includeSystemDefined below.
        exportParam.setDeployedObjectsOnly(scheduleConfigExport.getDeployedObjectsOnly() == null ? false
                : scheduleConfigExport.getDeployedObjectsOnly());
        Set<String> startEntityUuids = new HashSet<>();
        Set<String> startEntityTypes = new HashSet<>();
        Set<String> startEntityNames = new HashSet<>();
        Set<String> otherItems = new HashSet<>();
        // Splits each entity-id string into the type, name and UUID sets; strings matching none of
        // these go into otherItems.
        CfgImpExpDataUtils.parseTypeNameIdValues(scheduleConfigExport.getEntityIds(), startEntityTypes, startEntityNames,
                startEntityUuids, otherItems);
        // Unclassified include items are treated as UUIDs, whereas unclassified exclude items
        // below are only counted.
        startEntityUuids.addAll(otherItems);
        exportParam.setStartEntityUuids(startEntityUuids);
        // Types are stored as lower-case leaf class simple names, not as given.
        exportParam.setStartEntityTypes(getLeafClassSimpleNamesLowerCase(startEntityTypes));
        exportParam.setStartEntityNames(startEntityNames);
        exportParam.setConfigExportType(scheduleConfigExport.getConfigExportType());
        exportParam
                .setIncludeSystemDefined(scheduleConfigExport.getIncludeSystemDefined() == null ? false
                        : scheduleConfigExport.getIncludeSystemDefined());
        // The start sets are only logged for a partial export, but they are set on exportParam in
        // every case.
        if (ScheduleConfigExport.ConfigExportType.PARTIAL_EXPORT == scheduleConfigExport.getConfigExportType()) {
            LOGGER.info("PARTIAL_EXPORT start entity UUIDs: {}", String.join(COMMA_SPACE, exportParam.getStartEntityUuids()));
            LOGGER.info("PARTIAL_EXPORT start entity names: {}", String.join(COMMA_SPACE, exportParam.getStartEntityNames()));
            LOGGER.info("PARTIAL_EXPORT start entity types: {}", String.join(COMMA_SPACE, exportParam.getStartEntityTypes()));
        }

        // parse exclude NAME/Type entries:
        Set<String> excludeTypes = new HashSet<>();
        Set<String> excludeNames = new HashSet<>();
        Set<String> excludeIds = new HashSet<>();
        Set<String> otherExcItems = new HashSet<>();
        CfgImpExpDataUtils.parseTypeNameIdValues(scheduleConfigExport.getExcludeEntities(), excludeTypes,
                excludeNames, excludeIds, otherExcItems);
        exportParam.setExcludeTypes(ScheduleConfigExportImmediateJob.getLeafClassSimpleNamesLowerCase(excludeTypes));
        exportParam.setExcludeNames(excludeNames);
        exportParam.setExcludeUuids(excludeIds);

        LOGGER.info("Exclude types: {}", String.join(COMMA_SPACE, exportParam.getExcludeTypes()));
        LOGGER.info("Exclude names: {}", String.join(COMMA_SPACE, exportParam.getExcludeNames()));
        LOGGER.info("Exclude UUIDs: {}", String.join(COMMA_SPACE, exportParam.getExcludeUuids()));
        // Unclassified exclude strings are dropped; only their count is logged.
        if (otherExcItems.size() > 0) {
            LOGGER.warn("Number of invalid excludeEntities match strings: {}", otherExcItems.size());
        }

        //get decrypted encryption key
        EncryptedString encryptKey = scheduleConfigExport.getEncryptionKey();
        // The key is decrypted only when present and non-empty; otherwise the exporter gets a null
        // key.
        if (encryptKey != null && !StringUtils.isEmpty(encryptKey.getEncryptedString())) {
            exportParam.setEncryptionKey(EncryptionUtil.decrypt(encryptKey.getEncryptedString()));
        } else {
            exportParam.setEncryptionKey(null);
        }

    }

    // We want the saved diskFileName in this job execution history entry to be exactly the same as what we will
    // use for the output .zip file. Before this method is invoked, the configExportJobStatus.diskFileName is not
    // yet initialized.
    protected File initJobStatusAndGetOutputZipFile(ScheduleConfigExport jobExecution,
            ConfigExportJobStatus jobHistory) {

        ScheduleConfigExport scheduleConfigExport = jobExecution;
        ConfigExportJobStatus jobStatus = jobHistory;

        jobStatus.setConfigExportType(scheduleConfigExport.getConfigExportType());
        jobStatus.setDeployedObjectsOnly(scheduleConfigExport.getDeployedObjectsOnly());
        jobStatus.setEntityIds(scheduleConfigExport.getEntityIds());
        jobStatus.setIncludeSystemDefined(scheduleConfigExport.getIncludeSystemDefined());
        // Excludes are copied only when non-null, so a null leaves the job status's current value
        // untouched.
        if (scheduleConfigExport.getExcludeEntities() != null) {
            jobStatus.setExcludeEntities(scheduleConfigExport.getExcludeEntities());
        }

        String desiredFileName = scheduleConfigExport.getDiskFileName();

        File parentDir = new File(configImportExportConfigFilesDirPath);

        // Generates a name such as "Exported-at-<UTC timestamp>Z.zip" when none was given.
        if (StringUtils.isEmpty(desiredFileName)) {
            desiredFileName = "Exported-at-" + FILE_NAME_DATE_FORMAT.format(new Date()) + ".zip";
            LOGGER.info("User specified diskFileName is null or empty, assign one using current timestamp: {}",
                    desiredFileName);
        }

        if (desiredFileName.startsWith(SSE_PREFIX)) {                                                   // If this config is to be saved to
            LOGGER.info("saving " + desiredFileName + " to sse directory"); // sse directory, set the parent directory
            String[] tokens = desiredFileName.split(":");                              // to the SSE configuration directory
            // Keeps the text between the first and second colons, for example "sse:backup" becomes
            // "backup", which gets ".zip" below.
            desiredFileName = tokens[1];
            parentDir = new File(configImportExportConfigSseFilesDirPath);
        }

        // only the last path element is used, so the file always lands in parentDir
        desiredFileName = new File(desiredFileName).getName();

        // For example "backup" becomes "backup.zip".
        if (!desiredFileName.toLowerCase().endsWith(DOT_ZIP)) {
            desiredFileName = desiredFileName + DOT_ZIP;
        }

        // Before adding a new .zip file, check the number of config files in the directory against the
        // configured maximum and purge older ones if needed.
        ConfigFileUtils.checkFileCountAndPurge(parentDir, maxConfigFileCount);

        String actualFileName = null;
        try {
            // May return a name other than desiredFileName when that one is taken. The IOException
            // is rethrown as IllegalStateException, which escapes run before any export.
            actualFileName = ConfigFileUtils.getUniqueFileName(parentDir, desiredFileName);
        } catch (IOException e) {
            LOGGER.error("Error getting unique file name", e);
            throw new IllegalStateException(e);
        }
        LOGGER.info("getOutputZipFile() - desired output file-name in request is {}, resolved output-file name is {}",
                scheduleConfigExport.getDiskFileName(), actualFileName);
        jobStatus.setDiskFileName(actualFileName); // note this is the name and not the full-path.
        // The full path is in parentDir, which is either the config directory or the SSE
        // directory.
        return new File(parentDir, actualFileName);
    }
}
