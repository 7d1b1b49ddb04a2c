/*
 * Imports configuration from a .txt file, or from an encrypted .zip holding one, into the Neo4j
 * database through a series of recorded steps. importConfigFromFile wraps doImportConfigFromFile,
 * which checks the database, resets the temp directory and extracts the text file. It then caches
 * the existing entities, converts the text into a sqlite staging file, computes instance ordering
 * and hands the staging file to SqliteToNeo4jConfigImporter. A CfgImportContext created per call
 * carries the transaction handle, parameters, current step and intermediate files through every
 * helper. Any failure is turned into one ConfigImportFailedException, and postImportProcessing
 * then commits or rolls back, discards pending changes if needed and cleans temp files.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.importers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.common.ConfigImpexpModelClasses;
import com.cisco.ngfw.onbox.backend.cfgimpexp.common.ImpexpModelClassProvider;
import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.ConfigImportHandlerBase;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigImpExpModelClassInfo;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoCacheCreator;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntries;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.security.FileUtil;
import com.cisco.ngfw.utils.ZipFileUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * The main entry for DB config import.
 *
 */
@Component
public class ConfigFileDbImporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigFileDbImporter.class);

    /**
     * Base name of the sqlite staging file; doImportConfigFromFile prefixes it with a millisecond
     * timestamp and an underscore inside the temp directory.
     */
    protected static final String TMP_SQLITE_FILE_NAME = "importedCfgSqlite.db";
    /**
     * Base name of the disk file behind the pre-import entity cache, prefixed with the same
     * timestamp as the staging file.
     */
    private static final String PRE_IMPORT_CACHE_FILE_NAME = "preImportCache.db";
    /**
     * Subdirectory of the temp directory that initTmpDir recreates and into which a .zip input is
     * extracted.
     */
    public static final String TMP_INPUT_SUB_DIR_NAME = "input";

    @Autowired
    protected ApplicationContext applicationContext;

    @Autowired
    protected EntityRepository entityRepository;

    @Autowired
    protected ImpexpModelClassProvider impexpModelClassProvider;

    @Autowired
    protected IdEntityInfoCacheCreator idEntityInfoCacheCreator;

    @Autowired
    protected ConfigFilePostImportHandler configFilePostImportHandler;

    @Autowired
    protected ConfigImpExpModelClassInfo  configImpExpModelClassInfo;

    /**
     * Stored in the context and also passed to importFromSqlite as its uncommitted-entity limit.
     */
    protected int maxUncommittedEntityCount = 50;

    /**
     * Passed to the IdEntityInfoEntries constructor as its in-memory element limit for the
     * pre-import cache.
     */
    private int maxNumElementsInMemory = 1000;
    /**
     * Passed to the IdEntityInfoEntries constructor as the row count for its batch inserts.
     */
    private int batchInsertRowsSize    = 500;
    /**
     * Batch size used when populateAllIdEntityInfoEntries reads entities from Neo4j.
     */
    private int neo4jBatchReadSize     = 1000;

    /**
     * Import the 'entities' from the input-file resource. If the input-file-resource is a .zip
     * file then we expect to find a .txt file inside the .zip file after decryption of the .zip file.
     * <p>
     * If the file is successfully imported without any errors, the transaction for import will be committed.
     * Otherwise there are two different scenarios based on whether changes have been committed
     * before the failure happens.
     * <p>
     * 1. If some objects have already been committed to the database (or discarding pending changes
     *    is forced), all the changes (including the partial changes) will be committed and the
     *    pending changes in the db are then discarded.
     * <p>
     * 2. If no objects have been committed to the database, the transaction will be rolled back
     *    instead of committing.
     *
     * @param tmpFilesDir temp-files directory
     * @param inputConfigFile input file containing configuration data
     * @param txHandler the neo4j transaction handler from the caller-function (must be non-null)
     * @param importParam import-parameters (must be a non-null value)
     */
    public void importConfigFromFile(File tmpFilesDir, File inputConfigFile, Neo4jTransactionHandle txHandler,
                                     ConfigImporterParam importParam) throws ConfigImportFailedException {

        LOGGER.info("importConfigFromFile - Starts");

        // Checked before any work because postImportProcessing commits or rolls back through this
        // handle on every path; a null handle would otherwise only fail after the import had run.
        if (txHandler == null) {
            String msg = "Neo4j-transaction-handler must not be null!";
            LOGGER.error(msg);
            throw new IllegalArgumentException(msg);
        }

        CfgImportContext cfgImportContext = new CfgImportContext();
        cfgImportContext.setNeo4jTransactionHandle(txHandler)
                        .setImportParam(importParam)
                        .setTempFilesDir(tmpFilesDir);

        // Stays null on success; each catch below stores the failure as a
        // ConfigImportFailedException so postImportProcessing and the rethrow deal with one type.
        ConfigImportFailedException exception = null;
        try {
            doImportConfigFromFile(cfgImportContext, inputConfigFile);
        }
        catch (ConfigImportFailedException e) {
            exception = e;
        }
        catch (ConfigImportFailedException.ConfigImportFailedRuntimeException e) {
            // The runtime wrapper is unwrapped so the caller receives the checked exception it
            // carries.
            exception = e.getConfigImportFailedException();
        }
        catch (Throwable e) {
            LOGGER.error("Got un-expected exception during config-import", e);
            // Catches anything else, Errors included, and wraps it so the transaction is still
            // finalized below.
            exception = new ConfigImportFailedException(e);
        }

        if (exception == null) {
            LOGGER.info("importConfigFromFile - Successful");
        }
        else {
            LOGGER.error("importConfigFromFile - Failed at step " + cfgImportContext.getConfigImportStep(), exception);
        }

        // Runs on success and on failure before the rethrow, so the transaction is committed or
        // rolled back and temp files are cleaned before the caller sees the exception.
        postImportProcessing(exception, inputConfigFile, cfgImportContext);

        if (exception != null)
        {
            throw exception;
        }
    }

    protected void postImportProcessing(ConfigImportFailedException exception, File inputConfigFile, CfgImportContext cfgImportContext) {
        LOGGER.info("postImportProcessing - starts, exception is: " + exception);

        try {
            // Done first; an IOException here is only logged so that the transaction handling
            // below still runs.
            FileUtil.resetDirectory(cfgImportContext.getTempFilesDir());
        }
        catch (IOException e) {
            LOGGER.error("Error closing temp-directory " +
                         cfgImportContext.getTempFilesDir().getAbsolutePath(), e);
        }

        if (exception == null) {
            LOGGER.info("Import is a success, committing DB transaction");
            cfgImportContext.getNeo4jTransactionHandle().commit(false);

            // The input file is removed only after a successful commit and only when the caller
            // did not ask to keep it; deleteQuietly does not throw if deletion fails.
            if (!cfgImportContext.getImportParam().isPreserveConfigFile()) {
            	LOGGER.info("preserve config file marked as false, removing import input file " + inputConfigFile.getAbsolutePath());
                FileUtils.deleteQuietly (inputConfigFile);
            }
        }
        else {
            int commitCount = cfgImportContext.getDatabaseCommitCount();
            
            boolean forceDiscardPendingChangesUponFailure = cfgImportContext.getForceDiscardPendingChangesUponFailure();
            LOGGER.info("Force Discard pending changes flag is set to {}", forceDiscardPendingChangesUponFailure);

            String customMessage = null;
            // Rollback is chosen only when no batch was committed and discarding is not forced;
            // for example commitCount=0 and force=false rolls back, while commitCount=3, or
            // force=true, commits what remains and then discards pending changes.
            if (commitCount <= 0 && !forceDiscardPendingChangesUponFailure) {
                LOGGER.info("Import failed but no config entity has been committed to database, rolling-back the DB transaction");
                cfgImportContext.getNeo4jTransactionHandle().rollback(false);

                // A failure during validation gets a fixed message pointing to the detailed
                // messages; other steps name the step and append the original message.
                if (cfgImportContext.getConfigImportStep() == CfgImportContext.ConfigImportStepType.VALIDATE_OBJECTS) {
                    customMessage = "Input data contains invalid objects. See detailed messages for validation failures";
                }
                else {
                    customMessage = String.format("Configuration import failed at step of '%s'. %s",
                                                  cfgImportContext.getConfigImportStep().getStepName(),
                                                  exception.getMessage());
                }
                // Runs after the rollback so that every entity synced before the failure can be
                // synced back.
                resyncEntities(cfgImportContext);
            }
            else {
                LOGGER.info("Import failed with commitCount={}: first commit remaining objects", commitCount);
                // Because some batches may already be committed and force-discard can also lead
                // here, the rest is committed too and the database is then brought back by
                // discarding pending changes.
                cfgImportContext.getNeo4jTransactionHandle().commit(false);

                boolean pendingDiscarded = false;
                try {
                    // Repository parameters for the discard: tagged as config import/export, one
                    // reference level, the importing user, not as draft.
                    RepositoryParam param = new RepositoryParam();
                    param.requestSource(RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)
                         .numRefLevels(1)
                         .userName(cfgImportContext.getImportParam().getUserName())
                         .asDraft(false);
                    LOGGER.info("Now discarding pending changes...");
                    impexpModelClassProvider.discardPendingChanges(param, false);
                    // A second commit persists the discard; pendingDiscarded becomes true only if
                    // both the discard and this commit succeed.
                    cfgImportContext.getNeo4jTransactionHandle().commit(false);
                    pendingDiscarded = true;
                    LOGGER.info("All pending changes discarded");
                }
                catch (Throwable e) {
                    // A failed discard is only logged; the flag stays false and the custom message
                    // below reports that pending changes were not discarded.
                    LOGGER.error("Error discarding pending changes", e);
                }

                String pendingStatusMsg = pendingDiscarded ? "Pending changes were discarded to maintain data integrity." :
                                                             "Pending changes were not discarded properly.";

                if (cfgImportContext.getConfigImportStep() == CfgImportContext.ConfigImportStepType.VALIDATE_OBJECTS) {
                    customMessage = "Input data contains invalid objects. " +
                                    pendingStatusMsg +
                                    " See detailed messages for validation failures";
                }
                else {
                    customMessage = String.format("Configuration import failed at step of '%s'. %s %s",
                                                  cfgImportContext.getConfigImportStep().getStepName(),
                                                  pendingStatusMsg,
                                                  exception.getMessage());
                }
            }

            // Set user friendly message if possible.
            exception.setCustomMessage(customMessage);
        }

        try{
            // The writer is closed on both outcomes; the null check covers contexts where no
            // writer was set, and any error is logged, not thrown.
            if(cfgImportContext.getSqliteDbConverterWriter() != null){
                cfgImportContext.getSqliteDbConverterWriter().close();
            }
        }catch(Exception e){
            LOGGER.error("Error when closing sqliteDbConverterWriter", e);
        }
        // Receives the exception, null on success, so disk cleanup can depend on the outcome.
        configFilePostImportHandler.diskfileCleanup(exception, cfgImportContext);

        LOGGER.info("postImportProcessing - ends");
    }
    
    
    /**
     * Reads the uuid-keyed map cached under "AllSyncedEntitiesPreCommit" and calls each entity's
     * syncer with the inverse of its recorded action; does nothing when no map was cached.
     */
    private void resyncEntities(CfgImportContext cfgImportContext) {
    	   Map<String, ConfigImportHandlerBase.SyncedIdEntityInfo> syncedEntities = (Map<String, ConfigImportHandlerBase.SyncedIdEntityInfo>) cfgImportContext.getCachedData(
    	               "AllSyncedEntitiesPreCommit");

    	           if (syncedEntities != null) {
    	               Set<Map.Entry<String, ConfigImportHandlerBase.SyncedIdEntityInfo>> syncedEntitiesEntrySet = syncedEntities.entrySet();
    	               for (Map.Entry<String, ConfigImportHandlerBase.SyncedIdEntityInfo> syncedEntityEntry : syncedEntitiesEntrySet) {
    	                   String uuid = syncedEntityEntry.getKey();
    	                   ConfigImportHandlerBase.SyncedIdEntityInfo syncedEntityInfo = syncedEntityEntry.getValue();
    	                   ActionType action = syncedEntityInfo.action;

    	                   // Inverse mapping: an edit is synced again as EDIT from the current
    	                   // database copy, a delete is synced as CREATE, and a create is synced
    	                   // as DELETE; the contained variants follow their plain action.
    	                   switch (action) {
    	                   case EDIT_CONTAINED:
    	                   case EDIT: {
    	                       Class<? extends IdEntity> entityClass = syncedEntityInfo.modelClass;
    	                       // The entity is reloaded by uuid after the rollback, so the syncer
    	                       // receives the database state, not the imported one.
    	                       IdEntity dbEntity = entityRepository.getObjectByUuid(entityClass, uuid,
    	                               cfgImportContext.getImportParam());
    	                       impexpModelClassProvider.callEntitySyncer((Class<IdEntity>) entityClass, dbEntity,
    	                               ConfigImpexpModelClasses.EntitySyncAction.EDIT);
    	                       break;
    	                   }
    	                   case DEL_CONTAINED:
    	                   case DEL: {
    	                       Class<? extends IdEntity> entityClass = syncedEntityInfo.modelClass;
    	                       // The deleted entity is loaded by uuid from the rolled-back
    	                       // database and handed to the syncer as a CREATE.
    	                       IdEntity dbEntity = entityRepository.getObjectByUuid(entityClass, uuid,
    	                               cfgImportContext.getImportParam());
    	                       impexpModelClassProvider.callEntitySyncer((Class<IdEntity>) entityClass, dbEntity,
    	                               ConfigImpexpModelClasses.EntitySyncAction.CREATE);
    	                       break;
    	                   }
    	                   case CREATE_CONTAINED:
    	                   case CREATE: {
    	                       // No lookup is made here; the instance cached in the sync info is
    	                       // used, and its runtime class selects the syncer.
    	                       IdEntity cachedEntity = syncedEntityInfo.entity;
    	                       impexpModelClassProvider.callEntitySyncer((Class<IdEntity>) cachedEntity.getClass(), cachedEntity,
    	                               ConfigImpexpModelClasses.EntitySyncAction.DELETE);
    	                       break;
    	                   }
    	                   default: {
    	                       /* this should NOT happen */
    	                       LOGGER.error("Unexpected action for entity requires syncing: " + action.name());
    	                       // An unmatched action is only logged, so the remaining entries are
    	                       // still resynced.
    	                       break;
    	                   }
    	                   }
    	               }
    	           }
    }
    
    
    /**
     * The core workhorse of the config-import activity.
     *
     * This method's primary responsibility is to run some pre-import
     * initialization work and convert input config file to
     * a sqlite staging-db and call {@link SqliteToNeo4jConfigImporter}
     * to do the actual DB import.
     */
    protected void doImportConfigFromFile(CfgImportContext cfgImportContext, File inputConfigFile)
                                                               throws ConfigImportFailedException {
        // The context is given the same limit that is later passed to importFromSqlite.
        cfgImportContext.setMaxUncommittedEntityCount(maxUncommittedEntityCount);

        // The step is recorded before each phase so that a failure message and the rollback branch
        // can name the phase that failed.
        cfgImportContext.setConfigImportStep(CfgImportContext.ConfigImportStepType.PRE_IMPORT_CHECK);
        checkDbBeforeImport(cfgImportContext.getImportParam());

        cfgImportContext.setConfigImportStep(CfgImportContext.ConfigImportStepType.PRE_IMPORT_SETUP);
        // Checked before initTmpDir so a missing file fails without touching the temp directory.
        if (!inputConfigFile.exists()) {
            LOGGER.error("Input file doesn not exist: {}", inputConfigFile.getAbsoluteFile());
            throw new ConfigImportFailedException("Config input file does not exist: " + inputConfigFile);
        }
        LOGGER.info("Start importing config from {}", inputConfigFile.getAbsoluteFile());

        // The temp directory is wiped and recreated here, so extraction, the cache file and the
        // staging file must all come after this call.
        initTmpDir(cfgImportContext.getTempFilesDir());
        String fileExtension = Files.getFileExtension(
                inputConfigFile.getAbsolutePath());

        File configTxtFile = null;
        // Extension matching ignores case: "CFG.ZIP" is extracted with the encryption key,
        // "cfg.TXT" is used in place, and any other extension fails the import.
        if ("zip".equalsIgnoreCase(fileExtension)) {
            String encryptionKey = cfgImportContext.getImportParam().getEncryptionKey();
            configTxtFile = extractTxtFileFromZipFile(inputConfigFile,
                                                      new File(cfgImportContext.getTempFilesDir(),
                                                               TMP_INPUT_SUB_DIR_NAME),
                                                      encryptionKey);
        }
        else if ("txt".equalsIgnoreCase(fileExtension)) {
            configTxtFile = inputConfigFile;
        }
        else {
            LOGGER.error("Unsupported file extension: {}", inputConfigFile.getAbsoluteFile());
            throw new ConfigImportFailedException("Unsupported file extension: " + inputConfigFile);
        }

        ObjectMapper objectMapper = this.configImpExpModelClassInfo.getJsonObjectMapper();

        // One timestamp prefixes both the cache and the staging file names so they form a pair in
        // the temp directory.
        String timestampInMs = String.valueOf(System.currentTimeMillis());

        // We read instances of all entities from database for
        // finding entities for patch-import and resolving entity references.
        File preImportCacheFile = new File(cfgImportContext.getTempFilesDir(),
                                           timestampInMs +
                                           "_" + PRE_IMPORT_CACHE_FILE_NAME);
        // Cache of entity info built over a disk file in the temp directory, sized by the
        // in-memory and batch limits above.
        IdEntityInfoEntries entries = new IdEntityInfoEntries(preImportCacheFile,
                                                              true,
                                                              maxNumElementsInMemory,
                                                              batchInsertRowsSize);
        // Fills the cache from the database in read batches of neo4jBatchReadSize, then switches
        // it to read-only before the import uses it.
        idEntityInfoCacheCreator.populateAllIdEntityInfoEntries(entries, neo4jBatchReadSize);
        entries.enterReadOnlyMode();

        // The cache and the JSON mapper go into the context for the later stages.
        cfgImportContext.setPreImportIdEntityInfoCache(entries)
                        .setObjectMapper(objectMapper);

        // Input file. Convert input the local file to a local sqlite db file.
        File outputSqliteFile = new File(cfgImportContext.getTempFilesDir(), timestampInMs +
                                         "_" + TMP_SQLITE_FILE_NAME);
        // The converter takes its input text file and output sqlite file from the context, so
        // these must be set before convertCfgToSqlite runs.
        cfgImportContext.setInputTxtFile(configTxtFile)
                        .setOutputSqliteFile(outputSqliteFile);

        // Objects that will be used by the import.
        CfgToSqliteConverter cfgToSqliteConverter =  new CfgToSqliteConverter();
        AutowireCapableBeanFactory factory = applicationContext.getAutowireCapableBeanFactory();
        // The converter is created with new, so its dependencies are injected by hand; the
        // resolver and populator below are wired the same way.
        factory.autowireBean(cfgToSqliteConverter);
        cfgToSqliteConverter.setImportContext(cfgImportContext);

        cfgImportContext.setConfigImportStep(CfgImportContext.ConfigImportStepType.CONVERT_CONFIG_FILE);
        // Fills the staging sqlite file from the text file; the ordering step and the importer
        // read that file afterwards.
        cfgToSqliteConverter.convertCfgToSqlite();

        // One resolver instance is shared by the order populator and the importer, both built over
        // the same context.
        IdEntityReferenceResolver idEntityReferenceResolver = new IdEntityReferenceResolver(cfgImportContext);
        factory.autowireBean(idEntityReferenceResolver);

        SqliteInstanceOrderPopulator instanceOrderPopulator =
                new SqliteInstanceOrderPopulator(cfgImportContext, idEntityReferenceResolver);
        factory.autowireBean(instanceOrderPopulator);

        // Ordering info is written to the staging data before any object is imported.
        instanceOrderPopulator.populateInstanceOrderInfo();

        // This importer will eventually import all objects from staging data sqlite file
        // to local neo4j db.
        SqliteToNeo4jConfigImporter importer =
                applicationContext.getBean(SqliteToNeo4jConfigImporter.class);
        // The importer comes from the Spring context rather than new, and receives the shared
        // resolver and context before importFromSqlite is called.
        importer.setIdEntityReferenceResolver(idEntityReferenceResolver);
        importer.setConfigImportContext(cfgImportContext);

        // importFromSqlite() will do the actual job to import data from sqlite to local neo4j db.
        cfgImportContext.setConfigImportStep(CfgImportContext.ConfigImportStepType.IMPORT_OBJECTS);

        try {
            // Commits inside this call raise the context's commit count, which decides between
            // commit and rollback after a failure.
            importer.importFromSqlite(outputSqliteFile,
                                      cfgImportContext.getNeo4jTransactionHandle(),
                                      maxUncommittedEntityCount,
                                      cfgImportContext.getImportParam());
        }
        catch (NGFWApplicationException e) {
            // Caught before ApplicationException so the wrapper is converted from its inner
            // ApplicationException while the wrapper itself is kept as the cause.
            LOGGER.error("Got NGFWApplicationException with calling importFromSqlite", e);
            throw convertNGFWApplicationException(e, cfgImportContext);
        }
        catch (ApplicationException appExp) {
            LOGGER.error("Got ApplicationException with calling importFromSqlite", appExp);
            throw convertApplicationException(appExp, cfgImportContext, appExp);
        }
    }

    protected ConfigImportFailedException
        convertNGFWApplicationException(NGFWApplicationException e, CfgImportContext cfgImportContext) {
        // Unwraps the inner ApplicationException and converts it, keeping the outer exception as
        // the cause.
        ApplicationException appExp = e.getApplicationException();
        return convertApplicationException(appExp, cfgImportContext, e);
    }

    protected ConfigImportFailedException
        convertApplicationException(ApplicationException appExp, CfgImportContext cfgImportContext, Throwable cause) {

        // Message rules: with no messages and a cause "disk full" the text is "Configuration
        // import failed - disk full"; with one message it is appended; with two or more only the
        // base text is used and all messages travel in the exception.
        List<MessageData> mds = appExp.getAllMessages();

        String msg = "Configuration import failed";
        if ((mds == null || mds.isEmpty()) && appExp.getCause() != null) {
            msg = msg + " - " + appExp.getCause().getMessage();
        }
        else {
            if (mds != null && mds.size() == 1) {
                msg = msg + " - " + mds.get(0).getMessage();
            }
        }

        return new ConfigImportFailedException(msg, cause, mds);
    }

    protected void
         checkDbBeforeImport(ConfigImporterParam importParam)
                             throws ConfigImportFailedException {
        // Delegates the pre-import database check to the model class provider; any
        // ConfigImportFailedException it raises ends the import at the PRE_IMPORT_CHECK step.
        impexpModelClassProvider.checkDbBeforeImport(importParam);
    }

    protected void
              initTmpDir(File tmpFilesDir)
                         throws ConfigImportFailedException {
        try {
            // Reset removes earlier contents, then the input subdirectory is created; an
            // IOException from either step becomes a ConfigImportFailedException.
            FileUtil.resetDirectory(tmpFilesDir);
            File inputTmpFilesDir = new File(tmpFilesDir, TMP_INPUT_SUB_DIR_NAME);
            FileUtils.forceMkdir(inputTmpFilesDir);
        }
        catch (IOException e) {
            LOGGER.error("Error initializing temp dir", e);
            throw new ConfigImportFailedException(e);
        }
    }

    protected File
              extractTxtFileFromZipFile(File zipFile, File targetDir, String encryptionKey)
                                        throws ConfigImportFailedException {
        try {
            // An extraction failure, such as an invalid archive or wrong key, becomes a
            // ConfigImportFailedException with a user-facing message.
            ZipFileUtils.extractZipFile(zipFile, targetDir, encryptionKey);
        }
        catch (ZipFileUtils.ZipFileUtilException e) {
            LOGGER.error("Error processing Zip file " + zipFile.getAbsolutePath(), e);
            throw new ConfigImportFailedException("Failed to extract input ZIP file, " +
                                                  "either file is invalid or encryption key is incorrect", e);
        }

        // Lists .txt files directly under the target directory, not in subdirectories; zero or
        // more than one such file fails the import.
        Collection<File> txtFiles = FileUtils.listFiles(targetDir, new String[] {"txt"}, false);
        if (txtFiles.size() != 1) {
            throw new ConfigImportFailedException("Unable to find the config txt file");
        }

        // With exactly one file guaranteed above, the loop body never runs and the first element
        // is returned.
        Iterator<File> it = txtFiles.iterator();
        File txtFile = it.next();
        while (it.hasNext()) {
            txtFile = it.next();
        }
        return txtFile;
    }
}
