/*
 * Serves read access to CLI deployment error entities by ID, delegating the lookup to
 * CliDeploymentErrorService.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.CliDeploymentErrorService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.CliDeploymentError;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;

import org.restlet.data.Status;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CliDeploymentErrorResource extends OperationalEntityResource<CliDeploymentError> {

    @Autowired
    protected CliDeploymentErrorService cliDeploymentErrorService;

    
    @Override
    protected CliDeploymentError getEntity(Class<CliDeploymentError> entityClass, String uuid, ServiceParam serviceParam) {
        try {
            // Service failures are reported to the client as 400 Bad Request with the application
            // exception attached, rather than as a server error.
            return cliDeploymentErrorService.getEnity(uuid);
        } catch (NGFWApplicationException e) {
            throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e);
        }

    }
    

}
