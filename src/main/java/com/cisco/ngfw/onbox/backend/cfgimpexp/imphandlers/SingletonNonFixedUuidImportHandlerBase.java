package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileDataUtils;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntry;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base type for config import handlers of singleton type objects that do not take a fixed UUID;
 * their UUIDs are assigned by import code when importing.
 * Only one instance of such a class may exist, both in the pre-import DB and in the import config file.
 *
 * @param <T> -id entity model object type for this ConfigImportHandler
 *
 */
public abstract class SingletonNonFixedUuidImportHandlerBase<T extends IdEntity>
        extends ConfigImportHandlerBase<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SingletonNonFixedUuidImportHandlerBase.class);

    /**
     * Prefix of the import-context cache key; the model class simple name is appended, so each
     * singleton type keeps its own set of imported UUIDs.
     */
    public static final String CACHED_DATA_KEY_SINGLETON_IMPORTED_UUIDS = "ImportedUuidsForSingleton_";

    /**
     * Resolves a reference to the singleton. Non-deleted rows in the import input file win over
     * the pre-import DB; if none exist the pre-import entry is used, and failing both an exception
     * is thrown.
     */
    @Override
    public IdEntityReferenceDetail findSingletonObjectReferenceDetail(CfgImportContext importContext,
            Class<? extends T> modelClass) throws ConfigImportFailedException {

        List<SqliteDbHandlerBase.EntityRow> entityRows
                = importContext.getSqliteDbConverterWriter().getEntityRowsByType(modelClass.getSimpleName());
        // A null or empty row list falls through to the pre-import lookup below.
        if (entityRows != null && entityRows.size() > 0) {
            SqliteDbHandlerBase.EntityRow entityRowFound = null;
            int notDeletedCount = 0;
            boolean isDeleted = false;
            // Counts the non-deleted rows and remembers the last one. Two such rows are only
            // detected after the loop, where they fail the import.
            for (SqliteDbHandlerBase.EntityRow inputRow : entityRows) {
                if (inputRow.isDeleteAction()) {
                    isDeleted = true;
                    continue; // Skip delete action entry, cannot use for reference resolution
                }
                entityRowFound = inputRow;
                ++notDeletedCount;
            }

            if (entityRowFound != null) {
                // A singleton may appear only once. For example, 2 non-deleted rows give
                // notDeletedCount 2 and the import fails.
                if (notDeletedCount == 1) {
                    return new IdEntityReferenceDetail(entityRowFound, null, entityRowFound.uuid);
                } else {
                    String msg = String.format(
                            "Found %s non-deletion entries for singleton objects of type %s in import input file.",
                            notDeletedCount, modelClass.getSimpleName());
                    LOGGER.error(msg);
                    throw new ConfigImportFailedException(msg);
                }
            } else if (isDeleted) {
                String msg = String.format(
                        "Referenced singleton entity of type %s is marked as DELETED in import input file.",
                        modelClass.getSimpleName());
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }

            // There's NO reference input entry found from import input file
        }

        // Try to resolve the reference using pre-import entry
        IdEntityInfoEntry preImportEntry = getPreImportSingletonEntry(importContext, modelClass);
        if (preImportEntry != null) {
            return new IdEntityReferenceDetail(null, preImportEntry, preImportEntry.getUuid());
        }

        String msg = "Failed to resolve reference of singleton object-type " + modelClass.getSimpleName();
        LOGGER.error(msg);
        throw new ConfigImportFailedException(msg);
    }

    /**
     * Returning true keeps the pre-import name on update; subclasses may override it to allow the
     * imported name to apply.
     */
    public boolean isRenameActionForbidden() {
        return true;
    }

    /**
     * Distinguish if this is an insert or update action regarding the singleton object and do the corresponding
     * setup based on the info in jsonNode and pre-import entry (if exist).
     */
    @Override
    protected boolean processImportedEntityBeforeConvert(Class<? extends T> modelClass, JsonNode jsonNode,
            ImportEntityWrapper entityWrapper, CfgImportContext importContext) throws ConfigImportFailedException {
        ObjectNode objectNode = (ObjectNode) jsonNode;

        // A null entry means no instance exists before import, so setUuidAndAction decides the
        // action with no pre-import entry.
        IdEntityInfoEntry singletonEntry = getPreImportSingletonEntry(importContext, modelClass);

        // Assign uuid and action
        setUuidAndAction(modelClass, objectNode, entityWrapper, singletonEntry, importContext);

        // Done after setUuidAndAction, so any name from the file is overwritten only when an
        // existing object is being updated.
        if (singletonEntry != null && isRenameActionForbidden()) {
            // Force the name to stay the pre-import one
            objectNode.put("name", singletonEntry.getName());
        }

        return true;
    }

    /**
     * Returns null when the pre-import DB has no instance, and throws when it has more than one,
     * so a returned value is the sole instance.
     */
    protected IdEntityInfoEntry getPreImportSingletonEntry(CfgImportContext importContext,
            Class<? extends T> modelClass) throws ConfigImportFailedException {
        List<IdEntityInfoEntry> entries =
                importContext.getPreImportIdEntityInfoCache().getEntriesByClassSimpleName(modelClass.getSimpleName());
        if (entries == null || entries.size() == 0) {
            return null; // Singleton object not found
        }

        if (entries.size() > 1) {
            String msg = String.format("Singleton object has %s instances in pre-import DB: %s",
                    entries.size(), modelClass.getSimpleName());
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        return entries.get(0);
    }

    /**
     * Cache the UUID of the singleton entry in the import config file; if there is more than one
     * instance of the class in the import config file, throw exception.
     *
     * @param modelClass - use of modelClass in method signature to support generic class types not
     *                     known at compiling time
     * @param jsonNode - the JsonNode for this object whose UUID needs to be checked
     *                   and cached.
     *
     * @throws ConfigImportFailedException
     */
    @Override
    protected void checkAndCacheImportedUuidsBeforeConvert(Class<? extends T> modelClass, JsonNode jsonNode,
            ImportEntityWrapper entityWrapper, CfgImportContext importContext) throws ConfigImportFailedException {
        // Save away the UUID of this singleton object
        String uuid = ConfigFileDataUtils.getFieldAsString(jsonNode, "id");
        // Reaching here requires an id already set by earlier import steps; a blank id is a
        // programming error, not bad input, so it is not a ConfigImportFailedException.
        if (StringUtils.isBlank(uuid) ) {
            throw new IllegalStateException("UUID field should never be null or blank here!");
        }

        String key = CACHED_DATA_KEY_SINGLETON_IMPORTED_UUIDS + modelClass.getSimpleName();
        // The set is created lazily on the first object of this type and lives in the import
        // context for the whole import run.
        Set<String> importedUuids = (Set<String>) importContext.getCachedData(key);
        if (importedUuids == null) {
            importedUuids = new HashSet<>(1);
            importContext.putCachedData(key, importedUuids);
        }

        // Any UUID already recorded means an earlier object of this type was seen, so the current
        // object is a second instance, even if its UUID is the same.
        if (importedUuids.size() > 0) {
            // At here, this is the 2nd or later object within the import config file
            String msg = String.format("Cannot have more than one entries for singleton object: %s",
                    ConfigFileDataUtils.getJsonNodeDisplay(modelClass, jsonNode));
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        importedUuids.add(uuid);

        // Recorded locally before the base class runs its own checks and caching.
        super.checkAndCacheImportedUuidsBeforeConvert(modelClass, jsonNode, entityWrapper, importContext);
    }

}
