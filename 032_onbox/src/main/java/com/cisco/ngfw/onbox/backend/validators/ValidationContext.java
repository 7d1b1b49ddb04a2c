package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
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

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-batch validation state: a queue of objects still to check, objects already checked, the
 * current object, and a lookup cache that is consulted before the repository.
 */
public class ValidationContext extends BaseValidationContext{
    /**
     * Prefix for keys of objects without a UUID; a counter is appended, e.g. NEW_OBJ_0, NEW_OBJ_1.
     */
    static final String TEMP_UUID   = "NEW_OBJ_";
    private static final String UNCHECKED = "unchecked";

    private NGFWValidatorFactory ngfwValidatorFactory;
    private ConfigurationEntityRepository configurationEntityRepository;
    private ActionType action;
    private Boolean asDraft;
    private IdEntity parentObject;

    private static Logger logger = LoggerFactory.getLogger(ValidationContext.class);

    /**
     * Not filled in by this class; callers fill it through getObjectsInBatch.
     */
    private Map<String, IdEntity> objectsInBatch = new LinkedHashMap<>(4);

    /**
     * Objects still to be validated in the current batch
     */
    private Map<String, IdEntity> objectsToBeValidated = new LinkedHashMap<>(4);

    /**
     * Counter for keys of queued objects without a UUID
     */
    private int newObjectCounter = 0;

    /**
     * Objects validated so far in the current batch
     */
    private Map<String, IdEntity> objectsValidated = new LinkedHashMap<>(4);

    /**
     * Object currently being validated
     */
    private IdEntity objectBeingValidated;

    /**
     * Get the next object to be validated, and move current object to validated list
     * @return  Next object to be validated, null if empty (end)
     */
    IdEntity getNextObjectToBeValidated() {
        // The current object must be moved to the validated map before the next one is taken, so
        // later lookups and getAll can still see it.
        if (null != objectBeingValidated) {
            String key = objectBeingValidated.getUuid();
            if (null == key) {
                // The key counter is the validated map's size, so unnamed objects get NEW_OBJ_0,
                // NEW_OBJ_1 in order; these keys need not match the ones used in the other maps.
                key = TEMP_UUID + Integer.toString(objectsValidated.size());
            }
            objectsValidated.put(key, objectBeingValidated);
            objectBeingValidated = null;
        }

        // LinkedHashMap keeps insertion order, so objects are validated in the order they were
        // added.
        Iterator<Map.Entry<String, IdEntity>> it = objectsToBeValidated.entrySet().iterator();
        if (it.hasNext()) {
            Map.Entry<String, IdEntity> pair = it.next();

            objectBeingValidated = pair.getValue();

            objectsToBeValidated.remove(pair.getKey());
        }

        // Returns null once the queue is empty; the previous object has then already been moved to
        // the validated map.
        return objectBeingValidated;
    }

    /**
     * Mark current object as validated, to include in validation set for subsequent objects
     */
    void markCurrentObjectAsValidated() {
        if (null != objectBeingValidated) {
            String key = objectBeingValidated.getUuid();
            if (null == key) {
                key = TEMP_UUID + Integer.toString(objectsValidated.size());
            }
            objectsValidated.put(key, objectBeingValidated);
            objectBeingValidated = null;
        }
    }

    // Cache for current validation entities
    private HashMap<String, IdEntity> cachedObjectsByUuid = new HashMap<>();

    // Cache for current validation entities, keyed by root node id
    private HashMap<Long, Entity> cachedObjectsById = new HashMap<>();

    // Keys to be skipped during validation
    private HashSet<String> exclusionMap = new HashSet<>(4);


    /**
     * Constructor
     * @param _configurationEntityRepository
     */
    public ValidationContext(ConfigurationEntityRepository _configurationEntityRepository) {
        configurationEntityRepository = _configurationEntityRepository;
    }


