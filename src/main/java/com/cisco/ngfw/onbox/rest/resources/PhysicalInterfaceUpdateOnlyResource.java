/*
 * Exposes physical interfaces for reads and updates only. The create and delete hooks throw 405,
 * and updates are passed to ContainerEntityService, whose result is returned as the updated
 * entity.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.ContainerEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST service for handling read and update requests for Physical Interfaces
 * Add and delete operations are not allowed.
 * @param <T>
 */
@Component
@Scope("prototype")
public class PhysicalInterfaceUpdateOnlyResource <T extends PhysicalInterface>
        extends AddressableNetworkInterfaceDefaultResource<T> {


    /**
     * The field is injected by Spring and has package visibility; in this class it is used only by
     * updateEntity.
     */
    @Autowired
    ContainerEntityService containerEntityService;

    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        // Updates go to containerEntityService instead of the inherited update path, and the
        // entity it returns is what the client receives.
        return containerEntityService.update(entityClass, object, serviceParam);
    }
}
