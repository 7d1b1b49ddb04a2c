package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.Advice;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository contract for graph-stored entities. The bean is proxied by target class so that the
 * transaction, lock and event annotations declared here take effect on calls through the proxy.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public interface EntityRepository {
    /**
     * Lock wait in milliseconds used by the read-locked methods below. At 21000 it is shorter than
     * the 30000 used by ManagementEntityRepositoryImpl for its write locks.
     */
    long DEFAULT_LOCK_TIMEOUT = 21000L;
    /**
     * Sentinel for the skip argument of the paged getAll and getAllObjects methods, meaning no
     * rows are skipped.
     */
    long NO_SKIP = -1;
    /**
     * Sentinel for the limit argument of the paged methods, meaning the page has no upper size.
     */
    long NO_LIMIT = -1;
    /**
     * Null sort keys mean no ordering is requested, so callers must expect null here rather than
     * an empty collection.
     */
    Collection<String> NO_SORT = null;

    /**
     * Sets the properties of at top level, included nested properties except ID.
     * Does not set ID
     * @param newDBState Classes with Properties to be set
     * @param oldDBState Target classes whose properties has to be set
     */
    public void copyToTarget(IdEntity newDBState, IdEntity oldDBState);

    /**
     * Sets the id's of at top level, included nested properties.
     * Sets the ID
     * @param newDBState Classes with Properties to be set
     * @param oldDBState Target classes whose properties has to be set
     */
    public void copyIdsToTarget(IdEntity newDBState, IdEntity oldDBState);

    /**
     * Sets all the properties of at top level, included nested properties.
     * Sets the ID
     * @param newDBState Classes with Properties to be set
     * @param oldDBState Target classes whose properties has to be set
     */
    public void copyAllToTarget(IdEntity newDBState, IdEntity oldDBState);

    /**
     * Sets all the properties of at top level, included nested properties.
     * @param newDBState Classes with Properties to be set
     * @param oldDBState Target classes whose properties has to be set
     */
    public void copyAllAttributesToTarget(IdEntity newDBState, IdEntity oldDBState);

    /**
     * Get the data hydrated object by UUID
     * @param entityType
     * @param entityUuid
     * @param param
     * @return
     */
    <T extends IdEntity> T getObjectByUuid(Class<T> entityType, String entityUuid, RepositoryParam param);

    /**
     * Get the data hydrated deleted object by UUID
     * @param entityType
     * @param entityUuid
     * @param param
     * @return
     */
    <T extends ConfigEntity> T getDeletedObjectByUuid(Class<T> entityType, String entityUuid, RepositoryParam param);

    /**
     * Get the data hydrated object by Name
     * @param entityType
     * @param entityName
     * @param param
     * @return
     */
    <T extends IdEntity> T getObjectByName(Class<T> entityType, String entityName, RepositoryParam param);

    /**
     * Get collection of objects given its name
     * @param entityType {@link Class} of objects to fetch
     * @param entityName {@link String} The name value
     * @param param A {@link RepositoryParam}
     * @return Collection of objects of type T
     */
    <T extends IdEntity> Collection<T> getObjectsByName(Class<T> entityType, String entityName, RepositoryParam param);

    /**
     * Get all the data hydrated objects whose field value is in the provided array list
     * @param entityType
     * @param fieldName
     * @param values
     * @param param
     * @return
     */
    <T extends IdEntity> Collection<T> getAllByPropertyValues(Class<T> entityType,
            String fieldName, Object[] values, RepositoryParam param);

    /**
     * Creates New Node Entity object in the database of given vpmClass.
     * Uses the specified RepositoryParam
     * @param vpmClass
     * @param entity
     * @param repositoryParam
     * @return
     */
    <T extends IdEntity> T create(@NotNull Class<T> vpmClass, @NotNull T entity,
            @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Updates node entity in the database
     * @param vpmClass
     * @param entity
     * @param repositoryParam
     * @param <T>         Node Entity
     * @return returns the updated node entity
     */
    <T extends IdEntity> T update(@NotNull Class<T> vpmClass, @NotNull T entity,
            @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Persists all the nested Node Entity object in the database.
     * Uses the specified RepositoryParam.
     * @param modelClass class of entity model
     * @param newObject new object to persist
     * @param repositoryParam {@link RepositoryParam} For metadata info and security
     * @param <T>            Node Entity
     * @return returns the persisted node entity
     */
    <T extends IdEntity> T persist(@NotNull Class<T> modelClass, @NotNull T newObject,
            @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Deletes the specified Node entity from the database.
     * @param modelClass The {@link Class} of Node Entity
     * @param uuid   The UUID of the {@link Entity} to delete
     * @param repositoryParam   {@link RepositoryParam} containing metadata  info
     * @param <T>         The Live Object
     */
    <T extends IdEntity> void delete(@NotNull Class<T> modelClass, @NotNull String uuid,
            @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Gets collection of populated objects for the given collection of ids.
     * @param entityType    Live Object type
     * @param ids           used internally by search to search by id
     * @param repositoryParam {@link RepositoryParam}
     * @param <T>           Live Object
     * @return              collection of objects of type T
     */
    <T extends Entity> Collection<T> getObjsByIds(Class<T> entityType, Iterable<Long> ids,
            RepositoryParam repositoryParam);

    /**
     * Returns the list of fully populated Entities and reference objects identified by the given list of ids.
     *
     * @param entityType {@link Class} of objects to fetch
     * @param ids {@link List} of object ids
     * @param repositoryParam {@link RepositoryParam}
     * @return {@link List} of {@link com.cisco.ngfw.onbox.models.ReferenceObject}
     */
    <T extends IdEntity> List<T> getObjsAndRefsByIds(Class<T> entityType, List<Long> ids, RepositoryParam repositoryParam);

    /**
     * Returns the list of fully populated Entities and reference objects identified by the given list of uuids.
     *
     * @param entityType {@link Class} of objects to fetch
     * @param uuids {@link List} of object uuids
     * @param repositoryParam {@link RepositoryParam}
     * @return {@link List} of {@link com.cisco.ngfw.onbox.models.ReferenceObject}
     */
    <T extends IdEntity> List<T> getObjsAndRefsByUuids(Class<T> entityType, List<String> uuids, RepositoryParam repositoryParam);

    /**
     * Gets single object for id that was inputted
     * @param entityType    The {@link Class} of object to fetch
     * @param id                The id of object to fetch
     * @param repositoryParam {@link RepositoryParam}
     * @param <T>           The Live Object
     * @return              A populated T object
     */
    <T extends Entity> T getObjById(Class<T> entityType, Long id, RepositoryParam repositoryParam);

    /**
     * Gets all the populated Objects of the given generic type for which repositoryParam.
     * @param entityType    The {@link Class} of object to fetch
     * @param param    {@link RepositoryParam} For metadata info and security
     * @param <T>           The Live Object
     * @return              Collection of live objects of type T
     */
    <T extends Entity> Collection<T> getAllObjectsOfType(Class<T> entityType, RepositoryParam param);

    /**
     * Gets a page of populated Objects and the total count of Object of the given generic type for which repositoryParam.
     * @param <T>           The Live Object
     * @param entityType    The {@link Class} of object to fetch
     * @param repositoryParam    {@link RepositoryParam} For metadata info and security
     * @return              EntityList of live objects of type T
     */
    <T extends IdEntity> EntityList<T> getAll(Class<T> entityType, RepositoryParam repositoryParam);

    /**
     * Get all the hydrated objects without pagination
     * @param <T>
     * @param entityType
     * @param repositoryParam
     * @return
     */
    <T extends IdEntity> Collection<T> getAllObjects(Class<T> entityType, RepositoryParam repositoryParam);

    /** Get the specified page or the first page of all entities of type E EntityList: list of results, total results
     * @param <T>           The Live Object
     * @param entityType    The {@link Class} of object to fetch
     * @param sortBy        sort field in the paging
     * @param skip      number of entities to skip in the paging
     * @param limit         limit on the count of entity in the page
     * @param repositoryParam    {@link RepositoryParam} For metadata info and security
     * @return              EntityList of live objects of type T
     */
    <T extends IdEntity> EntityList<T> getAll(Class<T> entityType,
            Collection<String> sortBy, Long skip, Long limit, RepositoryParam repositoryParam);

    /**
     * Get all the hydrated objects for a given page
     * @param entityType    The {@link Class} of object to fetch
     * @param sortBy        sort field in the paging
     * @param skip      number of entities to skip in the paging
     * @param limit         limit on the count of entity in the page
     * @param repositoryParam    {@link RepositoryParam} For metadata info and security
     * @return              Collection of live objects of type T
     */
    <T extends IdEntity> Collection<T> getAllObjects(Class<T> entityType,
            Collection<String> sortBy, Long skip, Long limit, RepositoryParam repositoryParam);

    /**
     * Get count of a given type of entity
     * @param entityType
     * @param param
     * @param <T>
     * @return
     */
    <T extends IdEntity> long getCount(Class<T> entityType, RepositoryParam param);


    /**
     * Get all entities dependent on the entities of type T, identified by the input Iterable of ids.
     * @param entityType The entity type as class Object
     * @param ids     An Iterable collection of incoming object IDs
     * @param repositoryParam {@link RepositoryParam} containing meta data about the incoming objects.
     * @param <T> Classes that extend {@link Entity}
     * @return Collection of objects of type T
     */
    <T extends Entity> Collection<T> getAllDependentObjects(Class<T> entityType, Iterable<Long> ids,
            RepositoryParam repositoryParam);

    /**
     * Gets the entities that hold a relationship to the entity of the given type and uuid.
     */
    <T extends IdEntity> Collection<IdEntity> getAllIncomingRelationships(Class<T> entityClass, String uuid,
            RepositoryParam param);

    /**
     * Gets the entities that hold a relationship to the entity of the given type and uuid, grouped
     * by relationship type; null when nothing points at it.
     */
    <T extends IdEntity> Map<String, List<IdEntity>> getIncomingEntities(Class<T> entityClass, String uuid,
            RepositoryParam param);

    /**
     * Returns a collection of maps for all the objects having relationship with the
     * object with uuid.
     * The result map contains fields id, labels and type where
     * id : id of the other object that has relation with the queried uuid,
     * label : labels of the other object that has relation with the queried uuid,
     * type : type of the other object
     * @param entityType    The {@link Class} of object to fetch
     * @param uuid The UUID objects to fetch
     * @param targetEntityTypes the expected target entity types as string list
     * @param repositoryParam the RepositoryParam
     * @param <T> Classes which are {@link IdEntity}
     * @return Collection of results as map containing string, object pair
     */
    <T extends IdEntity> Collection<Map<String, Object>> getAllDependingObjectsOfType(Class<T> entityType, String uuid,
            List<String> targetEntityTypes, RepositoryParam repositoryParam);

    /**
     * Delete all incoming relationships to the input Entity.
     * @param <T> Classes that extend {@link Entity}
     * @param objectType The {@link Class} of object which should have incoming relationships deleted
     * @param nodeId The database ID of the node whose incoming relationships should be deleted
     * @param repositoryParam used to obtain session
     */
    <T extends Entity> void dropAllIncomingRelationships(Class<T> objectType, Long nodeId,
            RepositoryParam repositoryParam);

    /**
     * Returns target entities (and their labels) pointed to by outgoing relationships (<id>,<label>,<target id>,<target labels>)
     * of the entities of type T, identified by the input Iterable of vpmobject-ids
     * @param objectType the interested source entity type class object
     * @param ids the input to find all outgoing relationships from this source
     * @param repositoryParam {@link RepositoryParam} containing meta data about the incoming objects.
     * @param <T> the source entity type
     * @return a collection of tuples representing outgoing relationship information i.e. (<id>/<labels>/<target id>/<target labels>) set
     * as a map of fields
     */
    <T extends IdEntity> Collection<Map<String, Object>> getAllOutgoingRelationshipTargetsForSources(Class<T> objectType,
            Iterable<Long> ids, RepositoryParam repositoryParam);

    /**
     * Returns source entities (and their labels) pointed to by incoming relationships (<id>,<label>,<target id>,<target labels>)
     * of the entities of type T, identified by the input Iterable of vpmobject-ids
     * @param objectType the source entity type class object
     * @param ids the input to find all ingoing relationships from this source
     * @param repositoryParam {@link RepositoryParam} containing meta data about the incoming objects.
     * @param <T> the interested source entity type
     * @return a collection of tuples representing ingoing relationship information i.e. (<id>/<labels>/<target id>/<target labels>) set
     * as a map of fields
     */
    <T extends IdEntity> Collection<Map<String, Object>> getAllIncomingRelationshipSourcesForTargets(Class<T> objectType,
            Iterable<Long> ids, RepositoryParam repositoryParam);

    /**
     * Fetches the object and all other populatable fields,
     * can be used to fetch the object which are of Generic Type T
     * The object which is passed should have atleast its ID or UUID set
     * @param <T>
     * @param object
     * @return  T the updated object
     */
    <T extends Entity> T populateAny(T object);

    /**
     * Prints GRAPH Data in the form of JSON
     */
    void logTransactionData();

    /**
     * Returns a list of incoming relationship entities for a collection of given entity ids
     * @param entityType Entity type to be fetched
     * @param ids Id's of fetched entities
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends Entity> List<Entity> getAllIncomingEntities(Class<T> entityType, Iterable<Long> ids);

    /**
     * Returns a collection of hydrated map containing properties - label, uuid, value, no of
     * entries and total memory for all the entities for a given object and field name
     *
     * @param entityType Entity type to be fetched
     * @param fieldNames Name of the field whose info is wanted
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    <T extends Entity> Collection<Map<String, Object>> getAllFieldValues(Class<T> entityType,
            String... fieldNames);

    /**
     * Returns count of all incoming relationship traversal from the given {@link IdEntity} type
     * @param sourceEntityClz The class of the source entity
     * @param targetEntityClz The target entity class
     * @param repositoryParam Instance of {@link RepositoryParam}
     * @return long value, the count of incoming relationships for given parameters and type
     */
    <T extends IdEntity> long getIncomingRelationshipsCountFromSourceTypeToTargetType(Class<T> sourceEntityClz, Class<?> targetEntityClz,
            RepositoryParam repositoryParam);
}
