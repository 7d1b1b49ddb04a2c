package com.cisco.ngfw.onbox.memcached;

/**
 * Interface for the Ngfw Memcache client.
 */
public interface NGFWMemcachedClient {

    /**
     * Set a key-value pair in the Memcache server.
     *
     * @param keyToBePut
     *            Key to be entered into the memcache server
     * @param expiryTimeInSeconds
     *            Expiry time for the key
     * @param valueToBeSet
     *            The object that corresponds to the key.
     * @return True if the key-value pair is set successfully
     */
    public boolean setKey(String keyToBePut, int expiryTimeInSeconds, final Object valueToBeSet);

    /**
     * Get the value corresponding to a key.
     *
     * @param keyToBeFetched
     *            Key with which we have to retrieve from the memcache server
     * @return Object that corresponds to the key
     */
    public Object getFromMemcached(String keyToBeFetched);

}