    public void addObjectToBeValidated(IdEntity objectToBeValidated) {
        String key = objectToBeValidated.getUuid();

        if (null == key) {
            // The counter only grows, so each unnamed object in the queue gets its own key.
            key = TEMP_UUID + Integer.toString(newObjectCounter++);
        }

        objectsToBeValidated.put(key, objectToBeValidated);
        // Also cached, so name and UUID lookups find batch objects before they are validated.
        addObjectToCache(objectToBeValidated);
    }

    public Map<String, IdEntity> getObjectsInBatch() {
        return objectsInBatch;
    }

    Map<String, IdEntity> getObjectsToBeValidated() {
        return Collections.unmodifiableMap(objectsToBeValidated);
    }

    Map<String, IdEntity> getObjectsValidated() {
        return Collections.unmodifiableMap(objectsValidated);
    }

    /**
     * Get ConfigEntity object of given type with given UUID
     *
     * @param entityClass
     * @param uuid
     * @param param
     * @return ConfigEntity if found else null
     */
    <T extends IdEntity> T getObjectByUuidInBatch(Class<T> entityClass, @NotNull String uuid, @NotNull ContextParam param) {
        try {

            // Generic casts are unchecked, so a wrong type only fails later at the caller, not
            // here; the catch seldom fires.
            T entity = (T) objectsToBeValidated.get(uuid);

            if(null == entity) {
                entity = (T) objectsValidated.get(uuid);
            }

            return entity;

        } catch (ClassCastException ex) {
            logger.error("Incorrect UUID/Class Type query");
            return null;
        }
    }

    /**
     * Get IdEntity object of given type with given UUID
     *
     * @param entityClass
     * @param uuid
     * @return ConfigEntity if found else null
     */
    <T extends IdEntity> T getObjectByUuidInCache(Class<T> entityClass, @NotNull String uuid, @NotNull ContextParam param) {
        try {
            return (T) cachedObjectsByUuid.get(uuid);
        } catch (ClassCastException ex) {
            logger.error("Incorrect UUID/Class Type query");
            return null;
        }
    }

    public void setAction(ActionType action) {
        this.action = action;
    }

    public ActionType getAction() {
        return action;
    }

    @SuppressWarnings(UNCHECKED)
    @Override
    public <T extends IdEntity> T getObjectByUuid(Class<T> entityClass, String uuid, @NotNull ContextParam param) {
        try {
            ConfigEntity entity;

            // Look in the cache of current validation entities first
            entity = (ConfigEntity) getObjectByUuidInCache(entityClass, uuid, param);

            if (null != entity) {
                // A cache hit is returned even when the repository is null, so batch objects
                // resolve without a database.
                return (T)entity;
            } else if (null == configurationEntityRepository) {
                return null;
            }

            entity = configurationEntityRepository.getObjectByUuid(entityClass, uuid, param);

            if (null == entity) {
                return null;
            }

            logger.debug("adding entity to cache: " + entity.toString());

            // Keep it in the cache
            addObjectToCache(entity);

        return (T)entity;
        } catch (ClassCastException ex) {
            logger.error("Incorrect UUID/Class Type query");
            return null;
        }
    }

    /**
     * Get ConfigEntity object of given type with given UUID directly from the repository, bypassing the cache.
     */
    public <T extends ConfigEntity> T getObjectByUuidFromDb(Class<T> entityClass, String uuid, @NotNull ContextParam param) {
        if(null != configurationEntityRepository) {
            return (T) configurationEntityRepository.getObjectByUuid(entityClass, uuid, param);
        }
        return null;
    }

