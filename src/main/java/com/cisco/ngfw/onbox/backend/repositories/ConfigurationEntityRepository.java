package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.Advice;
import com.cisco.ngfw.onbox.backend.repositories.annotations.AdvisedEntity;
import com.cisco.ngfw.onbox.backend.repositories.annotations.AdvisedType;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.relations.Predecessor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for versioned ConfigEntity graph objects; reads take the read lock and writes the
 * write lock, with a 30 second timeout, which is far shorter than the deployment repository's.
 */
public interface ConfigurationEntityRepository
{
    /**
     * Sentinel passed as skip to mean no records are skipped.
     */
    long NO_SKIP = -1;

    /**
     * Sentinel passed as limit to mean the result is not capped.
     */
    long NO_LIMIT = -1;

    // 30 seconds
    long DEFAULT_LOCK_TIMEOUT = 30000L;

    Collection<String> NO_SORT = EntityRepository.NO_SORT;

    /**
     * Padded with spaces so query fragments can be joined straight into a Cypher string.
     */
    String AND = " AND ";

    String OR = " OR ";

    String COMMA = " , ";

    /**
     * READ_SINGLE advice makes the listener's read hooks see this call, with a null result
     * skipping the after-hook.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ_SINGLE)
    <T extends ConfigEntity> T getObjectByUuid(@NotNull Class<T> entityClass, @NotNull String uuid, @NotNull RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ_SINGLE)
    <T extends ConfigEntity> T getDeletedObjectByUuid(@NotNull Class<T> entityClass, @NotNull String uuid, @NotNull RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ_SINGLE)
    <T extends ConfigEntity> T getObjectByName(@NotNull Class<T> entityClass, @NotNull String name, @NotNull RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ_SINGLE)
    <T extends ConfigEntity> Collection<T> getObjectsByName(@NotNull Class<T> entityClass, @NotNull String name, @NotNull RepositoryParam param);

    /**
     * The id list must not be empty, because an empty id list gives the query nothing to match.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends ConfigEntity> Collection<T> getAllDependingObjectsOfType(@NotNull Class<T> entityClass,
            @NotEmpty Iterable<Long> ids, @NotNull RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends ConfigEntity> Collection<T> getAllDeployedObjectsOfType(@NotNull Class<T> entityClass,
            @NotNull RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ_SINGLE)
    <T extends ConfigEntity> T getDeployedObjectByUuid(@NotNull Class<T> entityClass, String uuid, RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ_SINGLE)
    <T extends ConfigEntity> T getDeployingObjectByUuid(Class<T> entityClass, String uuid, RepositoryParam param);

    /*
     * Find all objects of a given type
     *
     * @param entityClass Class of objects to find
     * @param <T> Type of the objects to find
     * @return All objects of the given type
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends ConfigEntity> Collection<T> getAllObjectsOfType(@NotNull Class<T> entityClass, @NotNull RepositoryParam param);

    <T extends ConfigEntity> List<T> getAllDeletedObjects(Class<T> entityClass, RepositoryParam param);

    /**
     * Get all objects of the given class where the value for the given fieldName is within the given values.
     *
     * Intended use : To get objects of a given class, or any of its subclasses by passing the
     * labels of the given class as the values parameter
     *
     * @param entityClass The class of the objects to return
     * @param fieldName used to determine what property to match on
     * @param values the set of values to match to the fieldName
     * @param param the repository params whether to return depending objects along with the object
     * @param <T> the type of the objects
     * @return All objects of the given type with their uuid, objectState
     */
    <T extends ConfigEntity> Collection<Map<String, Object>> getAllDependingObjectsOfType(@NotNull Class<T> entityClass,
                                                                                          @NotEmpty String fieldName,
                                                                                          @NotEmpty List<String> values,
                                                                                          @NotNull RepositoryParam param);

