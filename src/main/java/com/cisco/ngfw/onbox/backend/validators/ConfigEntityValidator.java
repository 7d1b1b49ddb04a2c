/*
 * Validates configuration entities for one action by combining lambda validations registered per
 * action in an eager and a lazy map, the subclass's action-specific abstract methods, and a walk
 * over dependent entities. validateEntity first rejects actions that do not match whether the
 * entity is a contained object. It then stores the action in the context and runs the eager
 * lambdas, the action-specific method and the lazy lambdas. Only if that produced no messages and
 * the action is not a delete does it call validateDependentChange. validateDependent is what
 * DependentValidator calls for each entity that references a changed one; it reloads that entity,
 * adds exclusion keys to the shared context, runs the EDIT lambdas and validateDependentChange,
 * and then goes one level deeper through notifyDependents.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.constraintvalidators.OrderedValidation;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.nameoverride.NameOverrideUtil;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Validations for Config changes
 *  @param <T> the validated entity type
 */
public abstract class ConfigEntityValidator<T extends ConfigEntity> extends EntityValidator<T, ValidationContext> {

    private static final Logger logger = Logger.getLogger(ConfigEntityValidator.class);

    /**
     * Used to load referenced entities by node id and to reload entities before dependent
     * validation.
     */
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * A new Validator is taken from this factory in validateDependent to check the
     * OrderedValidation group on the reloaded entity.
     */
    @Autowired
    private ValidatorFactory validatorFactory;

    /**
     * Finds the entities that reference the one just validated, so validateDependent can
     * revalidate them and continue the walk.
     */
    @Autowired
    protected DependentValidator<ConfigEntity> dependentValidator;

    /**
     * Per-action lists that run before the action-specific validate method. A list is created on
     * the first registration for its action, and entries run in registration order.
     */
    private Map<ActionType, List<BiFunction<T, ValidationContext, List<MessageData>>>> eagerValidationMap = new HashMap<>();
    /**
     * Per-action lists that run after the action-specific validate method. validateDependent
     * always runs the EDIT entries of both maps, whatever action started the walk.
     */
    private Map<ActionType, List<BiFunction<T, ValidationContext, List<MessageData>>>> lazyValidationMap = new HashMap<>();

    /**
     * Registers a validation that runs after the action-specific validation.
     * @param actionType
     * @param validation
     */
    public void register(ActionType actionType, BiFunction<T, ValidationContext, List<MessageData>> validation) {
        // The public two-argument form defers, so it is the same as lazyRegister and the
        // validation runs after the action-specific method.
        lazyRegister(actionType, validation);
    }

    private void register(ActionType actionType, BiFunction<T, ValidationContext, List<MessageData>> validation, boolean defer) {
        Map<ActionType, List<BiFunction<T, ValidationContext, List<MessageData>>>> validationMap =
                defer ? lazyValidationMap : eagerValidationMap;
        // computeIfAbsent ensures the get on the next line never returns null. Registering the
        // same function twice adds it twice, and it then runs twice.
        validationMap.computeIfAbsent(actionType, at -> new ArrayList<>());
        validationMap.get(actionType).add(validation);
    }

    public void eagerRegister(ActionType actionType, BiFunction<T, ValidationContext, List<MessageData>> validation) {
        register(actionType, validation, false);
    }

    public void lazyRegister(ActionType actionType, BiFunction<T, ValidationContext, List<MessageData>> validation) {
        register(actionType, validation, true);
    }

    /**
     * Null-tolerant unboxing: null and false both give false, and only a non-null true gives true.
     */
    public static boolean isTrue(Boolean value) {
        return null == value ? false:value.booleanValue();
    }

