package com.cisco.ngfw.onbox.backend.handlers;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.CompositeEntity;

import javax.validation.constraints.NotNull;

/**
 * Requirements for an entity handler that supports {@link CompositeEntity}s
 */
public interface CompositeEntityHandler<T extends CompositeEntity> {

    /**
     * Get a CompositeEntity with the provided id.
     *
     * @param id
     *            The id of the CompositeEntity.
     * @param serviceParam
     *            The ServiceParam indicating source of request and other key-value pairs of interest.
     * @return The CompositeEntity.
     * @throws NGFWApplicationException
     *             An error occurred getting the CompositeEntity.
     */
    T getEntity(final String id, final ServiceParam serviceParam) throws NGFWApplicationException;

    /**
     * Get a list of all CompositeEntities of type T.
     *
     * @return A EntityList of CompositeEntities.
     * @throws NGFWApplicationException
     *             An error occurred getting the CompositeEntities.
     */
    <T extends CompositeEntity> EntityList<T> getEntities() throws NGFWApplicationException;

    /**
     * @param entity
     *            The entity that will be deleted.
     * @param serviceParam
     *            The ServiceParam indicating source of request and other key-value pairs of interest.
     * @return The entity that was deleted.
     * @throws NGFWApplicationException
     *             An error occurred deleting the CompositeEntity.
     */
    T deleteEntity(@NotNull final T entity, final ServiceParam serviceParam) throws NGFWApplicationException;

    /**
     * @param entity
     *            The entity that will be created.
     * @param serviceParam
     *            The ServiceParam indicating source of request and other key-value pairs of interest.
     * @return The entity that was created.
     * @throws NGFWApplicationException
     *             An error occurred creating the CompositeEntity.
     */
    T createEntity(@NotNull final T entity, final ServiceParam serviceParam) throws NGFWApplicationException;

    /**
     * @param entity
     *            The entity that will be updated.
     * @param serviceParam
     *            The ServiceParam indicating source of request and other key-value pairs of interest.
     * @return The entity that was updated.
     * @throws NGFWApplicationException
     *             An error occurred updating the CompositeEntity.
     */
    T updateEntity(@NotNull final T entity, final ServiceParam serviceParam) throws NGFWApplicationException;

    /**
     * Takes the entity the client sent and populates any missing fields in the provided object before persisting it.
     *
     * @param entity
     *            The entity that will be sanitized.
     * @param serviceParam
     *            The ServiceParam indicating source of request and other key-value pairs of interest.
     * @return The sanitized entity.
     * @throws NGFWApplicationException
     *             An error occurred sanitizing the CompositeEntity.
     */
    T sanitizeCompositeEntity(T entity, ServiceParam serviceParam) throws NGFWApplicationException;
}
