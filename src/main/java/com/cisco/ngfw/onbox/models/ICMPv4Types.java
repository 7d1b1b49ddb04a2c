/*
 * Enumerates the ICMPv4 message types the model supports, each with its numeric type and display
 * text; its constants are the keys of the lookup map in ICMPv4Codes.
 */
package com.cisco.ngfw.onbox.models;

/**
 * These enums lists out supported ICMPv4 types
 *
 * ICMP Types
 *
 */

public enum ICMPv4Types {
    /**
     * -1 lies outside the 0 to 255 range of real types and marks the ANY entry, which ICMPv4Codes
     * pairs with ANY_IPV4.
     */
    ANY(-1,"Any"), 
    ECHO_REPLY(0,"Echo Reply"), 
    DESTINATION_UNREACHABLE(3,"Destination Unreachable"),
    SOURCE_QUENCH(4,"Source Quench"),
    REDIRECT_MESSAGE(5,"Redirect"),
    ALTERNATE_HOST_ADDRESS(6, "Alternate Host Address"),
    ECHO_REQUEST(8,"Echo"),
    ROUTER_ADVERTISEMENT(9,"Router Advertisement"),
    ROUTER_SOLICITATION(10,"Router Solicitation"),
    TIME_EXCEEDED(11,"Time Exceeded"),
    PARAMETER_PROBLEM(12,"Parameter Problem"),
    TIMESTAMP(13,"Timestamp"),
    TIMESTAMP_REPLY(14,"Timestamp Reply"),
    INFO_REQUEST(15,"Information Request"),
    INFO_REPLY(16,"Information Reply"),
    ADDR_MASK_REQUEST(17,"Address mask Request"),
    ADDR_MASK_REPLY(18,"Address Mask Reply"),
    TRACEROUTE(30,"Traceroute"),
    DATAGRAM_CONVERSION_ERROR(31,"Datagram Conversion Error"),
    MOBILE_HOST_REDIRECT(32,"Mobile Host Redirect"),
    WHERE_ARE_YOU(33,"Where are you"),
    HERE_I_AM(34,"Here I am"),
    MOBILE_REG_REQUEST(35,"Mobile Registration Request"),
    MOBILE_REG_REPLY(36,"Mobile Registration Reply"),
    DOMAIN_NAME_REQUEST(37,"Domain Name Request"),
    DOMAIN_NAME_REPLY(38,"Domain Name Reply"),
    SKIP_ALGORITHM_DISCOVERY_PROTOCOL(39,"SKIP Algorithm Discovery Protocol"),
    PHOTURIS(40,"Photuris, Security Failure"),
    EXPERIMENTAL_MOB_PROTOCOLS(41,"ICMP experimental mobility protocols");
    
    /**
     * Type numbers have gaps and differ from ordinal(): DESTINATION_UNREACHABLE has ordinal 2 but
     * type 3. Use getType, not the ordinal, whenever the protocol number is needed.
     */
    private final int type;
    private final String description;

    ICMPv4Types(int type, String description) {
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
