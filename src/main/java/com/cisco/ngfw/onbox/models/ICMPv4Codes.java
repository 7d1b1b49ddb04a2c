/*
 * Lists the ICMPv4 codes the model accepts, each tied to its parent message type, a numeric code
 * and display text. A static EnumMap keyed by type is built once at class load from every
 * constant. It is used only to answer whether a type has any codes listed, so callers can tell
 * whether choosing a code applies to a given type.
 */
package com.cisco.ngfw.onbox.models;

import java.util.EnumMap;

/**
 * ICMP control message codes for ICMPv4 message types
 *
 */
public enum ICMPv4Codes {

    /**
     * Pairs ICMPv4Types.ANY with code -1, which is not a code carried in packets, where codes lie
     * in 0 to 255.
     */
    ANY_IPV4(ICMPv4Types.ANY,-1,"Any"),
    NET_UNREACHABLE(ICMPv4Types.DESTINATION_UNREACHABLE, 0,"Net Unreachable"),
    HOST_UNREACHABLE(ICMPv4Types.DESTINATION_UNREACHABLE, 1,"Host Unreachable"),
    PROTOCOL_UNREACHABLE(ICMPv4Types.DESTINATION_UNREACHABLE, 2,"Protocol Unreachable"),
    PORT_UNREACHABLE(ICMPv4Types.DESTINATION_UNREACHABLE, 3,"Port Unreachable"),
    FRAGMENTATION_NEEDED(ICMPv4Types.DESTINATION_UNREACHABLE, 4,"Fragmentation Needed and Don't fragment is set"),
    SOURCE_ROUTE_FAILED(ICMPv4Types.DESTINATION_UNREACHABLE, 5,"Source Route Failed"),
    DEST_NETWORK_UNKNOWN(ICMPv4Types.DESTINATION_UNREACHABLE, 6,"Destination Network Unknown"),
    DEST_HOST_UNKNOWN(ICMPv4Types.DESTINATION_UNREACHABLE, 7,"Destination Host Unknown"),
    SRC_HOST_ISOLATED(ICMPv4Types.DESTINATION_UNREACHABLE, 8,"Source Host Isolated"),
    COMMUNICATION_DEST_NET_PROHIBITED(ICMPv4Types.DESTINATION_UNREACHABLE, 9,"Communication with Destination Network is Administratively Prohibited"),
    COMMUNICATION_DEST_HOST_PROHIBITED(ICMPv4Types.DESTINATION_UNREACHABLE, 10,"Communication with Destination Host is Administratively Prohibited "),
    DEST_NET_UNREACHABLE_FOR_TOS(ICMPv4Types.DESTINATION_UNREACHABLE, 11,"Destination Network Unreachable for Type of Service"),
    DEST_HOST_UNREACHABLE_FOR_TOS(ICMPv4Types.DESTINATION_UNREACHABLE, 12,"Destination Host Unreachable for Type of Service"),
    COMM_ADMINISTRATIVELY_PROHIBITED(ICMPv4Types.DESTINATION_UNREACHABLE, 13,"Communication Administratively Prohibited"),
    HOST_PRECEDENCE_VIOLATION(ICMPv4Types.DESTINATION_UNREACHABLE, 14,"Host Precedence Violation"),
    PRECEDENCE_CUTOFF(ICMPv4Types.DESTINATION_UNREACHABLE, 15,"Precedence cutoff in effect"),
    /**
     * Code numbers restart at 0 for each type, so only type and number together identify a code:
     * REDIRECT_DATAGRAM_NETWORK and NET_UNREACHABLE both carry 0.
     */
    REDIRECT_DATAGRAM_NETWORK(ICMPv4Types.REDIRECT_MESSAGE, 0,"Redirect Datagram for the Network (or subnet)"),
    REDIRECT_DATAGRAM_HOST(ICMPv4Types.REDIRECT_MESSAGE, 1,"Redirect Datagram for the Host"),
    REDIRECT_DATAGRAM_SERVICE_NETWORK(ICMPv4Types.REDIRECT_MESSAGE, 2,"Redirect Datagram for the Type of Service and network"),
    REDIRECT_DATAGRAM_SERVICE_HOST(ICMPv4Types.REDIRECT_MESSAGE, 3,"Redirect Datagram for the Type of Service  and host"),
    ALTERNATE_HOST_ADDR(ICMPv4Types.ALTERNATE_HOST_ADDRESS,0,"Alternate Address for Host"),
    NORMAL_ROUTER_ADV(ICMPv4Types.ROUTER_ADVERTISEMENT,0,"Normal router advertisement"),
    /**
     * Codes within a type need not be contiguous; this one jumps from 0 to 16.
     */
    DO_NOT_ROUTE_COMMON_TRAFFIC(ICMPv4Types.ROUTER_ADVERTISEMENT,16,"Does not route common traffic"),
    TTL_EXPIRED_TRANSIT(ICMPv4Types.TIME_EXCEEDED,0,"Time to Live expired in Transit"),
    FRAG_ASSEMBLY(ICMPv4Types.TIME_EXCEEDED,1,"Fragment Assembly Time Exceeded"),
    PTR_ERROR(ICMPv4Types.PARAMETER_PROBLEM,0,"Pointer indicates the error"),
    MISSING_REQD_OPTION(ICMPv4Types.PARAMETER_PROBLEM,1,"Missing a Required Option"),
    BAD_LENGTH(ICMPv4Types.PARAMETER_PROBLEM,2,"Bad Length"),
    BAD_SPI(ICMPv4Types.PHOTURIS,0,"Bad SPI"),
    AUTH_FAILED(ICMPv4Types.PHOTURIS,1,"Authentication Failed"),
    DECOMPRESSION_FAILED(ICMPv4Types.PHOTURIS,2,"Decompression Failed"),
    DECRYPTION_FAILED(ICMPv4Types.PHOTURIS,3,"Decryption Failed"),
    NEED_AUTHENTICATION(ICMPv4Types.PHOTURIS,4,"Need Authentication"),
    NEED_AUTHORIZATION(ICMPv4Types.PHOTURIS,5,"Need Authorization");


