/*
 * Builds a single ICMPv4 port entry from its JSON form, with the JSON id as value and the ICMP
 * type and code kept as decimal strings.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.ports;

import com.cisco.ngfw.onbox.backend.pjb.models.PortProtocolMap;
import com.cisco.ngfw.onbox.models.ICMPv4Codes;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv4Types;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PolicyRuleICMPv4Port extends BasePortData {

    @JsonCreator
    public PolicyRuleICMPv4Port(@JsonProperty("id") String uuid,
                                @JsonProperty("type") String ignoreType,
                                @JsonProperty("icmpv4Type") ICMPv4Types _port,
                                @JsonProperty("icmpv4Code") ICMPv4Codes _code) {
        this.setType(PortType.OBJECT);
        this.setContainsExactlyOnePort(true);
        this.setValue(uuid);
        // The protocol number is looked up by the ICMPv4PortObject class rather than read from the
        // JSON. The type number goes into port and the code number into code, so a type of 3
        // becomes port "3"; a missing type or code leaves that field null.
        this.protocol = PortProtocolMap.getProtocol(ICMPv4PortObject.class);
        this.code = _code == null ? null : Integer.toString(_code.getCode());
        this.port = _port == null ? null : Integer.toString(_port.getType());
    }
}
