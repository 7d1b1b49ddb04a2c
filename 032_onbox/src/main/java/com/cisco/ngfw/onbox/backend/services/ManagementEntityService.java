/*
 * Declares a generic service contract for reading, creating, updating and deleting
 * ManagementEntity subtypes, where each call names the concrete class to act on and carries a
 * ServiceParam. Reads go by uuid, by name, or as a list with optional sorting and skip/limit
 * paging, and the type parameter ties the returned object to the requested class. Reads and both
 * delete forms are declared @Transactional, while create and update carry only @AutoValidating.
 * Both deletes take their write-lock timeout from DEFAULT_LOCK_TIMEOUT.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.springframework.transaction.annotation.Transactional;

public interface ManagementEntityService {
    public static final long DEFAULT_LOCK_TIMEOUT = 10000;

    @Transactional
    public <T extends ManagementEntity> T getObjectByUuid(@NotNull Class<T> entityClass, @NotNull String uuid,
            @NotNull ServiceParam param) throws NGFWApplicationException;

    @Transactional
    public <T extends ManagementEntity> T getObjectByName(@NotNull Class<T> entityClass, @NotNull String name,
            @NotNull ServiceParam param) throws NGFWApplicationException;

    @Transactional
    public <T extends ManagementEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, @NotNull ServiceParam param)
            throws NGFWApplicationException;

    @Transactional
    public <T extends ManagementEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, Collection<String> sortBy,
            Long skip, Long limit, @NotNull ServiceParam param) throws NGFWApplicationException;

    @AutoValidating
    public <T extends ManagementEntity> T create(@NotNull Class<T> entityClass, @NotNull T newObject,
            @NotNull ServiceParam param) throws NGFWApplicationException;

    @AutoValidating
    public <T extends ManagementEntity> T update(@NotNull Class<T> entityClass, @NotNull T updatedObject,
            @NotNull ServiceParam param) throws NGFWApplicationException;

    @Transactional
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ManagementEntity> void delete(@NotNull Class<T> entityClass, @NotNull String uuid,
            @NotNull ServiceParam param) throws NGFWApplicationException;

    /**
     * The bulk form takes an Iterable of uuids and has the same transaction, validation and lock
     * annotations as the single-uuid delete.
     */
    @Transactional
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ManagementEntity> void delete(@NotNull Class<T> entityClass, @NotNull Iterable<String> uuids,
            @NotNull ServiceParam param) throws NGFWApplicationException;
}
