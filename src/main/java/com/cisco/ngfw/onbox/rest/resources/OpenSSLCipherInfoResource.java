/*
 * Lists OpenSSL cipher information by handing the request's service parameters to the cipher info
 * service and returning everything it gives back. A request for one entry by uuid is answered with
 * 405 and never reaches the service.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.OpenSSLCipherInfoService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.devicesettings.OpenSSLCipherInfo;

import java.util.Collection;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Read-only listing of OpenSSL cipher information; fetching a single entry is not allowed.
 */
@Component
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class OpenSSLCipherInfoResource<T extends OpenSSLCipherInfo> extends OperationalEntityResource<T> {

    @Autowired
    protected OpenSSLCipherInfoService openSSLCipherInfoService;

    /**
     * The unchecked cast assumes the service's entries are of type T; because of erasure, a
     * mismatch would only fail later, when an entry is read as T.
     */
    protected EntityList<T> getEntities(Class<T> entityClass,
                                        Collection<String> sortBy, Long skip, Long limit,
                                        ServiceParam serviceParam) throws NGFWApplicationException {

        // Sort order, skip and limit are ignored, and the service returns its full list.
        return (EntityList<T>) this.openSSLCipherInfoService.getAll(serviceParam);

    }

    /**
     * Any uuid, including null, gets 405 before any lookup is done.
     */
    @Override
    protected T getEntity(Class<T> entityClass, String uuid,
                                ServiceParam serviceParam) {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);

    }
}
