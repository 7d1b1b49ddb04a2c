/*
 * Represents a security zone referenced by a rule. Jackson builds it from a zone with interfaces,
 * keeping the id as the value and the interface count. The map constructor rebuilds only the value
 * and the name from a stored value,name pair.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.zones;

import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashSet;
import java.util.Map;

public class PolicyRuleSecurityZone extends BaseZone {

	private String value;
	
	private SecurityZoneType type;
	
	@JsonProperty("num_interfaces")
	private int numInterfaces;
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public SecurityZoneType getType() {
		return type;
	}

	public void setType(SecurityZoneType type) {
		this.type = type;
	}

	public int getNumInterfaces() {
		return numInterfaces;
	}

	public void setNumInterfaces(int numInterfaces) {
		this.numInterfaces = numInterfaces;
	}

	@JsonCreator
	public PolicyRuleSecurityZone(@JsonProperty("interfaces") LinkedHashSet<InterfaceBase> interfaces,
			@JsonProperty("id") String value, @JsonProperty("type") String type) {
		// A null interface set counts as zero; because it is a set, each interface is counted
		// once.
		this.numInterfaces = (interfaces == null)? 0 :interfaces.size();
		// The type is fixed to ASA whatever the incoming "type" string holds.
		this.type = SecurityZoneType.ASA;
		this.value = value;
	}

	/*
	 * Method to convert zone object into value,name pair
	 */
	public PolicyRuleSecurityZone(Map<String, Object> map) {
		Object mapGet = null;
		mapGet =  map.get("value");
		// A missing key leaves the field null; type and numInterfaces keep their defaults, null
		// and 0.
		this.value = ( mapGet == null ) ? null : mapGet.toString();
		
		mapGet =  map.get("name");
		this.name = ( mapGet == null ) ? null : mapGet.toString();
	}
}