    /*
     * Create ConfigEntity
     *
     * @param entityClass Type of the object
     * @param obj The object to create
     * @param <T> Type of the object to create
     * @return The newly created object
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.CREATE)
    <T extends ConfigEntity> T create(@NotNull Class<T> entityClass, @NotNull T obj, @NotNull RepositoryParam param);

    /*
     * Create the given collection of ConfigEntities
     *
     * @param entityType Type of the object in the collection
     * @param objs The collection of objects to create
     * @param <T> Type of the objects in the collection
     * @return The newly created objects
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.CREATE)
    <T extends ConfigEntity> Collection<T> create(@NotNull Class<T> entityType,
                                                  @NotNull @AdvisedEntity(isCollection = true) Collection<T> objs,
                                                  @NotNull RepositoryParam param);

    /*
     * Update ConfigEntity
     *
     * @param obj The modified object
     * @param <T> Type of the object to modify
     * @return The updated object
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.EDIT)
    <T extends ConfigEntity> T update(@NotNull Class<T> entityClass, @NotNull T obj, @NotNull RepositoryParam param);

    /*
     * Persist object to database
     *
     * @param obj The object to persist
     * @param param The repository parameters specifying whether to traverse this object in persisting its nested objects
     * @return The persisted object
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <T extends ConfigEntity> T persist(@NotNull Class<T> entityClass, @NotNull T obj, @NotNull RepositoryParam param);

    /*
     * Delete objects referencing the object with the given uuid, and then delete the object
     *
     * @param entityClass The type of the object to be removed
     * @param uuid UUID of the object to delete
     * @param <T> Type of the object to remove
     * @return the deleted object.
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.DEL, redirect = true,
            redirectionParams = {Class.class, ConfigEntity.class, RepositoryParam.class})
    <T extends ConfigEntity> T delete(@NotNull Class<T> entityClass,
                                      @NotNull @AdvisedEntity(isUuid = true, resolveToObject = true) String uuid, @NotNull RepositoryParam param);

    /**
     * Unlike the uuid overload, the entity is passed in directly, so no redirect is needed before
     * the delete hooks run.
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.DEL)
    <T extends ConfigEntity> T delete(@NotNull Class<T> entityClass, @NotNull T obj, @NotNull RepositoryParam param);

    /**
     * The wildcard RepositoryParam lets this getAll be told apart from the paginated overload
     * below.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ_ALL)
    <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> type, @NotNull RepositoryParam<?> param);

    /*
     * Retrieves entities paginated and sorted by the given fields
     *
     * @param entityType Type of the objects to retrieve
     * @param sortFields the set of fields to sort by
     * @param skip number of records to skip in the reading process
     * @param limit maximum number of records to read
     * @param param the repository param indicating query options
     * @param <T> Type of the object to retrieve
     * @return the entities found
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ_ALL)
    <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> entityType, Collection<String> sortFields,
                                                  Long skip, Long limit, @NotNull RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends ConfigEntity> Collection<ConfigEntity> getAllIncomingRelationships(@NotNull Class<T> entityClass,
                                                                                  @NotEmpty String target, @NotNull RepositoryParam param);

    /**
     * Holds no read lock, unlike most reads here, so it relies on the caller's locking.
     */
    @Transactional(readOnly = true)
    @Advice(action = DbEventParams.DbEventType.READ)
    List<IncomingEntityMetadata> getAllIncomingRelationships(Long sourceId, RepositoryParam param);

    /**
     * Also runs without the read lock; the advice still fires the read hooks.
     */
    @Transactional(readOnly = true)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends ConfigEntity> Collection<T> getObjsByIds(@NotNull Class<T> entityType, Iterable<Long> ids, @NotNull RepositoryParam param);

    /*
     * Retrieves a batch of entities using their ids and any of their reference in a collection fetch.
     *
     * @param entityType Type of the objects to retrieve
     * @param ids the ids to retrieve
     * @param param the repository params
     * @param <T> Type of the object to retrieve
     * @return the list of entities found
     */
    @Transactional(readOnly = true)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends ConfigEntity> List<T> getObjsAndRefsByIds(@NotNull Class<T> entityType,
                                                         List<Long> ids, @NotNull RepositoryParam<?> param);

    /**
     * Read by uuid with references fetched in one batch; holds no read lock.
     */
    @Transactional(readOnly = true)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends ConfigEntity> List<T> getObjsAndRefsByUuids(Class<T> entityType, List<String> uuids, RepositoryParam<?> param);

