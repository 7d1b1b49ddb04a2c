package com.cisco.smx.eventing.event.fields.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class of event field caches.
 * Gives the mapped values according to keys, grouped by translator name.
 */
public abstract class EventIdFieldCache
{	
	private String name = null;
	private boolean invalidValuesMapIsSet  = false;
	
	/**
	 * Lazy caches are not loaded at startup and are only cleaned up when the manager is asked to.
	 */
	protected boolean lazy = false;
	protected Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap = null;
	protected Map<String, Set<String>> translatorNameToInvalidValuesMap = null;
	protected Set<String> translatorNamesWithoutReverseMap = null;
	protected Set<String> translatorNamesWithReverseMap = null;
	
	protected boolean realoadCacheOnMiss  = false;
	protected String defaultUnknownValue = null;

	protected EventIdFieldCache(String name, boolean lazy,
			Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
			Collection<String> translatorNamesWithoutReverseMap,
			Collection<String> translatorNamesWithReverseMap)
	{
		this.name = name;
		this.lazy = lazy;

		// The constructor copies the maps and sets, so later changes to the caller's collections
		// do not affect the cache.
		this.translatorNameToKeyMakerMap = new HashMap<String, ICompositeKeyMaker>();
		for (String translatorName : translatorNameToKeyMakerMap.keySet())
		{
			this.translatorNameToKeyMakerMap.put(translatorName, translatorNameToKeyMakerMap.get(translatorName));
		}
		this.translatorNamesWithoutReverseMap = new HashSet<String>();
		this.translatorNamesWithoutReverseMap.addAll(translatorNamesWithoutReverseMap);

		this.translatorNamesWithReverseMap = new HashSet<String>();
		this.translatorNamesWithReverseMap.addAll(translatorNamesWithReverseMap);
	}
	
	protected EventIdFieldCache(String name, boolean lazy, 
			Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
			Collection<String> translatorNamesWithoutReverseMap,
			Collection<String> translatorNamesWithReverseMap, 
			boolean realoadCacheOnMiss, String defaultUnknownValue)
	{
		this(name, lazy, translatorNameToKeyMakerMap, 
					translatorNamesWithoutReverseMap, translatorNamesWithReverseMap);
		
		this.realoadCacheOnMiss = realoadCacheOnMiss;
		this.defaultUnknownValue = defaultUnknownValue;
	}

	/**
	 * Translators without a registered key maker fall back to a plain key built from the values in
	 * the order given.
	 */
	protected CompositeKeyValue makeCompositeKey(String translatorName, Object ... inputKeyFieldValues)
	{
		ICompositeKeyMaker keyMaker = translatorNameToKeyMakerMap.get(translatorName);
		if (keyMaker != null)
		{
			return keyMaker.makeCompositeKey(inputKeyFieldValues);
		}
		else
		{
			return new CompositeKeyValue(inputKeyFieldValues);
		}
	}
	
	protected List<Object> getValuesFromCompositeKey(String translatorName, CompositeKeyValue compositeKey)
	{
		// A null key yields null rather than an empty list.
		if (compositeKey == null)
		{
			return null;
		}
		else
		{
			ICompositeKeyMaker keyMaker = translatorNameToKeyMakerMap.get(translatorName);
			if (keyMaker != null)
			{
				return keyMaker.getValuesFromCompositeKey(compositeKey);
			}
			else
			{
				return compositeKey.getKeyValues();
			}
		}
	}
	
	/**
	 * All translator names in the returned iterator are pointing to maps where reverse map is not needed.
	 * @return The iterator of translator names in this cache.
	 */
	public Iterator<String> getTranslatorNamesWithoutReverseMap()
	{
		return this.translatorNamesWithoutReverseMap.iterator();
	}
	
	/**
	 * All translator names in the returned iterator are pointing to maps where reverse map is needed.
	 * @return The iterator of translator names in this cache.
	 */
	public Iterator<String> getTranslatorNamesWithReverseMap()
	{
		return this.translatorNamesWithReverseMap.iterator();
	}
	
	public boolean hasReverseMap(String translatorName)
	{
		return this.translatorNamesWithReverseMap.contains(translatorName);
	}
	
	public String getName()
	{
		return name;
	}

	public boolean isLazy()
	{
		return lazy;
	}
	
	public abstract void cleanUpCache();
	
	/**
	 * Load the data of the whole cache. 
	 * @throws LoadCacheException 
	 */
	public abstract void loadCache() throws LoadCacheException;
	
	/**
	 * Return if all the mapping data has been loaded, i.e., isReady
	 * @return true if the cache is loaded
	 */
	public abstract boolean isCacheLoaded();
	
	
	/**
	 * Load the cache if not loaded yet. Otherwise, do nothing.
	 * @throws LoadCacheException 
	 */
	public void loadCacheUnlessLoaded() throws LoadCacheException
	{
		// Not synchronized, so two callers at the same time may both see an unloaded cache and
		// load it twice.
		if (!isCacheLoaded())
		{
			loadCache();
		}
	}	
	
	/**
	 * Get the mapped value with translator name.
	 * Grouped by translator name.
	 * @param translatorName name of the translator, key used to get value 
	 * @return mapped values
	 * @throws LoadCacheException 
	 */
	public abstract Iterator<Object> getAllMappedValues(String translatorName) throws LoadCacheException;

	/**
	 * Return all map from key to value as an iterator by the translator name.
	 * @param translatorName
	 * @return the iterator
	 * @throws LoadCacheException 
	 */
	public abstract Iterator<Map.Entry<CompositeKeyValue,Object>> getAllMapEntries(String translatorName) throws LoadCacheException;
	/**
	 * Get the mapped value with single key.
	 * @param translatorName name of the translator, key used to get value
	 * @param inputKeyFieldValues key to search value with 
	 * @return mapped value
	 * @throws LoadCacheException 
	 */
	public abstract Object getMappedValue(String translatorName, Object ... inputKeyFieldValues) throws LoadCacheException;
	
	/**
	 * Get the key list from the cache with input value. 
	 * Used for reverse string-translator
	 * @param translatorName name of the translator, key used to get value 
	 * @param value value to translate to key
	 * @return the list of key objects
	 * @throws LoadCacheException 
	 */
	public abstract List<Object> getKeyFromReverseMap(String translatorName, Object value) throws LoadCacheException;	
	
	public void setTranslatorNameToInvalidValuesMap(Map<String, Set<String>> translatorNameToInvalidValuesMap)
	{
		// Only the first call takes effect; later calls are ignored, even when they pass a
		// different map.
		if(invalidValuesMapIsSet)
		{
			return;
		}
		this.translatorNameToInvalidValuesMap = translatorNameToInvalidValuesMap;
		this.invalidValuesMapIsSet = true;
	}
	
	/**
	 * Returns false when no map is set or the translator has no entry, so unknown translators
	 * never reject values.
	 */
	public boolean isInvalidValue(String translatorName, String value)
	{
		if(this.translatorNameToInvalidValuesMap == null)
		{
			return false;
		}
		Set<String> invalidValues = this.translatorNameToInvalidValuesMap.get(translatorName);
		if(invalidValues == null)
		{
			return false;
		}
		if(invalidValues.contains(value))
		{
			return true;
		}
		return false;
	}
	
}
