/*
 * Wraps one mutable HashMap and forwards each access method to it, so every holder of the same
 * Context sees the others' writes at once; subclasses reach the map directly through the protected
 * field.
 */
package com.cisco.ngfw.cd.utility;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the deployment, node-join and idle contexts: a keyed map that phases and message
 * handlers share. DeploymentContextRecord stores the map as JSON and the DB handlers load it back.
 */
public class Context
{
    /**
     * Accepts null keys and null values, as HashMap does.
     */
    protected Map<String, Object> contextMap = new HashMap<String, Object>();

    public Object get(String key)
    {
        return contextMap.get(key);
    }

    public Object put(String key, Object value)
    {
        return contextMap.put(key, value);
    }

    public Object getOrDefault(String key, Object defaultValue)
    {
        return contextMap.getOrDefault(key, defaultValue);
    }

    public Object putIfAbsent(String key, Object value)
    {
        // Returns the value already present and leaves it in place, or null when the key was new.
        return contextMap.putIfAbsent(key, value);
    }

    public Object remove(String key)
    {
        return contextMap.remove(key);
    }

    public boolean containsKey(String key)
    {
        return contextMap.containsKey(key);
    }

    public Map<String, Object> getContextMap()
    {
        // Returns the live map rather than a copy, so changes made through it change this context.
        return contextMap;
    }

    public void setContextMap(Map<String, Object> contextMap)
    {
        this.contextMap = contextMap;
    }

    /**
     * Null when the map cannot be written as JSON; the DB handlers then load no map.
     */
    public String getContextMapContentAsJSON()
    {
        try
        {
            // A new ObjectMapper on each call; every value in the map must be writable by Jackson,
            // or the whole result is null.
            return new ObjectMapper().writeValueAsString(contextMap);
        }
        catch (JsonProcessingException e)
        {
            return null;
        }
    }

    /**
     * Only the deployment and node-join contexts are persisted.
     */
    public void saveContext()
    {
    }
}
