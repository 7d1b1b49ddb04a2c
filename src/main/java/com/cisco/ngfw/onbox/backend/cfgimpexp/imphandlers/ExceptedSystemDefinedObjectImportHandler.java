/*
 * Lets system-defined entities past the pre-convert filter, then judges each entity by its row
 * action. Create and delete rows fail for system-defined entities. Edit rows are checked against
 * the stored object with the same uuid: system-defined ones go to the subclass's
 * validateDifference, and a user-defined object turned system defined is rejected.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImporterParam;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileDataUtils;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.fasterxml.jackson.databind.JsonNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows system defined objects to be imported by overriding
 * shouldImportSystemDefinedBeforeConvert to return true, and uses the text row
 * action to determine whether the object may be created, deleted or edited.
 */
public abstract class ExceptedSystemDefinedObjectImportHandler<T extends ConfigEntity> extends
        ConfigImportHandlerBase<T> {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(ExceptedSystemDefinedObjectImportHandler.class);

    @Override
    protected boolean shouldImportSystemDefinedBeforeConvert(Class<? extends T> modelClass,
            JsonNode jsonNode, ImportEntityWrapper entityWrapper, CfgImportContext importContext) {
        LOGGER.info("Allow excluded system defined entity: {}", ConfigFileDataUtils
                .getJsonNodeDisplay(modelClass, jsonNode));
        return true;
    }

    @Override
    public boolean beforeSanitizeEntity(T entityToSanitize, CfgImportContext importContext, SqliteDbHandlerBase.EntityRow entityRow)
            throws ConfigImportFailedException {

        String action = entityRow.action;

        LOGGER.info("Action for {} entity: {}", entityToSanitize.getName(), action);

        // The action string must exactly match a TextRowActionType constant, because valueOf
        // throws IllegalArgumentException otherwise.
        ConfigFileDataUtils.TextRowActionType actionType = ConfigFileDataUtils.TextRowActionType.valueOf(action);
        switch (actionType) {
        case CREATE:
            handleCreate(entityToSanitize);
            break;
        case DELETE:
            handleDelete(entityToSanitize);
            break;
        case EDIT:
            handleEdit(entityToSanitize);
            break;
        // Any other action type passes with no check.
        default:
            break;
        }
        // Always true; rejection comes only as ConfigImportFailedException from the handlers.
        return true;
    }

    /**
     * The stored object decides first: if it is system defined the subclass compares the two.
     * Otherwise only a system-defined incoming entity fails, so user-defined to user-defined edits
     * pass.
     */
    protected void handleEdit(T entityToSanitize) throws ConfigImportFailedException {
        T objectFromDb = getObjectFromDb(entityToSanitize);
        if (isSystemDefined(objectFromDb)) {
            validateDifference(entityToSanitize, objectFromDb);
        }else if (isSystemDefined(entityToSanitize)) {
            // convert from user-defined to system defined is not allowed.
            throw new ConfigImportFailedException("Cannot replace user defined object with system defined: " + entityToSanitize.getName());
        }
    }

    protected void handleCreate(T entityToSanitize) throws ConfigImportFailedException {
        prohibitIfSystemDefined(entityToSanitize);
    }

    protected void handleDelete(T entityToSanitize) throws ConfigImportFailedException {
            prohibitIfSystemDefined(entityToSanitize);
    }

    protected abstract void validateDifference(T sanitizedEntity, T objectFromDb)
            throws ConfigImportFailedException;

    protected abstract boolean isSystemDefined(T entity);

    /**
     * Looks the entity up by its runtime class and uuid with a default ConfigImporterParam; the
     * unchecked cast expects the repository to return that class.
     */
    protected T getObjectFromDb(T entityToSanitize) {
        ConfigImporterParam repositoryParam = new ConfigImporterParam();
        @SuppressWarnings("unchecked")
        T dbEntity =
                (T) configurationEntityRepository.getObjectByUuid(entityToSanitize.getClass(),
                        entityToSanitize.getUuid(), repositoryParam);
        return dbEntity;
    }

    private void prohibitIfSystemDefined(T entityToSanitize) throws ConfigImportFailedException {
        if (isSystemDefined(entityToSanitize)) {
          throw new ConfigImportFailedException("Cannot create or delete system defined object: "
                  + entityToSanitize.getName());
      }
    }
}
