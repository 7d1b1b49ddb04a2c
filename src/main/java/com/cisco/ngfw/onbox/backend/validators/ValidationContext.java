package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-request state for batch validation: a queue of incoming objects, the objects already
 * validated, the one in progress, and caches of entities looked up by UUID or root node id.
 * Instances hold mutable maps with no synchronization, so one context serves one request.
 */
public class ValidationContext extends BaseValidationContext {
    static final String TEMP_UUID = "NEW_OBJ_";
    private static final String UNCHECKED = "unchecked";
    
    private NGFWValidatorFactory ngfwValidatorFactory;
    private ConfigurationEntityRepository configurationEntityRepository;
    private ActionType action;
    private Boolean asDraft;
    private String parentUuid = null;
    private IdEntity parentObject = null;
    private static Logger logger = LoggerFactory.getLogger(ValidationContext.class);

    /* Maps to hold the incoming objects of a batch request and their validation status
     * 
     * The objectsToBeValidated map acts as the queue
     * When an object is validated, its entry is removed from the map
     * and added to the objectsValidated map
     * 
     * The objectBeingValidated is the current object that is being validated
     * */
   
    /**
     * Gets the next object to be validated.
     *
     */
    IdEntity getNextObjectToBeValidated() {
        // Before returning the next, add the current one to the validated list
        if(null != objectBeingValidated) {
            // The object in progress is moved to objectsValidated before the next is taken.
            // Calling this method twice in a row therefore never validates the same object twice.
            String key = objectBeingValidated.getUuid();
            // Objects without a UUID get a temporary key from the current size of
            // objectsValidated. With two validated already the key is "NEW_OBJ_2". If a UUID-keyed
            // entry replaces an existing key the size stays the same, so a later temporary key can
            // collide and overwrite an earlier one.
            if(null == key) {
                // if new object does not have a UUID, give it a temp one
                key = TEMP_UUID +  Integer.toString(objectsValidated.size());
            }
            objectsValidated.put(key, objectBeingValidated);
            objectBeingValidated = null;
        }

        // Find the next un validated object
        Iterator<Map.Entry<String, IdEntity>> it = objectsToBeValidated.entrySet().iterator();
        // Only the first entry in insertion order is taken, so the queue is FIFO because the map
        // is a LinkedHashMap. When the queue is empty this returns null, which signals that the
        // batch is done.
        if (it.hasNext()) {
            Map.Entry<String, IdEntity> pair = it.next();
            objectBeingValidated = pair.getValue();
            // Removal is by key rather than through the iterator. This is fine because the
            // iterator is not used again after this call.
            objectsToBeValidated.remove(pair.getKey());
        }
        return objectBeingValidated;
    }
    
    /**
     * Mark current object being validated as validated.
     * Move it to the list of already validated.
     *
     */
    void markCurrentObjectAsValidated(){
        // This does the same move as the first step of getNextObjectToBeValidated but does not
        // pick a next object. It does nothing when no object is in progress.
        if (null != objectBeingValidated) {
            String key = objectBeingValidated.getUuid();
            if (null == key) {
                // if new object does not have a UUID, give it a temp one
                key = TEMP_UUID + Integer.toString(objectsValidated.size());
            }
            objectsValidated.put(key, objectBeingValidated);
            objectBeingValidated = null;
        }
    }

    // New map for the objects that constitute the current transaction.
    // Maps Uuid to Object
    // Currently incoming objects on a request are stored here for access by inner validation functions
    private Map<String, IdEntity> objectsInBatch = new LinkedHashMap<>(4);
    private Map<String, IdEntity> objectsToBeValidated = new LinkedHashMap<>(4);
    private int newObjectCounter = 0;
    private Map<String, IdEntity> objectsValidated = new LinkedHashMap<>(4);
    private IdEntity objectBeingValidated;

    private HashMap<String, IdEntity> cachedObjectsByUuid = new HashMap<String, IdEntity>(); // maps Uuid to IdEntity
    private HashMap<Long, Entity> cachedObjectsById = new HashMap<Long, Entity>(); // maps Id to Entity
    private HashSet<String> exclusionMap = new HashSet<>(4);

    /**
     * Builds a new instance of the ValidationContext
     *
     * @param _configurationEntityRepository  Instance of configuration Entity
     *                                        repository that implements the ConfigurationEntityRepository interface
     */
    public ValidationContext(ConfigurationEntityRepository _configurationEntityRepository){
        configurationEntityRepository = _configurationEntityRepository;
    }

