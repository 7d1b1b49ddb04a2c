package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImporterParam;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileDataUtils;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigImpExpModelClassInfo;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntry;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase.EntityRow;
import com.cisco.ngfw.onbox.backend.validators.BaseValidationContext;
import com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidationService;
import com.cisco.ngfw.onbox.backend.validators.EntityValidationService;
import com.cisco.ngfw.onbox.backend.validators.EntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ManagementEntityValidationContext;
import com.cisco.ngfw.onbox.backend.validators.NGFWValidatorFactory;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.SaveAndApply;
import com.cisco.ngfw.onbox.models.SyncToPerl;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The purpose of this class is to aid in the importing of a specific Model.
 * An instance of this (or a specific derived class) needs to be injected for
 * each Model type that needs to have 'special' handling during the import process
 * of configurations.
 *
 * Implementations can take advantage of no-op implementations offered by this
 * base implementation.
 *
 */
public abstract class ConfigImportHandlerBase<T extends IdEntity> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigImportHandlerBase.class);

    public static final String CACHED_DATA_KEY_ALL_IMPORTED_UUIDS = "AllImportedUuids";

    public static final String CACHED_DATA_KEY_SYNCED_ENTITIES = "AllSyncedEntitiesPreCommit";

    public static final String IS_SYSTEM_DEFINED = "isSystemDefined";

    public static final String UUID_FIELD_NAME = "id";

    public static final String NAME_FIELD_NAME = "name";

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    @Autowired
    protected ValidatorFactory validatorFactory;

    @Autowired
    protected NGFWValidatorFactory ngfwValidatorFactory;

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected ConfigEntityValidationService configEntityValidationService;

    @Autowired
    protected ConfigImpExpModelClassInfo configImpExpModelClassInfo;

    /**
     * Looks for any feature-id (that we can know in current context) and provides
     * map for any such identities in the instance passed to this method.
     *
     * Default is to return null map indicating that there are no feature-ids.
     *
     * @param modelClass - class of the model to look for feature-ids
     * @param queryResultMap - result map
     *
     * @return - null or map containing key (field-name for feature-id) and value (value of field-id)
     */
    public Map<String, String> getPreImportFeatureIdMap(Class<? extends T> modelClass, Map<String, Object> queryResultMap) {
        return null;
    }

    /**
     * Provide subclass with the capability to skip entities from being imported from
     * the configuration file. This can be disabled system wide based on the entity
     * type class.
     *
     * @param modelClass - class of the model to check
     * @param jsonNode - The JsonDeserialized instance of the model
     * @param importContext - contextual data provided for the entire import process
     * @throws ConfigImportFailedException
     *
     * @return returns true if the entity should be processed, false if the entity is to be skipped.
     */
    public boolean beforeConvertToSqliteEntry(Class<? extends T> modelClass, JsonNode jsonNode,
            ImportEntityWrapper entityWrapper, CfgImportContext importContext)
                    throws ConfigImportFailedException {
		// Class-level checks run first so skipped types never touch the name or UUID bookkeeping
		// below.
		if (!configImpExpModelClassInfo.shouldProcessImportedIdEntity(modelClass)) {
            LOGGER.debug("Skip importing non-exportable object of type " + modelClass.getSimpleName());
			return false;
		}

        if (!shouldImportEntityClass()) {
            LOGGER.debug("Skip non-importable object of type " + modelClass.getSimpleName());
            return false;
        }

        // skip the object if any filter applies
        if (importContext.getImportParam() != null) {
            ConfigImporterParam importParam = importContext.getImportParam();
            if (importParam.getExcludeTypes() != null && importParam.getExcludeTypes().size() > 0) {
                if (importParam.getExcludeTypes().contains(modelClass.getSimpleName().toLowerCase())) {
                    LOGGER.info("Skip importing object as type is excluded " + modelClass.getSimpleName());
                    return false;
                }
            }
            if (importParam.getExcludeNames() != null && importParam.getExcludeNames().size() > 0) {
                String name = ConfigFileDataUtils.getFieldAsString(jsonNode, NAME_FIELD_NAME);
                if (name!=null && importParam.getExcludeNames().contains(name.toLowerCase())) {
                    LOGGER.info("Skip importing object as name is excluded, type is " + modelClass.getSimpleName() + ", name is " + name);
                    return false;
                }
            }
            if (importParam.getExcludeUuids() != null && importParam.getExcludeUuids().size() > 0) {
                String uuid = ConfigFileDataUtils.getFieldAsString(jsonNode, UUID_FIELD_NAME);
                if (uuid != null && importParam.getExcludeUuids().contains(uuid)) {
                    LOGGER.info("Skip importing object as uuid is excluded, type is " + modelClass.getSimpleName() + ", uuid is " + uuid);
                    return false;
                }
            }
        }

        // Order matters: UUID and action must be resolved before duplicate-UUID checking, and the
        // system-defined check needs the resolved UUID and action.
        boolean result = processImportedEntityBeforeConvert(modelClass, jsonNode, entityWrapper, importContext);
        if (!result)
            return false;

        // Runs even for entries that the system-defined check then skips, so those UUIDs still
        // count as used in this import.
        checkAndCacheImportedUuidsBeforeConvert(modelClass, jsonNode, entityWrapper, importContext);

        return shouldImportSystemDefinedBeforeConvert(modelClass, jsonNode, entityWrapper, importContext);
    }

    /**
     * Based on the context data provided the implementation is able to provide
     * additional params that can be enhanced from the import entry.
     *
     * @param idEntity - The JsonDeserialized instance of the model
     * @param entityWrapper - ImportEntityWrapper passed along with the entity
     * @param importContext - contextual data provided for the entire import process
     * @param initialParamMap - The starting paramMap for the imported entry
     *
     * @return returns an updated parameter map based on params used during the import process.
     */
    public Map<String, String> updateParamMapFromImportEntry(T idEntity, ImportEntityWrapper entityWrapper,
            CfgImportContext importContext, Map<String, String> initialParamMap) {
        return initialParamMap;
    }

    /**
     * This method allows for (1) Object specific processing as to what should
     * be imported and what values should be initialized (2) Update the
     * attributes on the JsonDeserialized object prior to populating the
     * Object into the DB.
     *
     * (1) uuid or id field of the object is updated (where applicable) for
     * objects that may be related to existing objects (that will be mapped
     * to the new uuid or id)
     *
     * (2) Update the state of the object that is being persisted
     *
     * As an input param the objectNode represents the Model as it will be
     * persisted to the DB
     *
     * By default this applies to ALL Model objects: UUID will be updated
     * based on a past object found, and Action will be CREATE, EDIT or DELETE.
     *
     * @param modelClass - class of the model to check
     * @param jsonNode - The JsonDeserialized instance of the model
     * @throws ConfigImportFailedException
     *
     * @return Returns true if the object needs to be persisted, false otherwise.
     */
    protected boolean processImportedEntityBeforeConvert(Class<? extends T> modelClass, JsonNode jsonNode,
            ImportEntityWrapper entityWrapper, CfgImportContext importContext) throws ConfigImportFailedException {
        ObjectNode objectNode = (ObjectNode)jsonNode;
        IdEntityInfoEntry idEntityInfoEntry = findPreImportIdEntityInfo(modelClass, objectNode, entityWrapper, importContext);
        setUuidAndAction(modelClass, objectNode, entityWrapper, idEntityInfoEntry, importContext);
        return true;
    }

    protected void setUuidAndAction(Class<? extends T> modelClass, ObjectNode objectNode,
            ImportEntityWrapper entityWrapper, IdEntityInfoEntry idEntityInfoEntry, CfgImportContext importContext)
                    throws ConfigImportFailedException {
        // Update the importEntityWrapper with the UUID (whether new or old)
        String assignedId = null == idEntityInfoEntry ? UUIDUtils.generateUuid(): idEntityInfoEntry.getUuid();
        objectNode.put(UUID_FIELD_NAME, assignedId);

        // The wrapper data is updated too so later steps that read the wrapper see the same UUID
        // as the JSON node.
        if (entityWrapper.getData()!=null) {
            entityWrapper.getData().put(UUID_FIELD_NAME, assignedId);
        } else {
            // The placeholders in this message are never filled, since no arguments are passed.
            LOGGER.warn("Model class is {}, entityWrapper.getData() is null, test mode??");
        }

        // update the action type
        ConfigFileDataUtils.TextRowActionType action = null;
        // No match always means CREATE, even if the input asked for DELETE or EDIT; DELETE is
        // honored only for an object that already exists, anything else on a match becomes EDIT.
        if (idEntityInfoEntry == null) {
            action = ConfigFileDataUtils.TextRowActionType.CREATE;
        }
        else if (ConfigFileDataUtils.TextRowActionType.DELETE.name().equalsIgnoreCase(entityWrapper.getAction())) {
            action = ConfigFileDataUtils.TextRowActionType.DELETE;
        }
        else {
            action = ConfigFileDataUtils.TextRowActionType.EDIT;
        }

        // Rejecting here fails the import instead of silently skipping the entry, so a blocked
        // action never reaches the database.
        if (!isActionAllowed(modelClass, objectNode, action)) {
            throw new ConfigImportFailedException(String.format("Action '%s' is not allowed for object: %s",
                    action, ConfigFileDataUtils.getJsonNodeDisplay(modelClass, objectNode)));
        }

        // Overwrites the action read from the input, so later steps see the resolved CREATE, EDIT
        // or DELETE.
        entityWrapper.setAction(action.name());
    }

    private String getNameFromJsonPayload(String jsonPayload) throws ConfigImportFailedException {
        if (StringUtils.isBlank(jsonPayload)) {
            return null;
        }

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            JsonNode jsonNode = objectMapper.readTree(jsonPayload);
            return ConfigFileDataUtils.getFieldAsString(jsonNode, NAME_FIELD_NAME);
        } catch (IOException e) {
            String msg = "Error parsing JSON string: " + jsonPayload;
            LOGGER.error(msg, e);
            throw new ConfigImportFailedException(msg, e);
        }
    }

    /**
     * Gets and returns info of pre-import object from preImportIdEntityInfoCache in CfgImportContext
     *
     * @param modelClass
     * @param jsonNode
     * @param entityWrapper
     * @param importContext
     * @return pre-import info of id entity
     * @throws ConfigImportFailedException if the name is blank, or there are multiple entries matching
     */
    protected IdEntityInfoEntry findPreImportIdEntityInfo(Class<? extends T> modelClass, JsonNode jsonNode,
            ImportEntityWrapper entityWrapper, CfgImportContext importContext) throws ConfigImportFailedException {
        IdEntityInfoEntry idEntityInfoEntry = null;
        String name = ConfigFileDataUtils.getFieldAsString(jsonNode, NAME_FIELD_NAME);
        // The name is the only key used to match an existing object, so a blank name cannot be
        // resolved and fails the whole import.
        if (StringUtils.isBlank(name)) {
            LOGGER.error("Must specify a name for config entity: {}", jsonNode.toString());
            throw new ConfigImportFailedException("Must specify a name for entity: " +
                    ConfigFileDataUtils.getJsonNodeDisplay(modelClass, jsonNode));
        }

        String preImportName = name;
        if (!StringUtils.isBlank(entityWrapper.getOldName())) {
            preImportName = entityWrapper.getOldName();
        }

        // Lookup uses the old name when the entry renames, so a rename keeps the existing object's
        // UUID instead of creating a new object.
        idEntityInfoEntry = importContext.getPreImportIdEntityInfoCache().getEntryByClassSimpleNameAndName(
                modelClass.getSimpleName(), preImportName);

        if (importContext.getSqliteDbConverterWriter() == null) {
            LOGGER.warn("importContext.getSqliteDbConverterWriter() is null, test mode???");
        }

        // Only the earlier rows of this same import task are checked; with no writer (seen in test
        // setups) every match is treated as a plain edit of the existing object.
        SqliteDbHandlerBase.EntityRow previousRow = idEntityInfoEntry != null && importContext.getSqliteDbConverterWriter() != null ?
                importContext.getSqliteDbConverterWriter().getEntityRowByUuid(idEntityInfoEntry.getUuid()) : null;
        if (previousRow == null) {
            // new created object
            return idEntityInfoEntry;
        }

        LOGGER.info("Found previous input entry matching UUID {}, type={}, name={}",
                idEntityInfoEntry.getUuid(), modelClass.getSimpleName(), preImportName);

        String prefix = String.format("Found multiple input entries for existing object(type=%s, name=%s): ",
                modelClass.getSimpleName(), preImportName);
        if (previousRow.isDeleteAction()) {
            // A second DELETE for the same object in one import is rejected; a DELETE followed by
            // a same-name entry becomes a fresh CREATE with a new UUID.
            if (EntityRow.isDeleteAction(entityWrapper.getAction())) {
                String msg = prefix + "Cannot delete this object for twice";
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }

            // After a DELETE entry, a later entry that itself renames (old name differs from name)
            // is rejected, since the old object is already gone.
            if (!preImportName.equalsIgnoreCase(name)) {
                String msg = prefix + "Cannot first delete this object and then rename it";
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }

            LOGGER.info("Previous entry has action DELETE, and treat current entry as CREATE. UUID={}, type={}, name={}",
                    idEntityInfoEntry.getUuid(), modelClass.getSimpleName(), preImportName);
            // Returning null makes setUuidAndAction generate a new UUID and mark the entry CREATE,
            // so the deleted object and the new one never share an identity.
            return null;
        }

        // The previous row for this UUID is not a delete; if its payload name differs from the
        // pre-import name, that earlier entry renamed the object away, freeing the old name.
        String prevName = getNameFromJsonPayload(previousRow.jsonPayload);
        if (!preImportName.equalsIgnoreCase(prevName)) {
            if (EntityRow.isDeleteAction(entityWrapper.getAction())) {
                String msg = prefix + "Cannot first rename this object and then delete it";
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }

            // The old name was already freed by an earlier rename, so this entry must use it
            // as-is; an entry that also carries an old-name rename is rejected.
            if (!preImportName.equalsIgnoreCase(name)) {
                String msg = prefix + "Cannot rename this object for twice";
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }

            LOGGER.info("Previous entry has action EDIT with renaming, and treat current entry as CREATE. UUID={}, type={}, name={}",
                    idEntityInfoEntry.getUuid(), modelClass.getSimpleName(), preImportName);
            // Null again forces a new UUID and CREATE, so the entry that reuses the freed name
            // does not collide with the renamed object.
            return null;
        }

        // there are multiple entries for an existing object
        String msg = prefix +
                "If you are deleting or renaming an old object and creating another object using the old name, " +
                "you must always place the delete/rename entry before the create-new entry";
        LOGGER.error(msg);
        throw new ConfigImportFailedException(msg);
    }

    /**
     * Check and cache uuids for imported objects for one import task before
     * creating the sqlite-entry. This method would throw an exception if duplicate
     * uuid (same value with another object) is detected.
     *
     * @param modelClass
     * @param jsonNode
     * @param importContext
     * @throws ConfigImportFailedException if duplicate uuid is detected
     */
    protected void checkAndCacheImportedUuidsBeforeConvert(Class<? extends T> modelClass,
            JsonNode jsonNode, ImportEntityWrapper entityWrapper,
            CfgImportContext importContext) throws ConfigImportFailedException {
        // By now setUuidAndAction has always written a UUID into the node, so a blank value means
        // the default flow was bypassed by an override.
        String uuid = ConfigFileDataUtils.getFieldAsString(jsonNode, UUID_FIELD_NAME);
        if (StringUtils.isBlank(uuid)) {
            // the jsonNode here must be ObjectNode and has been updated with new uuid if uuid was not specified in import input
            throw new IllegalStateException("UUID field should never be null or blank here!");
        }

        // One set is shared by all handlers for the whole import task, so the same UUID twice,
        // across any types, fails the import.
        @SuppressWarnings("unchecked")
        Set<String> importedUuids = (Set<String>)importContext.getCachedData(CACHED_DATA_KEY_ALL_IMPORTED_UUIDS);
        if (importedUuids == null) {
            importedUuids = new HashSet<>();
            importContext.putCachedData(CACHED_DATA_KEY_ALL_IMPORTED_UUIDS, importedUuids);
        }

        if (importedUuids.contains(uuid)) {
            String msg = String.format("Cannot have more than one entries for object with identity: %s",
                    ConfigFileDataUtils.getJsonNodeDisplay(modelClass, jsonNode));
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        importedUuids.add(uuid);
    }

    /**
     * Decide if this system-defined object should be imported into current
     * NGFW FDM. Default logic:
     *
     *   1. If this object is system-defined in input file, skip it
     *   2. If this object is already a system-defined object in current DB:
     *      Skip non-create(ie. no-change) actions
     *
     * @param modelClass
     * @param jsonNode
     * @param importContext
     * @return true iff system defined object should be imported to current DB
     *
     * @throws ConfigImportFailedException
     */
    protected boolean shouldImportSystemDefinedBeforeConvert(Class<? extends T> modelClass,
            JsonNode jsonNode, ImportEntityWrapper entityWrapper, CfgImportContext importContext)
                    throws ConfigImportFailedException {
        String systemDefinedStr = ConfigFileDataUtils.getFieldAsString(jsonNode, IS_SYSTEM_DEFINED);
        ActionType resolvedActionType = getActionType(modelClass, jsonNode, entityWrapper);

        // Only the literal string "true", any case, counts; a missing field or other value is
        // treated as user-defined.
        if ("true".equalsIgnoreCase(systemDefinedStr)) {
            LOGGER.debug("Skipping input object with isSystemDefined=true: action={}, object={}",
                    resolvedActionType, ConfigFileDataUtils.getJsonNodeDisplay(modelClass, jsonNode));
            return false;
        }

        // For delete and edit the UUID came from a pre-import match, so the cache entry exists;
        // CREATE entries skip this lookup since they have no DB entry.
        if (resolvedActionType == ActionType.DEL || resolvedActionType == ActionType.DEL_CONTAINED ||
                resolvedActionType == ActionType.EDIT || resolvedActionType == ActionType.EDIT_CONTAINED) {
            String resolvedUuidInDb = ConfigFileDataUtils.getFieldAsString(jsonNode, UUID_FIELD_NAME);
            IdEntityInfoEntry dbInfoEntry = importContext.getPreImportIdEntityInfoCache().getEntryByUuid(resolvedUuidInDb);
            if (dbInfoEntry.isSystemDefined()) {
                LOGGER.debug("Skipping input object that is already a system-efined object in FDM DB: action={}, object={}",
                        resolvedActionType, ConfigFileDataUtils.getJsonNodeDisplay(modelClass, jsonNode));
                return false;
            }
        }

        return true;
    }

    private ActionType getActionType(Class<? extends T> modelClass, JsonNode jsonNode,
            ImportEntityWrapper entityWrapper) throws ConfigImportFailedException {
        String action = entityWrapper.getAction();
        try {
            return ConfigFileDataUtils.fromTxtActionToSqliteRowAction(action, modelClass);
        }
        catch (IllegalArgumentException e) {
            throw new ConfigImportFailedException("Invalid action value '" + action + "' with object: " +
                    ConfigFileDataUtils.getJsonNodeDisplay(modelClass, jsonNode));
        }
    }

    protected boolean isActionAllowed(Class<? extends T> modelClass, JsonNode jsonNode,
            ConfigFileDataUtils.TextRowActionType action) {
        // A model without the annotation allows every action.
        ActionInfo actionInfo = modelClass.getAnnotation(ActionInfo.class);
        if (actionInfo==null) {
            // allowed for all actions if not defined
            return true;
        }

        ActionInfo.ModelAction[] blockedActions = actionInfo.blockedUserActions();
        ActionInfo.ModelAction userAction = ConfigFileDataUtils.fromTextRowActionTypeToModelAction(action);
        return !Arrays.stream(blockedActions).anyMatch((userAction)::equals);
    }

    /**
     * Find reference detail of some singleton objects with some extra logic
     *
     * @param importContext
     * @param modelClass
     * @return reference detail; or null if the object is not among singlenton objects
     * @throws ConfigImportFailedException
     */
    public IdEntityReferenceDetail findSingletonObjectReferenceDetail(CfgImportContext importContext, Class<? extends T> modelClass)
            throws ConfigImportFailedException {
        // the default implementation does nothing
        return null;
    }

    /**
     * Get reference detail of the object referenced by the given shell object
     *
     * @param importContext context of import task
     * @param referenceShellObject the shell object representing the reference, which contains only id or name field
     *                             depending on the type of object referenced
     * @return IdEntityReferenceDetail
     *         serving as the entity reference detail
     * @throws ConfigImportFailedException
     */
    @SuppressWarnings("unchecked")
    public IdEntityReferenceDetail findReferenceDetail(CfgImportContext importContext, T referenceShellObject) throws ConfigImportFailedException {
        // Subclasses may resolve singleton types first; a non-null result bypasses the name-based
        // lookup entirely.
        IdEntityReferenceDetail singletonRefDetail = findSingletonObjectReferenceDetail(importContext,
                (Class<? extends T>) referenceShellObject.getClass());
        if (singletonRefDetail!=null) {
            return singletonRefDetail;
        }

        IdEntityInfoEntry infoEntry = null;

        // Only ConfigEntity references are resolved by name here; other types must be handled by
        // the singleton hook.
        if (!(referenceShellObject instanceof ConfigEntity)) {
            throw new IllegalStateException("Not implemented for reference object of type " + referenceShellObject.getClass().getSimpleName());
        }
        else {
            ConfigEntity ce = (ConfigEntity)referenceShellObject;
            String name = ce.getName();
            if (StringUtils.isBlank(name)) {
                String msg = String.format("Cannot resolve referenced object of type %s: name is blank", referenceShellObject.getClass().getSimpleName());
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }

            List<EntityRow> entityRows = importContext.getSqliteDbConverterWriter().getEntityRowsByTypeAndName(referenceShellObject.getClass().getSimpleName(), name);
            EntityRow entityRowFound = null;
            boolean isDeleted = false;
            // A non-delete row in this import wins over any delete row with the same name,
            // regardless of order, since a delete then recreate is valid.
            for (EntityRow inputRow : entityRows) {
                if (inputRow.isDeleteAction()) {
                    isDeleted = true;
                } else {
                    entityRowFound = inputRow;
                }
            }

            if (entityRowFound != null) {
                return new IdEntityReferenceDetail(entityRowFound, null, entityRowFound.uuid);
            }

            // The name was only deleted in this import with nothing recreating it, so the
            // reference cannot point to the old object.
            if (isDeleted) {
                // there is delete entry with that name(may be just renamed from other name)
                String msg = String.format("Referenced %s entity matching name '%s' is marked as DELETED in import input file.",
                        referenceShellObject.getClass().getSimpleName(), name);
                throw new ConfigImportFailedException(msg);
            }

            infoEntry = importContext.getPreImportIdEntityInfoCache().getEntryByClassSimpleNameAndName(
                    referenceShellObject.getClass().getSimpleName(), name);

            if (infoEntry == null) {
                // old entry for that name doesn't exist
                String msg = String.format("Cannot resolve referenced-object with type=%s and name=%s", referenceShellObject.getClass().getSimpleName(), name);
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }

            // The existing object has a row in this import, but none under this name, so it is
            // being renamed and the old name can no longer be referenced.
            EntityRow entityRowByUuid = importContext.getSqliteDbConverterWriter().getEntityRowByUuid(infoEntry.getUuid());
            if (entityRowByUuid != null) {
                // the object is being renamed from oldName to "name"
                String msg = String.format("Cannot resolve referenced-object with type=%s and old-name=%s: object is being renamed in the current import task", referenceShellObject.getClass().getSimpleName(), name);
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }
        }

        // Refers to the unchanged pre-import object; no row from this import is involved.
        IdEntityReferenceDetail detail = new IdEntityReferenceDetail(null, infoEntry, infoEntry.getUuid());
        return detail;
    }

    /**
     * This method allows subclass to post process the Model object that is
     * to be created. No-operation by default.
     *
     * @param entity - Model object that needs to be created.
     */
    public void beforeValidation(T entity) {

    }

    /**
     * Provide the sub class with the ability to skip class from being imported.
     *
     * This is optimized for checking before the entry row is returned, vs.
     * beforeConvertToSqliteEntry api which is checked after the row is returned.
     *
     * @return true if class type can be imported into FDM
     */
    protected boolean shouldImportEntityClass() {
        return true;
    }

    /**
     * Provides the sub class with a chance to run just prior to the entity info
     * being used to populate the actual Entity. Based on the context of other
     * entities that have been imported, the implementation can either do nothing
     * or enhance the object prior to the population/validation during the import
     * process.
     *
     * @param entityToSanitize - entity provided for update
     * @param importContext - Context object across the entire import process
     * @param entityRow - EntityRow object for the entity
     * @return true if the entity should be updated
     *
     * @throws ConfigImportFailedException
     */
    public boolean beforeSanitizeEntity(T entityToSanitize, CfgImportContext importContext, EntityRow entityRow)
            throws ConfigImportFailedException {
        return true;
    }

    /**
     * Provide sub class with a chance to process just before the entity is saved and
     * validated prior to a save.
     *
     * In the default implementation, if shouldValidateSanitizedEntityBeforeSave is
     * true then the sanitized object is validated.
     *
     * In a case of deleted objects no validation is reuqired.
     *
     * @param sanitizedEntity - sanitizedEntity which is being updated.
     * @param importContext - Context object across the entire import process
     * @param entityRow - EntityRow object for the entity
     * @return true to indicate that the member should be saved.
     * @throws ConfigImportFailedException
     */
    public boolean beforeSaveSanitizedEntity(T sanitizedEntity, CfgImportContext importContext, EntityRow entityRow)
            throws ConfigImportFailedException {
        // default implementation of the sub-class - do nothing other than ability to validate
        if (shouldValidateSanitizedEntityBeforeSave()) {
            validateSanitizedEntityBeforeSave(sanitizedEntity, importContext, entityRow);
        }

        return true;
    }

    /**
     * Provide sub class the ability to allow an entity to be validated after sanitization but
     * prior to the save of that entity by the config-import process.
     *
     * If returned true, then a call to validateSanitizedEntityBeforeSave will be made.
     *
     * @return Whether or not the entity needs to validated prior to saving.
     */
    public boolean shouldValidateSanitizedEntityBeforeSave() {
        return false;
    }

    /**
     * Provide sub class with a chance to process immediately following the entity info being
     * used to populate the actual entity and the entity being saved.
     *
     * Use cases - Provide the Model class in Memory cache or DB with newly
     * created object id that can be reference later for interdependent
     * objects.
     *
     * Note: The entityRow is only for reference, if it is needed to indicate
     * the action, sub-class should check/update the entityRow passed in.
     *
     * @param sanitizedEntity - The sqlite entity that will be updated
     * @param action - action to be taken for the sanitizedEntity
     * @param importContext - Context object across the entire import process
     * @param entityRow - EntityRow object for the individual entity
     *
     * @throws ConfigImportFailedException
     */
    public void afterSaveSanitizedEntity(T sanitizedEntity, ActionType action,
            CfgImportContext importContext, EntityRow entityRow) throws ConfigImportFailedException {
        if (sanitizedEntity instanceof ConfigEntity) {
            int commitCount = importContext.getDatabaseCommitCount();

            // if entity is not synced into PDB yet
            if (commitCount <= 0) {
                if (sanitizedEntity instanceof SaveAndApply || sanitizedEntity instanceof SyncToPerl) {
                    addEntityToSyncedEntityCache(sanitizedEntity, action, importContext);
                }
            }
        }
    }

    private void addEntityToSyncedEntityCache(T sanitizedEntity, ActionType action, CfgImportContext importContext) {
        Map<String, SyncedIdEntityInfo> syncedEntities;
        if (!importContext.hasCachedData(CACHED_DATA_KEY_SYNCED_ENTITIES)) {
            syncedEntities = new HashMap<>();
            importContext.putCachedData(CACHED_DATA_KEY_SYNCED_ENTITIES, syncedEntities);
        } else {
            @SuppressWarnings("unchecked")
            Map<String, SyncedIdEntityInfo> cachedEntities =
                    (Map<String, SyncedIdEntityInfo>)importContext.getCachedData(CACHED_DATA_KEY_SYNCED_ENTITIES);
            syncedEntities = cachedEntities;
        }

        SyncedIdEntityInfo entityInfo = new SyncedIdEntityInfo();
        entityInfo.action = action;
        // Create entries keep the full entity; delete and edit keep only the class, as their data
        // is read again later.
        switch (action) {
        case DEL:
        case DEL_CONTAINED:
        case EDIT:
        case EDIT_CONTAINED:
            // only the class is needed for DEL or EDIT entries
            entityInfo.modelClass = sanitizedEntity.getClass();
            break;

        case CREATE:
        case CREATE_CONTAINED:
            entityInfo.entity = sanitizedEntity;
            break;

        default:
            LOGGER.error("Unexpected action for entity requires syncing: " + action.name());
            return; // don't cache
        }

        // old entity is replaced with new entity if there is
        syncedEntities.put(sanitizedEntity.getUuid(), entityInfo);
    }

    /**
     * Provide ability for the sub-class to validate the entity after a sanitize is complete.
     * This method is called just prior to the save operation to the management and configuration
     * repositories.
     *
     * @param sanitizedEntity - object that has been sanitized.
     * @param importContext - Context object across the entire import process
     * @param entityRow - EntityRow object for the entity
     * @throws ConfigImportFailedException
     */
    protected void validateSanitizedEntityBeforeSave(T sanitizedEntity,
            CfgImportContext importContext, EntityRow entityRow) throws ConfigImportFailedException {
        if (entityRow.isDeleteAction()) {
            return; // no validation required for deleted action
        }

        // Throws IllegalArgumentException if the row's action is not an ActionType name.
        ActionType action = ActionType.valueOf(entityRow.action);
        // For contained object, the validator is for non-contained action. Convert it here to avoid separate
        // set of validators for actions like create_contained
        if (action == ActionType.CREATE_CONTAINED) {
            action = ActionType.CREATE;
        }
        else if (action == ActionType.EDIT_CONTAINED) {
            action = ActionType.EDIT;
        }

        List<MessageData> validationMsgs = new ArrayList<MessageData>();

        BaseValidationContext validationContext = null;
        ConfigImporterParam importerParam = importContext.getImportParam();
        // Assumes an import parameter is present; a null one throws here.
        ServiceParam validatorParam = new ServiceParam().userName(importerParam.getUserName()).
                requestSource(RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT).numRefLevels(importerParam.getNumRefLevels())
                ;
        if (ConfigEntity.class.isAssignableFrom(sanitizedEntity.getClass())) {
            ValidationContext cfgValidationContext = new ValidationContext(configurationEntityRepository);
            cfgValidationContext.addObjectToBeValidated(sanitizedEntity);
            cfgValidationContext.setNGFWValidatorFactory(ngfwValidatorFactory);
            Map<String, String> paramMap = entityRow.getParamMap();
            if (paramMap != null && !StringUtils.isEmpty(paramMap.get("parentId"))) {
                String parentUuid = paramMap.get("parentId");
                cfgValidationContext.setParentUuid(parentUuid);
            }
            validationContext = cfgValidationContext;
            // The service keeps this context only while annotation validation runs and is cleared
            // right after, so it does not leak into other entities.
            configEntityValidationService.setValidationContext(cfgValidationContext);
            validateAnnotationsOnSanitizedEntity(sanitizedEntity, validationMsgs);
            configEntityValidationService.clearValidationContext();
        }
        else if (ManagementEntity.class.isAssignableFrom(sanitizedEntity.getClass())) {
            validationContext = new ManagementEntityValidationContext(managementEntityRepository);
            validateAnnotationsOnSanitizedEntity(sanitizedEntity, validationMsgs);
        }
        else {
            throw new IllegalStateException("sanitizedEntity class " + sanitizedEntity.getClass().getName() +
                    " is neither ConfigEntity nor ManagementEntity");
        }

        // set common fields for both ConfigEntity and ManagementEntity
        validationContext.setParam(validatorParam);

        EntityValidator validator = ngfwValidatorFactory.validatorFor(sanitizedEntity.getClass());
        if (null == validator) {
            LOGGER.debug("No validator found for " + sanitizedEntity.getClass().getSimpleName());
        }
        else {
            LOGGER.debug("validating imported type {} with validator: {}", sanitizedEntity.getClass().
                    getSimpleName(), validator.toString());
            List<MessageData> validatorResult = null;
            try {
                validatorResult = EntityValidationService.validateWithValidator(action, sanitizedEntity,validator, validationContext);
            } catch (Exception e) {
                LOGGER.error("unexpected exception during validation of entity " + sanitizedEntity.toString() + " with validator " + validator, e);
                throw e;
            }

            if( null != validatorResult && !validatorResult.isEmpty()) {
                LOGGER.error("Validation errors found for object {}: {}", sanitizedEntity.getClass().getSimpleName(), sanitizedEntity);
                for (MessageData md : validatorResult) {
                    md.setSourceEntity(sanitizedEntity);
                    validationMsgs.add(md);
                }
            }
        }

        if (validationMsgs.isEmpty() ) {
            return;
        }

        // Missing-license messages are dropped; if they were the only messages, the entity still
        // saves.
        StringBuilder msgs = new StringBuilder();
        for (MessageData md: validationMsgs) {
            if (Utils.isMissingLicenseMessage(md.getMessageTemplate())) {
                LOGGER.info("Skip licensing valdiation error: {}, on object {}", md.getMessage(), sanitizedEntity);
                continue;
            }

            msgs.append(md.getMessage()).append(';');
        }

        // All remaining messages are joined with ';' into one exception, so every problem is
        // reported together.
        if (msgs.length()>0) {
            LOGGER.error("Validation failed on sanitized object {}({}) - {}", sanitizedEntity.getClass().getSimpleName(),
                    sanitizedEntity.getUuid(), msgs);
            throw new ConfigImportFailedException("Validation failed on object " + sanitizedEntity.getClass().getSimpleName() + ": " + msgs);
        }
    }

    private void validateAnnotationsOnSanitizedEntity(T sanitizedEntity, List<MessageData> validationMsgs) {
        Validator annotationValidator = validatorFactory.getValidator();
        LOGGER.debug("Validating annotation for object {}: {}", sanitizedEntity.getClass().getSimpleName(), sanitizedEntity);
        Set<ConstraintViolation<Object>> constraintViolationSet = annotationValidator.validate(sanitizedEntity);
        if( null != constraintViolationSet && !constraintViolationSet.isEmpty()) {
            LOGGER.error("constraint validations found for object {}: {}", sanitizedEntity.getClass().getSimpleName(), sanitizedEntity);
            List<MessageData> cvMsgs = EntityValidationService.convertToMessageData(constraintViolationSet);
            for (MessageData md : cvMsgs) {
                md.setSourceEntity(sanitizedEntity);
                validationMsgs.add(md);
            }
        }
    }

    // Below class is used for syncing entities to PDB after import
    public static class SyncedIdEntityInfo {
        public ActionType action;
        public Class<? extends IdEntity> modelClass; // for entries of DEL or EDIT action types
        public IdEntity entity; // for entries of CREATE action types after the entity object is saved to local DB
    }
}
