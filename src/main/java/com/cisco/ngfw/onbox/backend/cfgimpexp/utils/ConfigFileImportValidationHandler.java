/*
 * Validates the entities written during a config import before the import may finish.
 * validateImportedEntities takes the rows queued for validation from the SQLite converter writer
 * held in the import context. For each row it loads the entity from the configuration or
 * management repository, runs bean-validation annotation checks, then runs the entity's registered
 * validator. It gathers every message into one list and throws once at the end, so all errors are
 * reported together, after dropping missing-license messages. validateDeletedImportedEntities
 * separately checks that entities marked for deletion are referenced only by other entities in the
 * same delete set.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.utils;

import com.cisco.ngfw.onbox.backend.cfgimpexp.common.ImpexpModelClassProvider;
import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.ConfigImportHandlerBase;
import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.ConfigImportHandlerFactory;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.backend.validators.BaseValidationContext;
import com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidationService;
import com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.DependentValidator;
import com.cisco.ngfw.onbox.backend.validators.EntityValidationService;
import com.cisco.ngfw.onbox.backend.validators.EntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ManagementEntityValidationContext;
import com.cisco.ngfw.onbox.backend.validators.NGFWValidatorFactory;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.ngfw.utils.EntityTypeResolver;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Import validation helper class. Responsible for validating objects and relationships.
 */
