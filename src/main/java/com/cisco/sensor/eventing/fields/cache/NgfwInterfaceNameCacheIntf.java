/*
 * SensorFieldCacheManager reads getInterfaceUuidToNameMap on every load of its InterfaceUUID
 * cache.
 */
package com.cisco.sensor.eventing.fields.cache;

import java.util.HashMap;

/**
 * Names of the deployed interfaces for the interface uuids and revisions events carry.
 */
public interface NgfwInterfaceNameCacheIntf {

    HashMap<String, String> getInterfaceUuidToNameMap();

    String getInterfaceUuidFromRevisionId(String revisionId);
}
