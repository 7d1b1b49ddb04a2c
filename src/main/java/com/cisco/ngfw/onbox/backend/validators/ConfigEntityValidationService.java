/*
 * Checks configuration entities before they are created, updated or deleted, and returns a list of
 * messages that is empty when the request may go ahead. validateMethod derives an action from the
 * operation name and fills a per-thread ValidationContext with the request parameters. It then
 * turns the input into either a queue of entities held in that context or a list of UUID strings,
 * and runs the pass for that action. Each pass reads the stored state from the configuration
 * repository, applies the system-defined rules and then any custom validator registered for the
 * entity's class. The per-thread context is removed whenever validateMethod returns or throws.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.IdEntityUtils;
import com.cisco.ngfw.onbox.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ValidatorFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Validates configuration entities before create, update and delete
 * operations. Besides the structural checks done here, the objects are passed
 * to their object-type specific custom validators, if one is registered.
 */
@Component
public class ConfigEntityValidationService extends EntityValidationService {

    /**
     * Shared suppression key for the unchecked casts of generic input collections and iterators.
     */
    private static final String UNCHECKED = "unchecked";

    @Autowired
    ValidatorFactory validatorFactory;

    /**
     * Finds the custom validator registered for an entity class; the same factory is also handed
     * to the validation context.
     */
    @Autowired
    protected NGFWValidatorFactory ngfwValidatorFactory;

    /**
     * Receives updated entities whose validator asks for dependents to be notified, and returns
     * any messages raised while walking them.
     */
    @Autowired
    protected DependentValidator<ConfigEntity> dependentValidator;

    /**
     * Source of stored entities, relationships and node ids for every check; it is also passed to
     * each new ValidationContext.
     */
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Lists the contained objects of a container when a delete is checked.
     */
    @Autowired
    private ContainerEntityRepository containerEntityRepository;

    // Used to store information applicable to this validation. Kept as thread
    // local variable
    // to ensure thread safety of this instance.
    private ThreadLocal<ValidationContext> threadLocalContext = new ThreadLocal<>();

    /**
     * Five dash-separated hex groups of 8, 4, 4, 4 and 12 characters, in either case. Because
     * matches() is used, the whole value must fit: "0123abcd-0000-0000-0000-00000000000f" passes,
     * but the same value with an extra trailing character or a missing group fails.
     */
    private static final Pattern uuidPattern = Pattern.compile("^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}");

    private static Logger logger = LoggerFactory.getLogger(ConfigEntityValidationService.class);

    /**
     * Returns the context bound to the calling thread, or null when none is set.
     */
    public ValidationContext getValidationContext() {
        return threadLocalContext.get();
    }

    /**
     * Binds a context to the calling thread; validateMethod then reuses it instead of creating
     * one, but still removes it when it finishes.
     */
    public void setValidationContext(ValidationContext validationContext) {
        threadLocalContext.set(validationContext);
    }

    /**
     * Uses remove rather than set(null), so no entry stays with the thread once validation is
     * over.
     */
    public void clearValidationContext() {
        threadLocalContext.remove();
    }

    /**
     * The contained-object entry points differ from the plain ones only in the operation name
     * passed on, and the branch taken in validateMethod depends on the action type derived from
     * that name.
     */
    public List<MessageData> validateCreateContained(Object parentUuid, Object object, ServiceParam serviceParam) {
        return validateMethod("createContained", parentUuid, object, serviceParam);
    }

    public List<MessageData> validateUpdateContained(Object parentUuid, Object object, ServiceParam serviceParam) {
        return validateMethod("updateContained", parentUuid, object, serviceParam);
    }

    public List<MessageData> validateDeleteContained(Object parentUuid, Object object, ServiceParam serviceParam) {
        return validateMethod("deleteContained", parentUuid, object, serviceParam);
    }

