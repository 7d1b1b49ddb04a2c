/*
 * Holds a UDP port object with a name, a UUID, a port string and a protocol. The protocol is
 * always the number that PortProtocolMap returns for UDPPortObject, as a string.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.backend.pjb.models.PortProtocolMap;
import com.cisco.ngfw.onbox.models.UDPPortObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class UDPPortObjectData extends ObjectData {

	@JsonProperty("port")
	private String port;

	@JsonProperty("protocol")
	private String protocol;

	/**
	 * Computed once when the class loads and shared by all instances.
	 */
	private static final String UDP_PROTOCOL_NUM = PortProtocolMap.getProtocol(UDPPortObject.class).toString();

	/**
	 * Jackson supplies only name and id, so the port is left null here.
	 */
	@JsonCreator
    public UDPPortObjectData(@JsonProperty("name") String name, @JsonProperty("id") String uuid) {
		this.setName(name);
		this.setUuid(uuid);
		this.setPort(this.port);
		this.setProtocol(UDP_PROTOCOL_NUM);
	}

	@SuppressWarnings("unchecked")
	public UDPPortObjectData(Map<String, Object> map) {
		this.setProtocol(UDP_PROTOCOL_NUM);
		this.setUuid(map.get("uuid").toString());

		Map<String, String> dataMap = (Map<String, String>) map.get("data");
		this.setPort(dataMap.get("port").toString());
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
