/*
 * Holds an ICMPv6 port object's fields for web-service requests and responses, as strings ready
 * for serialization. One constructor takes Jackson-mapped enum values and turns them into strings:
 * the type number or "Any" goes into port, the code number or "Any" into code, and display text
 * comes from the two nested enums. The other constructor rebuilds the same state from a stored map
 * with "uuid" and a nested "data" map. Both constructors fix protocol and version to the class
 * constants. Each nested enum pairs a model enum value with display text and fills two lookup maps
 * once, when the enum class loads.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.backend.pjb.models.PortProtocolMap;
import com.cisco.ngfw.onbox.models.ICMPv6Codes;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6Types;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Object data model to capture supplementary WS request/response parameters for ICMP v6 Port Objects.
 */
public class ICMPv6PortObjectData extends ObjectData {

    /**
     * Computed once at class load by looking up the protocol registered for ICMPv6PortObject and
     * turning it into a string. A null result from that lookup would make toString throw and stop
     * this class from loading.
     */
    public static final String ICMP_PROTOCOL_NUM = PortProtocolMap.getProtocol(ICMPv6PortObject.class).toString();

    /**
     * Stored instead of a number in port or code when the matching enum value is the ANY value.
     */
    public static final String ICMPV6_ANY = "Any";

    /**
     * Both constructors set this, whatever the input says.
     */
    public static final int ICMP_VERSION = 6;

    /**
     * Either the decimal code number as text or ICMPV6_ANY; null when no code was given.
     */
    private String code;

    private String protocol;

    /**
     * Left null by the JSON constructor for the ANY code and when no code is given.
     */
    @JsonProperty("code_desc")
    private String codeDesc;

    @JsonProperty("type_desc")
    private String typeDesc;

    /**
     * Holds the ICMPv6 type, not a transport port: its number as text or ICMPV6_ANY.
     */
    private String port;

    @JsonProperty("version")
    private Integer icmpVersion;

    /**
     * Jackson constructor. The version argument is not read, because icmpVersion is always
     * ICMP_VERSION. A null type leaves port and typeDesc null, and a null code leaves code and
     * codeDesc null. Example: type ANY with code ANY_IPV6 gives port "Any" and typeDesc "Any"
     * (from TypeDescription.ANY), code "Any" and codeDesc null.
     */
    @JsonCreator
    public ICMPv6PortObjectData(@JsonProperty("name") String name, @JsonProperty("id") String uuid,
            @JsonProperty("icmpv6Type") ICMPv6Types type, @JsonProperty("icmpv6Code") ICMPv6Codes code,
            @JsonProperty("version") String version) {
        super();
        setName(name);
        setUuid(uuid);
        setProtocol(ICMP_PROTOCOL_NUM);
        setIcmpVersion(ICMP_VERSION);
        if (null != type) {
            // For example, a type whose getType() returns 128 gives port "128".
            setPort(type == ICMPv6Types.ANY ? ICMPV6_ANY : Integer.toString(type.getType()));
            // Gives null for a type that has no entry in TypeDescription.
            setTypeDesc(TypeDescription.getDescriptionForType(type));
        }
        if (null != code) {
            // The ANY code gets no description, unlike the ANY type, which gets "Any" as typeDesc.
            if (code == ICMPv6Codes.ANY_IPV6) {
                setCode(ICMPV6_ANY);
            } else {
                setCode(Integer.toString(code.getCode()));
                setCodeDesc(CodeDescription.getDescriptionForCode(code));
            }
        }
    }