    /**
     * Validates the object prior to performing an operation specified by
     * method.
     *
     * @param methodName The method name which will call these validations
     * @param object     The object to be validated
     */
    @Override
    @Transactional
    public List<MessageData> validateMethod(String methodName, Object parentUuid, Object object,
                                            ServiceParam serviceParam) {

        try {
        // The action type picks the branch below. A name that maps to none of the create, edit or
        // delete types falls to the last branch and yields a single VAL.invalidMethod message
        // naming it.
        ActionType action = methodNameParser.extractMethodActionType(methodName);
        List<MessageData> constraintViolations;
        ValidationContext validationContext = getValidationContext();
        if (null == validationContext) {
            // Going forward, validators will be using the validation context to pass
            // messages
            // between themselves.
            validationContext = new ValidationContext(configurationEntityRepository);
            // sets the blueprint validation context
            setValidationContext(validationContext);
        }
        // set common filed for each commit exist in validation Context.
        validationContext.setAsDraft(serviceParam.getAsDraft());
        validationContext.setNGFWValidatorFactory(ngfwValidatorFactory);
        // The parent may be any object; its toString form is stored, and a null parent stays null.
        validationContext.setParentUuid(parentUuid == null ? null : parentUuid.toString());
        validationContext.setParam(serviceParam);

        // Create and edit follow one sequence. The input entities are queued first, field
        // annotations are checked only if parsing found no null elements, and the action pass runs
        // only if no annotation message came back, so the result holds the messages of one stage
        // at most. Example: a list with one null element returns just one VAL.nullObject entry,
        // and neither later stage runs.
        if (ActionType.CREATE == action || ActionType.CREATE_CONTAINED == action) {
            constraintViolations = createObjectsMap(object, validationContext);
            if (CollectionUtils.isEmpty(constraintViolations)) {
                constraintViolations = validateAnnotations(methodName, object);
            } else {
                logger.error("create: unable to parse input objects list.");
            }
            if (CollectionUtils.isEmpty(constraintViolations)) {
                constraintViolations = validateCreate(action, validationContext);
            }
        } else if (ActionType.EDIT == action || ActionType.EDIT_CONTAINED == action) {
            constraintViolations = createObjectsMap(object, validationContext);
            if (CollectionUtils.isEmpty(constraintViolations)) {
                constraintViolations = validateAnnotations(methodName, object);
            } else {
                logger.error("update: unable to parse input objects list.");
            }
            if (CollectionUtils.isEmpty(constraintViolations)) {
                constraintViolations = validateUpdate(action, validationContext);
            }
        } else if (ActionType.DEL == action || ActionType.DEL_CONTAINED == action) {
            // Deletes take UUID strings rather than entities, so nothing is queued in the context
            // and no field annotations are checked.
            List<String> uuidToBeDeleted = new ArrayList<>(4);
            constraintViolations = createUuidList(object, uuidToBeDeleted);
            if (CollectionUtils.isEmpty(constraintViolations)) {
                constraintViolations = validateDelete(action, uuidToBeDeleted, validationContext);
            } else {
                logger.error("delete: unable to parse input objects list.");
            }
        } else {
            constraintViolations =
                    Collections.singletonList(new MessageData("VAL.invalidMethod", new String[]{methodName}));
        }

        // The context is removed on every outcome, including one created by a caller through
        // setValidationContext and one where an exception is thrown above.
        return constraintViolations;
        } finally {
            // Runs on every return and exception, so a context never outlives the call, whichever
            // code created it.
            clearValidationContext();
        }
    }

