package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.neo4j.graphdb.Relationship;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Interface for repositories that model IdEntities.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public interface EntityRepository {

    /**
     * NO_SKIP and NO_LIMIT use -1 to mean no bound; NO_SORT uses null to mean no ordering.
     */
    static final long DEFAULT_LOCK_TIMEOUT = 21000;
    static final long NO_SKIP = -1;
    static final long NO_LIMIT = -1;
    static final Collection<String> NO_SORT = null;

    /**
     * Copies only POJO properties from source entity to target object. This is the method
     * to be called to provide a DTO object and update POJO properties of target entity.
     * @param source The object to be copied from.
     * @param target The object to be copied to.
     */
    void copyToTarget(IdEntity source, IdEntity target);

    /**
     * Copies only IDs from source entity to target object. This is the method to be called
     * when target entity will be persisted in the graph database to make sure that it references
     * the objects already stored in the database.
     * @param source The object to be copied from.
     * @param target The object to be copied to.
     */
    void copyIdsToTarget(IdEntity source, IdEntity target);

    /**
     * Copies only IDs and reference objects properties from source entity to target object
     * Note: This is different from above copyToTarget() method which copies only POJO
     * @param source The object to be copied from.
     * @param target The object to be copied to.
     */
    void copyAllToTarget(IdEntity source, IdEntity target);

    /**
     * Copies all attributes from source entity to target object.
     * @param source The object to be copied from.
     * @param target The object to be copied to.
     */
    void copyAllAttributesToTarget(IdEntity source, IdEntity target);

    /**
     * Gets the entity of the given class with the given uuid.
     */
    <T extends IdEntity> T getObjectByUuid(Class<T> entityClass, String uuid, RepositoryParam repositoryParam);

    /**
     * Gets the entity of the given class with the given name.
     */
    <T extends IdEntity> T getObjectByName(Class<T> entityClass, String name, RepositoryParam repositoryParam);

    /**
     * Gets the entities of the given class whose property matches one of the given values.
     */
    <T extends IdEntity> Collection<T> getAllByPropertyValues(
            Class<T> entityClass, String propertyName, Object[] propertyValues, RepositoryParam repositoryParam);

    /**
     * This function directly persists the newObject IdEntity object in the database.
     * This method does not invoke ENTITY_MANAGER.merge(), hence it can be used to initialize
     * the graph database and persist an initial set of IdEntity objects.
     * Or to persist a non-NGFWNode IdEntity object .
     * @param entityClass The entity class of the object deriving from IdEntity
     * @param newObject The POJO object to be saved in the database.
     * @return The persisted object
     */
    <T extends IdEntity> T create(@NotNull Class<T> entityClass, @NotNull T newObject, @NotNull RepositoryParam<?> repositoryParam);

    /**
     * This function copies the entity into an entity instance attached with
     * the persistence session and then persists the updated IdEntity object
     * in the database.
     * This method invokes ENTITY_MANAGER.merge().
     * Do not update following objects with this API:
     * 1. Non-NGFWNode IdEntity object, like vbox objects.
     * 2. A POJO object of IdEntity new instance. Update works only for persisted object.
     * @param entityClass The entity class of the object deriving from IdEntity
     * @param existingObject The POJO object to be saved in the database.
     * @return The persisted object
     */
    <T extends IdEntity> T update(@NotNull Class<T> entityClass, @NotNull T existingObject, @NotNull RepositoryParam<?> repositoryParam);

    //Note that persist() uses execute() method and changes will not be propagated to
    //connected POJOs in memory.
    /**
     * This function persists the newObject IdEntity object and all the associated
     * entity objects in the database. It takes care of adding auto managed entity
     * object children too.
     * This method invokes ENTITY_MANAGER.merge().
     * For IdEntity objects, like vbox objects, call create() instead.
     * Use this method only when the argument object child objects will set to null
     * and will be populated from database, for example, during an update operation.
     * Otherwise, this will throw an exception.
     * @param entityClass The entity class of the object deriving from IdEntity
     * @param newObject The POJO object to be saved in the database.
     * @return The persisted object
     */
    <T extends IdEntity> T persist(@NotNull Class<T> entityClass, @NotNull T newObject, @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Deletes an instance of IdEntity along with all the corresponding auto manage
     * entity children from the database.
     * @param entityClass The entity class of the object deriving from IdEntity to delete
     * @param idToDelete The ID of the entity to be removed
     */
    <T extends IdEntity> void delete(@NotNull Class<T> entityClass, @NotNull String idToDelete,  @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Populates the IdEntity collection from the provided database IDs
     * and returns the Collection.
     * @param entityClass The IdEntity class
     * @param objIds The database IDs of the entities to be loaded
     * @return The list of IdEntities loaded from the database.
     */
    <T extends Entity> Collection<T> getObjsByIds(Class<T> entityClass, Iterable<Long> objIds, RepositoryParam repositoryParam);

    /**
     * Loads the entities with the provided database IDs together with their references.
     */
    <T extends IdEntity> List<T> getObjsAndRefsByIds(Class<T> entityClass, List<Long> objIds, RepositoryParam repositoryParam);

    /**
     * Populates the IdEntity collection from the provided database UUIDs
     * and returns the Collection.
     * @param entityClass The IdEntity class
     * @param uuids The uuids of the entities to be loaded
     * @return The list of IdEntities loaded from the database.
     */
    <T extends IdEntity> List<T> getObjsAndRefsByUuids(Class<T> entityClass, List<String> uuids, RepositoryParam repositoryParam);

    /**
     * Populates the IdEntity object from the provided database ID.
     * This is provided for loading other IdEntity objects referenced in THIS IdEntity object.
     * @param entityClass The IdEntity class
     * @param objId The database ID of the IdEntity to be loaded
     * @return The IdEntity object
     */
    <T extends Entity> T getObjById(Class<T> entityClass, Long objId, RepositoryParam repositoryParam);

    /**
     * Gets all objects of the given type.
     */
    <T extends Entity> Collection<T> getAllObjectsOfType(Class<T> entityClass, RepositoryParam repositoryParam);

    /** 
     * For now, this is okay to be used for VBox objects, or objects that are used to support FMC service, or objects do not 
     * referenced ngfw objects; i.e: user, device, resource, etc
     */
    <T extends IdEntity> EntityList<T> getAll(Class<T> entityClass, RepositoryParam repositoryParam);

    /** 
     * For now, this is okay to be used for VBox objects, or objects that are used to support FMC service, or objects do not 
     * referenced ngfw objects; i.e: user, device, resource, etc. This will copy all attributes of IdEntity for reading.
     */
    <T extends IdEntity> Collection<T> getAllObjects(Class<T> entityClass, RepositoryParam repositoryParam);

    /** 
     * Gets the entities of the given class with the given sorting, skip and limit.
     */
    <T extends IdEntity> EntityList<T> getAll(Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit, RepositoryParam repositoryParam);

    /**
     * For now, this is okay to be used for VBox objects, or objects that are used to support FMC service, or objects do not 
     * referenced ngfw objects; i.e: user, device, resource, etc
     */
    <T extends IdEntity> Collection<T> getAllObjects(Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit, RepositoryParam repositoryParam);

    /**
     * Gets the number of entities of the given class.
     */
    <T extends IdEntity> long getCount(Class<T> entityClass, RepositoryParam repositoryParam);

    //
    // APIs used for test as well as for navigation of objects for UI multi-selects 
    // while crossing the Cypher/Object barrier
    //

    /**
     * Gets all the incoming relationships to a certain node matching constraints defined by entityClass and connectedEntityUUID.
     * E.g. getAllIncomingRelationships(AccessRule.class, uuidOfAccessControlPolicy) returns all the relationship objects that have
     * type HAS_LINKED_AC_POLICY, relationship uuid >= SPEC_UUID_BASE and target node being uuidOfAccessControlPolicy
     *
     * @param entityClass The class of networkobject which must be a type of IdEntity
     * @param connectedEntityUUID UUID of the connected entity
     * @return Collection of relationships matching the given constraints.
     */
    <T extends IdEntity> Collection<Relationship> getAllIncomingRelationships(
        Class<T> entityClass, String connectedEntityUUID, RepositoryParam repositoryParam);

    /**
     * Gets all the incoming connected entities of a certain node matching constraints defined by entityClass and connectedEntityUUID.
     *
     * @param entityClass The class of networkobject which must be a type of IdEntity
     * @param connectedEntityUUID UUID of the connected entity
     * @return Map of the connected entities in the neo4j graph store matching the given constraints.
     */
    <T extends IdEntity> Map<String, T> getIncomingEntities(
        Class<T> entityClass, String connectedEntityUUID,  RepositoryParam repositoryParam);

    /**
     * Get all the objects dependent from the provided objIds
     * @param entityClass
     * @param objIds - Node references for whose dependency objects has to be collected
     * @param excludeObjectRelationship - Relationship between the excluded Object and the entity Id
     * @return Collection of objects dependent from the provided objIds But exluding those matching the relationship key
     */
    <T extends Entity> Collection<T> getAllDependentObjects(Class<T> entityClass, Iterable<Long> objIds, Long excludeObjectRelationship, RepositoryParam repositoryParam);

    /**
     * Get all the objects dependent from the provided objIds
     * @param entityClass
     * @param objIds - Graph Node reference for whose dependency objects has to be collected
     * @return Collection of objects dependent from the provided objIds
     */
    <T extends Entity> Collection<T> getAllDependentObjects(Class<T> entityClass, Iterable<Long> objIds, RepositoryParam repositoryParam);

    /**
     * Get all the objects of the given types depending on an entity
     * @param entityClass
     * @param objId - Entity Id for whose dependency objects has to be collected
     * @param objTypes - NGFW types of the objects whose dependent objects are to be collected
     * @return Collection of the objects of the provided objTypes depending on the entity
     */
    <T extends IdEntity> Collection<Map<String, Object>> getAllDependingObjectsOfType(Class<T> entityClass, String objId, List<String> objTypes, RepositoryParam repositoryParam);

    /**
     * Removes all the relationships from the provided object reference.
     * @param entityClass
     * @param objId - Node reference for which incomming relationships has to be removed.
     * @param repositoryParam 
     */
    <T extends Entity> void dropAllIncomingRelationships(Class<T> entityClass, Long objId, RepositoryParam repositoryParam);

    /**
     * Get all the outgoing relationships data (source, type and target) for one or more source objects.
     * @param entityClass
     * @param sourceObjIds - List of objects whose outgoing relationships needs to be fetched
     * @return Collection of relationships and target objects present in those relationship from one or more source objects
     */
    <T extends IdEntity> Collection<Map<String, Object>> getAllOutgoingRelationshipTargetsForSources(
            Class<T> entityClass, Iterable<Long> sourceObjIds, RepositoryParam repositoryParam);

    /**
     * Get all the incoming relationships data (source, type and target) for one or more target objects.
     * @param entityClass
     * @param targetObjIds - List of objects whose incoming relationships needs to be fetched
     * @return Collection of relationships and source objects present in those relationship to one or more target objects
     */
    <T extends IdEntity> Collection<Map<String, Object>> getAllIncomingRelationshipSourcesForTargets(
            Class<T> entityClass, Iterable<Long> targetObjIds, RepositoryParam repositoryParam);

    /**
     * Evicts all entities in the repository from the L1 cache.
     */
    void clearSession();

    <T extends Entity> T populateAny(T tempObj);
}
