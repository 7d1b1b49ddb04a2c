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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for import handler classes for singleton objects, each of which
 * has a fixed UUID.
 */
public abstract class SingletonFixedUuidImportHandlerBase<T extends IdEntity>
extends ConfigImportHandlerBase<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SingletonFixedUuidImportHandlerBase.class);

    public abstract String getSingletonFixedUuid(CfgImportContext importContext, Class<? extends T> modelClass);

    /**
     * Looks up the singleton by its fixed UUID, first among the import entries,
     * then in the pre-import entries
     */
    @Override
    public IdEntityReferenceDetail findSingletonObjectReferenceDetail(CfgImportContext importContext, Class<? extends T> modelClass)
            throws ConfigImportFailedException {
        // An import row for the fixed UUID takes precedence over the pre-import database entry.
        String singletonUuid = getSingletonFixedUuid(importContext, modelClass);
        SqliteDbHandlerBase.EntityRow entityRow = importContext.getSqliteDbConverterWriter().getEntityRowByUuid(singletonUuid);
        if (entityRow != null) {
            return new IdEntityReferenceDetail(entityRow, null, entityRow.uuid);
        }

        IdEntityInfoEntry entry = importContext.getPreImportIdEntityInfoCache().getEntryByUuid(singletonUuid);
        if (entry != null) {
            return new IdEntityReferenceDetail(null, entry, entry.getUuid());
        }

        // The singleton must exist either in the import or in the database, or the reference
        // cannot be resolved.
        throw new ConfigImportFailedException("Failed to find singleton object " +modelClass.getSimpleName()
                +" with hard-coded UUID " +singletonUuid);
    }

    /**
     * When true, an existing singleton keeps its pre-import name on import.
     */
    public boolean isRenameActionForbidden() {
        return true;
    }

    /**
     * Assigns the fixed UUID to the imported object and, if renaming is forbidden,
     * restores its pre-import name.
     */
    @Override
    protected boolean processImportedEntityBeforeConvert(Class<? extends T> modelClass, JsonNode jsonNode,
            ImportEntityWrapper entityWrapper, CfgImportContext importContext)
            throws ConfigImportFailedException {
        ObjectNode objectNode = (ObjectNode) jsonNode;

        String singletonUuid = getSingletonFixedUuid(importContext, modelClass);
        // A blank fixed UUID would leave the singleton without a stable identity, so it is a
        // programming error and not an import failure.
        if (StringUtils.isBlank(singletonUuid)) {
            String msg = "Singleton object's fixed UUID cannot be blank. modelClass is "
                    +modelClass.getSimpleName();
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }

        IdEntityInfoEntry idEntityInfoEntry = importContext.getPreImportIdEntityInfoCache().getEntryByUuid(singletonUuid);
        // The pre-import entry is looked up by the fixed UUID, so the action is EDIT or DELETE
        // when the singleton already exists, and CREATE otherwise.
        setUuidAndAction(modelClass, objectNode, entityWrapper, idEntityInfoEntry, importContext);

        //But we need to override the UUID part; even if the singleton object has not been created yet,
        //we specify a valid fixed-UUID for new objects of this singleton type:
        objectNode.put("id", singletonUuid);

        // The pre-import name is written back when renaming is forbidden, which is the default.
        if (idEntityInfoEntry != null && isRenameActionForbidden()) {
            objectNode.put("name", idEntityInfoEntry.getName());
        }
        return true;
    }

    @Override
    protected void checkAndCacheImportedUuidsBeforeConvert(Class<? extends T> modelClass,
            JsonNode jsonNode, ImportEntityWrapper entityWrapper, CfgImportContext importContext)
                    throws ConfigImportFailedException {
        // For a singleton, the base check fails when the fixed UUID is seen a second time, so the
        // error is reported as a duplicate singleton entry.
        try {
            super.checkAndCacheImportedUuidsBeforeConvert(modelClass, jsonNode, entityWrapper, importContext);
        } catch (ConfigImportFailedException e) {
            String msg = String.format("Cannot have more than one import-entries for singleton object: %s",
                    ConfigFileDataUtils.getJsonNodeDisplay(modelClass, jsonNode));
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }
    }

}
