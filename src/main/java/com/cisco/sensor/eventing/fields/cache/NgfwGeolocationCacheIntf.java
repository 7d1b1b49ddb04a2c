/*
 * SensorFieldCacheManager reads this map on every load of its CountryCodeMap cache.
 */
package com.cisco.sensor.eventing.fields.cache;

import java.util.HashMap;

/**
 * Names of the geolocation regions for the region ids events carry.
 */
public interface NgfwGeolocationCacheIntf {

    HashMap<Integer, String> getDemographicRegionMap();
}