    // prunes the list by removing the violation information if needed.
    private List<MessageData> validateAnnotations(String methodName, Object object) {
        // Field-level constraint messages for the raw input object, from the inherited annotation
        // check.
        List<MessageData> violationData = validateFieldAnnotations(object);
        if (!violationData.isEmpty()) {
            List<MessageData> violationDataToRemove = new ArrayList<>();
            // Missing-license messages are dropped only when the operation name is exactly
            // "delete"; for any other name the list comes back unchanged.
            if (methodName.equals(("delete"))) {
                for (MessageData temp : violationData) {
                    if (Utils.isMissingLicenseMessage(temp.getMessageTemplate())) {
                        violationDataToRemove.add(temp);
                    }
                }
            }
            // remove the violationData
            violationData.removeAll(violationDataToRemove);
        }
        return violationData;
    }

    /**
     * Queues every ConfigEntity found in the input into the context and returns one VAL.nullObject
     * message for each null element of an Iterable. Other element types, and a single object that
     * is not an entity, are skipped without a message, so the following pass may find nothing to
     * check. The input must be non-null because getClass is called on it.
     */
    @SuppressWarnings(UNCHECKED)
    private List<MessageData> createObjectsMap(Object object, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(4);
        if (Iterable.class.isAssignableFrom(object.getClass())) {
            Iterable<Object> objeList = (Iterable<Object>) object;
            // Message violations can be stored as key=input
            // position/elementNumber
            int pos = 0;
            for (Object obj : objeList) {
                if (null == obj) {
                    logger.error("Batch create/update: Received null element.");
                    MessageData violationData = new MessageData("VAL.nullObject", new String[0]);
                    constraintViolations.add(violationData);
                } else {
                    if (obj instanceof ConfigEntity) {
                        context.addObjectToBeValidated((ConfigEntity) obj);
                    }
                }
            }

        } else {
            // we might have received a singleton object.
            if (object instanceof ConfigEntity) {
                context.addObjectToBeValidated((ConfigEntity) object);
            }
        }
        return constraintViolations;
    }

    /**
     * Fills the caller's list with UUID strings. In an Iterable, each null element adds
     * VAL.nullObject and non-String elements are dropped silently. A single non-String input adds
     * VAL.invalidInput with its toString form. Example: ["a", null, 5] leaves ["a"] in the list
     * and returns one VAL.nullObject message.
     */
    private List<MessageData> createUuidList(Object object, List<String> uuidToBeDeleted) {
        List<MessageData> constraintViolations = new ArrayList<>(4);
        if (Iterable.class.isAssignableFrom(object.getClass())) {
            Iterable<?> objeList = (Iterable<?>) object;
            // Message violations can be stored as key=input
            // position/elementNumber
            for (Object obj : objeList) {
                if (null == obj) {
                    logger.error("Batch delete: Received null element.");
                    MessageData violationData = new MessageData("VAL.nullObject", new String[0]);
                    constraintViolations.add(violationData);
                } else {
                    if (obj instanceof String) {
                        String uuid = (String) obj;
                        uuidToBeDeleted.add(uuid);
                    }
                }
            }
        } else {
            // we might have received a singleton object.
            if (object instanceof String) {
                uuidToBeDeleted.add((String) object);
            } else {
                logger.error("Expecting a string representing the UUID to be deleted:" + object);
                MessageData violationData =
                        new MessageData("VAL.invalidInput", new String[]{object.toString()});
                constraintViolations.add(violationData);
            }
        }
        return constraintViolations;
    }

