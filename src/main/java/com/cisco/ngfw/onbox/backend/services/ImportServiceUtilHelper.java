/*
 * Resolves the object references inside an imported entity to instances that already exist, by
 * reflection over every declared field up the class hierarchy. populateFieldsFromUuidOrName is the
 * entry point for an imported IdEntity. Each IdEntity reference is swapped for a match from the
 * caller's uuid cache, a repository lookup by uuid, the node-id-to-uuid cache, or findInstance,
 * which for ConfigEntity types falls back from uuid to name. NestedEntity values go to
 * traverseNestedEntity, which resolves their own references recursively and saves them through the
 * template before returning. The caller's uuid map is shared by all these calls and grows as
 * populateFieldsFromUuidOrName resolves references, and rebuilt collection fields come from
 * createCollection.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.SyncToPerl;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ImportServiceUtilHelper {
    private static final Logger logger = LoggerFactory.getLogger(ImportServiceUtilHelper.class);
    
    /**
     * Used only by traverseNestedEntity, to save each nested entity once its references are
     * resolved.
     */
    @Autowired
    protected NgfwTemplate neo4jTemplate;
    
    /**
     * Looks up ConfigEntity instances by uuid and by name.
     */
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;
    
    /**
     * Looks up ManagementEntity instances by uuid only.
     */
    @Autowired
    protected ManagementEntityRepository managementEntityRepository;
    
    /**
     * Utility function to check if the passed in Class needs to be updated to perl
     * @param entityClass - the class to check
     * @return true, if this class needs to updated to perl
     */
    public <T extends Entity> boolean shouldSyncToPerl(Class<T> entityClass) {
        // The check is on the class itself, so a class that implements SyncToPerl directly or
        // through any superclass or superinterface gives true.
        if(SyncToPerl.class.isAssignableFrom(entityClass)) {
            return true;
        }
        return false;
    }
    
    /**
     * Function to find a Configuration Entity instance from the passed in param
     * @param entity - the entity to find by
     * @param param - the importer param
     * @return null/the configuration entity obtained based on the passed in entity
     */
    public IdEntity findInstance(IdEntity entity,ImporterParam param) {
        Class<?> cls=entity.getClass();
        
        // Dispatch is on the runtime class of entity, not on any declared field type of the
        // caller, so a ConfigEntity subclass always takes the first branch.
        if(ConfigEntity.class.isAssignableFrom(cls)) {
            ConfigEntity originalEntity=(ConfigEntity)entity;
            // The cast requires param to be null or a RepositoryParam at runtime, otherwise a
            // ClassCastException propagates to the caller.
            ConfigEntity configEntity = configurationEntityRepository.getObjectByUuid(ConfigEntity.class,originalEntity.getUuid(), (RepositoryParam) param);
            if(null!=configEntity) {
                logger.debug("Found CE instance using uuid:"+configEntity);
                return configEntity;
            }
            logger.debug("Unable to find CE instance using uuid:"+configEntity);
            Method getName=null;
            try {
                // getMethod finds public methods, including inherited ones, and throws
                // NoSuchMethodException rather than returning null, so the loop ends on its first
                // pass, either holding the method or jumping to the catch block.
                do {
                    getName=cls.getMethod("getName");
                    if(null==getName) {
                        cls=cls.getSuperclass();
                        if(null==cls) {
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }while(true);
                if(null!=getName) {
                    Object nameValue=getName.invoke(originalEntity);
                    // A null result from getName leaves name null, which skips the name lookup and
                    // falls through to return null.
                    String name=null!=nameValue?nameValue.toString():null;
                    if(null!=name) {
                        logger.debug("The imported CE object "+entity+" has a getName method:"+name);
                        configEntity = configurationEntityRepository.getObjectByName(ConfigEntity.class,name, (RepositoryParam) param);
                        if(null!=configEntity) {
                            logger.debug("Found CE instance using name:"+configEntity);
                            return configEntity;
                        }
                        else {
                            logger.error("Cannot find CE instance using Uuid ("+originalEntity.getUuid()+") or name ("+name+")");
                            return null;
                        }
                    }
                }
            } catch (IllegalAccessException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
            }
        }
        else if(ManagementEntity.class.isAssignableFrom(cls)) {
            // Management entities have no name fallback; the uuid lookup result, possibly null, is
            // returned as is.
            ManagementEntity managementEntity=managementEntityRepository.getObjectByUuid(ManagementEntity.class,entity.getUuid(), (RepositoryParam) param);
            return managementEntity;
        }
        // Reached for types that are neither ConfigEntity nor ManagementEntity, when getName
        // returns null, or after any reflective exception above, which is swallowed without
        // logging.
        return null;
    }
    
    /**
     * Function to graph through the imported object for references, 
     * checks if each of the internal reference object (of type IdEntity) is in cachedObjectsByUuid,
     * if not, queries the db for each of the uuid, if found, uses the same else gives an
     * error
     * @param entity - the imported entity 
     * @param cachedObjectsByUuid - the cache of objects indexed by uuid
     * @param cachedUuidById - the cache of uuid indexed by node id, may be null
     * @param param - the importer param
     * @return the modified entity 
     */
    public Entity populateFieldsFromUuidOrName(IdEntity entity,Map<String,IdEntity> cachedObjectsByUuid,Map<Long,String> cachedUuidById,ImporterParam param) {
        // A null entity returns null at once and neither cache is touched.
        if(null==entity) {
            logger.error("Received null object");
            return null;
        }

        // Walking getSuperclass until null visits the declared fields of the concrete class and of
        // each ancestor up to Object, private ones included, which setAccessible below opens.
        for(Class<?> cls=entity.getClass();null!=cls;cls=cls.getSuperclass()) {
            Field fields[]=cls.getDeclaredFields();
            
            for(Field field:fields) {
                // Primitive fields cannot hold references; boxed values and Strings also fall
                // through all three branches below untouched.
                if(field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    Class<?> fieldCls=field.getType();
                    // Branch on the declared field type; a single reference is resolved in this
                    // order: uuid cache, repository by uuid, node-id cache, then findInstance with
                    // its name fallback.
                    if(IdEntity.class.isAssignableFrom(fieldCls)) {
                        IdEntity entityAttribute=(IdEntity)field.get(entity);
                        if(null!=entityAttribute) {
                            String uuid=entityAttribute.getUuid();
                            // From here entityAttribute holds the replacement, not the imported
                            // object, so the imported one is re-read from the field wherever it is
                            // needed again.
                            entityAttribute=cachedObjectsByUuid.get(uuid);
                            if(null==entityAttribute) {
                                // The repository is chosen by the declared field type, so a field
                                // typed as IdEntity itself matches neither branch and goes
                                // straight to the later fallbacks.
                                if(ConfigEntity.class.isAssignableFrom(fieldCls)) {
                                    entityAttribute = configurationEntityRepository.getObjectByUuid(ConfigEntity.class,uuid, (RepositoryParam) param);
                                }
                                else if(ManagementEntity.class.isAssignableFrom(fieldCls)) {
                                    entityAttribute=managementEntityRepository.getObjectByUuid(ManagementEntity.class,uuid, (RepositoryParam) param);
                                }
                                if(null!=entityAttribute) {
                                    // Caching under the imported uuid lets later references to the
                                    // same uuid in this import skip the repository.
                                    cachedObjectsByUuid.put(uuid, entityAttribute);
                                }
                            }
                            if(null==entityAttribute) {
                                // The node-id cache maps the imported object's node id to a uuid,
                                // which is then looked up in the uuid cache; this still resolves a
                                // reference whose own uuid is missing from the cache.
                                if (null != cachedUuidById) {
                                    entityAttribute = (IdEntity) field.get(entity);
                                    entityAttribute = cachedObjectsByUuid.get(cachedUuidById.get(entityAttribute.getNodeId()));
                                }
                            }
                            if (null != entityAttribute) {
                                field.set(entity, entityAttribute);
                            }
                            else {
                                // findInstance receives the original imported object, dispatches
                                // on its runtime class, and may match a ConfigEntity by name.
                                logger.info("import file contains an uncached target:"+entity+"::"+field.getName()+"="+field.get(entity));
                                entityAttribute=findInstance((IdEntity)field.get(entity),param);
                                if(null!=entityAttribute) {
                                    field.set(entity,entityAttribute);
                                    // Cached under the found instance's uuid, which can differ
                                    // from the imported uuid when the match came by name.
                                    cachedObjectsByUuid.put(entityAttribute.getUuid(), entityAttribute);
                                }
                                else {
                                    // On failure the field keeps the imported object and the walk
                                    // moves on to the next field.
                                    logger.error("import file contains an unreferenced target:"+entity+"::"+field.getName()+"="+field.get(entity));
                                }
                            }
                        }
                    }
                    else if (NestedEntity.class.isAssignableFrom(fieldCls)) {
                        // A nested entity: resolve its references and save it
                        if (null != field.get(entity)) {
                            // traverseNestedEntity resolves the nested entity's references and
                            // saves it; on success it returns the same instance it received.
                            NestedEntity entityAttribute = traverseNestedEntity((NestedEntity)field.get(entity), cachedObjectsByUuid, param);
                            if (null != entityAttribute) {
                                // The node id assigned by that save is cleared again before the
                                // object goes back into the field.
                                entityAttribute.setNodeId(null);
                                field.set(entity, entityAttribute);
                            } 
                            else {
                                // On failure the field keeps the original nested object, which has
                                // already had its node id cleared and possibly some references
                                // replaced by the aborted traversal.
                                logger.error("import file contains an unreferenced target:"+entity+"::"+field.getName()+"="+field.get(entity));
                            }
                        }
                    }
                    else if(Collection.class.isAssignableFrom(field.getType())) {
                        Collection<?> setAttribute=(Collection<?>)field.get(entity);
                        // Null and empty collections are left unchanged.
                        if(null==setAttribute || 0==setAttribute.size()) {
                            continue;
                        }
                        // The runtime class of the first element picks the branch for the whole
                        // collection, so a mixed collection is handled according to its first
                        // element.
                        Class<?> setType=setAttribute.iterator().next().getClass();
                        
                        // Raw, unparameterized collection fields are skipped entirely.
                        if (field.getGenericType() instanceof ParameterizedType) {
                            if (IdEntity.class.isAssignableFrom(setType)) {
                                
                                @SuppressWarnings("unchecked")
                                Collection<Entity> entityCollection = (Collection<Entity>)createCollection(field.getType(),setAttribute.size());
                                for (Object el : setAttribute) {
                                    if (null == el) {
                                        continue;
                                    }
                                    IdEntity entityElement = (IdEntity) el;
                                    //Uuid based caching
                                    entityElement = cachedObjectsByUuid.get(entityElement.getUuid());
                                    
                                    if (null == entityElement) {
                                        if(null != cachedUuidById) {
                                            entityElement = (IdEntity)el;
                                            entityElement = cachedObjectsByUuid.get(cachedUuidById.get(entityElement.getNodeId()));
                                        }
                                    }
                                    if (null != entityElement) {
                                        entityCollection.add(entityElement);
                                    }
                                    else if (null != entityElement){
                                        entityCollection.add(entityElement);
                                    }
                                    else {
                                        // Elements found through findInstance are cached under
                                        // their found uuid; unresolved ones are logged and
                                        // dropped, so the rebuilt collection can be shorter than
                                        // the imported one.
                                        entityElement=findInstance((IdEntity)el,param);
                                        if(null!=entityElement) {
                                            entityCollection.add(entityElement);
                                            cachedObjectsByUuid.put(entityElement.getUuid(), entityElement);
                                        }
                                        else {
                                            logger.error("import file contains an unreferenced target:"+entity+" points to:"+el+" that doesn't exist in the DB");
                                        }
                                    }
                                    // Setting the field inside the loop means it holds the new
                                    // collection from the first non-null element on; if every
                                    // element is null the original collection stays.
                                    field.set(entity, entityCollection);
                                }
                            }
                            else if (NestedEntity.class.isAssignableFrom(setType)) {
                                // Each nested element is saved by traverseNestedEntity and then
                                // has its node id cleared; elements whose traversal fails are
                                // logged and left out of the rebuilt collection.
                                Collection<NestedEntity> entityCollection = (Collection<NestedEntity>)createCollection(field.getType(),setAttribute.size());
                                for (Object el : setAttribute) {
                                    if(null==el) {
                                        continue;
                                    }
                                    NestedEntity entityElement = traverseNestedEntity((NestedEntity) el, cachedObjectsByUuid, param);
                                    if (null != entityElement) {
                                        entityElement.setNodeId(null);
                                        entityCollection.add(entityElement);
                                    }
                                    else  {
                                        logger.error("import file contains "+entity+" that points to:"+field.get(entity)+" that cannot be created");
                                    }
                                    field.set(entity, entityCollection);
                                }
                            }
                        }
                    }
                    
                } catch (IllegalAccessException ia) {
                    // An access failure on one field is logged and the walk continues with the
                    // remaining fields.
                    logger.error("Error while parsing object:"+ia.getMessage(),ia);
                }
            }
        }
        // The instance passed in is returned, with its fields changed in place.
        return entity;
    }  
    /**
     * Returns null, without saving, as soon as any IdEntity reference, alone or in a collection,
     * cannot be found, though nested entities handled for earlier fields have already been passed
     * to save. Unlike populateFieldsFromUuidOrName, it never consults a node-id cache and never
     * adds found instances to the uuid cache.
     */
    public NestedEntity traverseNestedEntity(NestedEntity nestedEntity,Map<String,IdEntity> cachedObjectsByUuid,ImporterParam param) {
        // Resolve all the references of the NestedEntity to cached/stored instances,
        // then save it to the database while storing its nodeId.
        if(null==nestedEntity) {
            logger.error("Received null object");
            return null;
        }
        // The node id is cleared before the walk, so the object reaches save with no node id of
        // its own.
        nestedEntity.setNodeId(null);
        for (Class<?> cls = nestedEntity.getClass(); null != cls; cls = cls.getSuperclass()) {
            Field fields[] = cls.getDeclaredFields();

            for (Field field : fields) {
                if (field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    Class<?> fieldCls = field.getType();
                    // NestedEntity is tested before IdEntity here, while
                    // populateFieldsFromUuidOrName tests IdEntity first, so a class that is both
                    // is treated as nested in this method only.
                    if (NestedEntity.class.isAssignableFrom(fieldCls)) {
                        // For a normal nested Entity, traverse it recursively.
                        NestedEntity entityAttribute = (NestedEntity)field.get(nestedEntity);
                        if (null == entityAttribute) {
                            continue;
                        }
                        // A failed recursive traversal returns null, and that null is written into
                        // the field, dropping the reference without aborting this entity.
                        NestedEntity newEntity = traverseNestedEntity(entityAttribute,cachedObjectsByUuid,param);
                        field.set(nestedEntity, newEntity);
                    }
                    else if (IdEntity.class.isAssignableFrom(fieldCls)) {
                        // IdEntity cannot be inflated as a part of the nested Entity
                        // hence it needs to be pulled from the cache or the db based on uuid or name
                        IdEntity entityAttribute = (IdEntity)field.get(nestedEntity);
                        if (null == entityAttribute) {
                            continue;
                        }
                        IdEntity savedEntity = null;
                        // Only the uuid cache and findInstance are tried; the first miss aborts
                        // the whole nested entity.
                        savedEntity=cachedObjectsByUuid.get(entityAttribute.getUuid());
                        
                        if(null==savedEntity) {
                            savedEntity=findInstance((IdEntity)field.get(nestedEntity), param);
                            if(null==savedEntity) {
                                logger.error("Import file contains reference to an invalid instance:"+entityAttribute);
                                return null;
                            }
                        }
                        entityAttribute = savedEntity;
                        field.set(nestedEntity, entityAttribute);
                    }
                    else if (Collection.class.isAssignableFrom(field.getType())) {
                        Collection<?> uSet = (Collection<?>)field.get(nestedEntity);
                        if (null == uSet || 0 == uSet.size()) {
                            continue;
                        }
                        Class<?> setType = uSet.iterator().next().getClass();
                        if (field.getGenericType() instanceof ParameterizedType) {
                            // As in populateFieldsFromUuidOrName, the first element's runtime
                            // class picks the branch for the whole collection.
                            if (NestedEntity.class.isAssignableFrom(setType)) {       
                                Collection<NestedEntity> lhs = (Collection<NestedEntity>)createCollection(field.getType(), uSet.size());
                                for (Object el : uSet) {
                                    if (null == el) {
                                        continue;
                                    }
                                    NestedEntity newEntity = traverseNestedEntity((NestedEntity)el, cachedObjectsByUuid, param);
                                    // A null result from the recursive call is left out, so the
                                    // collection holds no null entries.
                                    if (null != newEntity) {
                                        lhs.add(newEntity);
                                    }
                                }
                                field.set(nestedEntity, lhs);
                            }
                            else if (IdEntity.class.isAssignableFrom(setType)) {
                                Collection<IdEntity> lhs = (Collection<IdEntity>)createCollection(field.getType(),uSet.size());
                                for (Object el : uSet) {
                                    if(null==el) {
                                        continue;
                                    }
                                    IdEntity entityElement = (IdEntity) el;
                                    IdEntity savedEntity = null;
                                    savedEntity=cachedObjectsByUuid.get(entityElement.getUuid());
                                    
                                    if(null==savedEntity) {
                                        savedEntity=findInstance((IdEntity)el,param);
                                        if(null==savedEntity) {
                                            logger.error("Import file contains reference to an invalid instance:"+entityElement);
                                            // One unresolved element aborts the entire nested
                                            // entity, unlike populateFieldsFromUuidOrName, where
                                            // such an element is only dropped.
                                            return null;
                                        }
                                    }
                                    lhs.add(savedEntity);
                                }
                                field.set(nestedEntity, lhs);
                            }
                        }
                    }
                }
                catch (IllegalAccessException ia) {
                    logger.error("Error while parsing object:"+ia.getMessage(),ia);
                }
            }
        }
        // Runs only after every field is resolved; the node id of the object that save returns is
        // copied onto the caller's instance, and that instance, not the returned one, goes back to
        // the caller.
        NestedEntity savedNestedEntity=neo4jTemplate.save(nestedEntity);
        nestedEntity.setNodeId(savedNestedEntity.getNodeId());
        return nestedEntity;
    } 
    /**
     * Vector is tested before List and SortedSet before Set because each is a subtype of the later
     * one and would otherwise get the wrong implementation. The size is only a capacity hint;
     * TreeSet takes none and orders by the elements' natural ordering. Any other declared type,
     * including a field declared as plain Collection, gets null.
     */
    private Collection createCollection(Class<?> parameterType, Integer size) {
        if (Vector.class.isAssignableFrom(parameterType)) {
            return new Vector<>(size);
        }
        else if (List.class.isAssignableFrom(parameterType)) {
            return new ArrayList<>(size);
        }
        else if (SortedSet.class.isAssignableFrom(parameterType)) {
            return new TreeSet<>();
        }
        else if (Set.class.isAssignableFrom(parameterType)) {
            return new HashSet<>(size);
        }
        return null;
    }
}
