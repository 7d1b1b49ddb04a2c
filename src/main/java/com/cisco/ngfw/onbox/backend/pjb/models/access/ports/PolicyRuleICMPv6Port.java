/*
 * Builds a single ICMPv6 port entry from its JSON form, with the JSON id as value and the ICMPv6
 * type and code kept as decimal strings.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.ports;

import com.cisco.ngfw.onbox.backend.pjb.models.PortProtocolMap;
import com.cisco.ngfw.onbox.models.ICMPv6Codes;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6Types;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PolicyRuleICMPv6Port extends BasePortData {

    @JsonCreator
    public PolicyRuleICMPv6Port(@JsonProperty("id") String uuid,
                                @JsonProperty("type") String ignoreType,
                                @JsonProperty("icmpv6Type") ICMPv6Types _port,
                                @JsonProperty("icmpv6Code") ICMPv6Codes _code) {
        this.setType(PortType.OBJECT);
        this.setContainsExactlyOnePort(true);
        this.setValue(uuid);
        // The protocol number comes from the mapping for ICMPv6PortObject, not from the JSON. A
        // null icmpv6Type or icmpv6Code leaves port or code null; otherwise getType() and
        // getCode() are stringified, so code 0 becomes "0".
        this.protocol = PortProtocolMap.getProtocol(ICMPv6PortObject.class);
        this.code = _code == null ? null : Integer.toString(_code.getCode());
        this.port = _port == null ? null : Integer.toString(_port.getType());
    }
}
