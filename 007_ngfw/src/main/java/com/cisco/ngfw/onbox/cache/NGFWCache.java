package com.cisco.ngfw.onbox.cache;

import java.util.concurrent.TimeUnit;

/**
 * Cache interface
 *
 */
public interface NGFWCache {

    /**
     * Puts value into cache without expiry.
     *
     * @param key
     * @param value
     * @return true | false
     */
    boolean setKey(String key, Object value);


    /**
     * Puts value into cache with expiry for the specified timeout.
     *
     * @param key
     * @param value
     * @param expiryTimeout
     * @param timeUnit
     * @return true | false
     */
    boolean setKey(String key, Object value, int expiryTimeout, TimeUnit timeUnit);

    /**
     * Retrieves value from cache for the given key.
     *
     * @param key
     * @return value
     */
    Object getKey(String key);

    /**
     * Removes the key from the cache
     * @param key
     */
    void removeKey(String key);

}
