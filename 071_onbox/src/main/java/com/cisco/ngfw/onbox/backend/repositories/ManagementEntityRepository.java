package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.springframework.stereotype.Component;

/**
 * Interface for interacting with management entity repositories.
 */
@Component
public interface ManagementEntityRepository {

    /**
     * Retrieves an object of a certain type.
     *
     * @param <T> type of the object
     * @param entityClass the actual class of the type
     * @param uuid the object id
     * @param repositoryParam to pass user related params
     *
     * @return object of the received type
     */
    public <T extends ManagementEntity> T getObjectByUuid(@NotNull Class<T> entityClass, @NotNull String uuid,
            @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Lookup by name instead of uuid, with the same non-null arguments. What comes back when no
     * object has that name is up to the implementation.
     */
    public <T extends ManagementEntity> T getObjectByName(@NotNull Class<T> entityClass, @NotNull String name,
            @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Retrieves a list of object of a certain type.
     *
     * @param <T> type of the objects
     * @param entityClass the actual class of the type
     * @param sortBy sort based on the properties
     * @param skip number of objects to skip from top
     * @param limit max size of objects to return
     * @param repositoryParam to pass user related params
     *
     * @return list of objects of the received type
     */
    public <T extends ManagementEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, Collection<String> sortBy,
            Long skip, Long limit, @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Retrieves a list of objects of a certain type.
     *
     * @param <T> type of the objects
     * @param entityClass the actual class of the type
     * @param repositoryParam param that contains user name
     * @return list of objects by the received type
     */
    public default <T extends ManagementEntity> Collection<T> getAllObjects(@NotNull Class<T> entityClass,
            @NotNull RepositoryParam<?> repositoryParam) {
        // The default returns an empty list, so an implementation that does not override this
        // reports no objects instead of failing.
        return Collections.emptyList();
    }

    /**
     * Retrieves a list of objects of a certain type.
     *
     * @param <T> type of the objects
     * @param entityClass the actual class of the type
     * @param skip skip size for pagination.
     * @param limit limit size for pagination.
     * @param repositoryParam param that contains user name
     * @return list of objects by the received type
     */
    public default <T extends ManagementEntity> Collection<T> getAllObjects(@NotNull Class<T> entityClass,
            Collection<String> sortBy, Long skip, Long limit, @NotNull RepositoryParam<?> repositoryParam) {
        // Same default as above: unless this is overridden, sortBy, skip and limit are ignored and
        // the result is always empty.
        return Collections.emptyList();
    }

    /**
     * Returns a list of objects whose property matches at least one of the provided values.
     *
     * @param <T> type of the objects in the list
     * @param entityClass the actual class of the type
     * @param propertyName the property being matched
     * @param values values to match the property to
     * @param repositoryParam param that contains user name
     * @return list of objects of the received class
     */
    public <T extends ManagementEntity> Collection<T> getAllByPropertyValues(@NotNull Class<T> entityClass,
            @NotNull String propertyName, @NotNull Object[] values, @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Create an object of a certain type.
     *
     * @param <T> type of the object to create
     * @param entityClass the actual class of the type.
     * @param newObject object to instantiate
     * @param repositoryParam to pass user related params
     *
     * @return the created object
     */
    public <T extends ManagementEntity> T create(@NotNull Class<T> entityClass, @NotNull T newObject,
            @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Update an object of a certain type.
     *
     * @param <T> type of the object to update
     * @param entityClass the actual class of the type.
     * @param updatedObject object to update
     * @param repositoryParam to pass user related params
     *
     * @return the updated object
     */
    public <T extends ManagementEntity> T update(@NotNull Class<T> entityClass, @NotNull T updatedObject,
            @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Delete an object.
     *
     * @param <T> type of class to delete
     * @param entityClass the actual class of the type.
     * @param uuid object's id
     * @param repositoryParam to pass user related params
     *
     */
    public <T extends ManagementEntity> void delete(@NotNull Class<T> entityClass, @NotNull String uuid,
            @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Delete list of objects.
     *
     * @param <T> type of class to delete
     * @param entityClass the actual class of the type.
     * @param ids list of object uuid to delete
     * @param repositoryParam to pass user related params
     *
     */
    public <T extends ManagementEntity> void delete(@NotNull Class<T> entityClass, @NotNull Iterable<String> ids,
            @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Persist an object to the database.
     *
     * @param <T> type of the object to instantiate
     * @param newObject object to instantiate
     * @param repositoryParam to pass user related params
     * @return the object
     */
    public <T extends ManagementEntity> T persist(@NotNull Class<T> entityClass, @NotNull T newObject,
            @NotNull RepositoryParam<?> repositoryParam);


    /**
     * Retrieves objects and object references by IDs and ensures objects with the given IDs are successfully
     * retrieved.
     *
     * Pre-requisites: Ids is not null
     *
     * @param ids list of IDs of the objects to retrieve
     * @param <T> type of the objects
     *
     * @return list of objects retrieved by IDs
     */
    public <T extends ManagementEntity> List<T> getObjsAndRefsByIds(@NotNull Class<T> entityClass, List<Long> ids,
            @NotNull RepositoryParam<?> repositoryParam);
}
