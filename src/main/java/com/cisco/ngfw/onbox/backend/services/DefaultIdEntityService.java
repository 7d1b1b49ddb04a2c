/*
 * Adapts IdEntityService calls to the EntityServiceDelegate registered for each entity class,
 * passing the caller's NgfwCallable through untouched. The interface takes a RepositoryParam but
 * delegates take a ServiceParam, so every method converts the param with asServiceParam before
 * forwarding. A delegate that keeps the interface defaults therefore just runs the caller's own
 * callable and returns its result.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.factories.EntityServiceDelegateFactory;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Collection;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation of IdEntityService, which responds to all incoming {@link IdEntity}
 * related service calls by just redirecting them to the delegate supplied by the
 * {@link EntityServiceDelegateFactory}. It contains no logic of its own.
 */
@Component
public class DefaultIdEntityService implements IdEntityService {

    /**
     * Set once through constructor injection; every forwarded call obtains its delegate from it.
     */
    private EntityServiceDelegateFactory entityServiceDelegateFactory;

    @Autowired
    public DefaultIdEntityService(EntityServiceDelegateFactory entityServiceDelegateFactory) {
        this.entityServiceDelegateFactory = entityServiceDelegateFactory;
    }

    @Override
    public <T extends IdEntity> T getObjectByUuid(@NotNull Class<T> entityClass, @NotEmpty String uuid,
            @NotNull RepositoryParam param, NgfwCallable<T> entityService) throws NGFWApplicationException {
        // The explicit <T> witness binds the delegate's type to entityClass, so its methods accept
        // the T being passed.
        return entityServiceDelegateFactory.<T> getDelegate(entityClass)
                .getObjectByUuid(entityClass, uuid, asServiceParam(param), entityService);
    }

    @Override
    public <T extends IdEntity> T getObjectByName(Class<T> entityClass, String name, RepositoryParam param, NgfwCallable<T> entityService)
            throws NGFWApplicationException {
        return entityServiceDelegateFactory.<T> getDelegate(entityClass)
                .getObjectByName(entityClass, name, asServiceParam(param), entityService);
    }

    @Override
    public <T extends IdEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit,
            @NotNull RepositoryParam param, NgfwCallable<EntityList<T>> entityService) throws NGFWApplicationException {
        return entityServiceDelegateFactory.<T> getDelegate(entityClass)
                .getAll(entityClass, sortBy, skip, limit, asServiceParam(param), entityService);
    }

    @Override
    public <T extends ConfigEntity & ContainerObject<U>, U extends ConfigEntity & ContainedObject> EntityList<U> getAllContained(
            @NotNull Class<T> entityClass, String containerUuid, Collection<String> sortBy, Long skip, Long limit,
            @NotNull RepositoryParam param, NgfwCallable<EntityList<U>> entityService) throws NGFWApplicationException {
        // For contained listings the delegate is looked up by the container class T, while the
        // returned list holds contained objects of type U.
        return entityServiceDelegateFactory.<T> getDelegate(entityClass)
                .getAllContained(entityClass, containerUuid, sortBy, skip, limit, asServiceParam(param), entityService);
    }

    @Override
    public <T extends IdEntity> T create(@NotNull Class<T> entityClass, @NotNull T object, @NotNull RepositoryParam param,
            NgfwCallable<T> entityService) throws NGFWApplicationException {
        // create, update, delete and persist share one shape and differ only in which delegate
        // method receives the object or uuid.
        return entityServiceDelegateFactory.<T> getDelegate(entityClass)
                .create(entityClass, object, asServiceParam(param), entityService);
    }

    @Override
    public <T extends IdEntity> T update(@NotNull Class<T> entityClass, @NotNull T object, @NotNull RepositoryParam param,
            NgfwCallable<T> entityService) throws NGFWApplicationException {
        return entityServiceDelegateFactory.<T> getDelegate(entityClass)
                .update(entityClass, object, asServiceParam(param), entityService);
    }

    @Override
    public <T extends IdEntity> T delete(@NotNull Class<T> entityClass, @NotNull String uuid, @NotNull RepositoryParam param,
            NgfwCallable<T> entityService) throws NGFWApplicationException {
        return entityServiceDelegateFactory.<T> getDelegate(entityClass)
                .delete(entityClass, uuid, asServiceParam(param), entityService);
    }

    @Override
    public <T extends IdEntity> T persist(@NotNull Class<T> entityClass, @NotNull T object, @NotNull RepositoryParam param,
            NgfwCallable<T> entityService) throws NGFWApplicationException {
        return entityServiceDelegateFactory.<T> getDelegate(entityClass)
                .persist(entityClass, object, asServiceParam(param), entityService);
    }

    private ServiceParam asServiceParam(RepositoryParam param) {
        // A ServiceParam is passed on as the same instance, so any change a delegate makes to it
        // is visible to the caller. Any other RepositoryParam is copied into a new ServiceParam
        // through copyParamsFrom, so later changes to that copy do not touch the caller's object.
        if (param instanceof ServiceParam) {
            return (ServiceParam) param;
        }

        ServiceParam serviceParam = new ServiceParam();
        serviceParam.copyParamsFrom(param);
        return serviceParam;
    }
}
