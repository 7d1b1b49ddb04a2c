/*
 * Holds a protocol object as a name, a UUID, a protocol number stored as a decimal string, and a
 * port that both constructors set to the empty string.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.models.ProtocolType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class ProtocolObjectData extends ObjectData {
	@JsonProperty("port")
	String port;
	/**
	 * Has no JSON annotation, unlike port.
	 */
	String protocol;

	@JsonCreator
	public ProtocolObjectData(@JsonProperty("name") String name, @JsonProperty("id") String uuid,
			@JsonProperty("protocol") ProtocolType protocolType) {
		super();
		// A null protocol type leaves protocol null; otherwise the enum's protocolNum, for example
		// 6, is stored as "6".
		if (null != protocolType) {
			this.setProtocol(Integer.toString(protocolType.protocolNum));
		}
		setName(name);
		setUuid(uuid);
		setPort("");
	}

	@SuppressWarnings("unchecked")
	public ProtocolObjectData(Map<String, Object> map) {
		this.setUuid(map.get("uuid").toString());
		this.setPort("");
		// The name and protocol come from the nested "data" map; a missing key throws
		// NullPointerException.
		Map<String, String> dataMap = (Map<String, String>) map.get("data");
		this.setProtocol(dataMap.get("protocol").toString());
		this.setName(dataMap.get("name").toString());
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}
}
