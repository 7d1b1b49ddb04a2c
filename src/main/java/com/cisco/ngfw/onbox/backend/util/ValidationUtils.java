package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DbEntityReference;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.OperationalEntity;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.neo4j.ogm.annotation.Transient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component that rewrites incoming entity graphs so every reference points at the stored
 * object, and rejects unknown ids and direct self references.
 */
@Component
public class ValidationUtils {

    @Autowired
    EntityRepository entityRepository;

    @Autowired
    ConfigurationEntityRepository congigEntityRepository;

    private static final Logger logger = LoggerFactory.getLogger(ValidationUtils.class);

    /**
     * This method is used to create a new object of the given value passed in 'entity'.
     * All validation related work is delegated to the internal method
     */
    public <T extends IdEntity> T sanitizeEntity(Class<T> entityClass, T entity, RepositoryParam param) {
        if (null == entity) {
            return null;
        }
        //Create a new object. Don't change the object sent in by the application
        T newEntity = null;
        try {
            // Requires a public no-arg constructor on the runtime class; the copy keeps the
            // caller's object unchanged, and a failed instantiation becomes a VAL.invalidInput
            // error named after entityClass.
            newEntity = (T) entity.getClass().newInstance();
            entityRepository.copyAllToTarget(entity, newEntity);
            // Composite entities are copied but their fields are not walked or resolved against
            // the database.
            if (!CompositeEntity.class.isAssignableFrom(entity.getClass())) {
                sanitizeEntity(newEntity, param);
            }
            return newEntity;
        } catch (InstantiationException | IllegalAccessException ex) {
            throw new ValidationException("VAL.invalidInput", new String[]{entityClass.getSimpleName()});
        }
    }

    /**
     * This method is used to validate a collection of entities
     */
    public <T extends IdEntity> Collection<T> sanitizeEntity(Class<T> entityClass, Iterable<T> entityList, RepositoryParam param) {
        // A null input gives null, not an empty list; null elements come back as null entries
        // because the single-entity overload returns null for them.
        if (null == entityList) {
            return null;
        }
        ArrayList<T> sanitizedList = new ArrayList<>();
        for (T entity : entityList) {
            sanitizedList.add(sanitizeEntity(entityClass, entity, param));
        }
        return sanitizedList;
    }