    /**
     * Turns a reference stub into a loaded entity. A null stub gives null. A stub without a UUID
     * is looked up by node id through the repository with the context's param. A stub with a UUID
     * is fetched through the context with a new ContextParam that carries the same user name, one
     * reference level and includeCurrent false.
     */
    public <E extends ConfigEntity> E resolveReferencedEntity(Class<E> entityClass, E referencedEntity, ValidationContext context) {
        if(null == referencedEntity) {
            logger.debug("Resolving of "+entityClass.getSimpleName()+"  failed. Received null value.");
            return null;
        }
        if(null == referencedEntity.getUuid()) {
            if(null == referencedEntity.getNodeId()) {
                logger.error("No node ID found on referenced entity");
            }
            referencedEntity = configurationEntityRepository.getObjById(entityClass, referencedEntity.getNodeId(), context.getParam());
        } else {
            ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName()).numRefLevels(1).includeCurrent(false);
            referencedEntity = context.getObjectByUuid(entityClass, referencedEntity.getUuid(), contextParam);
        }
        return referencedEntity;
    }

    @Transactional(readOnly = true)
    abstract protected List<MessageData> validateCreate(ActionType action, T entity, ValidationContext context);

    @Transactional(readOnly = true)
    abstract protected List<MessageData> validateUpdate(ActionType action, T entity, ValidationContext context);

    /**
     * The default delete validation returns null, which validateEntity counts as no messages.
     */
    @Transactional(readOnly = true)
    protected List<MessageData> validateDelete(ActionType action, T entity, ValidationContext context) { return null; }

    /**
     * Validates the entity after a change; target is null when the entity itself changed,
     * otherwise it is the changed entity the given entity depends on.
     *
     * @param entity the entity to validate
     * @param target the changed entity referenced by the entity, or null
     * @param relName name of the relationship to the target
     * @param traversalDepth depth of the dependency walk
     * @param context validation context
     * @return
     */
    @Transactional(readOnly = true)
    abstract protected List<MessageData> validateDependentChange(T entity, ConfigEntity target, String relName, int traversalDepth,
                                                                 ValidationContext context);


    /**
     * Controls whether the dependents of this entity are revalidated after a dependent change.
     * @return
     */
    public boolean notifyDependent() { return true; }

    /**
     * Adds the same wildcard key form, uuid + "-*", that validateEntity adds on IMPORT and
     * validateDependent adds during an import walk.
     */
    protected void markAsFullyValidated(String uuid, ValidationContext context) {
        context.addKeyToExclusionMap(uuid + "-*");
    }

    /**
     * Reloads the entity from the repository with the reference depth of the context's param.
     *
     * @param entity
     * @return
     */
    protected <T extends ConfigEntity> T prefetchEntity(T entity, ValidationContext context) {
        // Only the context param's reference depth is passed on. The overload builds a new
        // RepositoryParam that sets nothing but numRefLevels, so settings such as the user name
        // are not used for the reload.
        return prefetchEntity(entity, context.getParam().getNumRefLevels());
    }

    private <T extends ConfigEntity> T prefetchEntity(T entity,  int numRefLevels) {
        // Reloads by the runtime class and node id. If no row exists, the result is null and the
        // failure is only logged.
        entity = (T) configurationEntityRepository.getObjById(entity.getClass(), entity.getNodeId(),
                new RepositoryParam<>().numRefLevels(numRefLevels));
        if (null == entity) {
            logger.error("Failure to load object as it does not exist in database.");
        }
        return entity;
    }
    @Override
    @Transactional
    protected List<MessageData> validateEntity(ActionType action, T entity, ValidationContext context) {

        // All stages add to this one list. The only early returns are for the usage mismatches
        // below.
        List<MessageData> messageData = new ArrayList<>();

        // IMPORT takes the else branch even for a contained object and passes it, because IMPORT
        // matches none of the cases there. A contained object is refused only for CREATE and DEL,
        // so EDIT passes. A plain object is refused for the three *_CONTAINED actions.
        boolean isContainedObject = ContainedObject.class.isAssignableFrom(entity.getClass());
        if (isContainedObject && (ActionType.IMPORT != action)) {
            // A contained object needs a parent object in the context. Without one, invalidUuid is
            // returned before the action is even checked.
            if (null == context.getParentObject()) {
                logger.error("Attempting action on a contained object " + entity + " with an invalid parent Uuid");
                MessageData msg = new MessageData("VAL.invalidUuid", new String[]{"PARENT-UUID"});
                messageData.add(msg);
                return messageData;
            }
            switch (action) {
                case CREATE:
                    logger.error("Unable to create a DependentObject:" + entity.getClass().getName() + " using the CREATE method");
                    MessageData msg = new MessageData("VAL.invalidUsage", "CREATE",
                            NameOverrideUtil.getDisplayableName(entity.getClass()));
                    messageData.add(msg);
                    return messageData;
                case DEL:
                    logger.error("Unable to delete a DependentObject:" + entity.getClass().getName() + " using the DELETE method");
                    msg = new MessageData("VAL.invalidUsage", "DELETE",
                            NameOverrideUtil.getDisplayableName(entity.getClass()));
                    messageData.add(msg);
                    return messageData;
                default:
                    break;
            }
        } else {
            switch (action) {
                case CREATE_CONTAINED:
                    logger.error("Unable to create an Object:" + entity.getClass().getName() + " using the CREATE_CONTAINED method");
                    MessageData msg = new MessageData("VAL.invalidUsage", "CREATE",
                            NameOverrideUtil.getDisplayableName(entity.getClass()));
                    messageData.add(msg);
                    return messageData;
                case EDIT_CONTAINED:
                    logger.error("Unable to modify an Object:" + entity.getClass().getName() + " using the UPDATE_DEPENDENT method");
                    msg = new MessageData("VAL.invalidUsage", "EDIT",
                            NameOverrideUtil.getDisplayableName(entity.getClass()));
                    messageData.add(msg);
                    return messageData;
                case DEL_CONTAINED:
                    logger.error("Unable to modify an Object:" + entity.getClass().getName() + " using the DELETE_CONTAINED method");
                    msg = new MessageData("VAL.invalidUsage", "DELETE",
                            NameOverrideUtil.getDisplayableName(entity.getClass()));
                    messageData.add(msg);
                    return messageData;
                default:
                    break;
            }
        }

        // pass along the action for callbacks to use
        context.setAction(action);
        // Lambda-based validations
        eagerValidationMap.getOrDefault(action, Collections.emptyList())
                .forEach(v -> messageData.addAll(Optional.ofNullable(v.apply(entity, context)).orElse(Collections.<MessageData>emptyList())));

        // Actions that match no case here get only the eager and lazy lambdas, and possibly the
        // dependent check.
        switch (action) {
            case CREATE:
            case CREATE_CONTAINED:
                // Only REST-client requests are refused for carrying a UUID on create. The message
                // is added, but validateCreate still runs, so both kinds of problem are reported
                // together.
                if ((context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT)
                        && (entity.getUuid() != null))) {
                    MessageData violationData = new MessageData("VAL.createWithUuid");
                    logger.error("Validation failed, attempting to create a new object while specifying a UUID");
                    messageData.add(violationData);
                }
                // Each result is wrapped in Optional, so a null list from a subclass or a lambda
                // counts as no messages.
                messageData.addAll(Optional.ofNullable(validateCreate(action, entity, context)).orElse(Collections.<MessageData>emptyList()));
                break;
            case DEL:
            case DEL_CONTAINED:
                messageData.addAll(Optional.ofNullable(validateDelete(action, entity, context)).orElse(Collections.<MessageData>emptyList()));
                break;
            case EDIT_CONTAINED:
            case EDIT:
                messageData.addAll(Optional.ofNullable(validateUpdate(action, entity, context)).orElse(Collections.<MessageData>emptyList()));
                break;
            case IMPORT:
                messageData.addAll(Optional.ofNullable(validateImport(action, entity, context)).orElse(Collections.<MessageData>emptyList()));
                // exclude all relationships of the imported entity from further dependent validation
                context.addKeyToExclusionMap(entity.getUuid() + "-*");
                break;
        }

        // Do lazy validation after other actions are done in this function
        lazyValidationMap.getOrDefault(action, Collections.emptyList())
                .forEach(v -> messageData.addAll(Optional.ofNullable(v.apply(entity, context)).orElse(Collections.<MessageData>emptyList())));

        // The dependent check runs only on a clean result and never for deletes. It starts at
        // depth 0 with a null target and an empty relationship name; for example, an EDIT with one
        // lazy-lambda message skips validateDependentChange entirely.
        if (CollectionUtils.isEmpty(messageData) && !ActionType.DEL.equals(action) && !ActionType.DEL_CONTAINED.equals(action)) {
            int traversalDepth = 0;
            messageData.addAll(Optional.ofNullable(validateDependentChange(entity, null, "", traversalDepth, context))
                    .orElse(Collections.<MessageData>emptyList()));
        }
        return messageData;
    }

    @Transactional
    public List<MessageData> validateDependent(final T entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        // When called for a changed target, reload the entity from the database before validating it
        T fetchedEntity;
        // A null target means this entity is validated as given. Otherwise it was reached as a
        // referrer of target and is reloaded, so the stored state and references are what get
        // checked.
        if(null == target) {
            fetchedEntity = entity;
        } else {

            fetchedEntity = prefetchEntity(entity, context);

            // Run the annotation-based validations on the fetched entity before walking the dependents
            Validator validator = validatorFactory.getValidator();
            // Only the OrderedValidation group is checked. Any violation returns at once, skipping
            // the exclusion keys, the lambdas and any deeper traversal.
            Set<ConstraintViolation<Object>> constraintViolations = validator.validate(fetchedEntity, OrderedValidation.class);
            List<MessageData> violations = EntityValidationService.convertToMessageData(constraintViolations);
            if(!violations.isEmpty()) {
                return violations;
            }

            // Outside import, the key pairs the referrer's UUID with the relationship it was
            // reached through, for example "u1-rules" for UUID u1 and relationship rules. During
            // import, the wildcard covers every relationship.
            if (ActionType.IMPORT != context.getAction()) {
                // exclude this node's UUID/relName from further dependent validation
                context.addKeyToExclusionMap(entity.getUuid() + '-' + relName);
            } else {
                // on import, exclude all relationships of this node
                context.addKeyToExclusionMap(entity.getUuid() + "-*");
            }
        }

        // Update the contextParam in the validation context with the traversalDepth & relevant nodes
        Optional.ofNullable(context.getParam()).ifPresent(contextParam -> {
            // These values overwrite the shared param on each visit. Lambdas and
            // validateDependentChange see the node being validated now, and deeper visits replace
            // the values again.
            contextParam.setTraversalDepth(traversalDepth);
            contextParam.setRelatedEntity(target);
            contextParam.setRelatedEntityRelationshipName(relName);
        });

        // The EDIT lambdas run in the same eager, then validateDependentChange, then lazy order
        // that validateEntity uses.
        List<MessageData> messageData = new ArrayList<>();
        // Lambda-based validations
        eagerValidationMap.getOrDefault(ActionType.EDIT, Collections.emptyList())
                .forEach(v -> messageData.addAll(Optional.ofNullable(v.apply(fetchedEntity, context)).orElse(Collections.<MessageData>emptyList())));
        messageData.addAll(Optional.ofNullable(validateDependentChange(fetchedEntity, target, relName, traversalDepth, context))
                .orElse(Collections.<MessageData>emptyList()));
        // Lambda-based validations registered for EDIT
        lazyValidationMap.getOrDefault(ActionType.EDIT, Collections.emptyList())
                .forEach(v -> messageData.addAll(Optional.ofNullable(v.apply(fetchedEntity, context)).orElse(Collections.<MessageData>emptyList())));

        // A subclass that overrides notifyDependent to return false stops the walk here, so
        // entities referencing this one are not revisited.
        if(!notifyDependent()) {
            return messageData;
        }

        // The walk goes deeper only while no messages exist, and the depth rises by one per level;
        // a visit at depth 1 notifies its referrers with depth 2.
        if (CollectionUtils.isEmpty(messageData)) {
            // validate the entities depending on this one, one level deeper
            messageData.addAll(Optional.ofNullable(dependentValidator.notifyDependents(fetchedEntity, traversalDepth + 1, context))
                    .orElse(Collections.<MessageData>emptyList()));
        }
        // The list holds this node's messages followed by those from all deeper referrers.
        return messageData;
    }
}
