/*
 * Serves addressable network interfaces over REST. Reads set the "ShowDHCPIP" custom parameter and
 * go straight to configurationEntityService. Create, update and delete are allowed only when the
 * device's model number, after trimming, equals "78". Each write first calls
 * loadSystemConfiguration, which fetches the model number from systemInformationRepository once
 * and caches it in modelNumber for the life of this prototype-scoped instance. When the check
 * fails, the write throws a ResourceException with status 405 (method not allowed), so nothing
 * reaches the superclass.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.rest.RESTUtils;

import java.util.Collection;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST Resource for {@link AddressableNetworkInterface}. Create, update and delete
 * are only allowed when the device model number is "78".
 *
 * @param <T> the object type of AddressableNetworkInterface
 */

@Component
@Scope("prototype")
public class AddressableNetworkInterfaceSSPResource<T extends AddressableNetworkInterface>
        extends ConfigEntityResource<T> {

    @Autowired
    SystemInformationRepository     systemInformationRepository;


    /**
     * Cached model number. Null means it has not been loaded yet. An empty string means the
     * repository returned no FTDSystemInformation; that fails the "78" check, so every write is
     * refused.
     */
    String modelNumber = null;

    @Override
    protected EntityList<T> getEntities(final Class<T> entityClass, final Collection<String> sortBy, final Long skip,
                                        final Long limit, final ServiceParam serviceParam)
            throws NGFWApplicationException {
        // Asks the service to include DHCP-assigned addresses. The flag is set on the caller's
        // ServiceParam, so it remains on that object after this call returns.
        serviceParam.putCustomParam("ShowDHCPIP", Boolean.TRUE);
        return configurationEntityService.getAll(entityClass, sortBy, skip, limit, serviceParam);
    }

    @Override
    protected T getEntity(final Class<T> entityClass, String uuid, final ServiceParam serviceParam)
            throws NGFWApplicationException {
        serviceParam.putCustomParam("ShowDHCPIP", Boolean.TRUE);
        // A uuid of "default" is replaced by the uuid registered for this class in
        // RESTUtils.defaultEntityUUIDMap. If the class has no entry, the literal "default" is
        // looked up unchanged.
        if (uuid.equals("default") && RESTUtils.defaultEntityUUIDMap.containsKey(entityClass)) {
            uuid = RESTUtils.defaultEntityUUIDMap.get(entityClass);
        }
        return configurationEntityService.getObjectByUuid(entityClass, uuid, serviceParam);
    }

    @Override
    protected T updateEntity(final Class<T> entityClass, final T object, final ServiceParam serviceParam)
            throws NGFWApplicationException {
        // Must run before the comparison below, because modelNumber starts as null and calling
        // trim() on null would fail.
        loadSystemConfiguration();
        if (modelNumber.trim().equals("78")) {
            return super.updateEntity(entityClass, object, serviceParam);
        }
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected T createEntity(final Class<T> entityClass, final T object, final ServiceParam serviceParam)
            throws NGFWApplicationException {
        loadSystemConfiguration();
        if (modelNumber.trim().equals("78")) {
            return super.createEntity(entityClass, object, serviceParam);
        }
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected void deleteEntity(final Class<T> entityClass, final String uuid, final ServiceParam serviceParam)
            throws NGFWApplicationException {
        loadSystemConfiguration();
        if (modelNumber.trim().equals("78")) {
            super.deleteEntity(entityClass, uuid, serviceParam);
            return;
        }
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    /**
     * Loads the model number lazily, and only on the first call. Later calls reuse the cached
     * value, so this instance does not see later changes to the system information.
     */
    public void loadSystemConfiguration() {
        if (modelNumber == null) {
            modelNumber = systemInformationRepository.getObjectForClass(FTDSystemInformation.class)
                    .map(FTDSystemInformation::getModelNumber).orElse("");
        }
    }
}
