/*
 * Resource for entities that are both config entities and container objects, created as a new
 * instance per lookup: updates are sent to the container entity service, tagged with the current
 * user's name when one is authenticated, while deletes use the configuration entity service from
 * the superclass.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.ContainerEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FilePolicyResource<T extends ConfigEntity & ContainerObject>
		extends ConfigEntityResource<T>{

	/**
	 * Handles updates only.
	 */
	@Autowired
	ContainerEntityService containerEntityService;

	@Override
	protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam)
			throws NGFWApplicationException {
		final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // With no authentication in the security context, the update goes ahead with no user name
        // set.
        if (null != auth) {
            serviceParam.userName(auth.getName());
        }
		return containerEntityService.update(entityClass, object, serviceParam);
	}

	protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam)
			throws NGFWApplicationException {
		// Deletion does not go through the container entity service.
		configurationEntityService.delete(entityClass, uuid, serviceParam);
    }
}
