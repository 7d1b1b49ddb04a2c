/*
 * Serves virtual-router entities through the generic config-entity resource, sending list, delete
 * and single-item reads to the virtual router service. A read whose id is the literal "default" is
 * first mapped to the UUID from getDefaultUuid.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.VirtualRouterService;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(value = "virtualRouterResource")
@Scope(value = "prototype")
public class VirtualRouterResource extends ConfigEntityResource<VirtualRouter> {

	@Autowired
	public VirtualRouterService vrfService;

	protected EntityList<VirtualRouter> getEntities(
			Class<VirtualRouter> entityClass, Collection<String> sortBy,
			Long skip, Long limit, ServiceParam serviceParam)
			throws NGFWApplicationException {
		// Sorting and paging are passed through unchanged, and entityClass is not used because the
		// service is typed to virtual routers.
		return vrfService.getAll(sortBy, skip, limit, serviceParam);
	}

	protected void deleteEntity(Class<VirtualRouter> entityClass,
			String uuid, ServiceParam serviceParam)
			throws NGFWApplicationException {
		vrfService.delete(entityClass, uuid, serviceParam);
	}

	@Override
	protected VirtualRouter getEntity(Class<VirtualRouter> entityClass,
			String uuid, ServiceParam serviceParam)
			throws NGFWApplicationException {
		// uuid must be non-null here. A request for "default" is replaced by the real default UUID
		// before the lookup, and any other id is used as given.
		if (uuid.equals("default")) {
			uuid = getDefaultUuid();
		}

		return vrfService.getEntity(uuid, serviceParam);
	}
}