    /**
     * Drains the context queue one entity at a time until it returns null; an empty queue gives an
     * empty list. A duplicate UUID, or a preset node id or predecessor, ends that entity's checks
     * with one message. A malformed UUID still lets the system-defined and custom checks run.
     */
    @Transactional(readOnly = true)
    public List<MessageData> validateCreate(ActionType action, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(4);
        while (true) {
            ConfigEntity entity = (ConfigEntity) context.getNextObjectToBeValidated();
            if (null == entity) {
                break;
            }

            // A new object must not reuse an existing UUID and must not have an
            // initialized NodeId or predecessor.
            RepositoryParam param = new RepositoryParam()
                    .userName(context.getParam().getUserName())
                    .numRefLevels(0);
            ConfigEntity existing;
            // A null UUID skips both the duplicate lookup and the format check below. The lookup
            // result is only tested for null.
            if (null != entity.getUuid()) {
                existing = configurationEntityRepository.getObjectByUuid(ConfigEntity.class, entity.getUuid(), param);
                if (null != existing) {
                    logger.error("Attempting to create an entity with a duplicate UUID:" + entity.getUuid());
                    MessageData violationData =
                            new MessageData("VAL.newInstanceWithDuplicateId", new String[]{entity.getUuid()});
                    constraintViolations.add(violationData);
                    continue;
                }
            }

            // A new entity must arrive without a node id or predecessor; if either is set,
            // VAL.newInstanceWithInitializedId is added, carrying the node id.
            if (null != entity.getNodeId() || null != entity.getPredecessor()) {
                logger.error("Attempting to create an entity with initialized NodeId", entity);
                MessageData violationData = new MessageData("VAL.newInstanceWithInitializedId", entity.getNodeId(),
                        new String[0]);
                constraintViolations.add(violationData);
                continue;
            }


            if (null != entity.getUuid()) {
                Matcher m = uuidPattern.matcher(entity.getUuid());
                if (!m.matches()) {
                    // The rejected value is HTML-escaped before it goes into the message, and the
                    // log line leaves the value out.
                    String escapedUuid = StringEscapeUtils.escapeHtml4(entity.getUuid());
                    logger.error("Attempting to create an entity:" + entity.getClass().getSimpleName()
                            + " , using an invalid  Uuid");
                    MessageData violationData = new MessageData("VAL.invalidUuid", new String[]{escapedUuid});
                    constraintViolations.add(violationData);
                }
            }

            constraintViolations.addAll(validateIsSystemDefined(action, entity, context));

            List<MessageData> customViolations = validateCustomValidator(action, entity, context.getParam());
            if ((customViolations != null) && !customViolations.isEmpty()) {
                constraintViolations.addAll(customViolations);
            }
        }
        return constraintViolations;
    }

