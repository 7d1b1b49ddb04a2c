/*
 * Holds three administrative distances for OSPF route classes. Each defaults to 110 and is
 * validated as non-null and within 1 to 255.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class AdministrativeDistance extends NestedEntity {
	@NotNull
	@Range(min = 1, max = 255)
	@JsonPropertyDescription("Administrative distance for inter area routes. Ranges from 1 to 255, default is 110")
	private Short interArea = 110;
	
	/**
	 * Short is needed because the upper bound 255 exceeds Byte's maximum of 127.
	 */
	@NotNull
	@Range(min = 1, max = 255)
	@JsonPropertyDescription("Administrative distance for inter area routes. Ranges from 1 to 255, default is 110")
	private Short intraArea = 110;
	
	/**
	 * One value covers both type 5 and type 7 external routes.
	 */
	@NotNull
	@Range(min = 1, max = 255)
	@JsonPropertyDescription("Administrative distance for external type 5 and type 7 routes. Ranges from 1 to 255, default is 110")
	private Short external = 110;

	public Short getInterArea() {
		return interArea;
	}

	public void setInterArea(Short interArea) {
		this.interArea = interArea;
	}

	public Short getIntraArea() {
		return intraArea;
	}

	public void setIntraArea(Short intraArea) {
		this.intraArea = intraArea;
	}

	public Short getExternal() {
		return external;
	}

	public void setExternal(Short external) {
		this.external = external;
	}
}
