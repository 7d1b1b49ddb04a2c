package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.constraintvalidators.OrderedValidation;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.nameoverride.NameOverrideUtil;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public abstract class ConfigEntityValidator<T extends ConfigEntity> extends EntityValidator<T,ValidationContext> {

    /**
     * Helper to test for a true boolean value received from the definity object
     * @param value the boolean value to test
     */
    public static boolean isTrue(Boolean value){
        // Null counts as false, so an unset Boolean field never throws on unboxing.
        return (value!=null && value);
    }

    /**
     * Retrieve the referenced entity.
     * If entity is already part of the current transaction, it is taken from the resolved objects map which
     * should contain the most updated version of the entity. It is possible that the incoming entity contains
     * stale data.
     * If the entity is not part of the current transaction it will be fetched from df.
     * @param entityClassType is the class type of the entity being fetched
     * @param referencedEntity is the entity to be fetched (contains at minimum the referenced entities UUID
     * @param context represents the current transaction context
     */
    public <E extends ConfigEntity> E resolveReferencedEntity( Class<E> entityClassType, E referencedEntity, ValidationContext context ){
        //validate the entity being resolved.
        if (referencedEntity == null){
            logger.debug("Resolving of " + entityClassType.getSimpleName() + "  failed. Received null value.");
            return null;
        }
        //Resolve the entity if it hasn't been resolved yet. This will happen on test validations
        if ( referencedEntity.getUuid() ==null){
            // A missing node ID is only logged; the load below still runs with a null ID.
            if ( null==(referencedEntity.getNodeId())){
                logger.error("No node ID found on referenced entity");
            }
            // With no UUID the entity is not in the transaction yet, so it is loaded from the
            // template at the context's reference depth.
            referencedEntity = ngfwTemplate.load(entityClassType,referencedEntity.getNodeId(),context.getParam().getNumRefLevels());
            return referencedEntity;
        }
        // look the entity up through the current transaction context
        ContextParam contextParam = new ContextParam();
        // Lookups use one reference level and exclude the object currently being changed, whatever
        // depth the context carries.
        contextParam.userName( context.getParam().getUserName() ).numRefLevels( 1).includeCurrent(false);
        // May return null if the UUID is not found in the transaction context.
        referencedEntity = ( E ) context.getObjectByUuid( entityClassType, referencedEntity.getUuid(),  contextParam);
        return referencedEntity;
    }

    @Autowired
    private NgfwTemplate ngfwTemplate;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    private ValidatorFactory validatorFactory;

    @Autowired
    public void setValidatorFactory(ValidatorFactory validatorFactory) {
        this.validatorFactory = validatorFactory;
    }

    /**
     * Class for all the custom validations provided on entities (Definity Objects)
     *
     * Generally, we should try not to use field validators. In most cases we can enforce validation via proto
     * definitions and interceptors. This class exists for cases where validation can only occur on higher levles of
     * abstraction, such as when validation rules are based on aspects of values contained within multiple fields of a proto,
     * or on relationships of a proto with other protos.
     *
     * The base class will run the following checks to determine if the incoming object is valid:
     * - check for compile time constraints such as NotNull annotations
     * - check to see that the data received from the client does not contain a UUID for a create
     *
     * Custom checks can be added to subclasses.
     */

    @Autowired
    protected DependentValidator<ConfigEntity> dependentValidator;

    private static final Logger logger = Logger.getLogger(ConfigEntityValidator.class);

    /**
     * specifies whether or not validator should notify dependents. override to return false in the
     * extended validator to prevent notification calls.
     */
    protected boolean notifyDependent(){
        return true;
    }

    /**
     * Marks all relations of the entity as validated by adding a wildcard key to the exclusion map.
     * @param uuid is the entity's UUID
     * @param context represents the current transaction context
     */
    protected void markAsFullyValidated(String uuid, ValidationContext context){
        // The "-*" suffix marks every relation of the UUID as done, unlike the per-relation
        // "uuid-relName" keys added in validateDependent.
        context.addKeyToExclusionMap( uuid+"-*" );
    }


    /**
     * prefetches the entity using the number of reference levels of the current context.
     * @param entity is the object entity to prefetch
     * @param context provides the current user context session.
     *
     */
    protected <T extends ConfigEntity> T prefetchEntity(T entity, ValidationContext context){
        return prefetchEntity(entity,context.getParam().getNumRefLevels());
    }

    /**
     * prefetches an entity from database; logs an error if it does not exist.
     * @param entity is the entity to load.
     * @param numRefLevels is the number of reference levels to load
     */

    private <T extends ConfigEntity> T prefetchEntity(T entity, int numRefLevels){
        // The result is a fresh load by node ID, so unsaved changes on the incoming object are not
        // in it. May be null.
        entity =
                (T) configurationEntityRepository.getObjById( entity.getClass(),
                        entity.getNodeId(), new RepositoryParam().numRefLevels(numRefLevels)  ) ;
        if ( null == entity ) {
            logger.error("Failure to load object as it does not exist in database.");
        }
        return entity;
    }

    /**
     * Optional hook to perform validations on Delete action.
     * This method is called prior to the delete function being invoked by the repository.
     * Delete should only be rejected by exceptional circumstances and should be allowed if possible.
     *
     * This method currently does not perform any checks. Delete is, thus, allowed at all times.
     *
     * @param action is the transaction’s action
     * @param entity is the object entity to validate
     * @param context provides the current user context session
     */
    @Override
    @Transactional(readOnly = true)
    protected List<MessageData> validateDelete(ActionType action, T entity, ValidationContext context) {
        // Null here means no messages; callers null-check before merging.
        return null;
    }


    @Override
    @Transactional(readOnly = true)
    protected abstract List<MessageData> validateCreate( ActionType action, T entity, ValidationContext context );

    @Override
    @Transactional(readOnly = true)
    protected abstract List<MessageData> validateUpdate( ActionType action, T entity, ValidationContext context );

    /**
     * Entry point for invocation by ValidationInterceptor to run any validations defined on the entity.
     * @param action the transaction’s action
     * @param entity the object entity to validate
     * @param context provides the current user context session
     */
    @Override
    @Transactional
    protected List<MessageData> validateEntity( ActionType action, T entity, ValidationContext context ) {
        // Reference problems are kept, but the checks below still run, so one call can return both
        // kinds of message.
        List<MessageData> referenceMessages = checkReferencedEntities( action, entity, context );
        List<MessageData> messageData = new ArrayList<>();
        if (referenceMessages != null) {
            messageData.addAll(referenceMessages);
        }

        boolean isContainedObject = ContainedObject.class.isAssignableFrom(entity.getClass());
        // IMPORT skips the contained/non-contained usage checks entirely.
        if (isContainedObject && ActionType.IMPORT != action) {
            //check to see that a parent is defined for the entity
            if ( null == context.getParentObject() ){
                logger.error("Attempting action on a contained object " + entity + " with an invalid parent Uuid");
                MessageData msg = new MessageData("VAL.invalidUuid",new String[]{"PARENT-UUID"});
                messageData.add(msg);
                return messageData;
            }
            // Contained objects may only be changed through the *_CONTAINED actions. Plain EDIT
            // falls through to validateUpdate.
            switch ( action ) {
                case CREATE:{
                    logger.error("Unable to create a DependentObject:" + entity.getClass().getName() + " using the CREATE method" );
                    MessageData msg = new MessageData("VAL.invalidUsage","CREATE", NameOverrideUtil.getDisplayableName(entity.getClass()));
                    messageData.add(msg);
                    return messageData;
                }
                case DEL:{
                    logger.error("Unable to delete a DependentObject:" + entity.getClass().getName() + " using the DELETE method" );
                    MessageData msg = new MessageData("VAL.invalidUsage","DELETE",NameOverrideUtil.getDisplayableName(entity.getClass()));
                    messageData.add(msg);
                    return messageData;
                }
            }
        } else {
            // Plain objects reject every *_CONTAINED action before any subclass check runs.
            switch ( action ) {
                case CREATE_CONTAINED:{
                    logger.error("Unable to create an Object:" + entity.getClass().getName() + " using the CREATE_CONTAINED method" );
                    MessageData msg = new MessageData("VAL.invalidUsage","CREATE",NameOverrideUtil.getDisplayableName(entity.getClass()));
                    messageData.add(msg);
                    return messageData;
                }
                case EDIT_CONTAINED:{
                    logger.error("Unable to modify an Object:" + entity.getClass().getName() + " using the UPDATE_DEPENDENT method" );
                    MessageData msg = new MessageData("VAL.invalidUsage","EDIT",NameOverrideUtil.getDisplayableName(entity.getClass()));
                    messageData.add(msg);
                    return messageData;
                }
                case DEL_CONTAINED:{
                    logger.error("Unable to modify an Object:" + entity.getClass().getName() + " using the DELETE_CONTAINED method" );
                    MessageData msg = new MessageData("VAL.invalidUsage","DELETE",NameOverrideUtil.getDisplayableName(entity.getClass()));
                    messageData.add(msg);
                    return messageData;
                }
            }
        }
        switch (action) {
            case CREATE_CONTAINED:
            case CREATE: {
                context.setAction(action);
                List<MessageData> createMsgs = validateCreate(action, entity, context);
                if (createMsgs != null) {
                    messageData.addAll(createMsgs);
                }
                // Only client requests are held to this rule, so internal creates may carry a
                // UUID. The check runs after validateCreate, so both sets of messages can appear.
                if ( context.getParam().isFromClientRequest() && ( entity.getUuid() != null ) ){
                    // we  expected objects received from client to have UUID set to null upon create
                    MessageData violationData =
                            new MessageData("VAL.createWithUuid", new String[0]);
                    logger.error("Validation failed, attempting to create a new object while specifying a UUID");
                    messageData.add(violationData);
                }
                break;
            }
            case DEL_CONTAINED:
            case DEL: {
                context.setAction(action);
                List<MessageData> deleteMsgs = validateDelete(action, entity, context);
                if (deleteMsgs != null) {
                    messageData.addAll(deleteMsgs);
                }
                break;
            }
            case EDIT_CONTAINED:
            case EDIT: {
                context.setAction(action);
                List<MessageData> editMsgs = validateUpdate(action, entity, context);
                if (editMsgs != null) {
                    messageData.addAll(editMsgs);
                }
                break;
            }
            case IMPORT: {
                context.setAction(action);
                List<MessageData> importMsgs = validateImport(action, entity, context);
                if ( importMsgs != null ){
                    messageData.addAll(importMsgs);
                }
                // on import all relations of the entity count as validated
                context.addKeyToExclusionMap(  entity.getUuid()+"-*" );
                break;
            }
            default:
                break;
        }

        //perform additional validations defined for all dependents and ancestors
        if (CollectionUtils.isEmpty(messageData) && !ActionType.DEL.equals(action) && !ActionType.DEL_CONTAINED.equals(action)) {
            int traversalDepth = 0;
            // The starting call passes no target and an empty relation name, at depth 0.
            messageData = validateDependentChange(entity, null, "", traversalDepth, context);
        }
        return messageData;
    }

    /**
     * Called when a dependent of the type assoicated with this validator is valid.
     * @param target The proto received from the client to be updated or created
     * @param relName The relation to be validated. Generally implemented using a nested switch condition
     * @param context The current transaction context
     */
    @Transactional
    public List<MessageData> validateDependent(T entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {

        T fetchedEntity;
        // A null target means the entity is checked as given. Otherwise a fresh copy is loaded
        // from the database and its bean constraints are checked first.
        if (null == target) {
            fetchedEntity = entity;
        } else {
            fetchedEntity = prefetchEntity(entity, context);
            Validator validator = validatorFactory.getValidator();
            // Constraint failures return straight away, so the exclusion key is not recorded and
            // dependents are not notified.
            final Set<ConstraintViolation<Object>> constraintViolations = validator.validate(fetchedEntity, OrderedValidation.class);
            List<MessageData> violations = ValidationUtils.convertToMessageData(constraintViolations);
            if (!violations.isEmpty()) {
                return violations;
            }
            // mark the validated relation (or, on import, all relations) so it is not validated again
            if ( ActionType.IMPORT != context.getAction() ){
                // The key is the UUID plus '-' plus relName, for example "abc-parent". A char is
                // concatenated here, which gives the same text as "-".
                context.addKeyToExclusionMap(  entity.getUuid()+'-'+relName );
            } else {
                context.addKeyToExclusionMap(  entity.getUuid()+"-*" );
            }
        }

        List<MessageData> messageData = validateDependentChange(fetchedEntity, target, relName, traversalDepth, context);
        // Subclasses that return false stop the walk at this entity.
        if ( !notifyDependent() ) {
            return messageData;
        }
        //perform additional validations defined for all dependents and ancestors
        if (null == messageData || 0 >= messageData.size()) {
            int newTraversalDepth = traversalDepth + 1; //this will increase each time and keep track of how deep we're going.
            messageData = dependentValidator.notifyDependents(fetchedEntity, newTraversalDepth, context);
        }
        return messageData;
    }

    /**
     * Each inherited class should implement this method to validate any changes relating to the relation or dependent
     * that is being changed.
     */
    @Transactional(readOnly = true)
    protected abstract List<MessageData> validateDependentChange(T entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context);
}
