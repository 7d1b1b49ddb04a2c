/*
 * Contract of a wrapper bound to one cache through setCache, with clearAll emptying that cache.
 */
package com.cisco.smx.reporting.monitor.server.common.cache;

import net.sf.ehcache.Cache;

/**
 * An HPM cache backed by one cache of the HPM cache manager.
 */
public interface HPMDataCacheIf {

    void setCache(Cache cache);

    Cache getCache();

    void clearAll();
}