@Component
public class ConfigFileImportValidationHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigFileImportValidationHandler.class);

    @Autowired
    ConfigImportHandlerFactory configImportHandlerFactory;

    /**
     * Used after a config entity passes its own validator, when that validator asks for it, to
     * re-validate the entities that refer to it.
     */
    @Autowired
    protected DependentValidator<ConfigEntity> dependentValidator;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    ManagementEntityRepository managementEntityRepository;

    /**
     * Source of the bean-validation Validator used for annotation constraint checks in
     * validateAnnotations.
     */
    @Autowired
    ValidatorFactory validatorFactory;

    @Autowired
    NGFWValidatorFactory ngfwValidatorFactory;

    /**
     * Shared service whose validation context is set just for the annotation pass of a config
     * entity and cleared right after it.
     */
    @Autowired
    ConfigEntityValidationService configEntityValidationService;

    /**
     * Supplies the set of classes that are skipped entirely during validation.
     */
    @Autowired
    ImpexpModelClassProvider impexpModelClassProvider;

    /**
     * validate imported entities and relations
     * @param importContext cfg import context
     * @throws NGFWApplicationException if validation errors are found
     */
    public void validateImportedEntities(CfgImportContext importContext, EntityTypeResolver entityTypeResolver) throws NGFWApplicationException  {
        LOGGER.info("validateImportedEntities -- START");
        importContext.setConfigImportStep(CfgImportContext.ConfigImportStepType.VALIDATE_OBJECTS);
        // Periodic commits happen only when the context has already counted at least one commit;
        // otherwise the batch boundary only logs progress.
        boolean doPeriodicDbCommit = (importContext.getDatabaseCommitCount() > 0);
        // Used as the modulo divisor in the loop, so it must be nonzero.
        int batchCountForCommit = importContext.getMaxUncommittedEntityCount();
        LOGGER.info("validateImportedEntities() - doPeriodicDbCommit is {}, batchCountForCommit is {}",
                doPeriodicDbCommit, batchCountForCommit);
        try {
            // Fails fast with IllegalStateException, which neither catch clause below handles, so
            // it propagates unwrapped.
            this.preValidate(importContext);
            List<String[]> entityRowsToValidate = importContext.getSqliteDbConverterWriter().getEntityRowsForValidation();
            List<MessageData> validationMsgs = new ArrayList<>();
            ConfigImporterParam importerParam = importContext.getImportParam();
            // One parameter object is shared by every row's validation context, carrying the user
            // name, the config import request source and the reference depth.
            ServiceParam validatorParam = new ServiceParam().userName(importerParam.getUserName()).requestSource(RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT).numRefLevels(importerParam.getNumRefLevels());
            int totalCount = entityRowsToValidate.size();
            int count = 0;
            for (String[] entityRowToValidate : entityRowsToValidate) {
                // Appends any messages for the row to validationMsgs rather than throwing, so
                // later rows are still checked.
                this.validateEntityRow(entityRowToValidate, validationMsgs, entityTypeResolver, importerParam, validatorParam, importContext);
                count++;
                // With a batch of 500 and 1200 rows, progress is logged, and commits may happen,
                // after rows 500 and 1000; the last 200 rows get no commit in this loop.
                if (count % batchCountForCommit == 0) {
                    LOGGER.info("Number of imported entities validated: {} of {}", count, totalCount);
                    if (doPeriodicDbCommit) {
                        LOGGER.info("Committing database transaction...");
                        importContext.getNeo4jTransactionHandle().commit(false);
                        importContext.incrementDatabaseCommitCount();
                    }
                }
            }
            // Filtering runs only after every row is processed, so the failure decision ignores
            // missing-license messages and is made on the complete list.
            validationMsgs = this.filterOutLicensingErrors(validationMsgs);
            if (!validationMsgs.isEmpty()) {
                LOGGER.error("found some validation errors, import failed");
                // Thrown inside the try so the catch below logs it and rethrows it wrapped in
                // NGFWApplicationException, the only checked exception this method declares.
                throw new ValidationException(validationMsgs);
            }
        } catch (ValidationException e) {
            LOGGER.error("validation errors found, exception thrown -- ", e);
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            throw new NGFWApplicationException(e);
        } catch (ConfigImportFailedException e) {
            LOGGER.error(e.getMessage(), e);
            // Rewrapped in its runtime variant so it can leave a method that declares only
            // NGFWApplicationException.
            throw new ConfigImportFailedException.ConfigImportFailedRuntimeException(e);
        }
        LOGGER.info("validateImportedEntities -- END");
    }

    /**
     * Returns the input as is when it is null or empty. Otherwise it returns a new list without
     * the messages whose template Utils.isMissingLicenseMessage flags. The debug pass finds the
     * dropped ones with contains, so it depends on MessageData equality.
     */
    private List<MessageData> filterOutLicensingErrors(List<MessageData> validationMsgs) {
        if ((null == validationMsgs) || (validationMsgs.isEmpty())) {
            return validationMsgs;
        }
        List<MessageData> msgsToKeep = validationMsgs.stream().filter(t -> !Utils.isMissingLicenseMessage(t.getMessageTemplate())).collect(Collectors.toList());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("these are the license errors that are ignored for import");
            validationMsgs.stream().filter(t -> !msgsToKeep.contains(t)).forEach(t -> LOGGER.debug(t.getMessage()));
        }
        return msgsToKeep;
    }

    private void validateEntityRow(String[] entityRowToValidate, List<MessageData> validationMsgs, EntityTypeResolver entityTypeResolver, ConfigImporterParam importerParam, ServiceParam validatorParam, CfgImportContext importContext) {
        // A row is laid out as uuid, type name, action name and a query-string of extra
        // parameters, in that order.
        String uuid = entityRowToValidate[0];
        String type = entityRowToValidate[1];
        String action = entityRowToValidate[2];
        String paramStr = entityRowToValidate[3];
        // The type name is lowercased before lookup; an unresolved type stops the whole validation
        // with IllegalStateException.
        Class<?> entityClz = entityTypeResolver.classFromType(type.toLowerCase());
        if (null == entityClz) {
            throw new IllegalStateException("entity type " + type + " does not exist?");
        }
        // Classes on the skip list get neither annotation nor validator checks.
        if (this.impexpModelClassProvider.getAllSkipValidationIdEntityClasses().contains(entityClz)) {
            // skip validation for this entity
            LOGGER.debug("not validating entity " + type + " with uuid " + uuid + " because it is on the skip list");
            return;
        }
        // valueOf throws IllegalArgumentException for an action name that is not an ActionType
        // constant.
        ActionType actionType = ActionType.valueOf(action);
        switch (actionType) {
            // Rows marked for deletion, plain or contained, are not validated here.
            case DEL: case DEL_CONTAINED:
                LOGGER.info("skipping deleted object " + String.join("-", entityRowToValidate));
                return;
            default:
                LOGGER.debug("validating " + String.join("-", entityRowToValidate));
        }

        IdEntity entityToValidate = null;
        BaseValidationContext validationContext = null;
        if (ConfigEntity.class.isAssignableFrom(entityClz)) {
            // The entity is loaded from the repository, and its import handler's beforeValidation
            // hook runs before any check.
            entityToValidate = configurationEntityRepository.getObjectByUuid((Class<ConfigEntity>) entityClz, uuid, importerParam);
            ConfigImportHandlerBase<IdEntity> importHandler = configImportHandlerFactory.getConfigImportHandler(entityClz);
            importHandler.beforeValidation(entityToValidate);
            ValidationContext cfgValidationContext = new ValidationContext(configurationEntityRepository);
            cfgValidationContext.addObjectToBeValidated(entityToValidate);
            cfgValidationContext.setNGFWValidatorFactory(ngfwValidatorFactory);
            // Only the parentId parameter is used; when present and non-empty it becomes the
            // parent UUID of the validation context.
            if (!StringUtils.isEmpty(paramStr)) {
                Map<String, String> param = SqliteDbHandlerBase.EntityRow.parseQueryString(paramStr);
                if (param != null) {
                    if (!StringUtils.isEmpty(param.get("parentId"))) {
                        String parentUuid = param.get("parentId");
                        cfgValidationContext.setParentUuid(parentUuid);
                    }
                }
            }
            validationContext = cfgValidationContext;
            // The shared service carries this context only while annotations are checked, and it
            // is cleared before the next row can set its own.
            this.configEntityValidationService.setValidationContext(cfgValidationContext);
            this.validateAnnotations(entityToValidate, validationMsgs);
            this.configEntityValidationService.clearValidationContext();
        } else if (ManagementEntity.class.isAssignableFrom(entityClz)) {
            entityToValidate = managementEntityRepository.getObjectByUuid((Class<ManagementEntity>) entityClz, uuid, importerParam);
            ConfigImportHandlerBase<IdEntity> importHandler = configImportHandlerFactory.getConfigImportHandler(entityClz);
            importHandler.beforeValidation(entityToValidate);
            // Management entities get their own context type and never touch the shared service's
            // context.
            validationContext = new ManagementEntityValidationContext(managementEntityRepository);
            this.validateAnnotations(entityToValidate, validationMsgs);
        } else {
            throw new IllegalStateException("entity type " + type + " resolved to " + entityClz.getName() + " which is neither ConfigEntity nor ManagementEntity");
        }
        validationContext.setParam(validatorParam);
        // The validator is chosen by the runtime class of the loaded entity, not by entityClz;
        // with no validator, only the annotation check applies to the row.
        EntityValidator validator = this.ngfwValidatorFactory.validatorFor((Class<? extends IdEntity>) entityToValidate.getClass());
        if (null == validator) {
            LOGGER.debug("no validator found for " + entityClz.getSimpleName());
            return;
        }
        LOGGER.debug("validating imported type {} with validator: {}", entityToValidate.getClass().getSimpleName(), validator.toString());
        List<MessageData> validatorResult = null;
        try {
            // Runs the validator for the IMPORT action.
            validatorResult = EntityValidationService.validateWithValidator(ActionType.IMPORT, entityToValidate, validator, validationContext);
            // notify dependent
            if (null == validatorResult || validatorResult.isEmpty()) {
                if (ConfigEntity.class.isAssignableFrom(entityClz)) {
                    // Validators of config entities are assumed to be ConfigEntityValidator;
                    // another validator type here would throw ClassCastException.
                    ConfigEntityValidator cfgEntityValidator = (ConfigEntityValidator)validator;
                    if (null != cfgEntityValidator && cfgEntityValidator.notifyDependent()) {
                        int TRAVERSAL_DEPTH = 1;    // only traverse one-layer up
                        // The entity is fetched again before dependents at depth one are validated
                        // with the same context.
                        ConfigEntity cfgObject = configurationEntityRepository.getObjectByUuid((Class<ConfigEntity>) entityClz, uuid, importerParam);
                        validatorResult = this.dependentValidator.notifyDependents(cfgObject, TRAVERSAL_DEPTH, (ValidationContext) validationContext);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("unexpected exception during validation of entity " + entityToValidate.toString() + " with validator " + validator, e);
            // Rethrown unchanged after logging, so the failing entity and validator appear in the
            // log.
            throw e;
        }
        // Each message is tagged with the entity it came from before joining the shared list.
        if (null != validatorResult && !validatorResult.isEmpty()) {
            LOGGER.error("validation errors found for object {}: {}", entityToValidate.getClass().getSimpleName(), entityToValidate);
            for (MessageData md : validatorResult) {
                md.setSourceEntity(entityToValidate);
                validationMsgs.add(md);
            }
        }
    }

    /**
     * A Validator is obtained from the factory on each call. Any constraint violations are
     * converted to MessageData, tagged with the entity and appended to the caller's list.
     */
    private void validateAnnotations(IdEntity idEntity, List<MessageData> validationMsgs) {
        Validator annotationValidator = validatorFactory.getValidator();
        LOGGER.debug("Validating annotation for object {}: {}", idEntity.getClass().getSimpleName(), idEntity);
        Set<ConstraintViolation<Object>> constraintViolationSet = annotationValidator.validate(idEntity);
        if ((null != constraintViolationSet) && (!constraintViolationSet.isEmpty())) {
            LOGGER.error("constraint validations found for object {}: {}", idEntity.getClass().getSimpleName(), idEntity);
            List<MessageData> cvMsgs = EntityValidationService.convertToMessageData(constraintViolationSet);
            for (MessageData md : cvMsgs) {
                md.setSourceEntity(idEntity);
                validationMsgs.add(md);
            }
        }
    }

    private void preValidate(CfgImportContext importContext) {
        if (null == importContext) {
            throw new IllegalStateException("import context is null, cannot validate");
        }
        if (null == importContext.getSqliteDbConverterWriter()) {
            throw new IllegalStateException("no sqlite db converter writer instance in cfg import context");
        }
        if (null == importContext.getImportParam()) {
            throw new IllegalStateException("no importer param available in cfg import context");
        }
    }

    /**
     * Validate the set of config entities to be deleted, make sure that no entity outside
     * that set still has relationships to a deleted entity.
     */
    public void validateDeletedImportedEntities(List<ConfigEntity> configEntitiesToDelete, CfgImportContext cfgImportContext) throws NGFWApplicationException {
        LOGGER.info("validateDeletedImportEntities -- START");
        // A null or empty list passes without any repository lookup.
        if (null == configEntitiesToDelete || configEntitiesToDelete.isEmpty()) {
            LOGGER.info("no config entities to delete");
            return;
        }
        List<MessageData> constraintViolations = new ArrayList<>();
        // Used to tell whether a referrer is itself being deleted.
        Set<String> uuidsToBeDeleted = configEntitiesToDelete.stream().map(t -> t.getUuid()).collect(Collectors.toSet());
        for (ConfigEntity entityToDelete : configEntitiesToDelete) {
            // For each entity to delete, the repository returns the config entities that refer to
            // it; keying them by UUID collapses duplicate referrers.
            Collection<ConfigEntity> incomingRelationships = this.configurationEntityRepository.getAllIncomingRelationships(ConfigEntity.class, entityToDelete.getUuid(), cfgImportContext.getImportParam());
            Map<String, ConfigEntity> uuidToIncomingEntityMap = new HashMap<>(incomingRelationships.size());
            incomingRelationships.stream().forEach(t -> { ConfigEntity entity = uuidToIncomingEntityMap.put(t.getUuid(), t); });
            // Passes only when every referrer is also being deleted. Deleting A and B, where B and
            // C refer to A, fails for A and names only C.
            if (! uuidsToBeDeleted.containsAll(uuidToIncomingEntityMap.keySet())) {
                LOGGER.error("entity " + entityToDelete + " still contains incoming relationships to not-to-be deleted entities");
                Set<ConfigEntity> entitiesStillWithRel = uuidToIncomingEntityMap.values().stream().filter(t -> !uuidsToBeDeleted.contains(t.getUuid())).collect(Collectors.toSet());
                // Each blocking referrer is shown as its simple class name and its name, or its
                // UUID when the name is null.
                String dependentsList = entitiesStillWithRel.stream()
                        .map(configEntity -> String.format("%s: %s", configEntity.getClass().getSimpleName(), Optional.ofNullable(configEntity.getName()).orElse(configEntity.getUuid())))
                        .collect(Collectors.joining(", "));
                LOGGER.error("the following entities need to be addressed -- " + dependentsList);
                // One message is added per blocked entity, and all of them are thrown together
                // after the loop.
                constraintViolations.add(new MessageData("VAL.deleteObjWithRel", entityToDelete, new String[]{dependentsList}));
            }
        }
        if (!constraintViolations.isEmpty()) {
            LOGGER.error("cannot perform import delete because of existing relationships with non-deleted objects");
            throw new NGFWApplicationException(new ValidationException(constraintViolations));
        }
        LOGGER.info("validateDeletedImportEntities -- END");
    }

}
