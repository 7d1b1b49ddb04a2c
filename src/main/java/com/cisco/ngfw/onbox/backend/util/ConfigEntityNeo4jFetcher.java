/*
 * Declares lookup of a configuration entity by its graph node id, with a string-keyed map of
 * optional per-call settings.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.HashMap;

public interface ConfigEntityNeo4jFetcher
{
    ConfigEntity fetchConfigEntityByNodeId(Long nodeId, FetcherParams fetcherParams);

    class FetcherParams extends HashMap<String, Object>
    {
        public FetcherParams()
        {
            super();
        }

        public FetcherParams(int capacity)
        {
            super(capacity);
        }

        @SuppressWarnings("unchecked")
        public <T> T getParam(String name, Class<T> valueType, T defaultValue)
        {
            // A key that is present with a null value returns null, not the default. The cast is
            // unchecked, so a stored value of another type fails only where the caller uses the
            // result.
            if (containsKey(name))
            {
                return (T) get(name);
            }
            return defaultValue;
        }
    }
}
