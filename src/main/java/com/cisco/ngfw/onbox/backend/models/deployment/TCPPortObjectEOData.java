/*
 * Builds a TCP port record from JSON. The protocol number is looked up once from PortProtocolMap
 * for TCPPortObject when the class loads, then stamped on every instance.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.backend.pjb.models.PortProtocolMap;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TCPPortObjectEOData extends BasePortObjectEOData
{
    private static final String TCP_PROTOCOL_NUM;

    static
    {
        TCP_PROTOCOL_NUM=PortProtocolMap.getProtocol(TCPPortObject.class).toString();
    }

    /**
     * Jackson maps the JSON keys name, port and id to these arguments, and id becomes the uuid.
     */
    @JsonCreator
    public TCPPortObjectEOData(@JsonProperty("name") String name,
                               @JsonProperty("port") String port,
                               @JsonProperty("id") String uuid)
    {
        setName(name);
        setUuid(uuid);
        setProtocol(TCP_PROTOCOL_NUM);
        setPort(port);
    }
}
