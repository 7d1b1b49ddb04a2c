/*
 * Serves one field cache from a map supplier. loadCache pulls the map, turns each key into a
 * composite key under the cache's name, and keeps two maps: a forward map from key to name and a
 * reverse map from name to key values. Every read method calls loadCacheUnlessLoaded before it
 * touches these maps. cleanUpCache drops both maps, so the data is gone until loadCache pulls the
 * supplier again.
 */
package com.cisco.sensor.eventing.fields.cache;

import com.cisco.smx.eventing.event.fields.cache.CompositeKeyValue;
import com.cisco.smx.eventing.event.fields.cache.EventIdFieldCache;
import com.cisco.smx.eventing.event.fields.cache.ICompositeKeyMaker;
import com.cisco.smx.eventing.event.fields.cache.LoadCacheException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A field cache of one translator, named as the cache, whose key-to-name map is read from the
 * deployed-data caches of the on-box manager (EventingCacheStartupListener fills them at start);
 * each load reads them anew, so an update after a deployment gives the deployed names.
 */
public class DeployedDataFieldCache extends EventIdFieldCache
{
	/**
	 * Called on every loadCache, not once, so each load sees the map the supplier returns at that
	 * moment.
	 */
	private final Supplier<? extends Map<?, String>> source;
	/**
	 * Null means not loaded, and isCacheLoaded tests only this field.
	 */
	private Map<CompositeKeyValue, Object> keyToValueMap = null;
	private Map<Object, List<Object>> valueToKeyMap = null;

	public DeployedDataFieldCache(String name, Supplier<? extends Map<?, String>> source)
	{
		super(name, false, Collections.<String, ICompositeKeyMaker>emptyMap(), Collections.<String>emptySet(), Collections.singleton(name));
		this.source = source;
	}

	@Override
	public synchronized void cleanUpCache()
	{
		keyToValueMap = null;
		valueToKeyMap = null;
	}

	@Override
	public synchronized void loadCache() throws LoadCacheException
	{
		Map<?, String> data = source.get();
		if (data == null)
		{
			throw new LoadCacheException("The deployed data of field cache " + getName() + " is not ready");
		}
		// The maps are filled locally and assigned only after the loop. A null supplier result or
		// an exception from makeCompositeKey therefore leaves the previously loaded maps in place.
		Map<CompositeKeyValue, Object> keyToValue = new HashMap<CompositeKeyValue, Object>();
		Map<Object, List<Object>> valueToKey = new HashMap<Object, List<Object>>();
		for (Map.Entry<?, String> entry : data.entrySet())
		{
			CompositeKeyValue key = makeCompositeKey(getName(), entry.getKey());
			keyToValue.put(key, entry.getValue());
			// If two keys map to the same name, the later entry in the map's iteration order
			// replaces the earlier one here, while the forward map keeps both.
			valueToKey.put(entry.getValue(), getValuesFromCompositeKey(getName(), key));
		}
		keyToValueMap = keyToValue;
		valueToKeyMap = valueToKey;
	}

	@Override
	public boolean isCacheLoaded()
	{
		return keyToValueMap != null;
	}

	@Override
	public Iterator<Object> getAllMappedValues(String translatorName) throws LoadCacheException
	{
		loadCacheUnlessLoaded();
		return new ArrayList<Object>(keyToValueMap.values()).iterator();
	}

	@Override
	public Iterator<Map.Entry<CompositeKeyValue, Object>> getAllMapEntries(String translatorName) throws LoadCacheException
	{
		loadCacheUnlessLoaded();
		return new HashMap<CompositeKeyValue, Object>(keyToValueMap).entrySet().iterator();
	}

	@Override
	public Object getMappedValue(String translatorName, Object... inputKeyFieldValues) throws LoadCacheException
	{
		loadCacheUnlessLoaded();
		return keyToValueMap.get(makeCompositeKey(translatorName, inputKeyFieldValues));
	}

	@Override
	public List<Object> getKeyFromReverseMap(String translatorName, Object value) throws LoadCacheException
	{
		loadCacheUnlessLoaded();
		// Returns null for a name with no key, and hands back the list held in the map without
		// copying it.
		return valueToKeyMap.get(value);
	}
}
