/*
 * Declares the service contract for entities that act as ordered containers of other objects. It
 * covers reading containers by uuid, name or type, reading a container's members in full, paged or
 * narrowed by a full-text value, and creating, updating and deleting members one at a time or in
 * batches. Every read is declared read-only transactional and every write transactional. The type
 * parameters pair ConfigEntity with ContainerObject for containers and with ContainedObject for
 * members.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.springframework.transaction.annotation.Transactional;

/**
 * External service APIs that apply to container entities.
 */
public interface ContainerEntityService {
    // Read operations

    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainerObject> T getObjectByUuid(Class<T> entityClass, String uuid, ServiceParam param);

    /**
     * Looks up a container by name instead of uuid, under the same read-only transaction as the
     * uuid lookup.
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainerObject> T getObjectByName(Class<T> entityClass, String name, ServiceParam param);

    /**
     * Returns every container of the given class, with no paging or sorting parameters.
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainerObject> Collection<T> getAllObjectsOfType(Class<T> entityClass, ServiceParam param);

    // Read operations on contained objects

    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> EntityList<T> getAll(
                Class<S> containerClass, @NotNull String containerUuid, @NotNull ServiceParam param);

    /**
     * Paged form of the member read, where sortBy, skip and limit select and order a window of the
     * container's members.
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> EntityList<T> getAll(
                @NotNull Class<S> containerClass, @NotNull String containerUuid, @NotNull Collection<String> sortBy,
                @NotNull Long skip, @NotNull Long limit, @NotNull ServiceParam param);

    /**
     * Like the paged read, but narrows the members by searchVal and an entity class name given as
     * a string, and may throw when the search result is inconsistent.
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> EntityList<T> getAllFTSFiltered(
                            @NotNull Class<S> containerClass, @NotNull String searchVal, @NotNull String entityClassName,
                            @NotNull String containerUuid, @NotNull Collection<String> sortBy,
                            @NotNull Long skip, @NotNull Long limit, @NotNull ServiceParam param)
                            throws NGFWApplicationException;
    // Write operations

    @Transactional
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T createContained(
                @NotNull Class<T> entityClass, @NotNull String containerUuid,
                @NotNull T newObject, Integer at, @NotNull ServiceParam param)
                throws NGFWApplicationException;

    /**
     * Batch create, where startingAt is the position of the first new object and the
     * implementation rejects values below -1.
     */
    @Transactional
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> Iterable<T> createContained(
                @NotNull Class<T> entityClass, @NotNull String containerUuid,
                @NotNull Iterable<T> newObjects, Integer startingAt, @NotNull ServiceParam param)
                throws NGFWApplicationException;

    /**
     * Updates one member of the container named by parentUuid, with at passed along with the
     * object.
     */
    @Transactional
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T updateContained(
                @NotNull Class<T> entityClass, @NotNull String parentUuid,
                @NotNull T updatedObject, Integer at, @NotNull ServiceParam param)
                throws NGFWApplicationException;

    /**
     * Batch update, where startingAt is handed unchanged with each object in turn.
     */
    @Transactional
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> Iterable<T> updateContained(
                @NotNull Class<T> entityClass, @NotNull String parentUuid,
                @NotNull Iterable<T> updatedObjects, Integer startingAt, @NotNull ServiceParam param)
                throws NGFWApplicationException;

    /**
     * Removes one member by uuid and returns the removed object.
     */
    @Transactional
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T deleteContained(
                @NotNull Class<T> entityClass, @NotNull String parentUuid,
                @NotNull String uuidToDelete, @NotNull ServiceParam param)
                throws NGFWApplicationException;

    /**
     * Batch delete that returns the removed objects in the order of the given uuids.
     */
    @Transactional
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> Iterable<T> deleteContained(
                @NotNull Class<T> entityClass, @NotNull String parentUuid,
                @NotNull Iterable<String> uuidsToDelete, @NotNull ServiceParam param)
                throws NGFWApplicationException;

    @Transactional
    <T extends ConfigEntity & ContainerObject> T update(@NotNull Class<T> containerEntityClass,
                T updatedContainer, @NotNull ServiceParam param) throws NGFWApplicationException;
}
