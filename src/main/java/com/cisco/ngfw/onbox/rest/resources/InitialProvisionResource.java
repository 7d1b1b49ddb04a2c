/*
 * Composite entity resource that refuses updates and deletes with 405 Method Not Allowed and
 * otherwise keeps CompositeEntityResource's behaviour.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.easysetup.InitialProvision;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class InitialProvisionResource<T extends InitialProvision>
        extends CompositeEntityResource<T> {

    @Override
    protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    /**
     * Like updateEntity above, this throws before doing any work, so a refused request leaves the
     * provision unchanged.
     */
    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

}
