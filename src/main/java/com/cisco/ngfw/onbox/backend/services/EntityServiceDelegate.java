/*
 * Provides a hook for each entity class into the generic service operations. Every method receives
 * the call's arguments plus an NgfwCallable holding the default data-access work, and may run it,
 * change its result or not run it at all. Each method has a default that calls the callable once
 * and returns what it gives, so an implementation overrides only the operations it wants to
 * change.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Collection;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * Defines the interface for Entity Service Delegates.
 */
public interface EntityServiceDelegate<T extends IdEntity> {

    /**
     * By default, simply invokes the supplied entity service call.
     */
    default T getObjectByUuid(@NotNull Class<T> entityClass, @NotEmpty String uuid, @NotNull ServiceParam param,
            NgfwCallable<T> entityService) throws NGFWApplicationException {
        // There is no catch here, so anything thrown by call() reaches the caller unchanged.
        return entityService.call();
    }

    default T getObjectByName(Class<T> entityClass, String name, ServiceParam param, NgfwCallable<T> entityService)
            throws NGFWApplicationException {
        return entityService.call();
    }

    default EntityList<T> getAll(@NotNull Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit,
            @NotNull ServiceParam serviceParam, NgfwCallable<EntityList<T>> entityService) throws NGFWApplicationException {
        return entityService.call();
    }

    /**
     * Has its own type parameter U: T is the container class that selected this delegate, and U is
     * the contained type in the returned list.
     */
    default <U extends ConfigEntity & ContainedObject> EntityList<U> getAllContained(@NotNull Class<T> entityClass,
            String containerUuid, Collection<String> sortBy, Long skip, Long limit, @NotNull ServiceParam serviceParam,
            NgfwCallable<EntityList<U>> entityService) throws NGFWApplicationException {
        return entityService.call();
    }

    default T create(@NotNull Class<T> entityClass, @NotNull T object, @NotNull ServiceParam serviceParam, NgfwCallable<T> entityService)
            throws NGFWApplicationException {
        return entityService.call();
    }

    default T update(@NotNull Class<T> entityClass, @NotNull T object, @NotNull ServiceParam serviceParam, NgfwCallable<T> entityService)
            throws NGFWApplicationException {
        return entityService.call();
    }

    default T delete(@NotNull Class<T> entityClass, @NotNull String uuid, @NotNull ServiceParam serviceParam, NgfwCallable<T> entityService)
            throws NGFWApplicationException {
        return entityService.call();
    }

    /**
     * DefaultIdEntityService.persist forwards here with the param already turned into a
     * ServiceParam.
     */
    default T persist(@NotNull Class<T> entityClass, @NotNull T object, @NotNull ServiceParam serviceParam, NgfwCallable<T> entityService)
            throws NGFWApplicationException {
        return entityService.call();
    }
}
