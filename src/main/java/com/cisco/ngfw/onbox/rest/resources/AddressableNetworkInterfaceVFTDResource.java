/*
 * Read-only REST view of addressable network interfaces for VFTD. Listing and single lookup mirror
 * the SSP resource: both set the "ShowDHCPIP" custom parameter, and lookup resolves the "default"
 * uuid. All write handling is left to ConfigEntityReadOnlyResource.
 */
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
 * REST Resource for {@link AddressableNetworkInterface} to display network interfaces on
 * VFTD. The interfaces are read-only.
 *
 * @param <T> the object type of AddressableNetworkInterface
 */

@Component
@Scope("prototype")
public class AddressableNetworkInterfaceVFTDResource<T extends AddressableNetworkInterface>
        extends ConfigEntityReadOnlyResource<T> {

    @Override
    protected EntityList<T> getEntities(final Class<T> entityClass, final Collection<String> sortBy, final Long skip,
                                        final Long limit, final ServiceParam serviceParam)
            throws NGFWApplicationException {
        // Requests DHCP-assigned addresses in the listing by setting the flag on the caller's
        // ServiceParam, which keeps it afterwards.
        serviceParam.putCustomParam("ShowDHCPIP", Boolean.TRUE);
        return configurationEntityService.getAll(entityClass, sortBy, skip, limit, serviceParam);
    }

    @Override
    protected T getEntity(final Class<T> entityClass, String uuid, final ServiceParam serviceParam)
            throws NGFWApplicationException {
        serviceParam.putCustomParam("ShowDHCPIP", Boolean.TRUE);
        // Maps "default" to the uuid registered for this class when one exists; otherwise the
        // literal value is passed to the lookup.
        if (uuid.equals("default") && RESTUtils.defaultEntityUUIDMap.containsKey(entityClass)) {
            uuid = RESTUtils.defaultEntityUUIDMap.get(entityClass);
        }
        return configurationEntityService.getObjectByUuid(entityClass, uuid, serviceParam);
    }
}
