/*
 * Serves the configuration issue entity by querying ConfigIssueService with the request's service
 * parameters; the entity class and ID handed to getEntity are not used.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.ConfigIssueService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigIssue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Configuration issues are a singleton operational entity; the requested entity ID is ignored.
 *
 */
@Component
@Scope("prototype")
public class ConfigIssueResource<T extends ConfigIssue> extends OperationalEntityResource<T> {

    
    @Autowired
    private ConfigIssueService configIssueService;

    @Override
    protected T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        // The service call receives only the service parameters, so the result does not depend on
        // the requested ID.
        return (T)configIssueService.getConfigIssue(serviceParam);
    }

}