    /**
     * Rebuilds the object from a stored record shaped as {"uuid": ..., "data": {name, port, code,
     * code_desc, type_desc}}. A missing key makes toString throw a NullPointerException, and a
     * "data" value that is not a Map fails the cast with a ClassCastException. Stored records must
     * therefore carry code_desc even for the ANY code, for which the JSON constructor leaves it
     * null.
     */
    @SuppressWarnings("unchecked")
    public ICMPv6PortObjectData(Map<String, Object> uuid2DataMap) {
        super();
        setProtocol(ICMP_PROTOCOL_NUM);
        setIcmpVersion(ICMP_VERSION);
        setUuid(uuid2DataMap.get("uuid").toString());
        Map<String, String> dataMap = (Map<String, String>)uuid2DataMap.get("data");
        setName(dataMap.get("name").toString());
        setPort(dataMap.get("port").toString());
        setCode(dataMap.get("code").toString());
        setPort(dataMap.get("port").toString());
        setCodeDesc(dataMap.get("code_desc").toString());
        setTypeDesc(dataMap.get("type_desc").toString());
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Integer getIcmpVersion() {
        return icmpVersion;
    }

    public void setIcmpVersion(Integer icmpVersion) {
        this.icmpVersion = icmpVersion;
    }

    public String getCodeDesc() {
        return codeDesc;
    }

    public void setCodeDesc(String codeDesc) {
        this.codeDesc = codeDesc;
    }

    public String getTypeDesc() {
        return typeDesc;
    }

    public void setTypeDesc(String typeDesc) {
        this.typeDesc = typeDesc;
    }

    /**
     * Maps each ICMPv6Types value to its display text and back. The lookup maps are filled in the
     * static block, not the constructor, because an enum constructor cannot touch the enum's own
     * static fields.
     */
    public enum TypeDescription {

        ANY(ICMPv6Types.ANY, "Any"),
        DESTINATION_UNREACHABLE(ICMPv6Types.DESTINATION_UNREACHABLE, "Destination Unreachable"),
        PACKET_TOO_BIG(ICMPv6Types.PACKET_TOO_BIG, "Packet Too Big"),
        TIME_EXCEEDED(ICMPv6Types.TIME_EXCEEDED, "Time Exceeded"),
        PARAMETER_PROBLEM(ICMPv6Types.PARAMETER_PROBLEM, "Parameter Problem"),
        ECHO_REQUEST(ICMPv6Types.ECHO_REQUEST, "Echo Request"),
        ECHO_REPLY(ICMPv6Types.ECHO_REPLY, "Echo Reply"),
        MULTICAST_LISTENER_QUERY(ICMPv6Types.MULTICAST_LISTENER_QUERY, "Multicast Listener Query"),
        MULTICAST_LISTENER_REPORT(ICMPv6Types.MULTICAST_LISTENER_REPORT, "Multicast Listener Report"),
        MULTICAST_LISTENER_DONE(ICMPv6Types.MULTICAST_LISTENER_DONE, "Multicast Listener Done"),
        ROUTER_SOLICITATION(ICMPv6Types.ROUTER_SOLICITATION, "Router Solicitation"),
        ROUTER_ADVERTISEMENT(ICMPv6Types.ROUTER_ADVERTISEMENT, "Router Advertisement"),
        NEIGHBOUR_SOLICITATION(ICMPv6Types.NEIGHBOUR_SOLICITATION, "Neighbour Solicitation"),
        NEIGHBOUR_ADVERTISEMENT(ICMPv6Types.NEIGHBOUR_ADVERTISEMENT, "Neighbour Advertisement"),
        REDIRECT_MESSAGE(ICMPv6Types.REDIRECT_MESSAGE, "Redirect Message"),
        ROUTER_RENUMBERING(ICMPv6Types.ROUTER_RENUMBERING, "Router Renumbering"),
        ICMP_NODE_INFO_QUERY(ICMPv6Types.ICMP_NODE_INFO_QUERY, "ICMP Node Information Query"),
        ICMP_NODE_INFO_RESPONSE(ICMPv6Types.ICMP_NODE_INFO_RESPONSE, "ICMP Node Information Response"),
        INVERSE_NEIGHBOR_DISCOVERY_SOLICITATION(ICMPv6Types.INVERSE_NEIGHBOR_DISCOVERY_SOLICITATION, "Inverse Neighbor Discovery Solicitation"),
        INVERSE_NEIGHBOR_DISCOVERY_ADVERTISEMENT(ICMPv6Types.INVERSE_NEIGHBOR_DISCOVERY_ADVERTISEMENT, "Inverse Neighbor Discovery Advertisement"),
        VER2_MULTICAST_LISTENER_REPORT(ICMPv6Types.VER2_MULTICAST_LISTENER_REPORT, "Version 2 multicast listener report"),
        HOME_AGENT_ADDR_DISCOVERY_REQ(ICMPv6Types.HOME_AGENT_ADDR_DISCOVERY_REQ, "Home agent address Discovery request"),
        HOME_AGENT_ADDR_DISCOVERY_REPLY(ICMPv6Types.HOME_AGENT_ADDR_DISCOVERY_REPLY, "Home agent address Discovery reply"),
        MOBILE_PREFIX_SOLICITATION(ICMPv6Types.MOBILE_PREFIX_SOLICITATION, "Mobile Prefix Solicitation"),
        MOBILE_PREFIX_ADVERTISEMENT(ICMPv6Types.MOBILE_PREFIX_ADVERTISEMENT, "Mobile Prefix Advertisement"),
        CERT_PATH_SOLICITATION(ICMPv6Types.CERT_PATH_SOLICITATION, "Certification Path Solicitation"),
        CERT_PATH_ADVERTISEMENT(ICMPv6Types.CERT_PATH_ADVERTISEMENT, "Certification Path Advertisement"),
        ICMP_EXP_MOBILITY_PROTOCOLS(ICMPv6Types.ICMP_EXP_MOBILITY_PROTOCOLS, "ICMP experimental mobility protocols"),
        MULTICAST_ROUTER_ADVERTISEMENT(ICMPv6Types.MULTICAST_ROUTER_ADVERTISEMENT, "Multicast Router Advertisement"),
        MULTICAST_ROUTER_SOLICITATION(ICMPv6Types.MULTICAST_ROUTER_SOLICITATION, "Multicast Router Solicitation"),
        MULTICAST_ROUTER_TERMINATION(ICMPv6Types.MULTICAST_ROUTER_TERMINATION, "Multicast Router Termination"),
        FMIPv6_MSG(ICMPv6Types.FMIPv6_MSG, "PMIPv6 Message"),
        RPL_CTRL_MSG(ICMPv6Types.RPL_CTRL_MSG, "RPL Control Message"),
        PRIVATE_EXPERIMENTATION(ICMPv6Types.PRIVATE_EXPERIMENTATION, "Private Experimentation"),
        PRIVATE_EXPERIMENTATION_EXTENDED(ICMPv6Types.PRIVATE_EXPERIMENTATION_EXTENDED, "Private Experimentation =========");

        private final ICMPv6Types type;
        private final String description;
        /**
         * Keyed by type, so a lookup is a direct array index into the EnumMap.
         */
        private static final EnumMap<ICMPv6Types, String> typeToDescMap = new EnumMap<>(ICMPv6Types.class);
        /**
         * Reverse lookup. If two constants shared a description, the one declared later would
         * replace the earlier one here.
         */
        private static final HashMap<String, ICMPv6Types> descToTypeMap = new HashMap<String, ICMPv6Types>();

        TypeDescription(ICMPv6Types type, String description) {
            this.type = type;
            this.description = description;
        }

        static {
            // Runs after every constant is built, in the order they are declared.
            for(TypeDescription typeDesc : TypeDescription.values()) {
                typeToDescMap.put(typeDesc.getType(), typeDesc.getDescription());
                descToTypeMap.put(typeDesc.getDescription(), typeDesc.getType());
            }
        }

        /**
         * Returns null for a type with no entry, or for null.
         */
        public static String getDescriptionForType(ICMPv6Types type) {
            return typeToDescMap.get(type);
        }

        /**
         * The match is exact and case-sensitive: "Echo Request" gives ECHO_REQUEST, while "echo
         * request" gives null.
         */
        public static ICMPv6Types getTypeForDescription(String desc) {
            return descToTypeMap.get(desc);
        }

        public String getDescription() {
            return description;
        }

        public ICMPv6Types getType() {
            return type;
        }
    }

    /**
     * Uses the same two-way lookup scheme as TypeDescription for ICMPv6Codes. Its ANY constant
     * wraps ANY_IPV6, but the JSON constructor never looks that one up.
     */
    public enum CodeDescription {

        ANY(ICMPv6Codes.ANY_IPV6, "Any"),
        NO_ROUTE_DEST(ICMPv6Codes.NO_ROUTE_DEST, "No Route to Destination"),
        COMMUNICATION_PROHIBITED(ICMPv6Codes.COMMUNICATION_PROHIBITED, "Communication with destination administratively prohibited"),
        BEYOND_SCOPE_SRC_ADDR(ICMPv6Codes.BEYOND_SCOPE_SRC_ADDR, "Beyond Scope of Source Address"),
        ADDRESS_UNREACHABLE(ICMPv6Codes.ADDRESS_UNREACHABLE, "Address Unreachable"),
        PORT_UNREACHABLE(ICMPv6Codes.PORT_UNREACHABLE, "Port Unreachable"),
        SOURCE_ADDRESS_FAILED(ICMPv6Codes.SOURCE_ADDRESS_FAILED, "Source address failed ingress/egress policy"),
        REJECT_ROUTE(ICMPv6Codes.REJECT_ROUTE, "Reject route to destination"),
        ERROR_SRC_ROUTING_HEADER(ICMPv6Codes.ERROR_SRC_ROUTING_HEADER, "Error in Source Routing Header"),
        HOP_LIMIT_EXCEEDED(ICMPv6Codes.HOP_LIMIT_EXCEEDED, "hop limit exceeded in transit"),
        FRAGMENT_REASSEMBLY_TIME_EXCEEDED(ICMPv6Codes.FRAGMENT_REASSEMBLY_TIME_EXCEEDED, "Fragment Reassembly Time Exceeded"),
        ERRONEOUS_HEADER_ENCOUNTERED(ICMPv6Codes.ERRONEOUS_HEADER_ENCOUNTERED, "erroneous header field encountered"),
        UNRECOGNIZED_NEXT_HEADER_TYPE_ENCOUNTERED(ICMPv6Codes.UNRECOGNIZED_NEXT_HEADER_TYPE_ENCOUNTERED, "unrecognized Next Header type encountered"),
        UNRECOGNIZED_IPv6_OPTION_ENCOUNTERED(ICMPv6Codes.UNRECOGNIZED_IPv6_OPTION_ENCOUNTERED, "unrecognized IPv6 option encountered"),
        ROUTER_RENUMBERING_COMMAND(ICMPv6Codes.ROUTER_RENUMBERING_COMMAND, "Router Renumbering Command"),
        ROUTER_RENUMBERING_RESULT(ICMPv6Codes.ROUTER_RENUMBERING_RESULT, "Router Renumbering Result"),
        SEQUENCE_NUMBER_RESET(ICMPv6Codes.SEQUENCE_NUMBER_RESET, "Sequence Number Reset"),
        DATA_CONTAINS_IPv6(ICMPv6Codes.DATA_CONTAINS_IPv6, "The Data field contains an IPv6 address which is the Subject of this Query."),
        DATA_CONTAINS_NAME(ICMPv6Codes.DATA_CONTAINS_NAME, "The Data field contains a name which is the Subject of this Query or is empty as in the case of a NOOP"),
        DATA_CONTAINS_IPv4(ICMPv6Codes.DATA_CONTAINS_IPv4, "The Data field contains an IPv4 address which is the Subject of this Query"),
        SUCCESSFUL_REPLY(ICMPv6Codes.SUCCESSFUL_REPLY, "A successful reply. The Reply Data field may or may not be empty."),
        RESPONDER_REFUSES_ANSWER(ICMPv6Codes.RESPONDER_REFUSES_ANSWER, "The Responder refuses to supply the answer. The Reply Data field will be empty"),
        QTYPE_UNKNOWN(ICMPv6Codes.QTYPE_UNKNOWN, "The Qtype of the Query is unknown to the Responder. The Reply Data field will be empty");

        private final String description;
        private final ICMPv6Codes code;
        private static final EnumMap<ICMPv6Codes, String> codeToDescMap = new EnumMap<>(ICMPv6Codes.class);
        private static final HashMap<String, ICMPv6Codes> descToCodeMap = new HashMap<String, ICMPv6Codes>();

        CodeDescription(ICMPv6Codes code, String description) {
            this.description = description;
            this.code = code;
        }

        static {
            for(CodeDescription codeDesc : CodeDescription.values()) {
                codeToDescMap.put(codeDesc.getCode(), codeDesc.getDescription());
                descToCodeMap.put(codeDesc.getDescription(), codeDesc.getCode());
            }
        }

        /**
         * Returns null for codes with no entry.
         */
        public static String getDescriptionForCode(ICMPv6Codes code) {
            return codeToDescMap.get(code);
        }

        /**
         * Needs the full description text exactly as declared, including case and trailing
         * punctuation, or it returns null.
         */
        public static ICMPv6Codes getCodeForDescription(String desc) {
            return descToCodeMap.get(desc);
        }

        public ICMPv6Codes getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }
    }
}
