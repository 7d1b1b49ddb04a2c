/*
 * Base REST resource for operational entities that allows only fetching a single entity by uuid
 * through OperationalEntityService. List, create, update and delete each throw a ResourceException
 * with status 405 Method Not Allowed. Subclasses override single methods to open further
 * operations or to close get.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.OperationalEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.OperationalEntity;

import java.util.Collection;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class OperationalEntityResource<T extends OperationalEntity> extends EntityResource<T> {

    @Autowired
    private OperationalEntityService operationalEntityService;

    /**
     * Listing is refused here; OperationalEntityReadOnlyResource overrides this to enable it.
     */
    @Override
    protected EntityList<T> getEntities(Class<T> entityClass, Collection<String> sortBy,
            Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    /**
     * The uuid goes to the service unchanged, with no "default" alias handling as in the
     * management resource.
     */
    @Override
    protected T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        return operationalEntityService.getEntity(entityClass, uuid, serviceParam);
    }

    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}
