/*
 * Prototype-scoped Spring component, with one instance per use. Only the inherited read path of
 * ManagementEntityResource keeps working. createEntity, updateEntity and deleteEntity each throw a
 * Restlet ResourceException with status 405 Method Not Allowed before any argument is used.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Management entity resource that only reads: POST, PUT and DELETE are refused with 405.
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ManagementEntityReadOnlyResource<T extends ManagementEntity>
        extends ManagementEntityResource<T> {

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
        // Delete fails the same way as create and update, so this resource never looks up or
        // removes a uuid.
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}