    /**
     * This method is used to:
     * 1. Ensure that only the nodeIds and uuids of the existing objects are used to navigate the submitted object graph
     * 2. Ensure that rootNodeId of embedded object is the same as the object it belongs to
     * 3. Ensure that we don't have circular references
     */
    public void sanitizeEntity(Entity entity, RepositoryParam param) {
        //Sanitize the main object
        String rootUuid = null;
        Class<?> cls = entity.getClass();
        //Don't validate IDs if this is an operational entity
        if (IdEntity.class.isAssignableFrom(cls) && !OperationalEntity.class.isAssignableFrom(cls)) {
            rootUuid = ((IdEntity) entity).getUuid();
            // The lookup below runs with zero reference levels, so the caller's depth is saved
            // here and put back afterwards on the same param object.
            int initialDepth = param.getNumRefLevels();
            //Replace the input ids with object in db. If the object cannot be found, it is an error
            //Do this only for external requests
            if (null != rootUuid && param.isFromClientRequest()) {
                // Only the stored node id and root node id are needed, so the root is fetched
                // without loading any of its references.
                IdEntity rootEntity = entityRepository.getObjectByUuid(IdEntity.class, rootUuid, param.numRefLevels(0));
                if (null == rootEntity) {
                    // The uuid comes from the request, so it is HTML-escaped before it goes into
                    // the log line and the error message.
                    String escapedUuid = StringEscapeUtils.escapeHtml4(rootUuid);
                    logger.error("Input object " + cls.getSimpleName()
                            + " with an invalid UUID:" + escapedUuid);
                    throw new ValidationException("VAL.entityNotFoundWithUuid",
                            new String[]{cls.getSimpleName(), escapedUuid});
                }
                // The client's node id is discarded in favour of the stored one, so a request
                // cannot point an existing uuid at a different node.
                entity.setNodeId(rootEntity.getNodeId());
                //Fix rootNodeId to point to the same device as the object whose rootNodeId is being fixed
                if (ConfigEntity.class.isAssignableFrom(cls)) {
                    ((ConfigEntity) entity).setRootNodeId(rootEntity.getRootNodeId());
                }
            }
            //Do this for internal requests also
            param.numRefLevels(initialDepth);
        }
        //Walk up the inheritance hierarchy and validate all associated objects
        while (null != cls) {
            // Declared fields of each class in the chain are visited, so inherited fields are
            // handled when the loop reaches the superclass.
            Field[] fields = cls.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                // Fields marked Transient are not persisted, so they are neither checked nor
                // replaced.
                if (field.isAnnotationPresent(Transient.class)) {
                    continue;
                }
                // Boxed types outside Long, String, Boolean and Integer, such as Double or enums,
                // are not in this list and go through the reference branches below, where they
                // match none and are left alone.
                Class<?> fieldType = field.getType();
                //Check if the field class type is a primitive
                boolean expectedType = fieldType.isPrimitive() || Long.class.equals(fieldType)
                        || String.class.equals(fieldType) || Boolean.class.equals(fieldType) || Integer.class.equals(fieldType);
                //If not a primitive, we now have an id of an object
                if (!expectedType) {
                    //If the field is a DbEntityReference, we only want to validate the entity it is referring to.
                    if (DbEntityReference.class.isAssignableFrom(fieldType)) {
                        // For a reference wrapper the declared type says little, so the class of
                        // the object it holds decides which branch below handles it.
                        try {
                            Entity tmpEntity = (Entity) field.get(entity);
                            if (null == tmpEntity) {
                                //If no entity is initialized, then there is nothing to validate here.
                                //Initialize an ID or entity if you want need this relationship
                                continue;
                            } else {
                                //Get the class type of the entity that it refers to
                                fieldType = tmpEntity.getClass();
                            }
                        } catch (IllegalAccessException ex) {
                            logger.error("Input object " + cls.getSimpleName() + "." + field.getName()
                                    + " has a target object with invalid class type");
                            throw new ValidationException("VAL.invalidInput",
                                    new String[]{cls.getSimpleName(), fieldType.getSimpleName()});
                        }
                    }
                    if (IdEntity.class.isAssignableFrom(fieldType)) {
                        //Let's now verify that this id exists in the db.
                        try {
                            //Get the target object and its uuid
                            IdEntity ie = (IdEntity) field.get(entity);
                            // A null reference is allowed and left as it is.
                            if (null != ie) {
                                //Verify uuid and find the object
                                String uuid = ie.getUuid();
                                // A blank uuid makes the lookup fall back to the name, which only
                                // works for ConfigEntity targets; anything else without a uuid is
                                // reported as not found.
                                ie = getObjectByUuidOrByName(ie, param);
                                if (null == ie) {
                                    String escapedUuid = StringEscapeUtils.escapeHtml4(uuid);
                                    logger.error("Input object " + cls.getSimpleName() + "." + field.getName()
                                            + " references target object with invalid UUID (and name):" + escapedUuid
                                            + " " + entity.getClass().getSimpleName() + "." + field.getName());
                                    throw new ValidationException(new MessageData("VAL.entityNotFoundWithUuid",
                                            field.getName(), cls, new String[]{fieldType.getSimpleName(), escapedUuid}));
                                }
                                // Read again from the stored object because the caller may have
                                // given only a name; only a reference straight back to the root is
                                // caught, not longer cycles.
                                uuid = ie.getUuid();
                                //Check for a circular reference
                                if (uuid.equals(rootUuid)) {
                                    logger.error("Circular relationship UUID:" + uuid
                                            + " " + entity.getClass().getSimpleName() + "." + field.getName());
                                    throw new ValidationException("VAL.invalidInput", new String[]{cls.getSimpleName()});
                                }
                                //Replace the referenced object with the one from the db
                                field.set(entity, ie);
                            }
                        } catch (IllegalAccessException | IllegalArgumentException ex) {
                            logger.error("Input object references target object with invalid UUID:"
                                    + entity.getClass().getSimpleName() + "." + field.getName()
                                    + " " + ex.getMessage());
                            // The uuid is not available in this handler, so a fixed placeholder
                            // takes its place in the message.
                            throw new ValidationException(new MessageData("VAL.entityNotFoundWithUuid",
                                    field.getName(), cls, new String[]{fieldType.getSimpleName(), "...uuid..."}));
                        }

                    } else if (Collection.class.isAssignableFrom(fieldType)) {
                        //Get generic info about the collection
                        Type genericType = field.getGenericType();
                        //If generic type is parameterized, find out the type of objects in the set
                        if (genericType instanceof ParameterizedType) {
                            try {
                                // Collections are only inspected when the field declares a type
                                // argument; raw collection fields are skipped entirely.
                                Collection<Object> set = ((Collection) field.get(entity));
                                //No need to process the set if it is null or if it has no elements
                                if ((null == set) || (0 == set.size())) {
                                    continue;
                                }
                                //Find out if the objects in the set are ID Entities or Nested Entities.
                                //Use the first non-null object as the representative class of all the elements
                                Object setObject = null;
                                // All elements are assumed to share the class of the first
                                // non-null one; a collection holding only nulls is rejected.
                                for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                                    setObject = iterator.next();
                                    if (null != setObject) {
                                        break;
                                    }
                                }
                                //If we could not find a non-null object to use for our processing, we have a bad input data
                                if (setObject == null) {
                                    logger.error("Input: " + cls.getSimpleName() + "." + field.getName() + " set contains null objects");
                                    throw new ValidationException("VAL.nullObject", new String[]{});
                                }
                                Class<?> setType = setObject.getClass();
                                boolean expectedSetType = setType.isPrimitive() || Long.class.equals(setType)
                                        || String.class.equals(setType) || Boolean.class.equals(setType) || Integer.class.equals(setType);
                                //If the set is a set of primitives, then this set does not need to be processed
                                if (expectedSetType) {
                                    continue;
                                }
                                //If the set is a set of ID Entities, then we need to find the entity for each ID
                                //and replace it with the entity found in the db.
                                if (IdEntity.class.isAssignableFrom(setType)) {

                                    // Nulls are dropped, and each element is replaced by its
                                    // stored copy; any unknown element fails the whole request
                                    // before the collection is changed.
                                    Collection<IdEntity> originalSet = ((Collection<IdEntity>) field.get(entity));
                                    //If the set exists, then process and replace the original
                                    if (null != originalSet) {
                                        //Use a temporary list to avoid a Concurrent Modification exception
                                        Collection<IdEntity> originalElementsInSet = new ArrayList<>(originalSet);
                                        Collection<IdEntity> updatedElementsInSet = new ArrayList<>(originalElementsInSet.size());
                                        for (IdEntity se : originalElementsInSet) {
                                            if (null != se) {
                                                //Get uuid and find the object
                                                String uuid = se.getUuid();
                                                IdEntity ie = getObjectByUuidOrByName(se, param);
                                                if (null == ie) {
                                                    String escapedUuid = StringEscapeUtils.escapeHtml4(uuid);
                                                    logger.error("Input object in set (" + field.getName()
                                                            + ") references object with invalid UUID (and name):" + escapedUuid);
                                                    throw new ValidationException(new MessageData("VAL.entityNotFoundWithUuid",
                                                            field.getName(), cls, new String[]{se.getClass().getSimpleName(), escapedUuid}));
                                                }
                                                uuid = ie.getUuid();
                                                //Check for circular reference
                                                if (uuid.equals(rootUuid)) {
                                                    logger.error("Circular relationship UUID:" + uuid);
                                                    throw new ValidationException("VAL.invalidInput", new String[]{cls.getSimpleName()});
                                                }
                                                //Update the object to the retrieved object found in the db.
                                                updatedElementsInSet.add(ie);
                                            }
                                        }
                                        //Clear out the collection and replace it with retrieved elements
                                        originalSet.clear();
                                        // The same collection instance is refilled rather than
                                        // replaced, so a Set collapses entries that resolve to the
                                        // same stored object.
                                        originalSet.addAll(updatedElementsInSet);
                                        //Finally update the referring object with the updated set
                                        field.set(entity, originalSet);
                                    }

                                } //If the set is a set of Nested Entities, then we need to further
                                //walk the tree of the nested entities. But we don't need to get anything from db.
                                else if (NestedEntity.class.isAssignableFrom(setType)) {

                                    // Nested entities are not looked up in the database; their
                                    // node ids are cleared and their own fields are resolved
                                    // recursively.
                                    Collection<NestedEntity> originalSet = ((Collection<NestedEntity>) field.get(entity));
                                    //If the set exists, then process it and replace it with the updated set 
                                    if (null != originalSet) {
                                        //Use a temporary list to avoid a Concurrent Modification exception
                                        Collection<NestedEntity> originalElementsInSet = new ArrayList<>(originalSet);
                                        Collection<NestedEntity> updatedElementsInSet = new ArrayList<>(originalElementsInSet.size());
                                        for (NestedEntity se : originalElementsInSet) {
                                            if (null != se) {
                                                //Reset nodeId and do the same operation as in the parent object
                                                se.setNodeId(null);
                                                sanitizeEntity(se, param);
                                                updatedElementsInSet.add(se);
                                            }
                                        }
                                        //Update the original set
                                        originalSet.clear();
                                        originalSet.addAll(updatedElementsInSet);
                                        //Finally set the updated set on the parent object
                                        field.set(entity, originalSet);
                                    }
                                }
                            } catch (IllegalAccessException | IllegalArgumentException ex) {
                                // For collection fields a reflection failure is only logged, and
                                // processing carries on with the next field.
                                logger.error("Unable to process object in request:" + field.getName() + " " + ex.getMessage());
                            }
                        }
                    } else if (NestedEntity.class.isAssignableFrom(fieldType)) {
                        //Set nodeId to null and walk its tree
                        try {
                            NestedEntity ne = (NestedEntity) field.get(entity);
                            if (null != ne) {
                                // A nested object is given no node id of its own from the client;
                                // it is cleared before its fields are resolved.
                                ne.setNodeId(null);
                                sanitizeEntity(ne, param);
                                //Update the referring object with the updated NestedEntity
                                field.set(entity, ne);
                            }
                        } catch (IllegalAccessException ex) {
                            // As with collections, an access failure here is logged and the field
                            // is left unchanged.
                            logger.error("Unable to process object in request:" + field.getName() + " " + ex.getMessage());
                        }
                    }
                }
            }
            cls = cls.getSuperclass();
        }
    }

    /**
     * Given an ID Entity and its uuid and name, retrieve the object based on either uuid or the name.
     * If uuid is present, then return object found by uuid, else return object found by name.
     */
    private <T extends IdEntity, H extends ConfigEntity> T getObjectByUuidOrByName(T entity, RepositoryParam param) {
        T ie = null;
        String uuid = entity.getUuid();
        // An empty uuid counts as missing, so lookup by name is used.
        if (null != uuid && 0 < uuid.length()) {
            return (T) entityRepository.getObjectByUuid(IdEntity.class, uuid, param);
        } else if (ConfigEntity.class.isAssignableFrom(entity.getClass())) {
            return (T) congigEntityRepository.getObjectByName((Class<H>) entity.getClass(), ((ConfigEntity) entity).getName(), param);
        } else {
            return null;
        }
    }
}