    /**
     * Names of the objects of the type with the given uuids that are in the given state, by uuid.
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity> Map<String, String> getObjsNamesByUuidsAndState(Class<T> entityType, List<String> uuids,
                                                                             ObjectState state, RepositoryParam<?> param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends ConfigEntity> Collection<T> getObjsByRootIds(@NotNull Class<T> entityType,
                                                            Iterable<Long> rootIds, @NotNull RepositoryParam param);

    @Transactional(readOnly = true)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends ConfigEntity> T getObjById(@NotNull Class<T> entityClass, Long id, @NotNull RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends ConfigEntity> T getLatestObjectById(@NotNull Class<T> type, Long id, @NotNull RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends ConfigEntity> Collection<T> getObjsByState(@NotNull Class<T> type, ObjectState objectState,
                                                          @NotNull RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <T extends ConfigEntity> long getCountByState(@NotNull Class<T> type, ObjectState objectState, @NotNull RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <T extends ConfigEntity> long getCountByStateExcludingObjects(@NotNull Class<T> type, ObjectState objectState, @NotNull Set<Class<? extends ConfigEntity>> excludedTypes,
                                                                  RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <T extends ConfigEntity> long getCountByStateIncludingObjects(Class<T> type, ObjectState state,
                                                                  Set<Class<? extends ConfigEntity>> includedTypes, RepositoryParam param);

    /**
     * Returns the predecessor links pointing at the given id, which tie an object to its earlier
     * versions.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <T extends ConfigEntity> Collection<Predecessor> getIncomingPredecessors(Class<T> type, long id,
                                                                             RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <T extends ConfigEntity> Collection<Long> getOutgoingRelationshipsTargetsForSource(Class<T> type, long uid,
                                                                                       RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    Iterable<Map<String, Object>> getOutgoingRelationshipsTargetsForSources(Iterable<Long> uids,
                                                                            Class<? extends ConfigEntity>[] targetTypes);

    /**
     * Get all outgoing {@link com.cisco.ngfw.onbox.models.BaseEntity} objects from
     * the {@link com.cisco.ngfw.onbox.models.ConfigEntity} with given IDs.
     *
     * @param sourceIds - {@link com.cisco.ngfw.onbox.models.ConfigEntity} IDs
     * @param includedTypes {@link java.util.Collection} of {@link com.cisco.ngfw.onbox.models.ConfigEntity} types to include
     * @param excludedTypes {@link java.util.Collection} of {@link com.cisco.ngfw.onbox.models.ConfigEntity} types to exclude
     *
     * @return Iterable<{@link java.util.Map}<{@link java.lang.String}, {@link java.lang.Object}>> Class type, ID, UUID, State, and Descendant/Predecessor exists
     * for all the {@link com.cisco.ngfw.onbox.models.ConfigEntity} within the {@link java.util.List} of the {@link java.util.Map} with the corresponding ID
     */
    Iterable<Map<String, Object>> getAllOutgoingRelationshipsTargetsOfTypesForSource(Iterable<Long> sourceIds,
                                                                                     Collection<Class<? extends ConfigEntity>> includedTypes,
                                                                                     Collection<Class<? extends ConfigEntity>> excludedTypes);

