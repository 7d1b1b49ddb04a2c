/*
 * After injection, addCaches wraps each bean that is present in a DeployedDataFieldCache whose
 * supplier calls that bean on every load. addCache then records the cache under its own name and
 * under each translator name the cache reports for reverse lookups.
 */
package com.cisco.sensor.eventing.fields.cache;

import com.cisco.smx.eventing.event.fields.cache.EventIdFieldCache;
import com.cisco.smx.eventing.event.fields.cache.EventIdFieldCacheManagerBase;

import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The field cache manager of the sensor's event system (its configuration object
 * "fieldCacheManager" that FieldCacheAPIHelper reads). It holds the field caches whose data the
 * on-box manager's deployed-data caches give whole: the names of the deployed interfaces
 * (InterfaceUUID) and security zones (ZoneUUID) by uuid and of the countries by country code
 * (CountryCodeMap). Outside the on-box manager (the event system alone) it has no caches.
 */
public class SensorFieldCacheManager extends EventIdFieldCacheManagerBase
{
	/**
	 * With required = false the field stays null when no such bean exists, and addCaches then
	 * skips that cache.
	 */
	@Autowired(required = false)
	private NgfwInterfaceNameCacheIntf interfaceNameCache;

	@Autowired(required = false)
	private NgfwConfigEntityUuidMapIf configEntityUuidMap;

	@Autowired(required = false)
	private NgfwGeolocationCacheIntf geolocationCache;

	@PostConstruct
	public void addCaches()
	{
		if (interfaceNameCache != null)
		{
			// The method reference binds the bean now but calls getInterfaceUuidToNameMap at each
			// load, so a reload picks up a changed map; the ZoneUUID lambda below reads its field
			// at each call.
			addCache(new DeployedDataFieldCache("InterfaceUUID", interfaceNameCache::getInterfaceUuidToNameMap));
		}
		if (configEntityUuidMap != null)
		{
			addCache(new DeployedDataFieldCache("ZoneUUID", () -> configEntityUuidMap.getConfigEntityUuidToNameMap("SecurityZone")));
		}
		if (geolocationCache != null)
		{
			addCache(new DeployedDataFieldCache("CountryCodeMap", geolocationCache::getDemographicRegionMap));
		}
	}

	protected void addCache(EventIdFieldCache cache)
	{
		cacheNames.add(cache.getName());
		cacheNameToCacheMap.put(cache.getName(), cache);
		// A translator name already mapped to another cache is overwritten by this one.
		for (Iterator<String> it = cache.getTranslatorNamesWithReverseMap(); it.hasNext();)
		{
			translatorNameToCacheMap.put(it.next(), cache);
		}
	}
}
