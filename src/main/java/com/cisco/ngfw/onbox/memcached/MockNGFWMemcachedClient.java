package com.cisco.ngfw.onbox.memcached;

/**
 * Mock client that stores nothing and returns nothing.
 */
public class MockNGFWMemcachedClient implements NGFWMemcachedClient {

    /**
     * Every call reports failure, so callers see the same result as a real client with no
     * connection.
     */
    @Override
    public boolean setKey(String key, int expiry, Object value) {
        return false;
    }

    @Override
    public Object getFromMemcached(String key) {
        return null;
    }

}
