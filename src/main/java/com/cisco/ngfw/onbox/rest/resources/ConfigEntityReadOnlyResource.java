/*
 * Makes config entity resources read-only. Create, update and delete each throw a Restlet
 * ResourceException with status 405 (method not allowed) before any service call, which leaves
 * only the inherited listing and single-entity reads working.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Read only entity resource, which doesn't allow new entities to do POST request, updates to do PUT request, or deletes to do DELETE request.
 *
 */
@Component
@Scope(value = "prototype")
public class ConfigEntityReadOnlyResource<T extends ConfigEntity> extends ConfigEntityResource<T> {

    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        // POST is rejected without touching the request object.
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        // PUT is rejected the same way.
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        // DELETE is rejected too, so the uuid is never looked up.
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
    
}
