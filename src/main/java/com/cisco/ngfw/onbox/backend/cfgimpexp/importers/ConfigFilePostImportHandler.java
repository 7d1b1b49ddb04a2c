/*
 * Runs the steps that follow the loading of imported entities, and cleans up staged disk files
 * after an import. postImportActions first rewrites each tracked container's contained count and
 * head and tail uuids from the merged entry lists, then runs the model-class provider and every
 * global handler's before hook, and commits the Neo4j transaction. Next it sets a marker custom
 * param and validates all imported entities; its finally block clears the marker and calls either
 * the success or the failure hook of each global handler. diskfileCleanup acts only once the
 * context's step has reached IMPORT_OBJECTS, and on failure it restores saved files before
 * dropping the temp diskfile dir.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.importers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.common.ImpexpModelClassProvider;
import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.CfgImportGlobalHandler;
import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.ConfigImportHandlerFactory;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileImportValidationHandler;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ContainedObjectEntryMerger;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.ngfw.utils.EntityTypeResolver;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring-managed bean; per-import state arrives in the CfgImportContext passed to each method,
 * while the fields hold only injected collaborators, two configured paths and the type resolver.
 */
@Component
public class ConfigFilePostImportHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigFilePostImportHandler.class);

    /**
     * Key of a custom param set to TRUE on the import param only while validateImportedEntities
     * runs, so code that receives the param can detect the post-import validation pass.
     */
    public static final String POST_CONFIG_IMPORT_PARAM = "postConfigImportParam";

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    ConfigImportHandlerFactory configImportHandlerFactory;

    @Autowired
    ConfigFileImportValidationHandler configFileImportValidationHandler;

    @Autowired
    ImpexpModelClassProvider impexpModelClassProvider;

    /**
     * Target diskfiles directory; failure cleanup copies the saved files back into it and creates
     * it first if it is absent.
     */
    @Value("${DiskFileObject.location}")
    protected String stagingPath;

    /**
     * Directory of saved diskfiles that failure cleanup copies back; it is deleted after either
     * outcome once the object import step was reached.
     */
    @Value("${DiskFileObject.import.tmpdir}")
    protected String tempDiskfileDir;

    /**
     * Maps type names to model classes; the caller lowercases the type before lookup, and the same
     * instance is handed to the validation handler.
     */
    private EntityTypeResolver entityTypeResolver = new EntityTypeResolver();

    /**
     * runs the post-import steps: container metadata update, global handlers and
     * validation of all imported entities
     * @param cfgImportContext
     * @throws NGFWApplicationException
     * @throws ConfigImportFailedException
     */
    public void postImportActions(CfgImportContext cfgImportContext)
            throws NGFWApplicationException, ConfigImportFailedException {
        LOGGER.info("postImportActions -- START");

        // Runs outside the try, so an exception here skips validation and neither after-hook is
        // called.
        beforeValidateAllEntities(cfgImportContext);

        // Stays false unless validation returns normally, so any thrown exception, checked or
        // unchecked, selects the failure hooks in the finally block.
        boolean success = false;
        ConfigImporterParam importParam = cfgImportContext.getImportParam();

        try {
            // A failure of this commit also lands in the finally block and triggers the failure
            // hooks, even though validation never started.
            checkAndCommitNeo4jDb(cfgImportContext);

            importParam.putCustomParam(POST_CONFIG_IMPORT_PARAM, Boolean.TRUE);
            configFileImportValidationHandler.validateImportedEntities(cfgImportContext, entityTypeResolver);
            success = true;
        } finally {
            // The marker is cleared before the hooks run, so they see the param without it; an
            // exception thrown by a hook replaces any exception from the try block.
            importParam.removeCustomParam(POST_CONFIG_IMPORT_PARAM);
            if (success) {
                afterValidateAllEntitiesSuccess(cfgImportContext);
            } else {
                afterValidateAllEntitiesFailure(cfgImportContext);
            }
        }
        importParam.removeCustomParam(POST_CONFIG_IMPORT_PARAM);

        LOGGER.info("postImportActions -- END");
    }

    /**
     * called by postImportActions above, this method performs a set of actions just before
     * we execute validation on all the imported entities. this is a good place to save
     * any information you might need during validateFields in any of the individual
     * entities
     * @param cfgImportContext
     * @throws ConfigImportFailedException
     */
    protected void beforeValidateAllEntities(CfgImportContext cfgImportContext) throws ConfigImportFailedException {
        LOGGER.info("beforeValidateAllEntities - Starts");

        // Container metadata is written first, so the provider and the global handlers below
        // already see final counts and head and tail uuids.
        updateAllContainerObjectMetadata(cfgImportContext);

        impexpModelClassProvider.beforeValidateAllEntities(cfgImportContext);

        // call any global import handlers
        Set<CfgImportGlobalHandler> cfgImportGlobalHandlers = configImportHandlerFactory.getCfgImportGlobalHandlers();
        // Handlers run in the iteration order of the factory's set; the first one that throws
        // stops the rest and skips the commit below.
        for (CfgImportGlobalHandler cfgImportGlobalHandler : cfgImportGlobalHandlers) {
            cfgImportGlobalHandler.beforeValidateAllEntities(cfgImportContext);
        }

        LOGGER.info("beforeValidateAllEntities - Forcing Neo4j DB transaction commit...");
        // Commits whatever the hooks changed so it is persisted before validation starts.
        checkAndCommitNeo4jDb(cfgImportContext);

        LOGGER.info("beforeValidateAllEntities - Ends");
    }

    /**
     * called when we have successfully validated all imported entities
     * @param cfgImportContext
     * @throws ConfigImportFailedException
     */
    protected void afterValidateAllEntitiesSuccess(CfgImportContext cfgImportContext) throws ConfigImportFailedException {
        LOGGER.info("afterValidateAllEntitiesSuccess - Starts");

        Set<CfgImportGlobalHandler> cfgImportGlobalHandlers = configImportHandlerFactory.getCfgImportGlobalHandlers();
        // Each global handler is told validation passed; an exception from any of them stops the
        // loop and leaves postImportActions through its finally block.
        for (CfgImportGlobalHandler cfgImportGlobalHandler : cfgImportGlobalHandlers) {
            cfgImportGlobalHandler.afterValidateAllEntitiesSuccess(cfgImportContext);
        }

        LOGGER.info("afterValidateAllEntitiesSuccess - Ends");
    }

    /**
     * called when we fail to validate all imported entities
     * @param cfgImportContext
     * @throws ConfigImportFailedException
     */
    protected void afterValidateAllEntitiesFailure(CfgImportContext cfgImportContext) throws ConfigImportFailedException {
        LOGGER.info("afterValidateAllEntitiesFailure - Starts");

        Set<CfgImportGlobalHandler> cfgImportGlobalHandlers = configImportHandlerFactory.getCfgImportGlobalHandlers();
        // On this path an exception thrown by a handler hides the original validation exception,
        // because it is raised inside the finally block.
        for (CfgImportGlobalHandler cfgImportGlobalHandler : cfgImportGlobalHandlers) {
            cfgImportGlobalHandler.afterValidateAllEntitiesFailure(cfgImportContext);
        }

        LOGGER.info("afterValidateAllEntitiesFailure - Ends");
    }

    /**
     * after merging all the entries in the container for each unique uuid container, let's
     * update all containers with the final head and tail uuids
     * @param cfgImportContext
     */
    protected void updateAllContainerObjectMetadata(CfgImportContext cfgImportContext) {
        ConfigImporterParam importerParam = cfgImportContext.getImportParam();

        LOGGER.info("updateAllContainerObjectMetadata -- START");

        Map<String, List<ContainedObjectEntryMerger.ContainedObjectEntry>> typeUuidToContainedEntries = cfgImportContext.getContainerTypeUuidToMergedContainedEntriesMap();
        // A null or empty map means no container needs updating: return without writing or
        // committing anything.
        if (null == typeUuidToContainedEntries || typeUuidToContainedEntries.isEmpty()) {
            LOGGER.info("no containers tracked by containerTypeUuidToMergedContainedEntriesMap");
            return;
        }

        int objsUpdated = 0;

        Set<String> typeAndUuidSet = typeUuidToContainedEntries.keySet();
        // Each key encodes a container type and uuid; a bad key, unknown class, missing container
        // or repository error stops the loop, so containers written earlier are not followed by
        // the commit at the end.
        for (String typeAndUuidStr : typeAndUuidSet) {
            try {
                String[] typeAndUuid = CfgImportContext.splitContainedEntriesMapKey(typeAndUuidStr);
                // The key must split into exactly two tokens, type then uuid; a key giving three
                // tokens fails with a message reporting 3 and the raw key.
                if (typeAndUuid.length != 2) {
                    StringBuilder sbError = new StringBuilder("type and uuid string not valid, did not return 2 tokens but returned ");
                    sbError.append(typeAndUuid.length).append(" -- ").append(typeAndUuidStr);

                    throw new IllegalStateException(sbError.toString());
                }
                String type = typeAndUuid[0];
                String uuid = typeAndUuid[1];
                if (StringUtils.isEmpty(uuid)) {
                    throw new IllegalStateException("uuid is an empty string?");
                }

                // The type token is lowercased before lookup, so a key type of any case resolves
                // the same class.
                Class<?> containerType = entityTypeResolver.classFromType(type.toLowerCase());
                if (null == containerType) {
                    throw new IllegalStateException("class for type " + type + " could not be found?");
                }

                ConfigEntity containerConfigEntity = configurationEntityRepository.getObjectByUuid((Class<ConfigEntity>) containerType, uuid, importerParam);
                if (null == containerConfigEntity) {
                    throw new IllegalStateException("typeAndUuid " + typeAndUuidStr + " returned no container");
                }

                List<ContainedObjectEntryMerger.ContainedObjectEntry> containedEntries = typeUuidToContainedEntries.get(typeAndUuidStr);

                // Every tracked type is treated as a ContainerObject; an entity of another type
                // ends the loop with a ClassCastException.
                ContainerObject containerEntity = (ContainerObject) containerConfigEntity;
                // A null or empty entry list resets the container to count 0 with both head and
                // tail uuid set to null.
                if (null == containedEntries || containedEntries.isEmpty()) {
                    LOGGER.info("container " + containerConfigEntity + " has no contained");
                    containerEntity.setContainedCount(0);
                    containerEntity.setContainedTailUuid(null);
                    containerEntity.setContainedHeadUuid(null);
                } else {
                    LOGGER.info("container has " + containedEntries.size() + " entries, updating metadata");
                    // Entries are taken in list order: with entries A, B and C the count becomes
                    // 3, head is A's uuid and tail is the entry at index 3 - 1 = 2, C's uuid.
                    containerEntity.setContainedCount(containedEntries.size());
                    containerEntity.setContainedHeadUuid(containedEntries.get(0).uuid);
                    containerEntity.setContainedTailUuid(containedEntries.get(containerEntity.getContainedCount() - 1).uuid);
                }

                // Saved through the generic ConfigEntity class with the import param, then counted
                // so the commit below runs only after a write.
                configurationEntityRepository.update(ConfigEntity.class, containerConfigEntity, importerParam);
                ++objsUpdated;
            } catch (Exception e) {
                // Logs the message and stack trace, then rethrows the same exception so the caller
                // sees the original failure.
                LOGGER.error(e.getMessage());
                LOGGER.error(ExceptionUtils.getStackTrace(e));
                throw e;
            }
        }

        // Commits only when at least one container was written.
        if (objsUpdated > 0) {
            LOGGER.info("updateAllContainerObjectMetadata - Forcing DB transaction commit ...");
            checkAndCommitNeo4jDb(cfgImportContext);
        }

        LOGGER.info("updateAllContainerObjectMetadata -- end, number of containers updated is {}", objsUpdated);
    }

    /**
     * Commits through the context's transaction handle and counts the commit on the context; with
     * no handle it only logs a warning, so callers may call it at any point. The logged count is
     * the value before this commit is added.
     */
    private void checkAndCommitNeo4jDb(CfgImportContext cfgImportContext) {
        if (cfgImportContext.getNeo4jTransactionHandle() == null) {
            LOGGER.warn("checkAndCommitNeo4jDb - Neo4j transaction handle is null, probably in test mode...");
            return;
        }

        LOGGER.info("checkAndCommitNeo4jDb - Number of DB commits is {}, committing DB transaction ...",
                cfgImportContext.getDatabaseCommitCount());

        cfgImportContext.getNeo4jTransactionHandle().commit(false);
        cfgImportContext.incrementDatabaseCommitCount();
    }

    /**
     * cleans up diskfiles once the import has reached the object import step. on failure we
     * remove the new files we added and copy from the tmp diskfiles dir back to the target
     * diskfiles dir; in both cases the tmp diskfiles dir is dropped
     * @param exception
     * @param cfgImportContext
     */
    public void diskfileCleanup(ConfigImportFailedException exception, CfgImportContext cfgImportContext) {
        // Nothing is cleaned if the context is null or its step comes before IMPORT_OBJECTS; a
        // null exception selects the success path.
        if (didDiskFileImportPossiblyHappenAlready(cfgImportContext)) {
            if (null == exception) {
                diskfileCleanupOnSuccess(cfgImportContext);
            } else {
                diskfileCleanupOnFailure(cfgImportContext);
            }
        }
    }

    private void diskfileCleanupOnSuccess(CfgImportContext importContext) {
        // nothing to do, we just drop the tmp diskfiles dir
        trashTempDiskfileFolder();
    }

    /**
     * Order matters: new files are deleted before saved copies are restored, so a restored file at
     * the same path survives, and the temp dir is dropped last because it is the copy source.
     */
    private void diskfileCleanupOnFailure(CfgImportContext importContext) {
        // undo the diskfile changes: drop the new files and restore the saved ones
        removeFilesWithConfigImportFileEntry(importContext.getFileObjectImportEntries());
        copyFromTempFolderToDiskfilesDir();
        trashTempDiskfileFolder();
    }

    private boolean didDiskFileImportPossiblyHappenAlready(CfgImportContext importContext) {
        // Compares step codes, so any step whose code is at or above IMPORT_OBJECTS's code counts
        // as having possibly written diskfiles.
        return (null != importContext
                && null != importContext.getConfigImportStep()
                && importContext.getConfigImportStep().getCode() >= CfgImportContext.ConfigImportStepType.IMPORT_OBJECTS.getCode());
    }

    /**
     * Deletes each entry's destination file; a null entries list, a null destination or a missing
     * file is skipped, and a failed delete is only logged.
     */
    private void removeFilesWithConfigImportFileEntry(Iterable<CfgImportContext.FileObjectImportEntry> entries) {
        if (null == entries) {
            return;
        }

        for (CfgImportContext.FileObjectImportEntry entry : entries) {
            if (null == entry.destFileObject) {
                LOGGER.warn("dest file object is null in this entry, no new file to delete");
                continue;
            }

            if (!entry.destFileObject.exists()) {
                LOGGER.warn("dest file object " + entry.destFileObject.getAbsolutePath() + " does not exist, cannot delete");
                continue;
            }

            LOGGER.debug("trashing " + entry.destFileObject.getAbsolutePath());
            // deleteQuietly reports failure by returning false instead of throwing, so one stuck
            // file does not stop the remaining deletions.
            if (!FileUtils.deleteQuietly(entry.destFileObject)) {
                LOGGER.warn("failed to delete " + entry.destFileObject.getAbsolutePath() +
                        ", file will continue lingering on filesystem");
            }
        }
    }

    /**
     * Copies each entry listed directly under the temp dir into the staging dir, replacing
     * same-named files there.
     */
    private void copyFromTempFolderToDiskfilesDir() {
        File tmpDir = new File(tempDiskfileDir);
        if (!tmpDir.exists()) {
            LOGGER.info("temp diskfile dir " + tmpDir.getAbsolutePath() +
                    " does not exist, no files to copy back to staging dir");
            return;
        }

        File stagingDir = new File(stagingPath);
        if (!stagingDir.exists()) {
            LOGGER.debug("diskfiles dir does not exist at " + stagingDir.getAbsolutePath() + ", creating now");
            stagingDir.mkdirs();
        }

        File[] tmpDirFiles = tmpDir.listFiles();
        // listFiles returns null when the path is not a readable directory; that case and an empty
        // dir both end the copy with nothing done.
        if (null == tmpDirFiles || tmpDirFiles.length < 1) {
            LOGGER.info("tmp disk file dir " + tmpDir.getAbsolutePath() + " has no files to copy over");
            return;
        }

        for (File fileToCopy : tmpDirFiles) {
            LOGGER.debug("copying file " + fileToCopy.getAbsolutePath() + " to " + stagingDir);
            try {
                FileUtils.copyFileToDirectory(fileToCopy, stagingDir);
            } catch (IOException e) {
                LOGGER.error("failed to copy " + fileToCopy.getAbsolutePath() + " to " + stagingDir.getAbsolutePath());
                LOGGER.error(ExceptionUtils.getStackTrace(e));
                // The first failed copy stops the loop as an unchecked exception; files copied so
                // far stay, and the caller's trashTempDiskfileFolder is not reached.
                throw new IllegalStateException(e);
            }
        }
    }

    private void trashTempDiskfileFolder() {
        File tmpDir = new File(tempDiskfileDir);
        if (!tmpDir.exists()) {
            return;
        }

        LOGGER.info("dropping temp diskfile directory " + tmpDir.getAbsolutePath());
        try {
            // Deletes the folder and everything under it; a failure is only logged, leaving the
            // folder in place.
            FileUtils.deleteDirectory(tmpDir);
        } catch (IOException e) {
            LOGGER.error("failed to delete tmp diskfile directory", e);
            LOGGER.error(ExceptionUtils.getStackTrace(e));
        }
    }
}
