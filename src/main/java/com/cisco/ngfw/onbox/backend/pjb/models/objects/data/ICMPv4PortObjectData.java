/*
 * Holds one ICMPv4 port object in the shape stored on the device, where the ICMP type is kept in
 * the port field and the ICMP code in code, both as strings, with Any as the wildcard. Two
 * constructors fill it: one from a stored map with a uuid and a nested data map, and one from
 * Jackson input using ICMPv4Types and ICMPv4Codes. Protocol and version are fixed by class
 * constants either way. The nested TypeDescription and CodeDescription enums give two-way lookup
 * between those enum values and display text, which fills typeDesc and codeDesc.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.backend.pjb.models.PortProtocolMap;
import com.cisco.ngfw.onbox.models.ICMPv4Codes;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv4Types;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class ICMPv4PortObjectData extends ObjectData {

  /**
   * Protocol number looked up once, at class load, from PortProtocolMap for ICMPv4PortObject and
   * stored as text so it fits the string protocol field.
   */
  public static final String ICMP_PROTOCOL_NUM  = 
      PortProtocolMap.getProtocol(ICMPv4PortObject.class).toString();
  public static final int ICMP_VERSION = 4;
  
  /**
   * Wildcard marker written into port and code; TypeDescription.ANY uses the same text, so the
   * description and the value match.
   */
  public static final String ICMPV4_ANY = "Any";

  private String code;
  private String protocol;
  /**
   * Holds the ICMP type number as text, or Any, rather than a TCP or UDP port.
   */
  private String port;

  /**
   * The two description fields use snake_case JSON names, matching the keys the map constructor
   * reads.
   */
  @JsonProperty("code_desc")
  private String codeDesc;

  @JsonProperty("type_desc")
  private String typeDesc;

  /**
   * Serialized as version; both constructors set it to ICMP_VERSION.
   */
  @JsonProperty("version")
  private Integer icmpVersion;
  
  /**
   * Builds from a stored record with uuid at the top level and the rest under data. Every key read
   * here must be present, since toString() on a missing entry throws NullPointerException;
   * protocol and version come from the constants, not the map.
   */
  public ICMPv4PortObjectData(Map<String, Object> map) {
    this.setProtocol(ICMP_PROTOCOL_NUM);
    this.setIcmpVersion(ICMP_VERSION);
    this.setUuid(map.get("uuid").toString());

    Map<String, String> dataMap = (Map<String, String>) map.get("data");
    this.setName(dataMap.get("name").toString());
    this.setPort(dataMap.get("port").toString());
    this.setCode(dataMap.get("code").toString());
    this.setPort(dataMap.get("port").toString());
    this.setCodeDesc(dataMap.get("code_desc").toString());
    this.setTypeDesc(dataMap.get("type_desc").toString());
  }
  
  @JsonCreator
  public ICMPv4PortObjectData(@JsonProperty("name") String name, @JsonProperty("id") String uuid,
                              @JsonProperty("icmpv4Type") ICMPv4Types type,
                              @JsonProperty("icmpv4Code") ICMPv4Codes code,
                              @JsonProperty("version") String version) {
    super();
    this.setName(name);
    this.setUuid(uuid);

    this.setProtocol(ICMP_PROTOCOL_NUM);
    this.setIcmpVersion(ICMP_VERSION);
    if (null != type) {
      // The ICMP type lands in port: ANY becomes the text Any, and any other type becomes its
      // numeric value as a string, e.g. a getType() of 3 gives "3". A type with no TypeDescription
      // constant gets a null typeDesc.
      this.setPort(type == ICMPv4Types.ANY ? ICMPV4_ANY : Integer.toString(type.getType()));
      this.setTypeDesc(TypeDescription.getDescriptionForType(type));
    }
    // A null type or code leaves the matching fields null rather than defaulting them to Any.
    if (null != code) {
      // The code wildcard sets code to Any but leaves codeDesc null, unlike the type wildcard,
      // which gets the description Any.
      if (code == ICMPv4Codes.ANY_IPV4) {
        this.setCode(ICMPV4_ANY);
      } else {
        this.setCode(Integer.toString(code.getCode()));
        this.setCodeDesc(CodeDescription.getDescriptionForCode(code));
      }
    }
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
   * Display text for each supported ICMPv4 type, usable in both directions through the two static
   * maps.
   */
  public static enum TypeDescription {
    ANY(ICMPv4Types.ANY, ICMPV4_ANY), 
    ECHO_REPLY(ICMPv4Types.ECHO_REPLY, "Echo Reply"), 
    DESTINATION_UNREACHABLE(ICMPv4Types.DESTINATION_UNREACHABLE, "Destination Unreachable"),
    SOURCE_QUENCH(ICMPv4Types.SOURCE_QUENCH, "Source Quench"),
    REDIRECT_MESSAGE(ICMPv4Types.REDIRECT_MESSAGE, "Redirect Message"),
    ALTERNATE_HOST_ADDRESS(ICMPv4Types.ALTERNATE_HOST_ADDRESS, "Alternate Host Address"), 
    ECHO_REQUEST(ICMPv4Types.ECHO_REQUEST, "Echo Request"), 
    ROUTER_ADVERTISEMENT(ICMPv4Types.ROUTER_ADVERTISEMENT, "Router Advertisement"),
    ROUTER_SOLICITATION(ICMPv4Types.ROUTER_SOLICITATION, "Router Solicitation"), 
    TIME_EXCEEDED(ICMPv4Types.TIME_EXCEEDED, "Time Exceeded"),
    PARAMETER_PROBLEM(ICMPv4Types.PARAMETER_PROBLEM, "Parameter Problem"), 
    TIMESTAMP(ICMPv4Types.TIMESTAMP, "Timestamp"),
    TIMESTAMP_REPLY(ICMPv4Types.TIMESTAMP_REPLY, "Timestamp Reply"),
    INFO_REQUEST(ICMPv4Types.INFO_REQUEST, "Information Request"), 
    INFO_REPLY(ICMPv4Types.INFO_REPLY, "Information Reply"),
    ADDR_MASK_REQUEST(ICMPv4Types.ADDR_MASK_REQUEST, "Address mask Request"),
    ADDR_MASK_REPLY(ICMPv4Types.ADDR_MASK_REPLY, "Address Mask Reply"), 
    TRACEROUTE(ICMPv4Types.TRACEROUTE, "Traceroute"),
    DATAGRAM_CONVERSION_ERROR(ICMPv4Types.DATAGRAM_CONVERSION_ERROR, "Datagram Conversion Error"),
    MOBILE_HOST_REDIRECT(ICMPv4Types.MOBILE_HOST_REDIRECT, "Mobile Host Redirect"),
    WHERE_ARE_YOU(ICMPv4Types.WHERE_ARE_YOU, "Where are you"), 
    HERE_I_AM(ICMPv4Types.HERE_I_AM, "Here I am"),
    MOBILE_REG_REQUEST(ICMPv4Types.MOBILE_REG_REQUEST, "Mobile Registration Request"),
    MOBILE_REG_REPLY(ICMPv4Types.MOBILE_REG_REPLY, "Mobile Registration Reply"),
    DOMAIN_NAME_REQUEST(ICMPv4Types.DOMAIN_NAME_REQUEST, "Domain Name Request"),
    DOMAIN_NAME_REPLY(ICMPv4Types.DOMAIN_NAME_REPLY, "Domain Name Reply"), 
    SKIP_ALGORITHM_DISCOVERY_PROTOCOL(ICMPv4Types.SKIP_ALGORITHM_DISCOVERY_PROTOCOL,
        "SKIP Algorithm Discovery Protocol"),
    PHOTURIS(ICMPv4Types.PHOTURIS, "Photuris, Security Failure"),
    EXPERIMENTAL_MOB_PROTOCOLS(ICMPv4Types.EXPERIMENTAL_MOB_PROTOCOLS,
        "ICMP experimental mobility protocols");
    
    private final ICMPv4Types          type;
    private final String              description;

    private static final EnumMap<ICMPv4Types, String>     typeToDescMap;
    private static final HashMap<String, ICMPv4Types>     descToTypeMap;
    static {
      typeToDescMap = new EnumMap<>(ICMPv4Types.class);
      descToTypeMap = new HashMap<>();
      for (TypeDescription typeDesc : TypeDescription.values()) {
        typeToDescMap.put(typeDesc.getType(), typeDesc.getDescription());
        descToTypeMap.put(typeDesc.getDescription(), typeDesc.getType());
      }
    }

    private TypeDescription(ICMPv4Types type, String description) {
      this.type = type;
      this.description = description;
    }

    public static String getDescriptionForType(ICMPv4Types type) {
      // Returns null for a type with no constant here, e.g.
      // getDescriptionForType(ICMPv4Types.ECHO_REQUEST) gives Echo Request.
      return TypeDescription.typeToDescMap.get(type);
    }

    public static ICMPv4Types getTypeForDescription(String desc) {
      // Needs an exact, case-sensitive match: Echo Request gives ECHO_REQUEST, while echo request
      // or an unknown string gives null, and ADDR_MASK_REQUEST is found only through Address mask
      // Request with a lowercase m.
      return TypeDescription.descToTypeMap.get(desc);
    }

    public String getDescription() {
      return description;
    }
    
    public ICMPv4Types getType() {
      return type;
    }
  }

  /**
   * Same two-way lookup as TypeDescription, but for ICMPv4 codes; ANY maps ANY_IPV4 to Any.
   */
  public static enum CodeDescription {
    ANY(ICMPv4Codes.ANY_IPV4, "Any"), 
    NET_UNREACHABLE(ICMPv4Codes.NET_UNREACHABLE, "Net Unreachable"),
    HOST_UNREACHABLE(ICMPv4Codes.HOST_UNREACHABLE, "Host Unreachable"),
    PROTOCOL_UNREACHABLE(ICMPv4Codes.PROTOCOL_UNREACHABLE, "Protocol Unreachable"),
    PORT_UNREACHABLE(ICMPv4Codes.PORT_UNREACHABLE, "Port Unreachable"),
    FRAGMENTATION_NEEDED(ICMPv4Codes.FRAGMENTATION_NEEDED, "Fragmentation Needed and Don't fragment is set"),
    SOURCE_ROUTE_FAILED(ICMPv4Codes.SOURCE_ROUTE_FAILED, "Source Route Failed"),
    DEST_NETWORK_UNKNOWN(ICMPv4Codes.DEST_NETWORK_UNKNOWN, "Destination Network Unknown"),
    DEST_HOST_UNKNOWN(ICMPv4Codes.DEST_HOST_UNKNOWN, "Destination Host Unknown"),
    SRC_HOST_ISOLATED(ICMPv4Codes.SRC_HOST_ISOLATED, "Source Host Isolated"),
    COMMUNICATION_DEST_NET_PROHIBITED(ICMPv4Codes.COMMUNICATION_DEST_NET_PROHIBITED,
        "Communication with Destination Network is Administratively Prohibited"),
    COMMUNICATION_DEST_HOST_PROHIBITED(ICMPv4Codes.COMMUNICATION_DEST_HOST_PROHIBITED,
        "Communication with Destination Host is Administratively Prohibited"),
    DEST_NET_UNREACHABLE_FOR_TOS(ICMPv4Codes.DEST_NET_UNREACHABLE_FOR_TOS, 
        "Destination Network Unreachable for Type of Service"),
    DEST_HOST_UNREACHABLE_FOR_TOS(ICMPv4Codes.DEST_HOST_UNREACHABLE_FOR_TOS,
        "Destination Host Unreachable for Type of Service"),
    COMM_ADMINISTRATIVELY_PROHIBITED(ICMPv4Codes.COMM_ADMINISTRATIVELY_PROHIBITED,
        "Communication Administratively Prohibited"),
    HOST_PRECEDENCE_VIOLATION(ICMPv4Codes.HOST_PRECEDENCE_VIOLATION, 
        "Host Precedence Violation"),
    PRECEDENCE_CUTOFF(ICMPv4Codes.PRECEDENCE_CUTOFF, 
        "Precedence cutoff in effect"),
    REDIRECT_DATAGRAM_NETWORK(ICMPv4Codes.REDIRECT_DATAGRAM_NETWORK, 
        "Redirect Datagram for the Network (or subnet)"),
    REDIRECT_DATAGRAM_HOST(ICMPv4Codes.REDIRECT_DATAGRAM_HOST,
        "Redirect Datagram for the Host"),
    REDIRECT_DATAGRAM_SERVICE_NETWORK(ICMPv4Codes.REDIRECT_DATAGRAM_SERVICE_NETWORK,
        "Redirect Datagram for the Type of Service and network"),
    REDIRECT_DATAGRAM_SERVICE_HOST(ICMPv4Codes.REDIRECT_DATAGRAM_SERVICE_HOST, 
        "Redirect Datagram for the Type of Service and host"),
    ALTERNATE_HOST_ADDR(ICMPv4Codes.ALTERNATE_HOST_ADDR,
        "Alternate Address for Host"),
    NORMAL_ROUTER_ADV(ICMPv4Codes.NORMAL_ROUTER_ADV,
        "Normal router advertisement"),
    DO_NOT_ROUTE_COMMON_TRAFFIC(ICMPv4Codes.DO_NOT_ROUTE_COMMON_TRAFFIC,
        "Does not route common traffic"),
    TTL_EXPIRED_TRANSIT(ICMPv4Codes.TTL_EXPIRED_TRANSIT,
        "Time to Live expired in Transit"),
    FRAG_ASSEMBLY(ICMPv4Codes.FRAG_ASSEMBLY, "Fragment Assembly Time Exceeded"),
    PTR_ERROR(ICMPv4Codes.PTR_ERROR, "Pointer indicates the error"),
    MISSING_REQD_OPTION(ICMPv4Codes.MISSING_REQD_OPTION, "Missing a Required Option"),
    BAD_LENGTH(ICMPv4Codes.BAD_LENGTH, "Bad Length"),
    BAD_SPI(ICMPv4Codes.BAD_SPI, "Bad SPI"),
    AUTH_FAILED(ICMPv4Codes.AUTH_FAILED, "Authentication Failed"),
    DECOMPRESSION_FAILED(ICMPv4Codes.DECOMPRESSION_FAILED, "Decompression Failed"),
    DECRYPTION_FAILED(ICMPv4Codes.DECRYPTION_FAILED, "Decryption Failed"),
    NEED_AUTHENTICATION(ICMPv4Codes.NEED_AUTHENTICATION, "Need Authentication"),
    NEED_AUTHORIZATION(ICMPv4Codes.NEED_AUTHORIZATION, "Need Authorization");

    private final String                description;
    private final ICMPv4Codes           code;

    private static final EnumMap<ICMPv4Codes, String>     codeToDescMap;
    private static final HashMap<String, ICMPv4Codes>     descToCodeMap;
    static {
      codeToDescMap = new EnumMap<>(ICMPv4Codes.class);
      descToCodeMap = new HashMap<>();
      for (CodeDescription codeDesc : CodeDescription.values()) {
        codeToDescMap.put(codeDesc.getCode(), codeDesc.getDescription());
        descToCodeMap.put(codeDesc.getDescription(), codeDesc.getCode());
      }
    }

    /**
     * Parameters come in code-then-description order, matching each constant's arguments.
     */
    private CodeDescription(ICMPv4Codes code, String description) {
      this.description = description;
      this.code = code;
    }

    public static String getDescriptionForCode(ICMPv4Codes code) {
      // e.g. PORT_UNREACHABLE gives Port Unreachable; ANY_IPV4 gives Any, though the JSON
      // constructor never stores that description.
      return CodeDescription.codeToDescMap.get(code);
    }

    public static ICMPv4Codes getCodeForDescription(String desc) {
      // Needs the exact stored text, including punctuation such as the apostrophe in the
      // fragmentation entry.
      return CodeDescription.descToCodeMap.get(desc);
    }

    public ICMPv4Codes getCode() {
      return code;
    }

    public String getDescription() {
      return description;
    }
  }
}