    /**
     * Adds the object with the indicated UUID to a queue
     * for validation.
     *
     * @param objectToBeValidated the object to Be Validated
     */
    public void addObjectToBeValidated(IdEntity objectToBeValidated) {
        String key = objectToBeValidated.getUuid();
        if (null == key) {
            // if new object does not have a UUID, give it a temp one
            key = TEMP_UUID + Integer.toString(newObjectCounter++);

        }
        objectsToBeValidated.put(key, objectToBeValidated);
        // Queued objects are cached at the same time, so lookups by UUID or name during validation
        // see the incoming version before the database copy.
        this.addObjectToCache(objectToBeValidated);
    }

    /**
     * Gets objects in batch.
     *
     */
    public Map<String, IdEntity> getObjectsInBatch(){
        return objectsInBatch;
    }

    /**
     * Gets objects to be validated.
     *
     */
    Map<String, IdEntity> getObjectsToBeValidated() {
        // Read-only views stop callers from reordering or removing entries behind the queue logic.
        // The view still reflects later changes to the map.
        return Collections.unmodifiableMap(objectsToBeValidated);
    }

    /**
     * Gets objects that have been validated.
     *
     */
    Map<String, IdEntity> getObjectsValidated() {
        return Collections.unmodifiableMap(objectsValidated);
    }

    /**
     * Functions for single object validations to see if object they point to already exists in  the list of objects to be validated
     *
     * @param uuid indicates a UUID that is being searched for to validate referential integrity
     * @return T which is a IdEntity Object
     */ 
    <T extends IdEntity> T getObjectByUuidInBatch(Class<T> entityClass, @NotNull String uuid, @NotNull ContextParam param) {
        try {
            // Unchecked casts on generic types are erased at runtime, so this line does not throw
            // for a wrong class. The caller's assignment to a concrete type may still throw
            // ClassCastException outside this method.
            T entity = (T) objectsToBeValidated.get(uuid);
            if(null == entity){
                entity = (T) objectsValidated.get(uuid);
            }
            return entity;
        }catch(ClassCastException ex){
            logger.error("Incorrect UUID/Class Type query");
            return null;
        }
    }

    /**
     * Checks cache to see if object pointed to by uuid is there
     *
     * @param uuid UUID that caller is looking for in the Cache
     */
    @SuppressWarnings(UNCHECKED)
    <T extends IdEntity> T getObjectByUuidInCache(Class<T> entityClass, @NotNull String uuid, @NotNull ContextParam param) {
        try {
            return (T) cachedObjectsByUuid.get(uuid);
        }catch(ClassCastException ex){
            logger.error("Incorrect UUID/Class Type query");
            return null;
        }
    }

    /**
     * Sets the action being carried out
     *
     * @param action Indicates the action represented by the ActionType Enum class
     */
    public void setAction(ActionType action){
        this.action = action;
    }

    /**
     * Gets the action configured on the context
     */
    public ActionType getAction() {
        return action;
    }

    /**
     * Gets the object with the given uuid, first from the cache, then from the repository.
     * If found in the repository, it is added to the cache.
     *
     * @param uuid uuid of the object being searched for
     * @return T which is an IdEntity Object
     */
    @Override
    @SuppressWarnings(UNCHECKED)
    public <T extends IdEntity> T getObjectByUuid(Class<T> entityClass, String uuid, @NotNull ContextParam param){
        try{
            // The cache entry is cast to ConfigEntity, not to entityClass. A cached IdEntity that
            // is not a ConfigEntity throws here and is reported as an incorrect query, returning
            // null.
            ConfigEntity entity = (ConfigEntity) this.getObjectByUuidInCache(entityClass, uuid, param);
            if (null != entity)
                return (T) entity;
            if (null == configurationEntityRepository){
                return null;
            }else{
                entity = configurationEntityRepository.getObjectByUuid((Class) entityClass, uuid, param);
                
                if (null == entity){
                    return null;
                }else{
                    logger.debug("adding entity to cache: " + entity.toString());
                    // The repository result is cached, so later lookups for the same UUID skip the
                    // database for the rest of this request.
                    this.addObjectToCache(entity);
                    return (T)entity;
                }
            }
        }catch(ClassCastException ex){
            logger.error("Incorrect UUID/Class Type query");
            return null;
        }
    }

    /** 
     * Forcibly get the object from the DB without looking into cache.
     */
    @SuppressWarnings(UNCHECKED)
    public <T extends ConfigEntity> T getObjectByUuidFromDb(Class<T> entityClass, String uuid, @NotNull ContextParam param){
        if (null != configurationEntityRepository) {
            return configurationEntityRepository.getObjectByUuid(entityClass, uuid, param);
        }
        return null;
    }

