/*
 * Wraps a single interface UUID, which Jackson reads from the JSON "id" property and writes back
 * as "interface_uuid".
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.backend.pjb.models.PerlObjectData;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SecurityZoneInterfaceBaseData implements PerlObjectData {
	@JsonProperty("interface_uuid")
	private String interfaceUuid;

	@JsonCreator
	public SecurityZoneInterfaceBaseData(@JsonProperty("id") String interfaceUuid) {
		super();
		this.setInterfaceUuid(interfaceUuid);
	}

	public String getInterfaceUuid() {
		return interfaceUuid;
	}
	public void setInterfaceUuid(String interfaceUuid) {
		this.interfaceUuid = interfaceUuid;
	}
}
