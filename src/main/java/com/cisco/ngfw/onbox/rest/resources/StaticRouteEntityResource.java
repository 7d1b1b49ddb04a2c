/*
 * Resolves static routes nested under a virtual router. The parent id from the base resource names
 * a VirtualRouter, which is loaded and replaced by the UUID of its static-route container, with
 * StaticRouteEntryContainer set as the container class for the inherited handling.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.ContainerEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public class StaticRouteEntityResource extends ContainerEntityResource {

	private static Logger logger = LoggerFactory
			.getLogger(StaticRouteEntityResource.class);

	@Autowired
	ContainerEntityService containerEntityService;

	@Override
	protected String getParentUUID() {
		String parentUUID = super.getParentUUID();

		ServiceParam serviceParam = getServiceParam();
		try {
			VirtualRouter parent = configurationEntityService
					.getObjectByUuid(VirtualRouter.class, parentUUID,
							serviceParam);

			// This is set only after the router loads, so later container lookups use the
			// static-route container type, and it is skipped when the lookup fails.
			setContainerClass(StaticRouteEntryContainer.class);
			return parent.getStaticRouteContainerUuid();

		} catch (NGFWApplicationException ex) {
			logger.error("Unable to find the VirtualRouter with UUID:"
					+ parentUUID);
		}
		// This is reached only when the router lookup throws; the error is logged and callers get
		// null instead of an exception.
		return null;
	}

}
