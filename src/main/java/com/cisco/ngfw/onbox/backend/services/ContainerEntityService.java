/*
 * Declares the service contract for container entities and for the entities held inside them. Each
 * generic bound ties a type to ConfigEntity plus either ContainerObject or ContainedObject. Reads
 * of containers and of their contents are marked read-only transactional, while creates, updates
 * and deletes of contained objects, and the container update, are marked transactional.
 * Contained-object calls name their container by uuid. List reads come in a plain form, a form
 * with sort, skip and limit, and a full-text filtered form.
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

public interface ContainerEntityService {

    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainerObject> T getObjectByUuid(Class<T> entityClass,
                                                                 String uuid,
                                                                 ServiceParam param)
            throws NGFWApplicationException;

    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainerObject> T getObjectByName(Class<T> entityClass,
                                                                 String name,
                                                                 ServiceParam param)
            throws NGFWApplicationException;

    /**
     * Returns a plain Collection of every container of the given class. It takes no sort or paging
     * arguments, unlike the EntityList reads below.
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainerObject> Collection<T> getAllObjectsOfType(Class<T> entityClass,
                                                                                 ServiceParam param)
            throws NGFWApplicationException;

    /**
     * Lists the contents of one container. The caller passes the container class and uuid, and the
     * element type T is fixed only by the target type at the call site.
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            EntityList<T> getAll(Class<S> containerClass, @NotNull String containerUuid,
                                 @NotNull ServiceParam param)
            throws NGFWApplicationException;

    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            EntityList<T> getAll(@NotNull Class<S> containerClass, @NotNull String containerUuid,
                                 @NotNull Collection<String> sortBy, @NotNull Long skip, @NotNull Long limit,
                                 @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * Adds a full-text query, and the field it applies to, on top of the container, sort, skip and
     * limit arguments of the paged getAll.
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            EntityList<T> getAllFTSFiltered(@NotNull Class<S> containerClass, @NotNull String containerUuid,
                                            @NotNull String ftsQuery, @NotNull String ftsField, @NotNull Collection<String> sortBy,
                                            @NotNull Long skip, @NotNull Long limit, @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * Position is the only argument with no NotNull constraint, so validation allows null here.
     * The same holds for the batch create and both update forms.
     */
    @Transactional
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            T createContained(@NotNull Class<T> entityClass, @NotNull String containerUuid, @NotNull T newObject,
                              Integer position, @NotNull ServiceParam param)
                throws NGFWApplicationException;

    /**
     * Batch form that takes an Iterable of new objects and one position for the whole call, and
     * returns an Iterable of results.
     */
    @Transactional
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            Iterable<T> createContained(@NotNull Class<T> entityClass, @NotNull String containerUuid,
                                        @NotNull Iterable<T> newObjects, Integer position, @NotNull ServiceParam param)
                throws NGFWApplicationException;

    @Transactional
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            T updateContained(@NotNull Class<T> entityClass, @NotNull String containerUuid, @NotNull T updatedObject,
                              Integer position, @NotNull ServiceParam param)
                throws NGFWApplicationException;

    @Transactional
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            Iterable<T> updateContained(@NotNull Class<T> entityClass, @NotNull String containerUuid,
                                        @NotNull Iterable<T> updatedObjects, Integer position, @NotNull ServiceParam param)
                throws NGFWApplicationException;

    /**
     * Removes a contained object by its uuid within the named container. The batch form below
     * takes an Iterable of uuids instead.
     */
    @Transactional
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            T deleteContained(@NotNull Class<T> entityClass, @NotNull String containerUuid, @NotNull String uuid,
                              @NotNull ServiceParam param)
            throws NGFWApplicationException;

    @Transactional
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            Iterable<T> deleteContained(@NotNull Class<T> entityClass, @NotNull String containerUuid,
                                        @NotNull Iterable<String> uuids, @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * Updates a container itself rather than a contained entry. Unlike the contained update,
     * updatedObject carries no NotNull constraint.
     */
    @Transactional
    <T extends ConfigEntity & ContainerObject> T update(@NotNull Class<T> entityClass, T updatedObject,
                                                        @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * Returns an EntityList for a name lookup rather than one entity, and unlike every other
     * method here it declares no NGFWApplicationException.
     */
    @Transactional
    <T extends ConfigEntity & ContainedObject>
    EntityList<T> getContainedObjectByName(Class<T> entityClass, String name, ServiceParam param);


}
