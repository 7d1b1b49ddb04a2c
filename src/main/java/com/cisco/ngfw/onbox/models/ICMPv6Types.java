/*
 * Enumerates the ICMPv6 message types the model supports, with their numeric type and display
 * text. The constants also key the lookup map in ICMPv6Codes.
 */
package com.cisco.ngfw.onbox.models;

/**
 *
 * These enums lists out supported ICMPv6 types
 *
 *  ICMP Types
 *
 */

public enum ICMPv6Types {
    /**
     * -1 lies outside the 0 to 255 type range and marks the ANY entry, which ICMPv6Codes pairs
     * with ANY_IPV6.
     */
    ANY(-1,"Any"), 
    /**
     * Types 1 to 4 fall in the ICMPv6 error range, below 128; the constants from 128 onward are
     * informational messages.
     */
    DESTINATION_UNREACHABLE(1,"Destination Unreachable"),
    PACKET_TOO_BIG(2,"Packet Too Big"),
    TIME_EXCEEDED(3,"Time Exceeded"),
    PARAMETER_PROBLEM(4,"Parameter Problem"),
    /**
     * Numbering jumps from 4 to 128 here, so ordinal and type diverge: ECHO_REQUEST has ordinal 5
     * but type 128. Use getType for the wire value.
     */
    ECHO_REQUEST(128,"Echo Request"),
    ECHO_REPLY(129,"Echo Reply"),
    MULTICAST_LISTENER_QUERY(130,"Multicast Listener Query"),
    MULTICAST_LISTENER_REPORT(131,"Multicast Listener Report"),
    MULTICAST_LISTENER_DONE(132,"Multicast Listener Done"),
    ROUTER_SOLICITATION(133,"Router Solicitation"),
    ROUTER_ADVERTISEMENT(134,"Router Advertisement"),
    NEIGHBOUR_SOLICITATION(135,"Neighbour Solicitation"),
    NEIGHBOUR_ADVERTISEMENT(136,"Neighbour Advertisement"),
    REDIRECT_MESSAGE(137,"Redirect Message"),
    ROUTER_RENUMBERING(138,"Router Renumbering"),
    ICMP_NODE_INFO_QUERY(139,"ICMP Node Information Query"),
    ICMP_NODE_INFO_RESPONSE(140,"ICMP Node Information Response"),
    INVERSE_NEIGHBOR_DISCOVERY_SOLICITATION(141,"Inverse Neighbor Discovery Solicitation"),
    INVERSE_NEIGHBOR_DISCOVERY_ADVERTISEMENT(142,"Inverse Neighbor Discovery Advertisement"),
    VER2_MULTICAST_LISTENER_REPORT(143,"Version 2 multicast listener report"),
    HOME_AGENT_ADDR_DISCOVERY_REQ(144,"Home agent address Discovery request"),
    HOME_AGENT_ADDR_DISCOVERY_REPLY(145,"Home agent address Discovery reply"),
    MOBILE_PREFIX_SOLICITATION(146,"Mobile Prefix Solicitation"),
    MOBILE_PREFIX_ADVERTISEMENT(147,"Mobile Prefix Advertisement"),
    CERT_PATH_SOLICITATION(148,"Certification Path Solicitation"),
    CERT_PATH_ADVERTISEMENT(149,"Certification Path Advertisement"),
    ICMP_EXP_MOBILITY_PROTOCOLS(150,"ICMP experimental mobility protocols"),
    MULTICAST_ROUTER_ADVERTISEMENT(151,"Multicast Router Advertisement"),
    MULTICAST_ROUTER_SOLICITATION(152,"Multicast Router Solicitation"),
    MULTICAST_ROUTER_TERMINATION(153,"Multicast Router Termination"),
    FMIPv6_MSG(154,"PMIPv6 Message"),
    RPL_CTRL_MSG(155,"RPL Control Message"),
    /**
     * A further gap follows 155; 200 and 201 are the values ICMPv6 reserves for private
     * experimentation.
     */
    PRIVATE_EXPERIMENTATION(200,"Private Experimentation"),
    PRIVATE_EXPERIMENTATION_EXTENDED(201,"Private Experimentation =========");

    /**
     * Wire type number, fitting an unsigned byte for every constant except ANY's -1.
     */
    private final int type;
    private final String description;

    ICMPv6Types(int type, String description) {
        this.type = type;
        this.description = description;
    }

    public int getType() { 
        return type; 
    }

    public String getDescription() { 
        return description;
    }
}