    /**
     * Entities are drained from the same queue. Each needs a UUID, a stored counterpart and the
     * same version as that counterpart; a failure on any of these adds one message and moves on to
     * the next entity. Example: request version 3 against stored version 4 gives
     * VAL.mismatchedVersion, while two null versions count as equal through Objects.equals.
     */
    @Transactional(readOnly = true)
    public List<MessageData> validateUpdate(ActionType action, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(4);
        ConfigEntity entity = null;

        // Object undergoing update must have a non-null Uuid. The validation will
        // search the existing DB with Uuid.
        RepositoryParam param = new RepositoryParam()
                .userName(context.getParam().getUserName());
        while (true) {
            entity = (ConfigEntity) context.getNextObjectToBeValidated();
            if (null == entity) {
                break;
            }

            if (null == entity.getUuid()) {
                MessageData violationData = new MessageData("VAL.missingUuid", new String[0]);
                constraintViolations.add(violationData);
                continue;
            }

            ConfigEntity modifiedEntity =
                    configurationEntityRepository.getObjectByUuid(ConfigEntity.class, entity.getUuid(), param);
            if (null == modifiedEntity) {
                String escapedUuid = StringEscapeUtils.escapeHtml4(entity.getUuid());
                logger.error("Attempting to modify an entity:" + entity.getClass().getSimpleName() +
                        ", using an invalid Uuid");
                MessageData violationData = new MessageData("VAL.invalidUuid", new String[]{escapedUuid});
                constraintViolations.add(violationData);
                continue;
            }

            if (!Objects.equals(entity.getVersion(), modifiedEntity.getVersion())) {
                logger.info("Attempting to modify an entity:" + entity.getClass().getSimpleName() +
                        "/" + entity.getUuid() + ", mismatched version");
                MessageData violationData = new MessageData("VAL.mismatchedVersion", new String[0]);
                constraintViolations.add(violationData);
                continue;
            }

            // The request copy takes its node id from the stored object. Its root is the stored
            // root when the stored object has a predecessor, and the stored node id otherwise; for
            // example, stored node 42 with no predecessor gets root 42.
            entity.setNodeId(modifiedEntity.getNodeId());
            if (null != modifiedEntity.getPredecessor()) {
                entity.setRootNodeId(modifiedEntity.getRootNodeId());
            } else {
                entity.setRootNodeId(modifiedEntity.getNodeId());
            }
            // The entity is cached after the ids are copied, so the cached entity already carries
            // the persisted ids.
            context.addObjectToCache(entity);


            constraintViolations.addAll(validateIsSystemDefined(action, entity, context));

            // last. You can pass the object to its custom validator.
            ConfigEntityValidator validator = (ConfigEntityValidator) ngfwValidatorFactory.validatorFor(entity.getClass());
            List<MessageData> customViolations = validateCustomValidator(action, entity, context.getParam());
            if ((customViolations != null) && !customViolations.isEmpty()) {
                constraintViolations.addAll(customViolations);
            }
            // The entity is marked as validated before the message test, so it counts as checked
            // even when it failed.
            context.markCurrentObjectAsValidated();
            // The list holds the messages of every entity checked so far in this batch, so once
            // any entity has failed, no later entity reaches the dependent notification.
            if (0 < constraintViolations.size()) {
                continue;
            }
            // Check validator has any dependent listener.
            if (null != validator && validator.notifyDependent()) {
                // Send the current entity for more traversal
                final int TRAVERSAL_DEPTH = 1;
                // Walks one level of this entity's dependents with the same context, and their
                // messages are added to the result.
                List<MessageData> valResult = dependentValidator.notifyDependents(entity, TRAVERSAL_DEPTH, context);
                if ((null != valResult) && !valResult.isEmpty()) {
                    constraintViolations.addAll(valResult);
                }
            }
        }
        return constraintViolations;
    }

