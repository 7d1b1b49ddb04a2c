/*
 * Keeps field caches indexed by cache name and by translator name, and loads the non-lazy ones in
 * bulk. startUpCaches loads every registered non-lazy cache. loadUnlazyCaches can also empty lazy
 * caches, can be limited to selected names, and logs free memory before and after. This class only
 * reads the three collections and adds no entries itself.
 */
package com.cisco.smx.eventing.event.fields.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This manager is used to manage instances of EventIdFieldCache.
 * By calling startUpCaches(), the non-lazy cache instances will be loaded up.
 */
public abstract class EventIdFieldCacheManagerBase
{
	protected List<String> cacheNames = new ArrayList<String>();
	protected Map<String, EventIdFieldCache> translatorNameToCacheMap = new HashMap<String, EventIdFieldCache>();
	protected Map<String, EventIdFieldCache> cacheNameToCacheMap = new HashMap<String, EventIdFieldCache>();

	private static Logger logger = LoggerFactory.getLogger(EventIdFieldCacheManagerBase.class);

	public void startUpCaches()
	{
		loadUnlazyCaches(false, null);
	}

	public void loadUnlazyCaches(boolean cleanLazyCaches, String[] selectedCacheNames)
	{
		// A null or empty selection means every name in cacheNames, in list order.
		if(selectedCacheNames == null || selectedCacheNames.length == 0)
		{
			selectedCacheNames = this.cacheNames.toArray(new String[this.cacheNames.size()]);
		}
		Runtime runtime = Runtime.getRuntime();
		long freeMem = runtime.freeMemory();
		logger.info(this.getClass().getName(), "Start loading un-lazy caches, max-memory=" + runtime.maxMemory() + ", free-memory(bytes)=" + freeMem);
		for (String cacheName : selectedCacheNames)
		{
			EventIdFieldCache cacheObj = cacheNameToCacheMap.get(cacheName);
			// An unknown name is logged and skipped, so one bad name does not stop the remaining
			// caches.
			if(cacheObj == null)
			{
				logger.error(this.getClass().getName(), "Cache not found with name: " + cacheName, null);
				continue;
			}
			// Lazy caches are never loaded here. They are only emptied when cleanLazyCaches is
			// true.
			if (cacheObj.isLazy())
			{
				// Cleanup lazy cache only when requested.
				if(cleanLazyCaches)
				{
					logger.info(this.getClass().getName(), "Clan up lazy cache with name: " + cacheObj.getName());
					cacheObj.cleanUpCache();
				}
			}
			else
			{
				logger.info(this.getClass().getName(), "Start loading cache with name: " + cacheObj.getName());
				try
				{
					cacheObj.loadCache();
					logger.info(this.getClass().getName(), "End loading cache with name: " + cacheObj.getName());
				}
				catch (LoadCacheException e)
				{
					// A failed load is logged and the loop moves on to the next cache.
					logger.error(this.getClass().getName(), "Error loading cache instance. Cache name is " + cacheObj.getName(), e);
				}
			}
		}
		runtime = Runtime.getRuntime();
		long freeMemAfter = runtime.freeMemory();
		// Memory use is the drop in free bytes divided by 1024*1024. For example, 300 MiB free
		// before and 200 MiB after gives 100.0.
		double usedMb = ((freeMem - freeMemAfter)/(1024.0 * 1024.0));
		logger.info(this.getClass().getName(), "End loading un-lazy caches, free-memory(bytes)=" + freeMemAfter
				 + ", memory consumption(MB)=" + usedMb);
	}

	public EventIdFieldCache getEventIdFieldCache(String translatorName)
	{
		return translatorNameToCacheMap.get(translatorName);
	}

	public Iterator<String> getAllTranslatorNames()
	{
		return translatorNameToCacheMap.keySet().iterator();
	}
}
