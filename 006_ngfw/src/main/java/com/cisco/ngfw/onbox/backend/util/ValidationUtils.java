/*
 * Rebuilds incoming entities so that the references they hold point at objects loaded from the
 * repositories, and rejects input that cannot be matched. The public overloads copy the input into
 * a new instance and then run the reflective walk on that instance. The walk resolves the root's
 * own UUID to its stored node and visits every declared field up the class hierarchy. It swaps
 * each referenced IdEntity, alone or inside a collection, for the object found by UUID or else by
 * name, and it recurses into nested entities. Failures surface as ValidationException with keys
 * such as VAL.entityNotFoundWithUuid, and UUIDs that cannot be found are HTML-escaped before they
 * are logged or put into a message.
 */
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

import org.apache.commons.text.StringEscapeUtils;
import org.neo4j.ogm.annotation.Transient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ValidationUtils {
    
    @Autowired
    EntityRepository entityRepository;
    
    @Autowired
    ConfigurationEntityRepository congigEntityRepository;
    
    private static final Logger logger = LoggerFactory.getLogger(ValidationUtils.class);
    
    /**
     * Works on a new instance of the runtime class, not on the given object. The instance is made
     * through its no-argument constructor, copyAllToTarget fills it, and only then does the walk
     * run on it. CompositeEntity copies skip the walk entirely. If the class cannot be
     * instantiated, for example because it is abstract or has no accessible no-argument
     * constructor, the error is VAL.invalidInput and names entityClass rather than the runtime
     * class.
     */
    public <T extends IdEntity> T sanitizeEntity (Class<T> entityClass, T entity, RepositoryParam param) {
        // Null input gives null, so the list overload can pass null elements straight through.
        if (null == entity)
            return null;
        
        T newEntity = null;
        try {
            newEntity = (T) entity.getClass().newInstance();
            entityRepository.copyAllToTarget(entity, newEntity);
            if (!CompositeEntity.class.isAssignableFrom(entity.getClass())) {
                sanitizeEntity(newEntity, param);
            }
        } catch (InstantiationException | IllegalAccessException ex) {
            throw new ValidationException("VAL.invalidInput", 
                    new String[] {
                        entityClass.getSimpleName()
                    });
        } 
        return newEntity;
    }
    
    /**
     * Sanitizes each element in iteration order through the single-entity overload. A null element
     * yields a null slot in the result, and a null iterable returns null rather than an empty
     * list.
     */
    public <T extends IdEntity> Collection<T> sanitizeEntity (Class<T> entityClass, Iterable<T> entityList, RepositoryParam param) {
        if (null == entityList)
            return null;
        
        ArrayList<T> sanitizedList = new ArrayList<>();
        for (T entity: entityList) {
            sanitizedList.add(sanitizeEntity(entityClass, entity, param));
        }
        return sanitizedList;
    }
    
    /**
     * Mutates the entity in place. A non-operational IdEntity sent by a REST client first takes
     * over the node id, and a ConfigEntity also the root node id, of the stored object with the
     * same UUID. Then every declared field is inspected and references are replaced by stored
     * objects. rootUuid is set for any non-operational IdEntity, whatever the request source, and
     * any reference that resolves to it is rejected as circular.
     */
    public void sanitizeEntity (Entity entity, RepositoryParam param) {
        String rootUuid = null;
        Class<?> cls = entity.getClass();
        if (IdEntity.class.isAssignableFrom(cls) && 
                !OperationalEntity.class.isAssignableFrom(cls)) {
            // this is the root entity and has an uuid,... fetch, cache the nodeId
            rootUuid = ((IdEntity)entity).getUuid();
            // numRefLevels is called with 0 for the root lookup, and afterwards with the depth
            // read here, so param goes on to the field lookups below with the depth it came in
            // with.
            int initialDepth = param.getNumRefLevels();
            if (null != rootUuid &&
                    param.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT)) {
                IdEntity rootEntity = 
                        (IdEntity) entityRepository.getObjectByUuid(IdEntity.class, rootUuid, param.numRefLevels(0));
                // A client-supplied UUID that matches no stored object is an error; it is escaped
                // before it is logged and placed in the VAL.entityNotFoundWithUuid arguments.
                if (null == rootEntity) {
                    // uuid is invalid
                    String escapedUuid = StringEscapeUtils.escapeHtml4(rootUuid);
                    logger.error("Input object " + cls.getSimpleName() + 
                            " with an invalid UUID:" + escapedUuid);
                    throw new ValidationException("VAL.entityNotFoundWithUuid", 
                        new String[]{cls.getSimpleName(), escapedUuid});
                }
                entity.setNodeId(rootEntity.getNodeId());
                if (ConfigEntity.class.isAssignableFrom(cls)) {
                    ((ConfigEntity)entity).setRootNodeId(rootEntity.getRootNodeId());
                }
            }
            param.numRefLevels(initialDepth);
        }
        // Walks from the runtime class up through each superclass, because getDeclaredFields
        // returns only the fields of one class; the loop ends after Object, whose getSuperclass is
        // null.
        while (null != cls) {
            // explore all the fields and sanitize them
            Field[] fields = cls.getDeclaredFields();
            for (Field field : fields) {
                // Needed so that private fields can be read and replaced below.
                field.setAccessible(true);
                // Fields marked with the Neo4j OGM Transient annotation are not walked.
                if (field.isAnnotationPresent(Transient.class)) {
                    continue;
                }
                Class<?> fieldType = field.getType();
                // Primitives and boxed Long, String, Boolean and Integer hold no entity
                // references, so they are left as they are.
                if (fieldType.isPrimitive() || Long.class.equals(fieldType) || String.class.equals(fieldType) ||
                         Boolean.class.equals(fieldType) || Integer.class.equals(fieldType)) {
                    continue;
                } else if (DbEntityReference.class.isAssignableFrom(fieldType)){
                    // for a generic reference, the generic class type is in the type of the entity referenced,
                    // so it is better to get the type of the entity fetching it from the entity 
                    try {
                        // A null reference is skipped. Otherwise fieldType becomes the value's
                        // runtime class, so an IdEntity or NestedEntity behind the reference goes
                        // to the matching branch below.
                        Entity tmpEntity = (Entity) field.get(entity);
                        if (null == tmpEntity)
                            continue;
                        fieldType = tmpEntity.getClass();
                    } catch (IllegalAccessException ex) {
                        logger.error("Input object " + cls.getSimpleName() + "." + field.getName() + 
                                " has a target object with invalid class type");
                        throw new ValidationException("VAL.invalidInput", 
                            new String[]{
                                cls.getSimpleName(), 
                                fieldType.getSimpleName()
                            });
                    }
                }
                
                // A single referenced IdEntity is replaced by the instance that
                // getObjectByUuidOrByName finds; the client's object is used only for its UUID or
                // name.
                if (IdEntity.class.isAssignableFrom(fieldType)) {
                    try {
                        IdEntity ie = (IdEntity) field.get(entity);
                        if (null != ie) {
                            // Validate that the uuid is valid and if it is point
                            // to the nodeId
                            String uuid = ie.getUuid();
                            // The UUID is read before the lookup so that a failure can report what
                            // the client sent; when the lookup went by name, this UUID may be null
                            // or empty.
                            ie = getObjectByUuidOrByName(ie, param);
                            if (null == ie) {
                                // uuid is invalid
                                String escapedUuid = StringEscapeUtils.escapeHtml4(uuid);
                                logger.error("Input object " + cls.getSimpleName() + "." + 
                                        field.getName() + 
                                        " references target object with invalid UUID (and name):" + 
                                        escapedUuid + " " +
                                        entity.getClass().getSimpleName() + "." + 
                                        field.getName());
                                throw new ValidationException(new MessageData("VAL.entityNotFoundWithUuid", 
                                        field.getName(),
                                        cls,
                                        new String[]{
                                                fieldType.getSimpleName(), 
                                                escapedUuid}));
                            }
                            // A reference resolving to the root's own UUID, such as a field naming
                            // the entity that holds it, is rejected as a circular relationship.
                            uuid = ie.getUuid();
                            if (uuid.equals(rootUuid)) {
                                logger.error("Circular relationship UUID:" + uuid + " " +
                                        entity.getClass().getSimpleName() + "." + 
                                        field.getName());
                                throw new ValidationException("VAL.invalidInput", 
                                    new String[] {
                                        cls.getSimpleName()
                                    });
                            }
                            // The field now holds the stored instance instead of the client's
                            // object.
                            field.set(entity, ie);
                        }
                    } catch (IllegalAccessException | IllegalArgumentException ex) {
                        logger.error("Input object references target object with invalid UUID:" + 
                                entity.getClass().getSimpleName() + "." + 
                                field.getName() + 
                                " " + ex.getMessage());
                        throw new ValidationException(new MessageData("VAL.entityNotFoundWithUuid", 
                                        field.getName(),
                                        cls,
                                        new String[]{
                                                fieldType.getSimpleName(), 
                                                "...uuid..."
                                        }));
                    }
                } else if (Collection.class.isAssignableFrom(fieldType)){
                    // Only collections declared with type arguments are processed; a raw
                    // Collection field is left untouched.
                    Type genericType = field.getGenericType();
                    if (genericType instanceof ParameterizedType) {
                        try {
                            Collection<Object> set = (Collection) field.get(entity);
                            // validate each of the objects in the list
                            if ((null != set) && 
                                    (0 != set.size())) {
                                // The first non-null element's class decides how the whole
                                // collection is handled. A non-empty collection holding only nulls
                                // is rejected as VAL.nullObject.
                                Object setObject = null;
                                Iterator<Object> iterator = set.iterator();
                                while (iterator.hasNext()) {
                                    setObject = iterator.next();
                                    if (null != setObject) {
                                        break;
                                    }
                                }
                                if (setObject == null) {
                                    logger.error("Input: " + cls.getSimpleName() + "." + 
                                            field.getName() + " set contains null objects");
                                    throw new ValidationException("VAL.nullObject", 
                                        new String[0]);
                                }
                                Class<?> setType = setObject.getClass();
                                if (setType.isPrimitive() ||
                                        Long.class.equals(setType) || String.class.equals(setType) ||
                                        Boolean.class.equals(setType) || Integer.class.equals(setType)) {
                                    // no point traversing these fields
                                    continue;
                                } else if (IdEntity.class.isAssignableFrom(setType)) {
                                    // resolve each referenced entity by uuid or name
                                    Collection<IdEntity> originalSet = (Collection) field.get(entity);
                                    // Resolution runs over a snapshot list, so the original
                                    // collection can then be cleared and refilled in place. This
                                    // keeps its own class, such as a Set, and the same instance.
                                    // Null elements are dropped from the result.
                                    if (null != originalSet) {
                                        Collection<IdEntity> originalElementsInSet = new ArrayList(originalSet);
                                        Collection<IdEntity> updatedElementsInSet = 
                                                new ArrayList(originalElementsInSet.size());
                                        for (IdEntity se : originalElementsInSet) {
                                            if (null == se)
                                                continue;
                                            String uuid = se.getUuid();
                                            IdEntity ie = getObjectByUuidOrByName(se, param);
                                            if (null == ie) {
                                                // uuid is invalid
                                                String escapedUuid = StringEscapeUtils.escapeHtml4(uuid);
                                                logger.error("Input object in set (" + 
                                                        field.getName() + 
                                                        ") references object with invalid UUID (and name):" + escapedUuid);
                                                // TODO: instead of using se.getClass().getSimpleName()
                                                //      in the following error message, try to fetch 
                                                //      the class type specified in the generated type
                                                //      and use that instead
                                                throw new ValidationException(
                                                        new MessageData("VAL.entityNotFoundWithUuid", 
                                                        field.getName(),
                                                        cls,
                                                        new String[]{
                                                            se.getClass().getSimpleName(), 
                                                            escapedUuid
                                                        }));
                                            }
                                            uuid = ie.getUuid();
                                            // Same self-reference check as for single fields, made
                                            // against this call's rootUuid.
                                            if (uuid.equals(rootUuid)) {
                                                logger.error("Circular relationship UUID:" + uuid);
                                                throw new ValidationException("VAL.invalidInput", 
                                                    new String[] {
                                                        cls.getSimpleName()
                                                    });
                                            }
                                            updatedElementsInSet.add(ie);
                                        }
                                        originalSet.clear();
                                        originalSet.addAll(updatedElementsInSet);
                                        field.set(entity, originalSet);
                                    }
                                } else if (NestedEntity.class.isAssignableFrom(setType)) {
                                    // nested entities get no node id of their own and are sanitized recursively
                                    Collection<NestedEntity> originalSet = (Collection) field.get(entity);
                                    // Each nested element has its node id cleared and is sanitized
                                    // recursively in place. The recursive call derives its own
                                    // rootUuid from that element, so circular checks inside it
                                    // compare against the element's UUID and not against this
                                    // call's root.
                                    if (null != originalSet) {
                                        Collection<NestedEntity> originalElementsInSet = 
                                                new ArrayList(originalSet);
                                        Collection<NestedEntity> updatedElementsInSet = 
                                                new ArrayList(originalElementsInSet.size());
                                        for (NestedEntity se : originalElementsInSet) {
                                            if (null == se)
                                                continue;
                                            se.setNodeId(null);
                                            sanitizeEntity(se, param);
                                            updatedElementsInSet.add(se);
                                        }
                                        originalSet.clear();
                                        originalSet.addAll(updatedElementsInSet);
                                        field.set(entity, originalSet);
                                    }
                                }
                            }
                        } catch (IllegalAccessException | IllegalArgumentException ex) {
                            // Access or argument errors on a collection field are logged, and the
                            // walk moves on to the next field without failing.
                            logger.error("Unable to process object in request:" + field.getName() + " " + ex.getMessage());
                            continue;
                        }
                    }
                } else if (NestedEntity.class.isAssignableFrom(fieldType)) {
                    // nested entities get no node id of their own and are sanitized recursively
                    try {
                        // A single nested entity likewise loses its node id and is sanitized
                        // recursively; access errors are logged and the field is skipped.
                        NestedEntity ne = (NestedEntity) field.get(entity);
                        if (null != ne) {
                            ne.setNodeId(null);
                            sanitizeEntity(ne, param);
                            field.set(entity, ne);
                        }
                    } catch (IllegalAccessException ex) {
                        logger.error("Unable to process object in request:" + field.getName() + " " + ex.getMessage());
                        continue;
                    }
                }
                
            }
            cls = cls.getSuperclass();
        }        
    }
    
    /**
     * A non-empty UUID wins and is searched across all IdEntity types with the caller's param.
     * Otherwise a ConfigEntity is looked up by its name within its own runtime class. Anything
     * else yields null, which callers report as not found. For example, a ConfigEntity with a null
     * UUID and a name set is found through getObjectByName.
     */
    private <T extends IdEntity, H extends ConfigEntity> T getObjectByUuidOrByName(T entity, RepositoryParam param) {
        T ie = null;
        String uuid = entity.getUuid();
        // uuid takes precedence over names for lookup
        if (null != uuid &&
                0 < uuid.length()) {
            return entityRepository.getObjectByUuid(IdEntity.class, uuid, param);
        }
        if (ConfigEntity.class.isAssignableFrom(entity.getClass())) {
            return (T) congigEntityRepository.getObjectByName(entity.getClass(), ((ConfigEntity)entity).getName(), param);
        }
        return null;
    }
}