    /**
     * The object being deleted must exist, must not be referenced by other
     * objects and must not hold contained objects.
     */
    @Transactional(readOnly = true)
    public List<MessageData> validateDelete(ActionType action, List<String> uuidList, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(4);
        RepositoryParam param = new RepositoryParam()
                .userName(context.getParam().getUserName());
        // Each UUID is looked up. An unknown one gives VAL.invalidUuid and nothing more, while a
        // found one collects every applicable message instead of stopping at the first. A UUID
        // listed twice is checked and reported twice.
        for (String uuid : uuidList) {
            ConfigEntity entity = configurationEntityRepository.getObjectByUuid(ConfigEntity.class, uuid, param);
            if (null == entity) {
                String escapedUuid = StringEscapeUtils.escapeHtml4(uuid);
                MessageData violationData = new MessageData("VAL.invalidUuid", new String[]{escapedUuid});
                constraintViolations.add(violationData);
                continue;
            }

            // case for relations
            // Check for incoming relationships
            Collection<ConfigEntity> incomingRelationships = configurationEntityRepository.getAllIncomingRelationships(ConfigEntity.class, uuid, param);
            // Joins "Class: name" pairs with ", " for every object that references this one, for
            // example "A: x, B: y". An empty result skips the message.
            String dependentsList = incomingRelationships.stream()
                    .map(configEntity -> String.format("%s: %s", configEntity.getClass().getSimpleName(), IdEntityUtils.getNameOrNull(configEntity)))
                    .collect(Collectors.joining(", "));
            if (StringUtils.isNotEmpty(dependentsList)) {
                MessageData violationData = new MessageData("VAL.deleteObjWithRel", new String[]{dependentsList});
                constraintViolations.add(violationData);
            }

            // Check for container-contained relationships
            if (ContainerObject.class.isAssignableFrom(entity.getClass())) {
                ContainerObject containerObj = (ContainerObject) entity;
                // A non-null head UUID alone adds VAL.deleteObjWithContained, whatever the fetched
                // list holds. Each contained object is shown as its class and name, or as its UUID
                // when the name is null or empty.
                if (containerObj.getContainedHeadUuid() != null) {
                    List<?> containedObjects = containerEntityRepository.getContainedObjects((ConfigEntity & ContainerObject) entity, null, 20L, param);
                    StringBuilder sb = new StringBuilder();
                    Iterator<ConfigEntity> containedObjectsIter = (Iterator<ConfigEntity>) containedObjects.iterator();
                    while (containedObjectsIter.hasNext()) {
                        ConfigEntity containedObject = containedObjectsIter.next();
                        sb.append(containedObject.getClass().getSimpleName()).append(":");
                        if ((null != containedObject.getName()) && !containedObject.getName().isEmpty()) {
                            sb.append(containedObject.getName());
                        } else {
                            sb.append(containedObject.getUuid());
                        }
                        if (containedObjectsIter.hasNext()) {
                            sb.append(", ");
                        }

                    }
                    constraintViolations.add(new MessageData("VAL.deleteObjWithContained", new String[]{sb.toString()}));
                }
                // The container's outgoing relationships are also scanned by node id. Targets that
                // are contained objects are listed by class and name under VAL.deleteObjWithRel,
                // so a container can receive that message twice: once for incoming references
                // above and once here.
                Iterable<Long> targetList = configurationEntityRepository.getOutgoingRelationshipsTargetsForSource(
                        ConfigEntity.class, entity.getNodeId(), param);
                String targetListForErrorMssg = "";
                List<String> sourceOfRels = new ArrayList<>();
                for (Long id : targetList) {
                    ConfigEntity targetEntity = configurationEntityRepository.getObjById(ConfigEntity.class, id, param);
                    // add only contained targets
                    if (ContainedObject.class.isAssignableFrom(targetEntity.getClass())) {
                        String sourceOfRel = targetEntity.getClass().getSimpleName() + ":" + targetEntity.getUuid();
                        String entityName = String.format("%s: %s", targetEntity.getClass().getSimpleName(), IdEntityUtils.getNameOrNull(targetEntity));
                        sourceOfRels.add(entityName);
                        logger.error("Attempting to delete a container instance with contained instance:"
                                + sourceOfRel);
                    }
                }
                targetListForErrorMssg = String.join(", ", sourceOfRels);
                if (targetListForErrorMssg.length() > 0) {
                    constraintViolations.add(new MessageData("VAL.deleteObjWithRel",
                            new String[]{targetListForErrorMssg}));
                }
            }
            // The system-defined and custom checks run for every found entity, even one that
            // already has messages.
            constraintViolations.addAll(validateIsSystemDefined(action, entity, context));

            // last. You can pass the object to its custom validator.
            List<MessageData> customViolations = validateCustomValidator(action, entity, context.getParam());
            if ((customViolations != null) && !customViolations.isEmpty()) {
                constraintViolations.addAll(customViolations);
            }
        }
        return constraintViolations;
    }

    /**
     * Hands the object to the custom validator registered for its runtime class, if there is one,
     * and returns that validator's messages; with no validator the list is empty. When called
     * outside validateMethod, it creates and binds a context with the given parameters, which
     * stays on the thread until clearValidationContext is called. The object must be a
     * ConfigEntity because of the cast.
     */
    @Override
    protected List<MessageData> validateCustomValidator(ActionType action, Object object, RepositoryParam param) {
        List<MessageData> constraintViolations = new ArrayList<>();
        ValidationContext validationContext = getValidationContext();
        if (validationContext == null) {
            validationContext = new ValidationContext(configurationEntityRepository);
            validationContext.setParam(param);
            // sets the blueprint validation context
            setValidationContext(validationContext);
        }
        ConfigEntityValidator validator = (ConfigEntityValidator) ngfwValidatorFactory.validatorFor((Class<? extends IdEntity>) object.getClass());
        if (null != validator) {
            List<MessageData> valResult = validator.validateEntity(action, (ConfigEntity) object, validationContext);
            if ((null != valResult) && !valResult.isEmpty()) {
                constraintViolations.addAll(valResult);
            }
        } else {
            logger.debug("Could not find custom validator for:" + object.getClass().getSimpleName());
        }
        return constraintViolations;
    }

