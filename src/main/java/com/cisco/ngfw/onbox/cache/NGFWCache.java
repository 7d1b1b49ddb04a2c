package com.cisco.ngfw.onbox.cache;

import java.util.concurrent.TimeUnit;

/**
 * Key/value store for process-wide values such as the encryption key, with optional timed removal.
 */
public interface NGFWCache {

    /**
     * Set a key value in the cache without time expiration
     * @param key String value of the key
     * @param value object that has to be stored in the cache
     * @return true or false depending on whether cache was successful or not
     */

    public boolean setKey(String key, Object value);

    /**
     * Set a key value in the cache with time expiration
     * @param key String value of the key
     * @param value object that has to be stored in the cache
     * @param duration time value after which object has to be removed from cache
     * @param unit represents time value of the duration
     * @return true or false depending on whether cache was successful or not
     */
    public boolean setKey(String key, Object value, int duration, TimeUnit unit);

    /**
     * get the cache value for the key
     * @param key key for which value is needed
     * @return object that was stored in cache
     */
    <T> T getKey(String key);

    /**
     * remove key from cache
     * @param key key that has to be removed from cache
     */
    void removeKey(String key);
}