    /**
     * Get IdEntity object of given type with given Name
     *
     * @param entityClass
     * @param name
     * @return ConfigEntity if found else null
     */
    <T extends IdEntity> T getObjectByNameInCache(@NotNull Class<T> entityClass, @NotNull String name, @NotNull ContextParam param) {
        ConfigEntity entity;
        // Name matching ignores case; a null entity name never matches.
        String nameLowerCase = name.toLowerCase();

        Iterator it = cachedObjectsByUuid.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ConfigEntity> pair = (Map.Entry) it.next();
            entity = pair.getValue();

            // Object of right type AND name matches
            if (entityClass.isInstance(entity)) {

                try {
                    // Reflection lets any entity type with getName match; types without it are
                    // skipped and logged at debug level.
                    String entityName = (String) entity.getClass().getMethod("getName").invoke(entity);

                    // When includeCurrent is false, the object being validated is skipped so it
                    // does not clash with itself in duplicate-name checks.
                    if(nameLowerCase.equals(entityName==null ? entityName : entityName.toLowerCase()) && ( param.getIncludeCurrent() || !entity.equals(objectBeingValidated))) {
                        return (T)entity;
                    }
                } catch (ClassCastException | IllegalAccessException | NoSuchMethodException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("An exception occurred while accessing name : " + e.getMessage());
                    }
                }
                catch (InvocationTargetException e) {
                    logger.error("Ignoring exception:" + e.getMessage());
                }
            }
        }
        return null;
    }

    @SuppressWarnings(UNCHECKED)
    @Override
    public <T extends IdEntity> T getObjectByName(Class<T> entityClass, String name, @NotNull ContextParam param) {

        // Repository lookup loads one reference level for the given user.
        RepositoryParam repositoryParam = new RepositoryParam().userName(param.getUserName()).numRefLevels(1);

        T entity = getObjectByNameInCache(entityClass, name, param );

        if (null != entity) {
            return (T)entity;
        } else if (null != configurationEntityRepository) {
            entity = (T)configurationEntityRepository.getObjectByName(entityClass, name, repositoryParam);
            if (null != entity) {
                // Keep it in the cache
                addObjectToCache(entity);
                return (T)entity;
            }
        }
        return null;
    }

    /**
     * Keeps the entity in the validation cache
     *
     * @param entiti
     */
    public void addObjectToCache(@NotNull IdEntity entiti) {
        IdEntity entity = entiti;

        String key = entity.getUuid();

        if (null == key) {
            // Unnamed objects are cached under a size-based key and never go into the id cache.
            key = TEMP_UUID + Integer.toString(cachedObjectsByUuid.size());
            cachedObjectsByUuid.put(key, entity);
        } else {

            // If this is a new object that wasn't in the cache then add it
            if (null == (cachedObjectsByUuid.get(key))) {
                cachedObjectsByUuid.put(key, entity);
            }

            Long rootNodeId = entity.getRootNodeId();
            // The first entity for each root node id wins.
            if (null != rootNodeId && null == cachedObjectsById.get(rootNodeId)) {
                logger.debug("addObjectToIDCache adding:" + entity + " key:" + key + " rootNode:" + rootNodeId + " node:" + entity.getNodeId() );
                cachedObjectsById.put(rootNodeId, entity);
            }
        }
    }

    @SuppressWarnings(UNCHECKED)
    @Override
    public <T extends IdEntity> Collection<T> getAll(@NotNull Class<T> entityClass, @NotNull ContextParam param) {

        List<T> entities = null;

        if (null != configurationEntityRepository) {
            Collection<T> collection = configurationEntityRepository.getAll(entityClass, param).getEntities();

            if (null != collection) {

                // In case of CREATE, we need to add objects being or to be validated to the collection returned from database
                if (action == ActionType.CREATE_CONTAINED || action == ActionType.CREATE) {
                    entities = new ArrayList<T>();

                    if ((objectBeingValidated != null) && entityClass.isInstance(objectBeingValidated)) {
                        if (!objectsToBeValidated.isEmpty()) {
                            addObjectsOfType(entityClass, objectsToBeValidated.values(), entities);
                        }
                        if (!objectsValidated.isEmpty()) {
                            addObjectsOfType(entityClass, objectsValidated.values(), entities);
                        }
                    }

                    entities.addAll(collection);
                }
                // In case of EDIT or IMPORT, entities from the database are replaced by the batch versions with the same UUID.
                // Objects to be validated take precedence over objects already validated, which are older versions of the
                //     object received from REST.
                else if (action == ActionType.EDIT_CONTAINED || action == ActionType.EDIT || action == ActionType.IMPORT) {
                    Map<String, IdEntity> tempSet = new LinkedHashMap<>();

                    entities = new ArrayList<T>(collection);
					T tmpEntity = null;

                    // Iterate over all of the entities from the db query
					if ((objectBeingValidated != null) && entityClass.isInstance(objectBeingValidated)) {
						for (int i=0; i<entities.size();i++) {
                            // Find out if any of the objects currently being validated match the one from the db
							if (!(objectsToBeValidated.isEmpty()) && ((tmpEntity = (T) objectsToBeValidated.get(entities.get(i).getUuid()))) != null ) {
                                // we found a match among the objects to be edited.
                                // overwrite existing entity from db with that entity which will be used for validation.
								entities.set(i, tmpEntity);
							} else if (!(objectsValidated.isEmpty()) && ((tmpEntity = (T) objectsValidated.get(entities.get(i).getUuid()))) != null ) {
                                // if we found a match among the objects that have already been edited in the batch
                                // then use this one instead of the one from the db
                                entities.set(i, tmpEntity);
							} else if (objectBeingValidated != null) {
                                // if we found a match with the object being validated then use this one too.
                                tmpEntity = (T) entities.get(i);
								// A current object without a UUID matches nothing; UUIDs are compared
								// ignoring case.
								if(objectBeingValidated.getUuid() != null && objectBeingValidated.getUuid().equalsIgnoreCase(tmpEntity.getUuid())){
									entities.set(i, (T)objectBeingValidated);
								}
							}
                        }
					}
                } else {
                    // For other actions the database result is returned only when ignoreDelete is
                    // false; otherwise entities stays null.
                    if (!param.ignoreDelete()) {
                        return collection;
                    }
                }
            } else {    // in case collection returned from database is null, simply populate collection with objects being validated

                // With no database result, only batch objects are returned, and null if the
                // current object is of another type.
                if ((objectBeingValidated != null) && entityClass.isInstance(objectBeingValidated)) {
                    entities = new ArrayList<T>();

                    if (!objectsToBeValidated.isEmpty()) {
                        entities.addAll((Collection<? extends T>) objectsToBeValidated.values());
                    }
                    if (!objectsValidated.isEmpty()) {
                        entities.addAll((Collection<? extends T>) objectsValidated.values());
                    }
                }
            }
        }

        // Null when the repository is missing; callers must handle null as well as an empty
        // collection.
        return entities;
    }

    private static <T extends IdEntity> void addObjectsOfType(Class<T> entityClass, Collection<IdEntity> source, List<T> target) {
        for (IdEntity entity : source) {
            if (entityClass.isInstance(entity)) {
                target.add(entityClass.cast(entity));
            }
        }
    }

    boolean isKeyInExclusionMap(@NotNull String key) {
        return exclusionMap.contains(key);
    }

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

    public void setNGFWValidatorFactory(@NotNull NGFWValidatorFactory NGFWValidatorFactory) {
        this.ngfwValidatorFactory = NGFWValidatorFactory;
    }


    public IdEntity getParentObject() {
        return parentObject;
    }

    public void setParentObject(IdEntity parentObject) {
        this.parentObject = parentObject;
    }

    public <T extends IdEntity> Collection<T> getAllDependentObjectsOfType(@NotNull Class<T> entityClass, @NotEmpty Iterable<Long> rootNodeIds, @NotNull ContextParam param) {
        Collection<T> dependentEntities = null;

        if (configurationEntityRepository != null) {
            // Returns null when no repository is set.
            return configurationEntityRepository.getAllDependingObjectsOfType(entityClass, rootNodeIds, param);
        }

        return dependentEntities;
    }

    public <T extends NestedEntity> Collection<T> getAllDependingNestedObjectsOfType(@NotNull Class<T> entityClass, @NotEmpty Iterable<Long> rootNodeIds, @NotNull RepositoryParam param) {
        if (configurationEntityRepository != null) {
            return configurationEntityRepository.getAllDependingNestedObjectsOfType(entityClass, rootNodeIds, param);
        }

        return null;
    }


    Map<String, IdEntity> getCachedObjectsByUuid() {
        return cachedObjectsByUuid;
    }

    Map<Long, Entity> getCachedObjectsById() {
        return cachedObjectsById;
    }
}