    /**
     * To validate user can not create, modify or delete system defined objects.
     */
    private ArrayList<MessageData> validateIsSystemDefined(ActionType action, ConfigEntity entityObject, ValidationContext context) {

        ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
        // During Import use cases this code is not applicable.
        if ((ActionType.IMPORT != action) && context.getParam()
                .isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT)) {
            // Only requests from REST clients with a non-import action reach this block; every
            // other request gets an empty list. The stored object is read with its own parameter
            // set at zero reference levels, not with the request parameters.
            ContextParam contextParam = new ContextParam()
                    .userName("")
                    .numRefLevels(0);
            Boolean systemDefinedViolation = false;
            try {
                // A class without a public getIsSystemDefined method throws NoSuchMethodException,
                // which is caught below, so such classes never receive this message.
                Method getIsSystemDefinedMethod = entityObject.getClass().getMethod("getIsSystemDefined");
                // Skip this validation for IkevOnePolicy and IkevTwoPolicy.
                if ("IkevOnePolicy".equals(entityObject.getClass().getSimpleName()) || "IkevTwoPolicy".equals(entityObject.getClass().getSimpleName())) {
                    return constraintViolations;
                }

                if (ActionType.EDIT == action || ActionType.EDIT_CONTAINED == action
                        || ActionType.DEL == action || ActionType.DEL_CONTAINED == action) {
                    // On edit and delete, the stored copy decides: a stored object flagged true
                    // blocks the request.
                    Object existingObject = configurationEntityRepository.getObjectByUuid(entityObject.getClass(), entityObject.getUuid(), contextParam);
                    // A null stored flag is treated as not system defined.
                    if (existingObject != null && Boolean.TRUE.equals(getIsSystemDefinedMethod.invoke(existingObject))) {
                        MessageData violationData = new MessageData("VAL.systemDefinedObject", new String[]{});
                        constraintViolations.add(violationData);
                        systemDefinedViolation = true;
                        logger.error("Received a request from Client to modify a SystemDefined object of class "
                                + entityObject.getClass().getSimpleName());
                    }
                }

                // On EDIT and CREATE, and their contained forms, the request itself is also checked,
                // so a client cannot mark a new or edited object as system defined. The check is
                // skipped once the stored object has already produced a violation, so at most one
                // such message is added.
                if (!systemDefinedViolation && (ActionType.EDIT == action || ActionType.EDIT_CONTAINED == action
                        || ActionType.CREATE == action || ActionType.CREATE_CONTAINED == action)) {
                    // A null flag counts as false. For example, an edit whose stored object is not
                    // flagged but whose request sets the flag to true still gets one
                    // VAL.systemDefinedObject message here.
                    Boolean isSystemDefined = (Boolean) getIsSystemDefinedMethod.invoke(entityObject);
                    if ((isSystemDefined != null) && isSystemDefined) {
                        MessageData violationData = new MessageData("VAL.systemDefinedObject", new String[]{});
                        constraintViolations.add(violationData);
                        logger.error("Received a request from Client to modify an object of class "
                                + entityObject.getClass().getSimpleName() + " as SystemDefined");
                    }
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                // Reflection failures, including an exception thrown by the getter itself, are
                // logged at debug level, and whatever messages were already collected are
                // returned.
                logger.debug("Ignoring exception:" + ex.getMessage());
            }
            return constraintViolations;
        }
        return constraintViolations;
    }
}
