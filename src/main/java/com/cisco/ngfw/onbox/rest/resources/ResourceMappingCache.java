package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.models.IdEntity;

/**
 * Provides access to type mapping cache
 */
public interface ResourceMappingCache {
    /**
     * Gets the class type for a entity resource
     * @param typeName Name of the entity
     * @return Class type
     */
	Class<? extends IdEntity> getType(String typeName);
}
