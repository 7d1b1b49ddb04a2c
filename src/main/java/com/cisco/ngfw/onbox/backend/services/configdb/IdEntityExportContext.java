package com.cisco.ngfw.onbox.backend.services.configdb;

import java.util.HashMap;
import java.util.Map;

/**
 * Placeholder that could be used to:
 * <ul>
 * <li>Store things used across different entities</li>
 * </ul>
 */
public class IdEntityExportContext
{
    /*
     * map from name to object
     * Assume the name is unique across cached object.
     */
    private Map<String, Object> cachedData;
    
    public IdEntityExportContext()
    {
        cachedData = new HashMap<>();
    }
    
    /**
     * Returns the value previously stored under the key, or null if none; a stored null value also
     * returns null, so use hasCachedData to tell them apart.
     */
    public Object putCachedData(String key, Object value) 
    {
        return cachedData.put(key, value);
    }
    
    public Object getCachedData(String key) 
    {
        return cachedData.get(key);
    }
    
    /** Clear all cached data */
    public void clearCachedData() 
    {
        cachedData.clear();
    }
    
    /**
     * True even when the key maps to a null value, unlike a null check on getCachedData.
     */
    public boolean hasCachedData(String key)
    {
        return cachedData.containsKey(key);
    }
}
