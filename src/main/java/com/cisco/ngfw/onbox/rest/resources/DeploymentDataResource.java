package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.OperationalEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Deployment Data is a singleton operational entity, its retrieval method returns
 * the Deployment Data present and ignores the user-provided entity ID.
 */
@Component
@Scope("prototype")
public class DeploymentDataResource<T extends DeploymentData> extends OperationalEntityResource<T> {
    @Autowired
    protected OperationalEntityService operationalEntityService;


    @Override
    protected T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        // Always loads the entity with ID "default", whatever uuid the request carries.
        return (T)operationalEntityService.getEntity(DeploymentData.class, "default", serviceParam);
    }

}
