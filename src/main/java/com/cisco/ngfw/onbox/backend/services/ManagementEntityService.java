package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.springframework.transaction.annotation.Transactional;

/**
 * Service contract for management entities. Reads are transactional; create and update are
 * validated before they run; delete also holds the write lock, by default for at most
 * DEFAULT_LOCK_TIMEOUT.
 */
public interface ManagementEntityService {

    /**
     * The default timeout for a lock.
     *
     * Use the {@link WriteLock} annotation to specify a custom timeout.
     */
    static final long DEFAULT_LOCK_TIMEOUT = 10000L; // 10s

    /**
     * Load a ManagementEntity object from repository by uuid
     *
     * @param entityClass The class of the ManagementEntity object
     * @param uuid The uuid of the ManagementEntity object
     * @throws NGFWApplicationException if a repository error occurs
     * @return the loaded ManagementEntity object from repository
     */
    @Transactional
    <T extends ManagementEntity> T getObjectByUuid(@NotNull Class<T> entityClass,
                                                   @NotNull String uuid,
                                                   @NotNull ServiceParam param) throws NGFWApplicationException;

    /**
     * Load a ManagementEntity object from repository by name
     *
     * @param entityClass The class of the ManagementEntity object
     * @param name The name of the ManagementEntity object
     * @throws NGFWApplicationException if a repository error occurs
     * @return the loaded ManagementEntity object from repository
     */
    @Transactional
    <T extends ManagementEntity> T getObjectByName(@NotNull Class<T> entityClass,
                                                   @NotNull String name,
                                                   @NotNull ServiceParam param) throws NGFWApplicationException;

    /**
     * Load all ManagementEntity objects from repository
     *
     * @param entityClass The class of the ManagementEntity object
     * @throws NGFWApplicationException if a repository error occurs
     * @return a list of ManagementEntity objects
     */
    @Transactional
    <T extends ManagementEntity> EntityList<T> getAll(@NotNull Class<T> entityClass,
                                                      @NotNull ServiceParam param) throws NGFWApplicationException;

    /**
     * Load all ManagementEntity objects according to the provided parameters
     * Can be used to only retrieve a subset of all ManagementEntity objects (e.g. for pagination)
     *
     * @param entityClass The class of the ManagementEntity object
     * @param skip the number of entries to be skipped
     * @param limit the maximum number of entries wanted
     * @param sortBy the fields to sort by; skip, limit, sortBy should be all-null if no paging is desired
     * @throws NGFWApplicationException if a repository error occurs
     * @return a list of ManagementEntity objects
     */
    @Transactional
    <T extends ManagementEntity> EntityList<T> getAll(@NotNull Class<T> entityClass,
                                                      Collection<String> sortBy,
                                                      Long skip,
                                                      Long limit,
                                                      @NotNull ServiceParam param) throws NGFWApplicationException;

    /**
     * Creates an instance of {@link ManagementEntity}.
     *
     * @param entityClass The class of the ManagementEntity object.
     * @param newObject the json payload of the new object.
     * @param serviceParam the service parameters.
     * @return the json representation of the new object.
     * @throws NGFWApplicationException if a repository or validation error occurs.
     */
    @AutoValidating
    <T extends ManagementEntity> T create(@NotNull Class<T> entityClass,
                                          @NotNull T newObject,
                                          @NotNull ServiceParam serviceParam) throws NGFWApplicationException;

    /**
     * Update a {@link ManagementEntity} with a corresponding json payload
     *
     * @param entityClass The class of the ManagementEntity object
     * @param newObject the new json payload
     * @param serviceParam the service parameters
     * @return the updated json payload
     * @throws NGFWApplicationException if a repository error occurs
     */
    @AutoValidating
    <T extends ManagementEntity> T update(@NotNull Class<T> entityClass,
                                          @NotNull T newObject,
                                          @NotNull ServiceParam serviceParam) throws NGFWApplicationException;

    /**
     * Delete a {@link ManagementEntity}.
     *
     * @param entityClass the entity class to be deleted
     * @param uuid the uuid of the entity to be deleted
     * @param serviceParam the service parameter.
     * @throws NGFWApplicationException if a repository error occurs
     */
    @Transactional
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <T extends ManagementEntity> void delete(@NotNull Class<T> entityClass,
                                             @NotNull String uuid,
                                             @NotNull ServiceParam serviceParam) throws NGFWApplicationException;
}
