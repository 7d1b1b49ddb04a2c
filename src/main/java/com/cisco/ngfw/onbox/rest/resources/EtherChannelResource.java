/*
 * Routes EtherChannel interface writes to two services: create and delete go to the configuration
 * entity service, while update goes to the container entity service. Reads and lists are left to
 * the base resource.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ContainerEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * EtherChannelResource to perform operations on EtherChannelInterface requests.
 *
 */

@Component
@Scope("prototype")
public class EtherChannelResource<T extends EtherChannelInterface> extends AddressableNetworkInterfaceDefaultResource<T>{

    @Autowired
    ContainerEntityService containerEntityService;

    @Autowired
    public ConfigurationEntityService configEntityService;

    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException{
        // The service result is cast back to the caller's subtype T without a check.
        EtherChannelInterface etherChannelInterface = configEntityService.create(entityClass, object, serviceParam);
        return (T) etherChannelInterface;
    }

    @Override
    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException{
        configEntityService.delete(entityClass, uuid, serviceParam);
    }

    @Override
    protected T updateEntity(final Class<T> entityClass, final T object, final ServiceParam serviceParam) throws NGFWApplicationException {
        // Update alone goes through the container entity service, whose result is already typed as
        // T.
        return containerEntityService.update(entityClass, object, serviceParam);
    }
}
