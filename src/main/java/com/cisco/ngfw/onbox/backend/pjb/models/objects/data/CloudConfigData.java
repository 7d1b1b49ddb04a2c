/*
 * Holds two cloud settings as 0/1 integers, built either from JSON booleans or from a map whose
 * values parse as integers.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class CloudConfigData extends ObjectData {
	
	private Integer enableAutomaticUpdates = 0;
	private Integer queryVendors = 0;
	
	/**
	 * Jackson maps true to 1 and false to 0, and the JSON property queryCloudUnknown fills
	 * queryVendors. Both arguments must be non-null, since unboxing a null Boolean throws a
	 * NullPointerException.
	 */
	@JsonCreator
	public CloudConfigData(@JsonProperty("enableAutomaticUpdates") Boolean enableAutoUpdate, @JsonProperty("queryCloudUnknown") Boolean queryCloudUnknown) {
		this.enableAutomaticUpdates = enableAutoUpdate ? 1 : 0;
		this.queryVendors = queryCloudUnknown ? 1 : 0;
	}

	/**
	 * Both keys must be present, and each value's toString() must parse as an integer, such as 1
	 * or "1"; otherwise a NullPointerException or NumberFormatException is thrown. Parsed values
	 * are stored as they are, not limited to 0 and 1.
	 */
	public CloudConfigData(Map<String, Object> map) {
		setEnableAutomaticUpdates(Integer.parseInt(map.get("enableAutomaticUpdates").toString()));
		setQueryVendors(Integer.parseInt(map.get("queryVendors").toString()));
	}
	
	public Integer getEnableAutomaticUpdates() {
		return enableAutomaticUpdates;
	}

	public void setEnableAutomaticUpdates(Integer enableAutomaticUpdates) {
		this.enableAutomaticUpdates = enableAutomaticUpdates;
	}

	public Integer getQueryVendors() {
		return queryVendors;
	}

	public void setQueryVendors(Integer queryVendors) {
		this.queryVendors = queryVendors;
	}

}
