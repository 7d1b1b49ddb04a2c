/*
 * Builds a lookup from lowercase entity type names to their classes, using every registered
 * router's resource mappings, and resolves request type names against it without regard to case.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.rest.NgfwExtendedResourceRouter;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.data.Status;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resource to class mappings for the registered resources
 */
@Component
public class NgfwResourceMappingCache implements ResourceMappingCache {
	private Map<String, Class> typeMap = new HashMap<>();

    /**
     * Gets all the registered router and setup mapping
     * @param extendedResourceRouters All the registered routers
     */
    @Autowired
	public NgfwResourceMappingCache(List<NgfwExtendedResourceRouter> extendedResourceRouters) {
		// Keys are lowercased simple class names; when two mappings share a name, the one put last
		// wins.
		extendedResourceRouters.forEach((er) -> 
				er.getResourceMappings()
				.forEach((ngfwResourceFinder) -> typeMap.put(ngfwResourceFinder.getEntityType().getSimpleName().toLowerCase(), ngfwResourceFinder.getEntityType()))
		);
	}
	
	@Override
	public Class<? extends IdEntity> getType(String typeName) {
		// Lowercasing the input matches the key form, so Vlan and VLAN resolve to the same class.
		typeName = typeName.toLowerCase();
		Class value = typeMap.get(typeName);
		if (value != null) {
			return value;
		} else {
			// An unknown name is reported as a 422 unprocessable-entity error instead of being
			// returned as null.
			throw new NGFWResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, new NGFWApplicationException(new ApplicationException("VAL.invalidObjectType")));
		}
	}
}
