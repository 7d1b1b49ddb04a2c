/*
 * Holds a security zone with its name, UUID, a mode type string and a list of interface groups. On
 * the Jackson path it turns a flat list of interfaces into one SecurityZoneInterfacesData entry
 * holding all their UUIDs. On the map path it builds one entry for each element of the
 * "interfaces" array. After either constructor the interface list is non-null.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

public class SecurityZoneData extends ObjectData {

	@JsonProperty("interfaces")
	private List<SecurityZoneInterfacesData> interfaces;

	@JsonProperty("type")
	private String type;

	@JsonCreator
	public SecurityZoneData(@JsonProperty("name") String name,
							@JsonProperty("interfaces") List<InterfaceBase> interfaces,
							@JsonProperty("id") String uuid, @JsonProperty("type") String type,
							@JsonProperty("mode") String mode) {
		super();
		this.setName(name);
		this.setUuid(uuid);
		// mode must exactly match an InterfaceModeType constant name, otherwise valueOf throws
		// IllegalArgumentException. The "type" argument is not used; the stored type is the
		// constant's mode string.
		if (null != mode) {
			this.setType(InterfaceModeType.valueOf(mode).getMode());
		}
		this.interfaces = new ArrayList<SecurityZoneInterfacesData>();
		// All the given interfaces go into a single group; null or empty input leaves the list
		// empty.
		if (interfaces != null && !interfaces.isEmpty()) {
			SecurityZoneInterfacesData securityZoneInterfacesData = new SecurityZoneInterfacesData(interfaces);
			this.getInterfaces().add(securityZoneInterfacesData);
		}
	}

	@SuppressWarnings("unchecked")
	public SecurityZoneData(Map<String, Object> map) {
		// uuid, name and type are read from the top level of the map, and any one of them missing
		// throws NullPointerException.
		this.setUuid(map.get("uuid").toString());
		this.setName(map.get("name").toString());
		this.setType(map.get("type").toString());
		this.interfaces = new ArrayList<SecurityZoneInterfacesData>();
		JSONArray interfaces = (JSONArray) map.get("interfaces");
		if (null != interfaces && !interfaces.isEmpty()) {
			for (int i = 0 ; i < interfaces.size(); i++){
				Map<String, Object> objectMap = (Map<String, Object>)interfaces.get(i);
				SecurityZoneInterfacesData securityZoneInterfacesData = new SecurityZoneInterfacesData(objectMap);
				this.getInterfaces().add(securityZoneInterfacesData);
			}
		}
	}
	
	public List<SecurityZoneInterfacesData> getInterfaces() {
		return interfaces;
	}

	public void setInterfaces(List<SecurityZoneInterfacesData> interfaces) {
		this.interfaces = interfaces;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