    /**
     * Get the UUIDs of all outgoing {@link com.cisco.ngfw.onbox.models.BaseEntity} objects from
     * the {@link com.cisco.ngfw.onbox.models.ConfigEntity} with given IDs.
     *
     * @param sourceIds - {@link com.cisco.ngfw.onbox.models.ConfigEntity} IDs
     * @param includedTypes {@link java.util.Collection} of {@link com.cisco.ngfw.onbox.models.ConfigEntity} types to include
     * @param excludedTypes {@link java.util.Collection} of {@link com.cisco.ngfw.onbox.models.ConfigEntity} types to exclude
     *
     * @return the UUIDs of the outgoing entities
     */
    Iterable<String> getAllOutgoingEntityUuids(Iterable<Long> sourceIds,
                                               Collection<Class<? extends ConfigEntity>> includedTypes,
                                               Collection<Class<? extends ConfigEntity>> excludedTypes);
    /**
     * Get a collection of outgoing relationships targets for a given collection of sources.
     *
     * This method only fetches relationships (and the graph ID of the target) except the predecessor relationships.
     * This retrieves all relationships between the sources and their targets without filtering by the target's labels.
     *
     * The target IDs for every source can be filtered in a java stream
     * depending on the used logic. This logic always requires the following:
     * 1) entityType ({@link Class <T>} extends {@link ConfigEntity} to use its labels.
     * 2) sourceIds: the ids of the sources of relationships
     *
     * The id of each source and the relationship type connected that connects it to the target are returned
     * in the result collection.
     *
     * All predecessor relationships are ignored.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <T extends ConfigEntity> Collection<Map<String, Object>> getAllOutgoingRelationshipsTargetsForSources(Class<T> entityType,
                                                                                                           Iterable<Long> sourceIds,
                                                                                                           RepositoryParam param);



    /**
     * Predecessor relationships are left out, as in the documented incoming-sources query below.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <T extends ConfigEntity> Collection<Map<String, Object>> getIncomingRelationshipsSourcesForTargets(@NotNull Class<T> type,
                                                                                                          Iterable<Long> targetIds,
                                                                                                          @NotNull RepositoryParam param);

    /***
     * Get a collection of incoming relationships sources for a given collection of targets.
     *
     * This method only fetches relationships (and the graph ID of the source) except the predecessor relationships.
     * This retrieves all relationships between the targets and their source without filtering by the target's labels.
     *
     * The sources' IDs for every target can be filtered in a java stream
     * depending on the used logic. This logic always requires the following:
     *
     * 1) sourceType ({@link Class< T >} extends {@link ConfigEntity}
     * 2) targetIds: the ids of the targets of relationships
     *
     * The id of each target and the relationship type connected that connects it to the source are returned
     * in the result collection.
     *
     * All predecessor relationships are ignored.
     *
     * @param sourceType type of source
     * @param targetIds ids of targets
     * @return results of incoming sources ids
     *
     */
    <T extends ConfigEntity> Collection<Map<String, Object>> getAllIncomingRelationshipsSourcesForTargets(Class<T> sourceType,
                                                                                           Iterable<Long> targetIds,
                                                                                           RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <T extends ConfigEntity> Collection<Long> getIncomingRelationshipsSourcesForTarget(Class<T> targetType, long sourceId,
                                                                                         RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends ConfigEntity> Collection<T> getObjects(Class<T> type, Iterable<Long> ids, RepositoryParam param);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends ConfigEntity> Collection<ConfigEntity> getIncomingConfigEntities(Class<T> type,
                                                                                Iterable<Long> ids,
                                                                                @AdvisedType(isCollection = true)
                                                                                List<Class<? extends ConfigEntity>> incomingTypes,
                                                                                RepositoryParam param);
    @Advice(action = DbEventParams.DbEventType.READ)
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <T extends ConfigEntity> Collection<String> getAllIncomingConfigEntityUuids(Class<T> type,
                                                                                Iterable<Long> ids,
                                                                                RepositoryParam param);

    /**
     * Finds entities that have any of the given labels.
     *
     * @param labels labels of entities to find
     * @return entities that have at least one of the given labels
     */
    <T extends Entity> List<T> findAnyWithLabels(Collection<Class<?>> labels);

    /**
     * Updates entities that reference oldEntity to reference newEntity instead.
     */
    <T extends ConfigEntity> void redirectIncomingRelationships(Class<T> entityClass,
                                                                T oldEntity,
                                                                T newEntity,
                                                                RepositoryParam param);

    /**
     * Checks whether this entity is used by any of the provided type
     *
     * @param id uid of entity to check
     * @param usingTypes types that can use this entity
     * @param <T> type of entity
     * @return true if any other entity uses this entity and false otherwise
     */
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(readOnly = true)
    <T extends ConfigEntity> boolean isUsedByAnyOf(Class<T> type, Long id, Set<String> usingTypes);

    /**
     * Clears the cached session state so later reads load fresh from the database.
     */
    void clearSession();

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends ConfigEntity> Collection<Map<String, Object>> getAllFieldValues(Class<T> type, String... fieldNames);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends ConfigEntity> Collection<String> getAllObjectUuidsByState(Class<T> type, ObjectState objectState);

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    @NotNull
    <T extends ConfigEntity> Collection<String> getUuidsMatchedByStateKeyValue(Class<T> type,
                                                                               ObjectState objectState,
                                                                               String key, String value);
}