    /**
     * Per-constant data, set once by the constructor and never changed.
     */
    private final ICMPv4Types icmpType;
    private final int code;
    private final String description;

    ICMPv4Codes(ICMPv4Types icmpType,int code, String description) {
        this.icmpType = icmpType;
        this.code = code;
        this.description = description;
    }

    public ICMPv4Types getICMPv4Type() {
        return this.icmpType;
    }

    /**
     * Number within the parent type, or -1 for ANY_IPV4.
     */
    public int getCode() {
        return code;
    }

    /**
     * Maps each type to one code. Because put overwrites, each type ends up holding its
     * last-declared code, for example DESTINATION_UNREACHABLE maps to PRECEDENCE_CUTOFF. The
     * values are therefore not a full list, and only the keys are consulted.
     */
    private static final EnumMap<ICMPv4Types, ICMPv4Codes> TYPE_TO_CODE_MAP = new EnumMap<>(ICMPv4Types.class);
    
    static {
        // Runs after every constant exists, since enum constants are initialized before later
        // static fields and blocks, so values() is complete here.
        for (ICMPv4Codes codes : ICMPv4Codes.values()) {
            TYPE_TO_CODE_MAP.put(codes.getICMPv4Type(), codes);
        }
    }

    /**
     * True for the eight types that have at least one listed code: ANY, DESTINATION_UNREACHABLE,
     * REDIRECT_MESSAGE, ALTERNATE_HOST_ADDRESS, ROUTER_ADVERTISEMENT, TIME_EXCEEDED,
     * PARAMETER_PROBLEM and PHOTURIS. It is false for others such as ECHO_REQUEST, and EnumMap
     * answers false for null.
     */
    public static boolean hasCodesForType(ICMPv4Types icmpv4Type) {
        return TYPE_TO_CODE_MAP.containsKey(icmpv4Type);
    }

    public String getDescription() {
        return description;
    }
}
