/*
 * Validates create, update and delete requests for configuration entities stored in a Neo4j graph,
 * and returns a list of messages that is empty when the request passes. validateMethod is the
 * entry point. It loads an optional parent, parses the method name into an action type and puts a
 * ValidationContext on the current thread. For create and edit it queues the input entities in
 * that context, checks their field annotations and drains the queue through validateCreate or
 * validateUpdate. For delete it collects UUID strings and passes them to validateDelete. Each path
 * runs the system-defined check and a custom validator looked up by simple class name, and the
 * context is removed when validateMethod ends.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ValidatorFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigEntityValidationService extends EntityValidationService {

   /**
    * Not read anywhere in this class; the annotation below spells the same literal out directly.
    */
   private static final String UNCHECKED = "unchecked";

   @Autowired
   ValidatorFactory validatorFactory;

   @Autowired
   protected NGFWValidatorFactory ngfwValidatorFactory;

   @Autowired
   protected DependentValidator<ConfigEntity> dependentValidator;

   /**
    * Main graph lookup used for parents, existence checks, versions, relationships and stored
    * system-defined flags.
    */
   @Autowired
   protected ConfigurationEntityRepository configurationEntityRepository;

   /**
    * Used only in validateDelete, to find the stored Java type of a node that holds an incoming
    * relationship.
    */
   @Autowired
   private NgfwTemplate template;

   /**
    * Used only in validateDelete, to list the children of a container that still has contained
    * objects.
    */
   @Autowired
      private ContainerEntityRepository containerEntityRepository;
   /**
    * One context per thread, so concurrent requests do not share parent, parameters or the queue
    * of entities to validate; validateMethod removes it in its finally block.
    */
   private ThreadLocal<ValidationContext>     threadLocalContext   = new ThreadLocal<>();
   /* Pattern compiled with the following regex corresponding to a UUID.
    */
   private static final Pattern               uuidPattern          = Pattern
         .compile("^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}");

   private static Logger                      logger               = LoggerFactory
         .getLogger(ConfigEntityValidationService.class);

   /**
    * Returns null when no context has been set on the calling thread; both validateMethod and
    * validateCustomValidator create one in that case.
    */
   public ValidationContext getValidationContext()
   {
      return threadLocalContext.get();
   }

   @SuppressWarnings ("unused")
   public void setValidationContext(ValidationContext validationContext)
   {
      threadLocalContext.set(validationContext);
   }

   public void clearValidationContext()
   {
      threadLocalContext.remove();
   }

   /**
    * The three contained variants only pass a fixed method name to validateMethod, which turns it
    * into an action type through methodNameParser.
    */
   public List<MessageData> validateCreateContained(Object parentUuid, Object object,
         ServiceParam serviceParam)
   {
      return validateMethod("createContained", parentUuid, object, serviceParam);
   }

   public List<MessageData> validateUpdateContained(Object parentUuid, Object object,
         ServiceParam serviceParam)
   {
      return validateMethod("updateContained", parentUuid, object, serviceParam);
   }

   public List<MessageData> validateDeleteContained(Object parentUuid, Object object,
         ServiceParam serviceParam)
   {
      return validateMethod("deleteContained", parentUuid, object, serviceParam);
   }

   @Transactional
   @Override
   public List<MessageData> validateMethod(String methodName, Object parentUuid, Object object,
         ServiceParam serviceParam)
   {
      // parent stays null when no parentUuid is given, and the context then records a null parent
      // object.
      ConfigEntity parent = null;
      if (null != parentUuid) {
         ServiceParam readParam = serviceParam;
         // When the caller asked for referenced levels, the parent is read with exactly one level,
         // carrying over fromClientRequest and userName. For example, numRefLevels 3 gives a read
         // with 1, while a caller already at 0 is reused unchanged.
         if (readParam.getNumRefLevels() != 0) {
            readParam = new ServiceParam();
            ((ServiceParam) ((ServiceParam) readParam.numRefLevels(1))
                  .fromClientRequest(serviceParam.isFromClientRequest())).userName(serviceParam.getUserName());
         }

         // parentUuid must be a String here, because the cast would fail for any other type.
         parent = configurationEntityRepository.getObjectByUuid(ConfigEntity.class,
               (String) parentUuid, readParam);
      }

      ActionType action = methodNameParser.extractMethodActionType(methodName);
      try {
      // An existing thread context, possibly set by a caller, is reused and then overwritten with
      // this request's draft flag, factory, parent and parameters.
      ValidationContext validationContext = getValidationContext();
      if (null == validationContext) {
         validationContext = new ValidationContext(configurationEntityRepository);
         setValidationContext(validationContext);
      }

      validationContext.setAsDraft(serviceParam.getAsDraft());
      validationContext.setNGFWValidatorFactory(ngfwValidatorFactory);
      validationContext.setParentObject(parent);

      validationContext.setParam(serviceParam);

      List<MessageData> constraintViolations;

      // Each step runs only when the one before found nothing: parsing into the context queue,
      // then annotation checks on the raw object, then the create checks that drain the queue.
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
         // Delete does not queue entities; it only gathers UUID strings and leaves the annotation
         // step out.
         List<String> uuidToBeDeleted = new ArrayList<String>(4);
         constraintViolations = createUuidList(object, uuidToBeDeleted);
         if (CollectionUtils.isEmpty(constraintViolations)) {
            constraintViolations = validateDelete(action, uuidToBeDeleted, validationContext);
         } else {
            logger.error("delete: unable to parse input objects list.");
         }
      } else {
         // Any action outside the create, edit and delete families is rejected with a single
         // message naming the method.
         constraintViolations = Collections.singletonList(
               new MessageData("VAL.invalidMethod", new String[] { methodName }));
      }
      return constraintViolations;
      } finally {
         // The context is removed whether this method returns normally or throws.
         clearValidationContext();
      }

   }

   /**
    * Collects field-annotation violations for the object. Only when methodName is exactly "delete"
    * are missing-license messages dropped from the result; for other names every violation is
    * kept.
    */
   private List<MessageData> validateAnnotations(String methodName, Object object)
   {
      List<MessageData> violationData = validateFieldAnnotations(object);
      if (!violationData.isEmpty()) {
         List<MessageData> violationDataToRemove = new ArrayList<>();
         if (methodName.equals("delete")) {
            for (MessageData temp : violationData) {
               if (Utils.isMissingLicenseMessage(temp.getMessageTemplate())) {
                  violationDataToRemove.add(temp);
               }
            }
         }
         violationData.removeAll(violationDataToRemove);
      }
      return violationData;
   }

   /**
    * Queues ConfigEntity inputs in the context for validateCreate or validateUpdate. Each null
    * element of an Iterable adds one VAL.nullObject message, while non-entity elements and
    * non-entity single objects are skipped with no message. object itself must be non-null,
    * because getClass is called on it.
    */
   @SuppressWarnings ({ "rawtypes" })
   private List<MessageData> createObjectsMap(Object object, ValidationContext context)
   {
      List<MessageData> constraintViolations = new ArrayList<>(4);
      if (Iterable.class.isAssignableFrom(object.getClass())) {
         int pos = 0;
         Iterator i = ((Iterable) object).iterator();
         while (i.hasNext()) {
            Object obj = i.next();
            if (null == obj) {
               logger.error("Batch create/update: Received null element.");
               constraintViolations.add(new MessageData("VAL.nullObject", new String[] {}));
            } else {
               if (obj instanceof ConfigEntity) {
                  context.addObjectToBeValidated((ConfigEntity) obj);
               }
            }
         }
      } else if (object instanceof ConfigEntity) {
         context.addObjectToBeValidated((ConfigEntity) object);
      }
      return constraintViolations;
   }

   /**
    * Fills uuidToBeDeleted from a single String or an Iterable of Strings. Inside an Iterable,
    * nulls give VAL.nullObject and other types are skipped silently. A single non-String gives
    * VAL.invalidInput with its toString text.
    */
   @SuppressWarnings ({ "rawtypes" })
   private List<MessageData> createUuidList(Object object, List<String> uuidToBeDeleted)
   {
      List<MessageData> constraintViolations = new ArrayList<>(4);
      if (Iterable.class.isAssignableFrom(object.getClass())) {
         Iterator i = ((Iterable) object).iterator();
         while (i.hasNext()) {
            Object obj = i.next();
            if (null == obj) {
               logger.error("Batch delete: Received null element.");
               constraintViolations.add(new MessageData("VAL.nullObject", new String[] {}));
            } else {
               if (obj instanceof String) {
                  String uuid = (String) obj;
                  uuidToBeDeleted.add(uuid);
               }
            }
         }
      } else {
         if (object instanceof String) {
            uuidToBeDeleted.add((String) object);
         } else {
            logger.error("Expecting a string representing the UUID to be deleted:" + object);
            constraintViolations.add(
                  new MessageData("VAL.invalidInput", new String[] { object.toString() }));
         }
      }

      return constraintViolations;
   }

   /**
    * Pulls queued entities until the context returns null and collects violations from every
    * entity, so one bad entity does not stop the checks on the others.
    */
   @Transactional (readOnly = true)
   public List<MessageData> validateCreate(ActionType action, ValidationContext context)
   {
      List<MessageData> constraintViolations = new ArrayList<>(4);

      do {
         ConfigEntity entity = (ConfigEntity) context.getNextObjectToBeValidated();

         if (null == entity) {
            break;
         }

         // A zero-level read is enough here, since the loaded object is only checked against null
         // to detect an existing UUID.
         RepositoryParam param = new RepositoryParam().userName(context.getParam().getUserName())
               .numRefLevels(0);
         // A UUID that already exists gives one duplicate message and skips all remaining checks
         // for that entity. This lookup runs before the format check below.
         if ((null != entity.getUuid()) && (null != configurationEntityRepository
               .getObjectByUuid(ConfigEntity.class, entity.getUuid(), param))) {
            logger.error("Attempting to create an entity with a duplicate UUID:" + entity.getUuid());
            constraintViolations.add(new MessageData("VAL.newInstanceWithDuplicateId",
                  new String[] { entity.getUuid() }));
            continue;
         }

         // A new entity must carry neither a graph node id nor a predecessor; either one ends the
         // checks for it.
         if ((null != entity.getNodeId()) || (null != entity.getPredecessor())) {
            logger.error("Attempting to create an entity with initialized NodeId", entity);
            constraintViolations.add(new MessageData("VAL.newInstanceWithInitializedId",
                  entity.getNodeId(), new String[] {}));
            continue;
         }

         Matcher matcher;
         // A missing UUID passes this step. A badly formed one adds a message but does not skip
         // the checks that follow. The value is HTML-escaped before it goes into the message text.
         if (null != entity.getUuid()) {
            matcher = uuidPattern.matcher(entity.getUuid());
            if (!matcher.matches()) {
               String escapedUuid = StringEscapeUtils.escapeHtml4(entity.getUuid());
               logger.error("Attempting to create an entity:" + entity.getClass().getSimpleName()
                     + " , using an invalid  Uuid");
               constraintViolations
                     .add(new MessageData("VAL.invalidUuid", new String[] { escapedUuid }));
            }
         }
         constraintViolations.addAll(validateIsSystemDefined(action, entity, context));

         List<MessageData> customViolations = validateCustomValidator(action, entity,
               context.getParam());
         if (customViolations != null && !customViolations.isEmpty()) {
            constraintViolations.addAll(customViolations);
         }
      } while (true);

      return constraintViolations;
   }

   @Transactional (readOnly = true)
   public List<MessageData> validateUpdate(ActionType action, ValidationContext context)
   {
      List<MessageData> constraintViolations = new ArrayList<>(4);
      // Unlike validateCreate, this lookup leaves numRefLevels at the RepositoryParam default.
      RepositoryParam param = new RepositoryParam().userName(context.getParam().getUserName());

      do {
         ConfigEntity entity = (ConfigEntity) context.getNextObjectToBeValidated();

         if (null == entity) {
            break;
         }

         if (null == entity.getUuid()) {
            constraintViolations.add(new MessageData("VAL.missingUuid", new String[] {}));
            continue;
         }
         ConfigEntity modifiedEntity = configurationEntityRepository.getObjectByUuid(ConfigEntity.class,
               entity.getUuid(), param);

         if (null == modifiedEntity) {
            String escapedUuid = StringEscapeUtils.escapeHtml4(entity.getUuid());
            logger.error("Attempting to modify an entity:" + entity.getClass().getSimpleName()
                  + ", using an invalid Uuid");
            constraintViolations
                  .add(new MessageData("VAL.invalidUuid", new String[] { escapedUuid }));
            continue;
         }

         // The versions match only if both are null or the stored one equals the input. For
         // example, stored 5 with input 5 passes, stored 5 with input null fails, and stored null
         // with input 3 fails.
         if (((null == entity.getVersion()) && (null == modifiedEntity.getVersion()))
               || (null != modifiedEntity.getVersion()
                     && modifiedEntity.getVersion().equals(entity.getVersion()))) {
            entity.setNodeId(modifiedEntity.getNodeId());
            // The root id comes from the stored copy when it has a predecessor; otherwise the
            // stored node is its own root, so its node id is used.
            if (null != modifiedEntity.getPredecessor()) {
               entity.setRootNodeId(modifiedEntity.getRootNodeId());
            } else {
               entity.setRootNodeId(modifiedEntity.getNodeId());
            }
            context.addObjectToCache(entity);
         } else {
            logger.info("Attempting to modify an entity:" + entity.getClass().getSimpleName() + "/"
                  + entity.getUuid() + ", mismatched version");
            constraintViolations.add(new MessageData("VAL.mismatchedVersion", new String[] {}));
            continue;
         }

         constraintViolations.addAll(validateIsSystemDefined(action, entity, context));

         // This lookup is used only for the notifyDependent flag below; validateCustomValidator
         // looks up the validator again by itself.
         ConfigEntityValidator validator = (ConfigEntityValidator) ngfwValidatorFactory
               .validatorFor(entity.getClass().getSimpleName());
         List<MessageData> customViolations = validateCustomValidator(action, entity,
               context.getParam());
         if (customViolations != null && !customViolations.isEmpty()) {
            constraintViolations.addAll(customViolations);
         }
         context.markCurrentObjectAsValidated();
         // The size test covers violations gathered for the whole batch so far, so once any
         // earlier entity has failed, no later entity notifies its dependents.
         if ((0 >= constraintViolations.size()) && (null != validator)
               && validator.notifyDependent()) {
            final int TRAVERSAL_DEPTH = 1;
            List<MessageData> valResult = dependentValidator.notifyDependents(entity, TRAVERSAL_DEPTH,
                  context);
            if (null != valResult && !valResult.isEmpty()) {
               constraintViolations.addAll(valResult);
            }
         }

      } while (true);

      return constraintViolations;
   }

   @Transactional (readOnly = true)
   public List<MessageData> validateDelete(ActionType action, List<String> uuidList,
         ValidationContext context)
   {
      List<MessageData> constraintViolations = new ArrayList<>(4);
      RepositoryParam param = new RepositoryParam().userName(context.getParam().getUserName());
      for (String uuid : uuidList) {
         ConfigEntity entity = configurationEntityRepository.getObjectByUuid(ConfigEntity.class,
               uuid, param);

         if (null == entity) {
            String escapedUuid = StringEscapeUtils.escapeHtml4(uuid);
            constraintViolations
                  .add(new MessageData("VAL.invalidUuid", new String[] { escapedUuid }));
            continue;
         }

         // Every incoming relationship means another node still refers to this entity; the sources
         // are gathered into one comma-separated list for a single message.
         Collection<Relationship> rels = configurationEntityRepository
               .getAllIncomingRelationships(ConfigEntity.class, uuid, param);

         StringBuilder dependentsList = null;
         if (null != rels) {
            for (Relationship rel : rels) {
               if (null == rel) {
                  continue;

               }
               Node srcNode = rel.getStartNode();
               String srcUuid = (String) rel.getStartNode().getProperty("uuid");
               Class srcType = template.getStoredJavaType(srcNode);

               String sourceNodeString = srcType.getSimpleName();
               // In a contained delete, the link from the parent named in the context is expected
               // and is left out of the list.
               if (ActionType.DEL_CONTAINED == action && null != context.getParentObject()
                     && context.getParentObject().getUuid().equals(srcUuid)) {
                  continue;
               } else {
                  // Each label is the stored type's simple name, followed by ": name" when the
                  // node has a name property. A node with no name keeps the type alone, so two
                  // sources could read "TypeA: x, TypeB".
                  try {
                     String srcName = (String) srcNode.getProperty("name");
                     sourceNodeString = sourceNodeString + ": " + srcName;
                  } catch (NotFoundException e) {
                     logger.debug("Node has no 'name' property: [ID=" + srcNode.getId() + ",LABEL="
                           + srcType + "]");
                  }

                  if (dependentsList == null) {
                     dependentsList = new StringBuilder();
                     dependentsList.append(sourceNodeString);
                  } else {
                     dependentsList.append(", ");
                     dependentsList.append(sourceNodeString);
                  }
                  logger.error("Attempting to delete an instance with incoming rel from:"
                        + sourceNodeString + ". Source UUID: " + srcUuid);
               }

            }
         }

         if (dependentsList != null) {
            constraintViolations.add(new MessageData("VAL.deleteObjWithRel",
                  new String[] { dependentsList.toString() }));
         }

         // check if the object is container and any child is contained
         if (ContainerObject.class.isAssignableFrom(entity.getClass())) {
            ContainerObject containerObj = (ContainerObject) entity;
            // A non-null head UUID always adds a VAL.deleteObjWithContained message, listing each
            // child as SimpleName:name, or SimpleName:uuid when the name is null or empty.
            if (containerObj.getContainedHeadUuid() != null) {
               List<?> containedObjects = containerEntityRepository
                     .getContainedObjects((ConfigEntity & ContainerObject) entity,
                           null, 20L, param);
               StringBuilder sb = new StringBuilder();
               Iterator<ConfigEntity> containedObjectsIter = (Iterator<ConfigEntity>) containedObjects.iterator();
               while (containedObjectsIter.hasNext()) {
                  ConfigEntity containedObject = containedObjectsIter.next();
                  sb.append(containedObject.getClass().getSimpleName()).append(":");
                  if (null != containedObject.getName() && !containedObject.getName().isEmpty()) {
                     sb.append(containedObject.getName());
                  } else {
                     sb.append(containedObject.getUuid());
                  }

                  if (containedObjectsIter.hasNext()) {
                     sb.append(", ");
                  }
               }
               constraintViolations.add(new MessageData("VAL.deleteObjWithContained",
                     new String[] { sb.toString() }));
            }

            // check whether any outgoing relationship target is a contained object
            Iterable<Long> targetList = configurationEntityRepository
                  .getOutgoingRelationshipsTargetsForSource(ConfigEntity.class, entity.getNodeId(), param);
            StringBuilder targetListForErrorMssg = null;
            // Only targets that are contained objects are reported. The label starts as
            // SimpleName:uuid and is replaced with SimpleName:name when a getName method can be
            // found and called by reflection.
            for (Long id : targetList) {
               ConfigEntity targetEntity = configurationEntityRepository.getObjById(ConfigEntity.class, id, param);
               if (ContainedObject.class.isAssignableFrom(targetEntity.getClass())) {
                  String sourceOfRel = targetEntity.getClass().getSimpleName() + ":"
                        + targetEntity.getUuid();
                  try {
                     Method getNameMethod = null;
                     getNameMethod = targetEntity.getClass().getMethod("getName", (Class<?>[]) null);
                     sourceOfRel = targetEntity.getClass().getSimpleName() + ":"
                           + (String) (getNameMethod.invoke(targetEntity, (Object[]) null));
                  } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                     logger.debug("An exception occurred while accessing the class name: ", e.getMessage());
                  }

                  if (targetListForErrorMssg == null) {
                     targetListForErrorMssg = new StringBuilder();
                     targetListForErrorMssg.append(sourceOfRel);
                  } else {
                     targetListForErrorMssg.append(", ");
                     targetListForErrorMssg.append(sourceOfRel);
                  }
                  logger.error("Attempting to delete a container instance "
                        + "with contained instance:" + sourceOfRel);
               }
            }
            if (targetListForErrorMssg != null) {
               constraintViolations.add(new MessageData("VAL.deleteObjWithRel",
                     new String[] { targetListForErrorMssg.toString() }));
            }
         }
         List<MessageData> customViolations = validateCustomValidator(action, entity,
               context.getParam());
         if (customViolations != null && !customViolations.isEmpty()) {
            constraintViolations.addAll(customViolations);
         }
      }

      return constraintViolations;
   }

   @Override
   protected List<MessageData> validateCustomValidator(ActionType action, Object object, RepositoryParam param)
   {
      List<MessageData> constraintViolations = new ArrayList<MessageData>();
      ValidationContext validationContext = getValidationContext();
      if (validationContext == null) {
         validationContext = new ValidationContext(configurationEntityRepository);
         validationContext.setParam(param);
         setValidationContext(validationContext);
      }
      ConfigEntityValidator validator = (ConfigEntityValidator) ngfwValidatorFactory
            .validatorFor(object.getClass().getSimpleName());
      if (null != validator) {
         List<MessageData> valResult = validator.validateEntity(action, (ConfigEntity) object, validationContext);
         if (null != valResult && !valResult.isEmpty()) {
            constraintViolations.addAll(valResult);
         }
      } else {
         logger.debug("Could not find custom validator for:" + object.getClass().getSimpleName());
      }
      return constraintViolations;
   }

   @SuppressWarnings ("unchecked")
   private ArrayList<MessageData> validateIsSystemDefined(ActionType action, ConfigEntity entityObject,
         ValidationContext context)
   {
      ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
      if (!(ActionType.IMPORT == action) && context.getParam().isFromClientRequest()) {
         // The stored object is read with zero reference levels, since only its system-defined
         // flag is needed.
         ContextParam contextParam = (ContextParam) ((ContextParam) new ContextParam().userName("")).numRefLevels(0);
         // Uses reflection to check for the value of IsSystemDefined property of the object.
         Boolean systemDefinedViolation = false;
         try {
            // Get the property getter method for the instance represented by entityObject.
            Method getIsSystemDefinedMethod = entityObject.getClass().getMethod("getIsSystemDefined");
            // If Action Type is EDIT or DEL, plain or contained, check whether available object is SystemDefined or not.
            if ((ActionType.EDIT == action) || (ActionType.EDIT_CONTAINED == action)
                  || (ActionType.DEL == action) || (ActionType.DEL_CONTAINED == action)) {
               Object existingObject = configurationEntityRepository.getObjectByUuid(entityObject.getClass(),
                     entityObject.getUuid(), contextParam);
               // check if system defined property is set for the current available object.
               if (existingObject != null && (Boolean) getIsSystemDefinedMethod.invoke(existingObject)) {
                  // create an error in case the object is SystemDefined.
                  MessageData violationData = new MessageData("VAL.systemDefinedObject",
                        new String[] {});
                  constraintViolations.add(violationData);
                  systemDefinedViolation = true;
                  logger.error("Received a request from Client to modify a SystemDefined object of class "
                        + entityObject.getClass().getSimpleName());
               }
            }
            //If SystemDefined has not been set so far and if object is being created/edited with SystemDefined property set
            if ((!systemDefinedViolation) && ((ActionType.EDIT == action) || (ActionType.EDIT_CONTAINED == action)
                  || (ActionType.CREATE == action) || (ActionType.CREATE_CONTAINED == action))) {
               if ((Boolean) getIsSystemDefinedMethod.invoke(entityObject)) {
                  // create an error in case the object is SystemDefined.
                  MessageData violationData = new MessageData("VAL.systemDefinedObject",
                        new String[] {});
                  constraintViolations.add(violationData);
                  logger.error("Received a request from Client to modify an object of class "
                        + entityObject.getClass().getSimpleName() + " as SystemDefined");
               }
            }
         } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            // This exception is ignored since some object of ConfigEntity may not have isSystemDefined property.
            logger.debug("Ignoring exception:" + ex.getMessage());
         }
      }
      return constraintViolations;
   }
}
