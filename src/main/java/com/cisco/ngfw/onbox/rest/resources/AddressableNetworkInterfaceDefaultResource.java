package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.rest.RESTUtils;

import java.util.Collection;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope keeps per-request state separate.
 */
@Component
@Scope(value = "prototype")
public class AddressableNetworkInterfaceDefaultResource<T extends AddressableNetworkInterface> extends ConfigEntityResource<T> {

    @Override
    protected EntityList<T> getEntities(Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        // Forward custom parameter to show DHCP addresses.
        serviceParam.putCustomParam("ShowDHCPIP", true);
        return configurationEntityService.getAll(entityClass, sortBy, skip, limit, serviceParam);
    }

    @Override
    protected T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        // Forward custom parameter to show DHCP addresses.
        serviceParam.putCustomParam("ShowDHCPIP", true);

        // Convenience method to replace the "default" uuid reference in URL
        // by a default uuid unique to each class.
        if(uuid.equals("default") && RESTUtils.defaultEntityUUIDMap.containsKey(entityClass)) {
            uuid = RESTUtils.defaultEntityUUIDMap.get(entityClass);
        }

        return configurationEntityService.getObjectByUuid(entityClass, uuid, serviceParam);
    }
}
