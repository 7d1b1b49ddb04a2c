/*
 * Builds a port-object record from the JSON name, port and id keys, and sets its protocol itself
 * from the mapping for UDPPortObject, so the JSON never supplies it.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.backend.pjb.models.PortProtocolMap;
import com.cisco.ngfw.onbox.models.UDPPortObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UDPPortObjectEOData extends BasePortObjectEOData {

    /**
     * Looked up once at class load and kept as text, so each instance gets the same protocol
     * value.
     */
    private static final String UDP_PROTOCOL_NUM = PortProtocolMap.getProtocol(UDPPortObject.class).toString();

    @JsonCreator
    public UDPPortObjectEOData(@JsonProperty("name") String name,
                               @JsonProperty("port") String port,
                               @JsonProperty("id") String uuid) {
        setName(name);
        setUuid(uuid);
        setProtocol(UDP_PROTOCOL_NUM);
        setPort(port);
    }
}
