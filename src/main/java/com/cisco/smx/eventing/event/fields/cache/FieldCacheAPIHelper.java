/*
 * Singleton entry point that lists enum-like virtual fields and their choices, and reloads caches
 * on request. Each public method first calls checkAndSetProperties. On first use, that call
 * fetches the event type catalog from the virtual field populator component and the cache manager
 * from the event system config, then builds the map of enum virtual fields. Later calls return
 * early. getVirtualFieldEnumChoices then reads the translator's cache entries to build
 * key-to-label pairs.
 */
package com.cisco.smx.eventing.event.fields.cache;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.fields.operators.TranslateOperator;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldCacheAPIHelper
{
	public static final String FIELD_CACHE_MANAGER = "fieldCacheManager";
	private static Logger logger = LoggerFactory.getLogger(FieldCacheAPIHelper.class);
	private static FieldCacheAPIHelper instance = new FieldCacheAPIHelper();
	protected XMLEventTypeCatalog eventTypeCatalog = null;
	protected EventIdFieldCacheManagerBase fieldCacheManager = null;
	/**
	 * Maps virtual field name to type. It stays null until populated, and a non-null value marks
	 * setup as finished.
	 */
	protected Map<String, EventVirtualFieldType> enumVirtualFieldTypes = null;
	private FieldCacheAPIHelper()
	{
	}
	public static FieldCacheAPIHelper getInstance()
	{
		return instance;
	}
	public Map<String, String> getVirtualFieldEnumChoices(String virtualFieldName) throws LoadDataException
	{
		checkAndSetProperties();
		EventVirtualFieldType vfType = enumVirtualFieldTypes.get(virtualFieldName);
		if(vfType == null)
		{
			throw new LoadDataException("Invalid enum virtual field name: " + virtualFieldName);
		}
		// The single value is the translator name. populateEnumVirtualFieldTypes only admits types
		// with exactly one value and a cache found for that name.
		String translatorName = vfType.getValues().get(0);
		EventIdFieldCache cache = fieldCacheManager.getEventIdFieldCache(translatorName);
		Map<String, String> resultMap = new HashMap<String, String>();
		try
		{
			Iterator<Map.Entry<CompositeKeyValue,Object>> it = cache.getAllMapEntries(translatorName);
			if(it == null)
			{
				throw new LoadDataException("The cache of Virtual field " + virtualFieldName + 
						" returns null as mapp entries, translator name: " + translatorName);
			}
			while(it.hasNext())
			{
				Map.Entry<CompositeKeyValue,Object> entry = it.next();
				
				// Only the first key value is used: an entry keyed by (3) and mapped to "Critical"
				// yields "3" -> "Critical". Entries with a null key value or a null value are
				// dropped.
				Object keyObj = entry.getKey().getKeyValues().get(0);
				Object value = entry.getValue();
				if(keyObj != null && value != null)
				{
					resultMap.put(keyObj.toString(), value.toString());
				}
			}
		}
		catch (LoadCacheException e)
		{
			// A load failure is only logged. The map then stays empty and the exception below is
			// thrown.
			logger.error(this.getClass().getName(), "Got exception while loading cache for translator name: " 
					+ translatorName, e);
		}
		if(resultMap.isEmpty())
		{
			throw new LoadDataException("No enum choice entry is found for virtual field name " + virtualFieldName);
		}
		return resultMap;
	}
	
	public Set<String> getAllEnumVirtualFieldNames() throws LoadDataException
	{
		checkAndSetProperties();
		Set<String> resultSet = new HashSet<String>();
		resultSet.addAll(enumVirtualFieldTypes.keySet());
		return resultSet;
	}
	
	public void updateAllCaches(String[] cacheNames) throws LoadDataException
	{
		checkAndSetProperties();
		// Passing true also empties lazy caches. Null or empty names select every cache.
		fieldCacheManager.loadUnlazyCaches(true, cacheNames);
	}
	
	protected void checkAndSetProperties() throws LoadDataException
	{
		// Once the enum map exists, the catalog and manager are already set, so nothing is fetched
		// again.
		if(this.enumVirtualFieldTypes != null)
		{
			return;
		}
		
		if(this.eventTypeCatalog == null)
		{
			VirtualFieldPopulator vp = (VirtualFieldPopulator)EvEventSystem.getInstance().getComponent(EvSystemComponent.VIRTUAL_FIELD_POPULATOR);
			if(vp != null)
			{
				synchronized (this)
				{
					eventTypeCatalog = vp.getCatalog();	
				}
			}
			if(eventTypeCatalog == null)
			{
				logger.error(this.getClass().getName(), "Event type catalog is not found from event system");
				throw new LoadDataException("Event type catalog is not found from event system");
			}
		}
		
		if(this.fieldCacheManager == null)
		{
			synchronized (this)
			{
				fieldCacheManager = (EventIdFieldCacheManagerBase)EvEventSystem.getInstance().getConfigObject(FIELD_CACHE_MANAGER);
			}
			if(fieldCacheManager == null)
			{
				logger.error(this.getClass().getName(), "Field cache manager is not found from event system");
				throw new LoadDataException("Field cache manager is not found from event system");
			}
		}
		// Runs only after both the catalog and the manager are present, because it reads from
		// each.
		populateEnumVirtualFieldTypes();
	}
	
	private synchronized void populateEnumVirtualFieldTypes()
	{
		if(this.enumVirtualFieldTypes != null)
		{
			return;
		}
		Map<String, EventVirtualFieldType> resultMap = new HashMap<String, EventVirtualFieldType>();
		Map<String, ? extends EventVirtualFieldType> allVfTypes = eventTypeCatalog.getVirtualFieldTypes();
		for(EventVirtualFieldType vfType : allVfTypes.values())
		{
			// A field qualifies only if it translates exactly one argument field through one
			// translator whose cache keeps a reverse map. For example, values ["sev"] with one
			// argument and a reverse-mapped "sev" cache is admitted.
			if(!(vfType.getOperator() instanceof TranslateOperator))
			{
				continue;
			}
			List<String> values = vfType.getValues();
			if(values == null || values.size() != 1)
			{
				continue;
			}
			List<String> argNames = vfType.getArgumentFieldNames();
			if(argNames == null || argNames.size() != 1)
			{
				continue;
			}
			String translatorName = values.get(0);
			EventIdFieldCache cache = fieldCacheManager.getEventIdFieldCache(translatorName);
			if(cache != null && cache.hasReverseMap(translatorName))
			{
				resultMap.put(vfType.getName(), vfType);
			}
		}
		// Assigned only after the loop finishes, so the field goes from null directly to a
		// complete map.
		this.enumVirtualFieldTypes = resultMap;
	}
	
	/**
	 * Thrown by this helper when the catalog, the cache manager, an enum field or its choices
	 * cannot be found.
	 */
	public static class LoadDataException extends Exception
	{
		private static final long serialVersionUID = 1L;
		public LoadDataException(String msg)
		{
			super(msg);
		}
		public LoadDataException(String msg, Throwable e)
		{
			super(msg, e);
		}
	}
}
