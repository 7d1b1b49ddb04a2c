/*
 * Exposes TestIdentityServicesEngineConnectivity over REST for creation only. createEntity
 * forwards the class, the posted object and the request parameters to
 * OperationalEntityService.create and returns what it produces. List, single read, update and
 * delete each reject the request with a status 405 ResourceException, and none of them calls a
 * service.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.OperationalEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.TestIdentityServicesEngineConnectivity;

import java.util.Collection;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TestIdentityServicesEngineConnectivityResource<T extends TestIdentityServicesEngineConnectivity>
        extends EntityResource<T> {
    /**
     * Spring-injected and referenced only from createEntity.
     */
    @Autowired
    OperationalEntityService entityService;

    protected EntityList<T> getEntities(Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit,
            ServiceParam serviceParam) {
        // Refusing the list with 405 keeps it distinct from an empty result, which a client could
        // otherwise read as no connectivity tests existing.
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        // The request is forwarded without local checks, and any NGFWApplicationException raised
        // by the service reaches the caller as is.
        return entityService.create(entityClass, object, serviceParam);
    }

    @Override
    protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}
