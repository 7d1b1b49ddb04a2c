/*
 * Groups the interfaces of a security zone by their UUIDs, optionally tagged with a sensor UUID.
 * The list constructor, used by SecurityZoneData's Jackson path, wraps each interface's UUID and
 * leaves the sensor UUID null. The map constructor reads "sensor_uuid" and an "interfaces" array
 * whose elements carry "interface_uuid".
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.backend.pjb.models.PerlObjectData;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

public class SecurityZoneInterfacesData implements PerlObjectData {

	@JsonProperty("interfaces")
	private List<SecurityZoneInterfaceBaseData> interfaceList;

	@JsonProperty("sensor_uuid")
	private String sensorUuid;

	/**
	 * A null or empty list gives an empty, non-null interface list; otherwise there is one entry
	 * per interface, in iteration order.
	 */
	@JsonCreator
	public SecurityZoneInterfacesData(List<InterfaceBase> interfaces) {
		super();
		this.interfaceList = new ArrayList<SecurityZoneInterfaceBaseData>();

		if (interfaces != null && !interfaces.isEmpty()) {
			for (InterfaceBase interfaceBase :  interfaces) {
				SecurityZoneInterfaceBaseData securityZoneInterfaceBaseData = new SecurityZoneInterfaceBaseData(interfaceBase.getUuid());
				this.getInterfaceList().add(securityZoneInterfaceBaseData);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public SecurityZoneInterfacesData(Map<String, Object> map) {
		// An empty-string sensor UUID counts as absent and leaves the field null. A missing key
		// also ends as null, because the null value passes this check and is stored.
		if (!"".equals(map.get("sensor_uuid"))) {
			this.setSensorUuid((String) map.get("sensor_uuid"));
		}
		this.interfaceList = new ArrayList<SecurityZoneInterfaceBaseData>();
		// A missing "interfaces" key gives an empty list. An element without "interface_uuid" adds
		// an entry whose UUID is null.
		JSONArray interfaceBaseJsonArray = (JSONArray) map.get("interfaces");
		if (null != interfaceBaseJsonArray) {
			for (int i = 0; i < interfaceBaseJsonArray.size(); i++) {
				Map<String, Object> objectMap = (Map<String, Object>)interfaceBaseJsonArray.get(i);
				SecurityZoneInterfaceBaseData interfaceBaseData = new SecurityZoneInterfaceBaseData((String)objectMap.get("interface_uuid"));
				this.getInterfaceList().add(interfaceBaseData);
			}
		}
	}

	public String getSensorUuid() {
		return sensorUuid;
	}

	public void setSensorUuid(String sensorUuid) {
		this.sensorUuid = sensorUuid;
	}

	public List<SecurityZoneInterfaceBaseData> getInterfaceList() {
		return interfaceList;
	}

	public void setInterfaceList(List<SecurityZoneInterfaceBaseData> interfaceList) {
		this.interfaceList = interfaceList;
	}
}
