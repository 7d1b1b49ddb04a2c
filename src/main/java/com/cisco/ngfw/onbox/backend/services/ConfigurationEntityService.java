package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.transaction.annotation.Transactional;

/**
 * CRUD contract for configuration entities; per the implementation, every call runs in a
 * transaction and writes are serialized by a write lock.
 */
public interface ConfigurationEntityService {

    /**
     * Sentinel meaning "do not skip any rows"; -1 is never a real offset.
     */
    static final long NO_SKIP = -1;
    /**
     * Sentinel meaning "no row limit"; -1 is never a real page size.
     */
    static final long NO_LIMIT = -1;
    /**
     * A null sort collection stands for "no ordering"; it is passed even though the sorted getAll
     * marks sortBy as NotNull.
     */
    static final Collection<String> NO_SORT = null;

    /**
     * query internal db for entity with uuid
     *
     * @param entityClass
     * @param uuid
     * @param param        to filter response
     * @return entity
     * @throws NGFWApplicationException
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity> T getObjectByUuid(@NotNull Class<T> entityClass, @NotEmpty String uuid,
                                               @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * query internal db for entity with name
     *
     * @param entityClass
     * @param name
     * @param param       to filter response
     * @return entity
     * @throws NGFWApplicationException
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity> T getObjectByName(@NotNull Class<T> entityClass, @NotEmpty String name,
                                               @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * create object in internal db
     *
     * @param entityClass
     * @param newObject
     * @param param        to filter response
     * @return
     * @throws NGFWApplicationException
     */
    @Transactional
    <T extends ConfigEntity> T create(@NotNull Class<T> entityClass, @NotNull T newObject,
                                      @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * create list of entity objects in internal db
     *
     * @param entityClass
     * @param newObjects
     * @param param       to filter response
     * @return List of entities created
     * @throws NGFWApplicationException
     */
    @Transactional
    <T extends ConfigEntity> Iterable<T> create(@NotNull Class<T> entityClass,
                                                @NotNull Iterable<T> newObjects,
                                                @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * update object in internal db
     *
     * @param entityClass
     * @param updatedObject
     * @param param          to filter response
     * @return
     * @throws NGFWApplicationException
     */
    @Transactional
    <T extends ConfigEntity> T update(@NotNull Class<T> entityClass, @NotNull T updatedObject,
                                      @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * update list of entity objects in internal db
     *
     * @param entityClass
     * @param updatedObjects
     * @param param       to filter response
     * @return
     * @throws NGFWApplicationException
     */
    @Transactional
    <T extends ConfigEntity> Iterable<T> update(@NotNull Class<T> entityClass,
                                                @NotNull Iterable<T> updatedObjects,
                                                @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * deletes object in internal db
     *
     * @param entityClass
     * @param uuidToDelete
     * @param param         to filter response
     * @return deleted object
     * @throws NGFWApplicationException
     */
    @Transactional
    <T extends ConfigEntity> T delete(@NotNull Class<T> entityClass, @NotNull String uuidToDelete,
                                      @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * deletes list of object in internal db
     *
     * @param entityClass
     * @param uuidsToDelete
     * @param param         to filter response
     * @return
     * @throws NGFWApplicationException
     */
    @Transactional
    <T extends ConfigEntity> Iterable<T> delete(@NotNull Class<T> entityClass,
                                                @NotNull Iterable<String> uuidsToDelete,
                                                @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * Returns every entity of the class, with no sorting or paging applied.
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * Sorted and paged read; skip and limit take values such as NO_SKIP and NO_LIMIT to turn
     * paging off, and the validation constraints reject null.
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> entityClass,
                                                  @NotNull Collection<String> sortBy,
                                                  @NotNull Long skip,
                                                  @NotNull Long limit,
                                                  @NotNull ServiceParam param)
            throws NGFWApplicationException;

}
