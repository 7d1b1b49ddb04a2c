/*
 * Lists the three kinds of rule URL entry; @JsonValue on toString makes Jackson write each one as
 * its lowercase string, such as "group".
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.urls;

import com.fasterxml.jackson.annotation.JsonValue;

public enum PolicyRuleURLType {

	OBJECT("object"),
	GROUP("group"),
	CLOUD("cloud");
	
	private String jsonValue;
	
	private PolicyRuleURLType(String string) {
		this.jsonValue = string;
	}
	
	@JsonValue
	@Override
	public String toString() {
		return this.jsonValue;
	}
}
