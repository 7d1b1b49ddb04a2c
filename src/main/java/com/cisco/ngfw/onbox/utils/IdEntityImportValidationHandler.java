/*
 * Queues the node ids of persisted imported entities and later validates them in batches, keeping
 * configuration and management entities in separate ordered lists. Call order matters: initData,
 * then addIdEntityToValidate for each entity, then validateAllIdEntities. Before any config ids
 * are checked, validateAllIdEntities drops those listed in the cache under REMOVED_NODE_IDS_KEY.
 * Each batch is loaded from its repository with one level of references, and each entity is
 * checked against its bean-validation annotations and then against a business-rule validator from
 * the factory. License-related messages are discarded at both stages, and the remaining failures
 * are returned keyed by entity.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.validators.BaseValidationContext;
import com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidationService;
import com.cisco.ngfw.onbox.backend.validators.EntityValidationService;
import com.cisco.ngfw.onbox.backend.validators.EntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ManagementEntityValidationContext;
import com.cisco.ngfw.onbox.backend.validators.NGFWValidatorFactory;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component @Scope("prototype")
public class IdEntityImportValidationHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(IdEntityImportValidationHandler.class);
    /**
     * Cache key whose value is read as a Set<Long> of config node ids to leave out of validation.
     */
    public static final String REMOVED_NODE_IDS_KEY = "REMOVED_NODE_IDS_FOR_IMPORT";

    @Autowired protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired protected ManagementEntityRepository managementEntityRepository;

    @Autowired protected NGFWValidatorFactory ngfwValidatorFactory;

    @Autowired protected ValidatorFactory validatorFactory;

    @Autowired
    private ConfigEntityValidationService validationService;

    @Autowired
    NGFWCache ngfwCache;
    
    /**
     * Null until initData runs, so calling addIdEntityToValidate first throws
     * NullPointerException. Duplicate ids are kept, so a node added twice is validated twice.
     */
    protected List<Long> configEntityNodeIds = null; // Use list to maintain sequence.

    protected List<Long> managementEntityNodeIds = null;
    
    /**
     * Matched by exact runtime class through getClass, so a subclass of a listed class is still
     * queued.
     */
    Set<Class> classesSkipValidation = null;
    
    /**
     * Maps a contained entity's UUID to its container's UUID. It is replaced on each
     * validateAllIdEntities call and read when each config entity's context is built.
     */
    private Map<String, String> containedToContainerUuidMap = null;


    /**
     * Copies the caller's set, so later changes to that set have no effect here; null means
     * nothing is skipped. It also resets both id lists, so calling it again discards ids queued
     * earlier.
     */
    public void initData(Set<Class> classesSkipValidation) {
        this.classesSkipValidation = (classesSkipValidation == null)? 
                new HashSet<>(0) : new HashSet<>(classesSkipValidation);
        configEntityNodeIds = new ArrayList<>();
        managementEntityNodeIds = new ArrayList<>();
    }

    public void addIdEntityToValidate(IdEntity idEntity) {
        if (classesSkipValidation.contains(idEntity.getClass())) {
            LOGGER.debug("Skip validating idEntity of type {}", idEntity.getClass().getName());
            return;
        }
        // Can only validate persisted objects, i.e, nodeId not null.
        if (idEntity.getNodeId() != null) {
            if (ConfigEntity.class.isAssignableFrom(idEntity.getClass())) {
                configEntityNodeIds.add(idEntity.getNodeId());
            } else if (ManagementEntity.class.isAssignableFrom(idEntity.getClass())) {
                managementEntityNodeIds.add(idEntity.getNodeId());
            }
        }
    }

    /**
     * Returns the failure messages (validation or license) of all the validated ID entities, keyed by entity.
     */
    public Map<IdEntity, List<MessageData>> validateAllIdEntities(Map<String, String> containedContainerUuidMap, int batchReadSize,
            ImporterParam importerParam) {
        LOGGER.info("Start validating all imported objects. " + 
                "Number of Configuration objects is " + configEntityNodeIds.size() +
                ", number of Management objects is " + managementEntityNodeIds.size());
        // A null map becomes empty, so the lookup by UUID later yields a null parent rather than
        // failing.
        this.containedToContainerUuidMap = (containedContainerUuidMap == null) ? new HashMap<>(0) : containedContainerUuidMap;
        // Now, validate each node in the lists.
        Map<IdEntity, List<MessageData>> failureMessages = new LinkedHashMap<>();

        // Avoid validating objects which were contained by the deleted orphan trees
        Set<Long> containedNodeIdsDeleted = Optional.ofNullable(
                    (Set<Long>) ngfwCache.getKey(REMOVED_NODE_IDS_KEY)).orElse(new HashSet<>());
        
        if (!containedNodeIdsDeleted.isEmpty()) {
            LOGGER.info("removing the following contained node ids because of earlier deletion");
            StringBuilder sb = new StringBuilder();
            containedNodeIdsDeleted.stream().forEach(t -> sb.append(t).append(", "));
            LOGGER.info(sb.toString());
            // Removing against a set drops every occurrence: the list [5, 7, 5] with the set {5}
            // leaves [7]. Management ids are never filtered.
            configEntityNodeIds.removeAll(containedNodeIdsDeleted);
        } else {
            LOGGER.info("set of orphaned contained node ids that were already deleted is empty");
        }
        
        // Config entities are validated before management entities, and the LinkedHashMap keeps
        // that order in the result.
        validateIdEntityByNodeIds(ConfigEntity.class, configEntityNodeIds, batchReadSize, importerParam,
                failureMessages);
                
        validateIdEntityByNodeIds(ManagementEntity.class, managementEntityNodeIds, batchReadSize, importerParam,
                failureMessages);

        LOGGER.info("Done validating all imported objects.");
        return failureMessages;
    }

    protected void validateIdEntityByNodeIds(Class<? extends IdEntity> rootClass, List<Long> nodeIds, int batchReadSize,
            ImporterParam importerParam, Map<IdEntity, List<MessageData>> failureMessages) {
        int startIdx = 0;
        RepositoryParam param = new RepositoryParam();
        // numRefLevels(1) loads each entity together with its direct references, which the
        // validators can then use.
        param.userName(importerParam.getUserName()).requestSource(importerParam.getRequestSource()).numRefLevels(1);
        param.putCustomParam("DATA_USAGE", "VALIDATION");
        
        //txHandle may be null, so check for it before committing
        Neo4jTransactionHandle txHandle = (Neo4jTransactionHandle) importerParam.getCustomParam("NEO4JTRANSACTIONHANDLE");
        // Walks the list in slices; 250 ids with batchReadSize 100 give [0,100), [100,200) and
        // [200,250). batchReadSize must be greater than zero for startIdx to advance.
        while (startIdx < nodeIds.size()) {
            int endIdx = startIdx + batchReadSize;
            if (endIdx > nodeIds.size()) endIdx = nodeIds.size();
            List<Long> thisNodeIds = new ArrayList<>(endIdx - startIdx);
            for (int i = startIdx; i < endIdx; i++) {
                thisNodeIds.add(nodeIds.get(i));
            }
            List<IdEntity> entities;
            // Any rootClass not assignable to ConfigEntity is read through the management
            // repository.
            if (ConfigEntity.class.isAssignableFrom(rootClass)) {
                entities = new ArrayList<>(configurationEntityRepository.getObjsAndRefsByIds(
                        ConfigEntity.class, thisNodeIds, param));
            } else {
                entities = new ArrayList<>(managementEntityRepository.getObjsAndRefsByIds(
                        ManagementEntity.class, thisNodeIds, param));
            }
            for (IdEntity entity : entities) {
                List<MessageData> msgs = validateIdEntityForImport(entity, param);
                if (msgs != null && msgs.size() > 0) {
                    // Entities are keyed by the loaded object, and only entities that have at
                    // least one message are added.
                    failureMessages.put(entity, msgs);
                }
            }
            startIdx = endIdx;
            // The nodes are fetched in batches; once a batch is processed, its changes
            // are pushed to the Neo4j server instead of being cached on the client.
            Optional.ofNullable(txHandle).ifPresent(t -> t.commit());
        }
    }

    /**
     * Gets a new Validator from the factory on each call and returns every annotation constraint
     * violation found on the entity.
     */
    protected Set<ConstraintViolation<Object>> validateAnnotations(IdEntity idEntity) {
        Validator annotationValidator = validatorFactory.getValidator();
        LOGGER.debug("Validating annotation for class {}: {}", idEntity.getClass().getSimpleName(), idEntity);
        return annotationValidator.validate(idEntity);
    }

    /**
     * Executes all validators for this entity.
     *
     * @param idEntity
     * @return list of MessageData if validation failed, empty list if successful
     */
    protected List<MessageData> validateIdEntityForImport(IdEntity idEntity, RepositoryParam param) {
        List<MessageData> failureMessages = new ArrayList<MessageData>();
        LOGGER.debug("Validating imported object of type {}: {}", idEntity.getClass().getSimpleName(), idEntity);

        BaseValidationContext validationContext = null;
        Set<ConstraintViolation<Object>> constraintViolations = Collections.emptySet();
        
        if(idEntity instanceof ConfigEntity) {
            ConfigEntity configEntity = (ConfigEntity) idEntity;
            // A config entity whose predecessor action is DEL or DEL_CONTAINED gets an empty list
            // without any checks.
            if(configEntity.getPredecessor() != null
            	&&(configEntity.getPredecessor().getAction() == ActionType.DEL
                		|| configEntity.getPredecessor().getAction() == ActionType.DEL_CONTAINED)) {
                LOGGER.debug("Skipping validation of deleted object: {}", idEntity);
                return failureMessages;
            }
            ValidationContext configEntityContext = new ValidationContext(configurationEntityRepository);
            configEntityContext.addObjectToBeValidated((ConfigEntity) idEntity);
            configEntityContext.setNGFWValidatorFactory(ngfwValidatorFactory);
            
            // Set the UUID of the containing object, if any
            configEntityContext.setParentUuid(this.containedToContainerUuidMap.get(configEntity.getUuid()));        
            
            validationContext = configEntityContext;
            configEntityContext.setParam(param);

            // Validate the annotations
            validationService.setValidationContext(configEntityContext);
            constraintViolations = validateAnnotations(idEntity);
            validationService.clearValidationContext();
        } else {
            // Management entities get no parent UUID, and the validation service's context is not
            // set for them.
            validationContext = new ManagementEntityValidationContext(managementEntityRepository);
            constraintViolations = validateAnnotations(idEntity);
        }

        // Applies param to the context from either branch.
        validationContext.setParam(param);

        // Put any annotation validation exceptions into failure messages
        Set<ConstraintViolation<Object>> filteredViolations = new LinkedHashSet<>();
        if (constraintViolations != null && constraintViolations.size() > 0) {
            for (ConstraintViolation<Object> cv : constraintViolations) {
                // A violation counts as license-related if either its message or its template
                // passes Utils.isMissingLicenseMessage.
                boolean isLicFailure = Utils.isMissingLicenseMessage(cv.getMessage())
                        || Utils.isMissingLicenseMessage(cv.getMessageTemplate());
                if (!isLicFailure) {
                    filteredViolations.add(cv);
                    LOGGER.error("Got non-licensing annotation validation failure ({}): {}-{}",
                            idEntity.getClass().getSimpleName(), cv.getMessageTemplate(), cv.getMessage());
                } else {
                    // Remove violation message if it is only license related.
                    LOGGER.info("Ignoring licensing annotation validation failure ({}): {}-{}",
                            idEntity.getClass().getSimpleName(), cv.getMessageTemplate(), cv.getMessage());
                }
            }
            // An early return happens only when a non-license violation remains. If every
            // violation was license-related, the entity still goes on to the business-rule checks.
            if (filteredViolations.size() > 0) {
                // Report only the non-licensing violations
                List <MessageData> violationMsg = EntityValidationService
                        .convertToMessageData(filteredViolations);
                failureMessages.addAll(violationMsg);
                if (failureMessages.size() > 0) {
                    return failureMessages;
                }
            }
        }
        // Business rules are not validated when annotation validation fails.

        // Validate business rules.
        EntityValidator validator = ngfwValidatorFactory.validatorFor(idEntity.getClass());
        // Without a validator, the list returned is the one left by the annotation stage, which is
        // empty at this point.
        if (validator == null) {
            LOGGER.info("No EntityValidator is found for class {}", idEntity.getClass().getName());
        } else {
            LOGGER.debug("Validating imported type {} with validator: {}", idEntity.getClass().getSimpleName(),
                    validator.toString());
            // Apply validator
            List<MessageData> valResult = null;
            // Any exception from the validator is logged and swallowed. valResult then stays null,
            // and the entity adds no business-rule messages.
            try {
                valResult = EntityValidationService.validateWithValidator(ActionType.IMPORT, idEntity, validator,
                        validationContext);
            } catch (Exception e) {
                LOGGER.error("Unhandled error during validation concerning entity " + idEntity + ": " + e.getMessage(),
                        e);
            }
            // Add to failure messages
            if (valResult != null && valResult.size() > 0) {
                for (MessageData md : valResult) {
                    boolean isLicFailure = Utils.isMissingLicenseMessage(md.getMessage())
                            || Utils.isMissingLicenseMessage(md.getMessageTemplate());
                    if (!isLicFailure) {
                        LOGGER.error("Got non-licensing validation failure ({}): {}-{}",
                                idEntity.getClass().getSimpleName(), md.getMessageTemplate(), md.getMessage());
                        failureMessages.add(md);
                    } else {
                        // Remove violation message if it is only license related.
                        LOGGER.info("Ignoring licensing validation failure ({}): {}-{}",
                                idEntity.getClass().getSimpleName(), md.getMessageTemplate(), md.getMessage());
                    }
                }
            }
        }
        // An empty list means the entity passed both stages.
        return failureMessages;
    }
}
