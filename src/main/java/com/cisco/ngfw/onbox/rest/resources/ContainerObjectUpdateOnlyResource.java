/*
 * Update-only resource for container objects. POST and DELETE are still refused by
 * ConfigEntityUpdateOnlyResource, while updates go to ContainerEntityService instead of
 * ConfigurationEntityService and carry the current user's name.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.ContainerEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Update only resource, which doesn't allow new entities to do POST request or deletes to do DELETE request
 *
 */
@Component
@Scope(value = "prototype")
public class ContainerObjectUpdateOnlyResource<T extends ConfigEntity & ContainerObject> extends ConfigEntityUpdateOnlyResource<T> {

	@Autowired
	ContainerEntityService containerEntityService;

	/**
	 * Get and list still use the inherited ConfigurationEntityService calls; only update is
	 * rerouted.
	 */
	@Override
	protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {

		// The authentication comes from the thread's Spring Security context. When none is set,
		// the update proceeds without a user name on serviceParam.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (null != auth) {
			serviceParam.userName(auth.getName());
		}
		return containerEntityService.update(entityClass, object, serviceParam);
	}

}
