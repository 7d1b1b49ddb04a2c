/*
 * Builds the deployment record for an ICMPv6 port object, the same way as the ICMPv4 variant but
 * with version 6. The protocol number comes from PortProtocolMap for ICMPv6PortObject. The port,
 * code and descriptions come from the optional ICMPv6 type and code enums.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.backend.pjb.models.PortProtocolMap;
import com.cisco.ngfw.onbox.models.ICMPv6Codes;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6Types;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ICMPv6PortObjectEOData extends BaseICMPPortObjectEOData {
    /**
     * Resolved once at class load and stored in string form.
     */
    private static final String ICMPv6_PROTOCOL_NUM = PortProtocolMap.getProtocol(
            ICMPv6PortObject.class).toString();
    public static final int ICMP_VERSION = 6;

    @JsonCreator
    public ICMPv6PortObjectEOData(@JsonProperty("name") String name,
                                  @JsonProperty("port") String portRange,
                                  @JsonProperty("icmpv6Type") ICMPv6Types icmpv6Type,
                                  @JsonProperty("icmpv6Code") ICMPv6Codes icmpv6Code,
                                  @JsonProperty("id") String uuid,
                                  @JsonProperty("version") String schemaVersion) {
        this.setName(name);
        this.setUuid(uuid);
        this.setProtocol(ICMPv6_PROTOCOL_NUM);
        // This port range is kept only when icmpv6Type is null. Otherwise the type block replaces
        // it.
        this.setPort(portRange);
        this.setIcmpVersion(ICMP_VERSION);

        // A type or code of ANY is written as "Any".
        // An ANY code gets no description.
        if (null != icmpv6Type) {
            String portStr = "Any";
            if (icmpv6Type != ICMPv6Types.ANY) {
                // Example: a type whose getType() returns 128 yields port "128", and setTypeDesc
                // still receives the enum's description.
                portStr = Integer.toString(icmpv6Type.getType());
            }
            this.setPort(portStr);
            this.setTypeDesc(icmpv6Type.getDescription());
        }
        // With no code given, neither the code nor its description is set.
        if (null != icmpv6Code) {
            if (icmpv6Code == ICMPv6Codes.ANY_IPV6) {
                this.setCode("Any");
            } else {
                this.setCode(Integer.toString(icmpv6Code.getCode()));
                this.setCodeDesc(icmpv6Code.getDescription());
            }
        }
    }
}
