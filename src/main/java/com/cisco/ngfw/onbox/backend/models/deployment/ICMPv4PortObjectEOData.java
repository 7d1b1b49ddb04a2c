/*
 * Builds the deployment record for an ICMPv4 port object. It sets the name and uuid, the protocol
 * number that PortProtocolMap gives ICMPv4PortObject, and ICMP version 4. It then sets the port,
 * code and their descriptions from the optional type and code enums.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.backend.pjb.models.PortProtocolMap;
import com.cisco.ngfw.onbox.models.ICMPv4Codes;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv4Types;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ICMPv4PortObjectEOData extends BaseICMPPortObjectEOData {
    /**
     * Looked up once when the class loads and kept as a string.
     */
    private static final String ICMPv4_PROTOCOL_NUM = PortProtocolMap.getProtocol(
            ICMPv4PortObject.class).toString();
    public static final int ICMP_VERSION = 4;

    @JsonCreator
    public ICMPv4PortObjectEOData(@JsonProperty("name") String name,
                                  @JsonProperty("port") String portRange,
                                  @JsonProperty("icmpv4Type") ICMPv4Types icmpv4type,
                                  @JsonProperty("icmpv4Code") ICMPv4Codes icmpv4code,
                                  @JsonProperty("id") String uuid,
                                  @JsonProperty("version") String schemaVersion) {
        this.setName(name);
        this.setUuid(uuid);
        this.setProtocol(ICMPv4_PROTOCOL_NUM);
        // The raw port range survives only when no type is given, because a non-null type
        // overwrites it below.
        this.setPort(portRange);
        this.setIcmpVersion(ICMP_VERSION);

        // A type or code of ANY is written as "Any".
        // An ANY code gets no description.
        if (null != icmpv4type) {
            String portStr = "Any";
            if (icmpv4type != ICMPv4Types.ANY) {
                // Example: a type whose getType() returns 8 is written as port "8", and its
                // description still comes from the enum.
                portStr = Integer.toString(icmpv4type.getType());
            }
            this.setPort(portStr);
            this.setTypeDesc(icmpv4type.getDescription());
        }
        // A null code leaves both the code and the code description unset.
        if (null != icmpv4code) {
            if (icmpv4code == ICMPv4Codes.ANY_IPV4) {
                this.setCode("Any");
            } else {
                this.setCode(Integer.toString(icmpv4code.getCode()));
                this.setCodeDesc(icmpv4code.getDescription());
            }
        }
    }
}
