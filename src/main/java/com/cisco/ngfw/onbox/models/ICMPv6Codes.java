/*
 * Lists the ICMPv6 codes the model accepts, each tied to its parent message type, a numeric code
 * and description text. At class load a static EnumMap is filled from every constant, keyed by
 * type. It answers only whether a given type has any codes listed.
 */
package com.cisco.ngfw.onbox.models;

import java.util.EnumMap;

/**
 * ICMP control message codes for ICMPv6 message types
 *
 */
public enum ICMPv6Codes {

    /**
     * Pairs ICMPv6Types.ANY with -1, which is not a code carried in packets, where codes fit in 0
     * to 255.
     */
    ANY_IPV6(ICMPv6Types.ANY,-1,""),
    /**
     * Codes restart per type, so NO_ROUTE_DEST and HOP_LIMIT_EXCEEDED share 0 and only type plus
     * code identifies a constant.
     */
    NO_ROUTE_DEST(ICMPv6Types.DESTINATION_UNREACHABLE, 0,"No Route to Destination"),
    COMMUNICATION_PROHIBITED(ICMPv6Types.DESTINATION_UNREACHABLE, 1,"Communication with destination administratively prohibited"),
    BEYOND_SCOPE_SRC_ADDR(ICMPv6Types.DESTINATION_UNREACHABLE, 2,"Beyond Scope of Source Address"),
    ADDRESS_UNREACHABLE(ICMPv6Types.DESTINATION_UNREACHABLE, 3,"Address Unreachable"),
    PORT_UNREACHABLE(ICMPv6Types.DESTINATION_UNREACHABLE, 4,"Port Unreachable"),
    SOURCE_ADDRESS_FAILED(ICMPv6Types.DESTINATION_UNREACHABLE, 5,"Source address failed ingress/egress policy"),
    REJECT_ROUTE(ICMPv6Types.DESTINATION_UNREACHABLE, 6,"Reject route to destination"),
    ERROR_SRC_ROUTING_HEADER(ICMPv6Types.DESTINATION_UNREACHABLE, 7,"Error in Source Routing Header"),
    HOP_LIMIT_EXCEEDED(ICMPv6Types.TIME_EXCEEDED, 0,"hop limit exceeded in transit"),
    FRAGMENT_REASSEMBLY_TIME_EXCEEDED(ICMPv6Types.TIME_EXCEEDED, 1,"Fragment Reassembly Time Exceeded"),
    ERRONEOUS_HEADER_ENCOUNTERED(ICMPv6Types.PARAMETER_PROBLEM, 0,"erroneous header field encountered"),
    UNRECOGNIZED_NEXT_HEADER_TYPE_ENCOUNTERED(ICMPv6Types.PARAMETER_PROBLEM, 1,"unrecognized Next Header type encountered"),
    UNRECOGNIZED_IPv6_OPTION_ENCOUNTERED(ICMPv6Types.PARAMETER_PROBLEM, 2,"unrecognized IPv6 option encountered"),
    ROUTER_RENUMBERING_COMMAND(ICMPv6Types.ROUTER_RENUMBERING, 0,"Router Renumbering Command"),
    ROUTER_RENUMBERING_RESULT(ICMPv6Types.ROUTER_RENUMBERING, 1,"Router Renumbering Result"),
    /**
     * Codes within a type can skip; this one is 255 after 0 and 1.
     */
    SEQUENCE_NUMBER_RESET(ICMPv6Types.ROUTER_RENUMBERING,255,"Sequence Number Reset"),
    DATA_CONTAINS_IPv6(ICMPv6Types.ICMP_NODE_INFO_QUERY,0,"The Data field contains an IPv6 address which is the Subject of this Query."),
    DATA_CONTAINS_NAME(ICMPv6Types.ICMP_NODE_INFO_QUERY,1,"The Data field contains a name which is the Subject of this Query or is empty as in the case of a NOOP"),
    DATA_CONTAINS_IPv4(ICMPv6Types.ICMP_NODE_INFO_QUERY,2,"The Data field contains an IPv4 address which is the Subject of this Query"),
    SUCCESSFUL_REPLY(ICMPv6Types.ICMP_NODE_INFO_RESPONSE, 0,"A successful reply. The Reply Data field may or may not be empty."),
    RESPONDER_REFUSES_ANSWER(ICMPv6Types.ICMP_NODE_INFO_RESPONSE, 1,"The Responder refuses to supply the answer. The Reply Data field will be empty"),
    QTYPE_UNKNOWN(ICMPv6Types.ICMP_NODE_INFO_RESPONSE, 2,"The Qtype of the Query is unknown to the Responder. The Reply Data field will be empty");
    
    /**
     * Per-constant data, set once by the constructor.
     */
    private final ICMPv6Types icmpType;
    private final int code;
    private final String description;
    
    ICMPv6Codes(ICMPv6Types icmpType,int code, String description) {
        this.icmpType = icmpType;
        this.code = code;
        this.description = description;
    }

    public ICMPv6Types getICMPv6Type() {
        return this.icmpType;
    }

    public int getCode() {
        return code;
    }
    
    /**
     * Keeps one code per type because put overwrites: ROUTER_RENUMBERING ends up mapped to
     * SEQUENCE_NUMBER_RESET, and ICMP_NODE_INFO_QUERY to DATA_CONTAINS_IPv4. Only the keys are
     * read.
     */
    private static final EnumMap<ICMPv6Types, ICMPv6Codes> TYPE_TO_CODE_MAP = new EnumMap<>(ICMPv6Types.class);
    
    static {
        // Safe to call values() here, since enum constants are constructed before later static
        // initializers run.
        for (ICMPv6Codes codes : ICMPv6Codes.values()) {
            TYPE_TO_CODE_MAP.put(codes.getICMPv6Type(), codes);
        }
    }

    /**
     * True for the seven types with listed codes: ANY, DESTINATION_UNREACHABLE, TIME_EXCEEDED,
     * PARAMETER_PROBLEM, ROUTER_RENUMBERING and the two node-information types. It is false for
     * PACKET_TOO_BIG, for example, and for null.
     */
    public static boolean hasCodesForType(ICMPv6Types icmpv6Type) {
        return TYPE_TO_CODE_MAP.containsKey(icmpv6Type);
    }

    public String getDescription() {
        return description;
    }
}