    /**
     * Looks for objects by entity name
     *
     * @param entityClass used for casting if instance is of type desired.
     * @param name              name of identity used to search
     * @return T which is an IdEntity Object
     */ 
    @SuppressWarnings(UNCHECKED)
    <T extends IdEntity> T getObjectByNameInCache(@NotNull Class<T> entityClass, @NotNull String name, @NotNull ContextParam param){
        T entity = null;
        String nameLowerCase = name.toLowerCase();
        // This scans every cached entity, making the cost linear in cache size. The first match in
        // HashMap iteration order wins, so when several cached objects share a name, which one is
        // returned is not defined.
        for (Iterator iterator = cachedObjectsByUuid.entrySet()
                .iterator();
                iterator.hasNext(); ) {
            Map.Entry<String, ConfigEntity> pair =
                    (Map.Entry<String, ConfigEntity>) iterator.next();
            entity = (T) pair.getValue();
            if (entityClass.isInstance(entity)) {
                try {
                    // The name is read reflectively because IdEntity exposes no name accessor
                    // here. Types without getName are skipped through NoSuchMethodException.
                    String entityName = (String)entity.getClass().getMethod("getName").invoke(entity);
                    // perform a case in-sensitive comparison on name
                    if(nameLowerCase.equals(null==entityName ? entityName : entityName.toLowerCase())){       
                        // Skip the object currently being validated unless it is to be included
                        if(!param.getIncludeCurrent() && entity.equals(objectBeingValidated)) { 
                            entity = null;
                            continue;
                        }
                        return entity;
                    }else{
                        entity = null;
                    }
                } catch (ClassCastException | IllegalAccessException | NoSuchMethodException ignored) {      
                    entity=null;
                    logger.debug("An exception occurred while accessing name : " +
                            ignored.getMessage());
                } catch (InvocationTargetException ex) {
                    // On InvocationTargetException, entity keeps the candidate value and the loop
                    // moves on, so that candidate is never returned.
                    logger.error("Ignoring exception:" + ex.getMessage());
                }
            }
        }
        return null;
    }
    
    /**
     * Gets object by name.
     * Will first look in cache, then into db.
     * If found in DB, it is added to cache.
     */
    @Override
    @SuppressWarnings(UNCHECKED)
    public <T extends IdEntity> T getObjectByName(Class<T> entityClass, String name,  @NotNull ContextParam param) {

        // define a repo param based on supplied context param
        RepositoryParam _param = new RepositoryParam<>().userName(param.getUserName()).numRefLevels(1);

        // The cache is checked first so that a name already changed in the batch wins over the
        // stored copy.
        T entity = getObjectByNameInCache(entityClass, name, param);
        if (null != entity)
            return entity;

        if (null != configurationEntityRepository) {
            entity = (T) configurationEntityRepository.getObjectByName((Class) entityClass, name, _param);
            if (null != entity) {
                this.addObjectToCache(entity);
                return entity;
            }
        }

        return null;
    }

    /**
     * Gets objects by name.
     * Will first look in cache, then into db.
     * If found in DB, the entities are added to cache.
     */
    @Override
    @SuppressWarnings(UNCHECKED)
    public <T extends IdEntity> Collection<T> getObjectsByName(Class<T> entityClass, String name, @NotNull ContextParam param) {

        // define a repo param based on supplied context param
        RepositoryParam _param = new RepositoryParam<>().userName(param.getUserName()).numRefLevels(1);

        Collection<T> entities = new ArrayList<>(1);

        // Get from DB, if any
        if (null != configurationEntityRepository) {
            // This assignment replaces the initial empty list with whatever the repository
            // returns. If the returned collection is immutable or null, the add below would fail.
            entities = configurationEntityRepository.getObjectsByName((Class) entityClass, name, _param);
        }

        // Get from cache, if any
        T e = getObjectByNameInCache(entityClass, name, param);
        if (null != e) {
            // Its possible that same object is found in cache as well as DB (Its current version in DB)
            // So we remove same object existing in DB and replace it with its new one in cache.
            // For objects without UUID, it is kept as is...
            if (!StringUtils.isEmpty(e.getUuid())) {
                entities = entities.stream()
                        .filter(t -> !e.getUuid().equals(t.getUuid())).collect(Collectors.toList());
            }
            entities.add(e);
        }

        // The cast lets addObjectToCache take entities typed as T. Each result is cached, but
        // existing UUID entries are kept, so a database copy never replaces a batch object.
        @SuppressWarnings(UNCHECKED)
        Collection<IdEntity> _entities = (Collection<IdEntity>)entities; 
        // Add objects to cache
        _entities.stream().forEach(t -> this.addObjectToCache(t));

        return entities;
    }

