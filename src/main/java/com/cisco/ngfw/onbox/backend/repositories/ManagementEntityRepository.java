package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.springframework.stereotype.Component;

/**
 * Repository for ManagementEntity types. The default getAllObjects methods return empty lists, so
 * an implementation that leaves them alone looks as if it holds no data.
 */
@Component
public interface ManagementEntityRepository {

    /**
     * Gets single object for the given UUID
     *
     * @param entityType The {@link Class} of object to fetch
     * @param entityUuid The UUID of objects to fetch
     * @return A live object
     */
    <T extends ManagementEntity> T getObjectByUuid(@NotNull Class<T> entityType, @NotNull String entityUuid,
            @NotNull RepositoryParam<?> repositoryParam);


    /**
     * Gets object properties by given name
     * @param entityType The {@link Class} of object to fetch
     * @param entityName {@link String} The name value
     * @param repositoryParam A {@link RepositoryParam}
     * @return The requested object with that name, or null
     */
    <T extends ManagementEntity> T getObjectByName(@NotNull Class<T> entityType, @NotNull String entityName,
            @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Gets collection of object properties by given name
     * @param entityType {@link Class} of objects to fetch
     * @param entityName {@link String} The name value
     * @param repositoryParam A {@link RepositoryParam}
     * @return Collection of objects of type T
     */
    <T extends ManagementEntity> Collection<T> getObjectsByName(@NotNull Class<T> entityType,
            @NotNull String entityName, @NotNull RepositoryParam<?> repositoryParam);


    /**
     * Gets all the Objects of the given type for which repositoryParam.
     * The default implementation returns an empty collection.
     * @param entityType {@link Class} of objects to fetch
     * @param repositoryParam A {@link RepositoryParam}
     * @return Collection of live objects of type T
     */
    default <T extends ManagementEntity> Collection<T> getAllObjects(@NotNull Class<T> entityType, @NotNull RepositoryParam<?> repositoryParam) {
        // Fixed empty result; this does not mean the repository was queried.
        return Collections.emptyList();
    }

    /**
     * Get the specified page or the first page of all specific entities of type T EntityList: list of results, total results
     * @param entityType {@link Class} of objects to fetch
     * @param sortKeys sort criteria collection
     * @param offset offset value for pagination
     * @param limit limit value for pagination
     * @param repositoryParam A {@link RepositoryParam}
     * @return EntityList of live objects of type T
     */
    <T extends ManagementEntity> EntityList<T> getAll(@NotNull Class<T> entityType,
            Collection<String> sortKeys, Long offset, Long limit, @NotNull RepositoryParam<?> repositoryParam);


    /**
     * Gets a page of the Objects of the given type for which repositoryParam.
     * The default implementation returns an empty collection.
     * @param entityType {@link Class} of objects to fetch
     * @param sortKeys sort collection
     * @param offset offset value for pagination
     * @param limit limit value for pagination
     * @param repositoryParam A {@link RepositoryParam}
     * @return Collection of live objects of type T
     */
    default <T extends ManagementEntity> Collection<T> getAllObjects(@NotNull Class<T> entityType, Collection<String> sortKeys,
            Long offset, Long limit, @NotNull RepositoryParam<?> repositoryParam) {
        // Fixed empty result; paging arguments are ignored here.
        return Collections.emptyList();
    }

    /**
     * Returns collection of live object of type T that has property value equal to anyone of the values of propertyValues.
     * @param entityType {@link Class} of objects to fetch
     * @param propertyName {@link String} The name of property whose value needs to checked
     * @param propertyValues The array of values the property has to match
     * @param repositoryParam A {@link RepositoryParam}
     * @param <T> {@link ManagementEntity}
     * @return Collection of objects of type T
     */
    <T extends ManagementEntity> Collection<T> getAllByPropertyValues(@NotNull Class<T> entityType,
            @NotNull String propertyName, @NotNull Object[] propertyValues, @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Creates entity object in the database of given entityType.
     * Uses the specified RepositoryParam
     * @param entityType {@link Class} of entity
     * @param newObject new object to create
     * @param repositoryParam A {@link RepositoryParam}
     * @param <T> {@link ManagementEntity}
     * @return returns the created entity.
     */
    <T extends ManagementEntity> T create(@NotNull Class<T> entityType, @NotNull T newObject,
            @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Updates the object of entityType to the given updatedObject
     * @param entityType  {@link Class} The Entity class
     * @param updatedObject  the updated object
     * @param repositoryParam {@link RepositoryParam}
     * @param <T> {@link ManagementEntity}
     * @return returns entity after update
     */
    <T extends ManagementEntity> T update(@NotNull Class<T> entityType, @NotNull T updatedObject,
            @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Delete database object identified by given UUID of specific entityType.
     *
     * @param entityType The {@link Class} of entity
     * @param uuid   The UUID of the entity to delete
     * @param repositoryParam {@link RepositoryParam}
     * @param <T> type of entity
     */
    <T extends ManagementEntity> void delete(@NotNull Class<T> entityType, @NotNull String uuid,
            @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Delete database objects identified by given UUIDs of specific entityType.
     *
     * @param entityType The {@link Class} of entity
     * @param uuidsToDelete   The collection of UUID of the entities to delete
     * @param repositoryParam {@link RepositoryParam}
     * @param <T> type of entity
     */
    <T extends ManagementEntity> void delete(@NotNull Class<T> entityType,
            @NotNull Iterable<String> uuidsToDelete, @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Returns the updated or persisted entity.
     *
     * @param entityType The {@link Class} of entity
     * @param newObject the object to persist
     * @param repositoryParam {@link RepositoryParam}
     * @param <T> {@link ManagementEntity}
     * @return persisted entity object
     */
    <T extends ManagementEntity> T persist(@NotNull Class<T> entityType, @NotNull T newObject,
            @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Get the requested entities by ID and their references
     *
     * @param entityType
     * @param ids
     * @param repositoryParam
     * @param <T>
     * @return
     */
    <T extends ManagementEntity> List<T> getObjsAndRefsByIds(@NotNull Class<T> entityType, List<Long> ids, @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Get count of a give type of entity
     * @param entityType
     * @param repositoryParam
     * @param <T>
     * @return
     */
    <T extends ManagementEntity> long getCount(Class<T>  entityType, RepositoryParam repositoryParam);

    /**
     * Returns a collection of maps with the values of the given fields for the entities of the given type.
     * @param entityType    The {@link Class} of object to fetch
     * @param fieldNames which summary information needed .
     * @param <T> Classes which are {@link ManagementEntity}
     * @return Collection of results as map containing string, object pair
     */
    <T extends ManagementEntity> Collection<Map<String, Object>> getAllFieldValues(Class<T> entityType,
            String... fieldNames);

}
