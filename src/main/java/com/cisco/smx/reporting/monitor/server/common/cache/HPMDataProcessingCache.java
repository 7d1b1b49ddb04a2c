/*
 * Thin wrapper over one cache in which every method builds the full key with constructKey.
 * setCache must run first, or any call fails with a NullPointerException.
 */
package com.cisco.smx.reporting.monitor.server.common.cache;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * Caches the attributes parsed or derived during a poll cycle. The key of an attribute is
 * <pollKeyPrefix>_<attributeKey>, as in the data collection cache.
 */
public class HPMDataProcessingCache implements HPMDataCacheIf {

    private Cache cache;

    private String constructKey(String pollKeyPrefix, String attributeKey) {
        // Example: prefix p1 and key cpu give p1_cpu; a null prefix uses the key alone.
        return pollKeyPrefix == null ? attributeKey : pollKeyPrefix + "_" + attributeKey;
    }

    public void cacheAttribute(String pollKeyPrefix, String attributeKey, Serializable value) {
        // putQuiet and getQuiet skip element statistics and listener notification, whereas the
        // remove in removeCurentPollEntries is not quiet.
        cache.putQuiet(new Element(constructKey(pollKeyPrefix, attributeKey), value));
    }

    public void cacheAttributMap(String pollKeyPrefix, Map<String, Serializable> attributeMap) {
        // An empty map stores nothing, and a key stored again for the same poll overwrites the
        // earlier value.
        for (Map.Entry<String, Serializable> entry : attributeMap.entrySet()) {
            cacheAttribute(pollKeyPrefix, entry.getKey(), entry.getValue());
        }
    }

    /**
     * @return the cached attribute of the poll, or null when there is none
     */
    public Object readSingleAttr(String pollKeyPrefix, String attributeKey) {
        Element element = cache.getQuiet(constructKey(pollKeyPrefix, attributeKey));
        return element == null ? null : element.getObjectValue();
    }

    /**
     * Removes only the listed keys of that poll; keys that are not present are ignored.
     */
    public void removeCurentPollEntries(String pollKeyPrefix, Collection<String> attributeKeys) {
        for (String attributeKey : attributeKeys) {
            cache.remove(constructKey(pollKeyPrefix, attributeKey));
        }
    }

    @Override
    public void setCache(Cache cache) {
        this.cache = cache;
    }

    @Override
    public Cache getCache() {
        return cache;
    }

    @Override
    public void clearAll() {
        // Empties the whole cache, for all polls at once.
        cache.removeAll();
    }
}