    /**
     * Adds object to cache, mapped by UUID. Additionally if our DB entity 
     * has a rootNodeId field initialized we map by Nodeid as well.
     *
     * @param entiti entity to add
     */
    public void addObjectToCache(@NotNull IdEntity entiti){
        IdEntity entity = entiti;
        String key = entity.getUuid();
        if(null == key){
            // if object does not have a UUID, give it a temp one
            key = TEMP_UUID +  Integer.toString(cachedObjectsByUuid.size());
            // Objects without a UUID are always added under a key built from the cache size, so
            // adding the same new object twice caches it twice. They are never indexed by root
            // node id.
            cachedObjectsByUuid.put(key, entity);
        }else{
            // Add this object to the cache if not already existing
            if(null == cachedObjectsByUuid.get(key)) {
                cachedObjectsByUuid.put(key, entity);
            }
            // Add this object to the nodeid cache if not already existing
            Long rootNodeId = entity.getRootNodeId();
            if((null != rootNodeId) && (null == cachedObjectsById.get(rootNodeId))) {
                logger.debug("addObjectToIDCache adding:" + entity + " key:" + key +
                        " rootNode:" + rootNodeId + " node:" + entity.getNodeId());
                cachedObjectsById.put(rootNodeId, entity);
            }
        }
    }
    
    @Override
    @SuppressWarnings(UNCHECKED)    
    public <T extends IdEntity> Collection<T> getAll(@NotNull Class<T> entityClass, @NotNull ContextParam param) {

        List<T> entities = null;
        
        if (null != configurationEntityRepository) {

            Collection<T> collection = configurationEntityRepository.getAll((Class) entityClass, param).getEntities();
            
            if (null != collection) {
                // For creates, batch objects of the requested type are listed ahead of the stored
                // ones. The check is on the object in progress, and entries from the queue and the
                // validated list are then filtered by class.
                if(action == ActionType.CREATE_CONTAINED || action == ActionType.CREATE) {
                    // Honour create contained request type
                    entities =  new ArrayList<>();
                    if ( objectBeingValidated != null && entityClass.isInstance(objectBeingValidated)) {
                       if (!objectsToBeValidated.isEmpty()) {
                           entities.addAll(ofClass(objectsToBeValidated.values(), entityClass));
                       }
                       if (!objectsValidated.isEmpty()) {
                           entities.addAll(ofClass(objectsValidated.values(), entityClass));
                       } 
                    }
                    entities.addAll(collection); 
                    return (Collection<T>) entities;
                }
                else if(action == ActionType.EDIT_CONTAINED || action == ActionType.EDIT || action == ActionType.IMPORT){
                    // Honour Update contained request type
                    Map<String, IdEntity> map = new LinkedHashMap<String, IdEntity>();
                    entities = new ArrayList<>(collection);
                    // For edits, each stored entity is swapped for its batch version, looked up by
                    // UUID, so the validator sees the pending state. Entities that are only in the
                    // batch are not added.
                    if (objectBeingValidated != null && entityClass.isInstance(objectBeingValidated)) {
                        T tmpEntity = null;
                        for (int index = 0; index < entities.size(); index++) {
                            tmpEntity = null;
                            if (!objectsToBeValidated.isEmpty()) {
                                tmpEntity = (T) objectsToBeValidated.get((entities.get(index)).getUuid());
                                // Check if exactly the same object is in the list of batch objects
                                if (tmpEntity != null) {
                                    entities.set(index, tmpEntity);
                                    continue;
                                }
                            }

                            if (!objectsValidated.isEmpty()) {
                                tmpEntity = (T) objectsValidated.get((entities.get(index)).getUuid());
                                // Check if exactly the same object is in the list of batch objects
                                if (tmpEntity != null) {
                                    entities.set(index, tmpEntity);
                                    continue;
                                }
                            }
                            // Check if exactly the same object as the currently being validated is in the list to be changed
                            if (objectBeingValidated != null) {
                                tmpEntity = entities.get(index);
                                // An object in progress without a UUID matches nothing here.
                                // Items already matched in the maps above skip this step.
                                if (objectBeingValidated.getUuid() != null && objectBeingValidated.getUuid().equalsIgnoreCase(tmpEntity.getUuid())) {
                                    entities.set(index, (T) objectBeingValidated);
                                }
                            }
                        }                         
                    }
                    return entities;
                }
                else if(!param.ignoreDelete()){
                    return collection;
                }
            }
            // returns null if no entities found for a list type.Processes elements from batch call ...
            else {
                // If the repository gives no collection, only batch objects are returned, and only
                // when the object in progress matches the requested type. Otherwise the result is
                // null.
                if (objectBeingValidated != null && entityClass.isInstance(objectBeingValidated)) {
                    entities = new ArrayList<>();
                    if (!objectsToBeValidated.isEmpty()) {
                        entities.addAll(ofClass(objectsToBeValidated.values(), entityClass));
                    }
                    if (!objectsValidated.isEmpty()) {
                        entities.addAll(ofClass(objectsValidated.values(), entityClass));
                    } 
                }
            }
        }
        return entities;
    }

