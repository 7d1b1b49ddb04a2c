/*
 * Saves time settings through the update inherited from CompositeEntityResource, then starts a
 * full easy-setup deployment through DeploymentService. It returns the entity produced by the
 * save.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.DeploymentService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.easysetup.TimeSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TimeSettingsResource<T extends TimeSettings> extends CompositeEntityResource<T> {
    private static Logger logger = LoggerFactory.getLogger(TimeSettingsResource.class);

    @Autowired
    DeploymentService deploymentService;

    @Override
    protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        // The save comes first; if it throws, the method exits before logging or deploying, so a
        // deployment starts only after a successful save.
        T entity = super.updateEntity(entityClass, object, serviceParam);
        logger.info("Succesfully saved TimeSettings entity, now starting deployment");
        // If starting the deployment throws, the settings stay saved but the caller receives the
        // exception instead of the entity.
        deploymentService.startFullDeploymentForEasySetup();
        return entity;
    }
}
