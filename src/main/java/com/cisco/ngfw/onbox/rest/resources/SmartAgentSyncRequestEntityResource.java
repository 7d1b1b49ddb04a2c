/*
 * REST resource for SmartAgentSyncRequest, built on the create-only operational base. It refuses
 * both updates and deletes with HTTP 405 Method Not Allowed. Spring creates a fresh instance each
 * time the bean is requested.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentSyncRequest;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SmartAgentSyncRequestEntityResource extends OperationalEntityCreateOnlyResource<SmartAgentSyncRequest> {
    /**
     * The ResourceException is unchecked, so it escapes despite the declared
     * NGFWApplicationException. The submitted object is never inspected.
     */
    @Override
    protected  SmartAgentSyncRequest updateEntity(Class<SmartAgentSyncRequest> entityClass, SmartAgentSyncRequest object,
                                                  ServiceParam serviceParam)throws NGFWApplicationException {
        /*SmartAgentSyncRequest cannot be updated.*/
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    /**
     * Throws a ResourceException with 405 whatever the uuid, so no delete reaches the service
     * through this method.
     */
    protected void deleteEntity(Class<SmartAgentSyncRequest> entityClass, String uuid,
                                ServiceParam serviceParam) throws NGFWApplicationException {
        /*SmartAgentSyncRequest cannot be deleted.*/
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);

    }
}