    /**
     * Check to see if key in exclusion map
     *
     * @param key a String representing the key that we are searching in the exclusion map
     * @return true/false depending on whether key is in the exclusionMap
     */
    boolean isKeyInExclusionMap(@NotNull String key) {
        return exclusionMap.contains(key);
    }

    /**
     * Add key to exclusion map
     *
     * @param key a String representing the key to add to the exclusion map
     */
    public void addKeyToExclusionMap(@NotNull String key) {
        exclusionMap.add(key);
    }

    public Boolean getAsDraft() {
        return asDraft;
    }

    public void setAsDraft(Boolean asDraft) {
        this.asDraft = asDraft;
    }

    NGFWValidatorFactory getNGFWValidatorFactory() {
        return ngfwValidatorFactory;
    }

    public void setNGFWValidatorFactory(
            @NotNull NGFWValidatorFactory NGFWValidatorFactory) {
        this.ngfwValidatorFactory = NGFWValidatorFactory;
    }
    
    public IdEntity getParentObject() {
        // The parent is loaded lazily the first time it is asked for, using an empty user name.
        // setParentUuid clears the cached parent when the UUID changes.
        if (parentObject == null && parentUuid != null ) { // no cached parent, yet a parent uuid has been set
            RepositoryParam repositoryParam = new RepositoryParam<>().userName("").numRefLevels(1);
            parentObject = configurationEntityRepository.getObjectByUuid(ConfigEntity.class, parentUuid, repositoryParam);
        }
        return parentObject;
    }
    
    public String getParentUuid() {
        return parentUuid;
    }

    public void setParentUuid(String parentUuid) {
        // Blank input is stored as null, so callers can test only for null. For example, "  abc "
        // is stored as "abc".
        this.parentUuid = StringUtils.isBlank(parentUuid) ? null : parentUuid.trim(); // store it trimmed
        if (this.parentUuid == null) { // discard cached parent if current parent should not exist
            parentObject = null;
        } else if (parentObject != null && !this.parentUuid.equals(parentObject.getUuid())) {
            // discard cached parent if current parent does not correspond to cached parent
            parentObject = null;
        }
    }
    
    @Override
    public ContextParam getParam() {
        RepositoryParam<?> param = super.getParam();
        if (param instanceof ContextParam) {
            return (ContextParam) super.getParam();
        } else {
            // A plain RepositoryParam is wrapped into a ContextParam and stored, so every later
            // call returns the same ContextParam without copying again.
            setParam(param);
            return (ContextParam) super.getParam();
        }
    }
    
    @Override
    public void setParam(RepositoryParam param) {
        if (param instanceof ContextParam) {
            super.setParam(param);
        } else {
            ContextParam contextParam = new ContextParam();
            contextParam.copyParamsFrom(param);
            super.setParam(contextParam);
        }
    }

    /**
      * Gets all objects of the given type that depend on the given root node ids.
      *
      * @param entityClass type of the dependent entities
      * @param rootNodeIds root node ids that the dependent entities refer to
      * @param param forwarded to the repository
      * @return the dependent entities, or null if no repository is set
      */
    public <T extends IdEntity> Collection<T> getAllDependentObjectsOfType(@NotNull Class<T> entityClass,
                                            @NotEmpty Iterable<Long> rootNodeIds, @NotNull ContextParam param) {
        Collection<T> dependentEntities = null; 

        if(this.configurationEntityRepository != null) {
            return configurationEntityRepository.getAllDependingObjectsOfType((Class) entityClass,rootNodeIds,param);
        }else  {
            return dependentEntities;
        }
  
    }

    // The batch's objects that are of the asked class; a batch may hold objects of several classes.
    private static <T> List<T> ofClass(Collection<?> values, Class<T> entityClass) {
        return values.stream().filter(entityClass::isInstance).map(entityClass::cast).collect(Collectors.toList());
    }

    Map<String, IdEntity> getCachedObjectsByUuid() {
        return this.cachedObjectsByUuid;
    }

    Map<Long, Entity> getCachedObjectsById() {
        return this.cachedObjectsById;
    }
}
