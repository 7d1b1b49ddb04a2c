/*
 * Holds one URL object referenced by a rule for JSON binding, keeping its literal url alongside
 * the name, the id as the value and the fixed OBJECT type.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.urls;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PolicyRuleURLObject extends BaseURLData {

	private String url;
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public PolicyRuleURLObject(@JsonProperty("url") String url, @JsonProperty("name") 
			String name, @JsonProperty("id") String uuid, @JsonProperty("type") 
			String type) {
		this.setName(name);
		this.url = url;
		this.setType(PolicyRuleURLType.OBJECT);
		this.setValue(uuid);
	}
	
}
