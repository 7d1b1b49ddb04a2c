/*
 * Exposes physical interfaces through the inherited read handlers and makes the create, update and
 * delete hooks throw 405. Each write hook throws ResourceException directly, so none of them
 * raises the NGFWApplicationException declared in its signature.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST service for handling all read requests for Physical Interfaces
 * Write operations are not allowed.
 * @param <T>
 */
@Component
@Scope("prototype")
public class PhysicalInterfaceReadOnlyResource <T extends PhysicalInterface>
        extends AddressableNetworkInterfaceDefaultResource<T> {

    private static Logger logger = LoggerFactory.getLogger(PhysicalInterfaceReadOnlyResource.class);


    /**
     * ResourceException is unchecked, so it passes through the declared throws clause and carries
     * the 405 status itself; updateEntity and deleteEntity below follow the same pattern.
     */
    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}
