/*
 * Builds a single protocol-only rule entry from JSON, keeping the protocol number with no port or
 * code.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.ports;

import com.cisco.ngfw.onbox.models.ProtocolType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PolicyRuleProtocol extends BasePortData {

    @JsonCreator
    public PolicyRuleProtocol(@JsonProperty("id") String uuid,
                              @JsonProperty("type") String ignoreType,
                              @JsonProperty("protocol") ProtocolType protocolType) {
        this.setType(PortType.OBJECT);
        this.setContainsExactlyOnePort(true);
        this.setValue(uuid);
        // A missing protocol leaves protocol null; otherwise its protocolNum is boxed into an
        // Integer.
        this.protocol = protocolType == null ? null : Integer.valueOf(protocolType.protocolNum);
        this.code = null;
    }
}
