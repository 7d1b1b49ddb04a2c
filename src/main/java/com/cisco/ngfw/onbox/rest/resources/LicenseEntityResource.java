/*
 * REST resource for License entities, built on the generic management-entity resource, with
 * in-place updates blocked. As a prototype bean, Spring creates a new instance each time it is
 * looked up.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.License;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class LicenseEntityResource extends ManagementEntityResource<License> {

    /**
     * Throws 405 without touching entityClass, object or serviceParam, so no update reaches the
     * backend through this resource. ResourceException is unchecked, so it escapes despite the
     * declared exception.
     */
    @Override
    protected License updateEntity(Class<License> entityClass, License object, ServiceParam serviceParam) throws NGFWApplicationException {
        /*Licenses cannot be updated in place.*/
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}
