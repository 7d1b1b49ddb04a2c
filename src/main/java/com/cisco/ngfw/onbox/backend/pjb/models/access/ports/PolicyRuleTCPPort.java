/*
 * Builds a single TCP port entry from JSON, keeping only the JSON id as its value.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.ports;

import com.cisco.ngfw.onbox.backend.pjb.models.PortProtocolMap;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PolicyRuleTCPPort extends BasePortData {

    @JsonCreator
    public PolicyRuleTCPPort(@JsonProperty("id") String uuid,
                             @JsonProperty("type") String ignoreType) {
        this.setType(PortType.OBJECT);
        this.setContainsExactlyOnePort(true);
        this.setValue(uuid);
        // The protocol number is looked up by the TCPPortObject class, not read from the JSON, and
        // port and code stay null.
        this.protocol = PortProtocolMap.getProtocol(TCPPortObject.class);
        this.code = null;
    }
}
