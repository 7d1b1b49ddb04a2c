/*
 * Builds a port object that names only a protocol. The port is always set to an empty string, and
 * the protocol is stored as the decimal text of protocolType.protocolNum.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.ProtocolType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
public class ProtocolPortObjectEOData extends BasePortObjectEOData {
    @JsonCreator
    public ProtocolPortObjectEOData(@JsonProperty("name") String name,
                                    @JsonProperty("protocol") ProtocolType protocolType,
                                    @JsonProperty("id") String uuid) {
        this.setName(name);
        this.setUuid(uuid);
        this.setPort("");
        // A null protocol gives an empty protocol string instead of failing; for example, a
        // protocolNum of 6 is stored as "6".
        if (null != protocolType) {
            this.setProtocol(Integer.toString(protocolType.protocolNum));
        } else {
            this.setProtocol("");
        }
    }
}
