/*
 * Abstract base for service entries in a parsed configuration, holding one integer service type
 * that each subclass passes to the constructor. Types are single bits such as PROTOCOL or
 * TCP_GROUP, combined into masks so a whole family can be tested with one AND, as isGroup does
 * with GROUP_MASK. Subclasses supply the protocol and CLI strings and a copy, while the default
 * predicates answer false or -1 until overridden.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.data;

public abstract class NetworkService
{
  private int type;

  // Bit fields for service type
  public static final int PROTOCOL = 0x01;
  public static final int TCP_UDP_SERVICE = 0x02;
  public static final int ICMP_SERVICE = 0x04;
  public static final int SERVICE_GROUP = 0x08;
  public static final int TCP_GROUP = 0x10;
  public static final int UDP_GROUP = 0x20;
  public static final int TCP_UDP_GROUP = 0x40;
  public static final int ICMP_GROUP = 0x80;
  public static final int PROTOCOL_GROUP = 0x100;
  public static final int ICMP6_SERVICE = 0x200;
  public static final int SERVICE_OBJECT = 0x400;

  /**
   * These bits lie outside every mask below, so isGroup is false for them.
   */
  public static final int ANY = 0x800;
  public static final int ORIGINAL = 0x1000;

  /**
   * Negative markers rather than bits; SERVICE_OBJECT_PREDEFINED works out to -2.
   */
  public static final int PREDEFINED = -1;

  public static final int SERVICE_OBJECT_PREDEFINED = PREDEFINED - 1;

  // Group masks fields for service types
  public static final int GROUP_MASK = SERVICE_GROUP | TCP_GROUP | UDP_GROUP | TCP_UDP_GROUP 
                                       | ICMP_GROUP | PROTOCOL_GROUP;
  public static final int PREDEFINED_MASK = PROTOCOL | TCP_UDP_SERVICE | ICMP_SERVICE
                                            | ICMP6_SERVICE;
  public static final int SERVICE_MASK = PROTOCOL | TCP_UDP_SERVICE | ICMP_SERVICE 
                                         | GROUP_MASK;
  /**
   * Swaps the ICMP bit for the ICMP6 bit: 0x1FF & ~0x4 gives 0x1FB, then | 0x200 gives 0x3FB.
   */
  public static final int IPV6_SERVICE_MASK = (SERVICE_MASK & ~ICMP_SERVICE) | ICMP6_SERVICE;

  // Error codes
  public static final int ERR_SVC_MANAGER = 1;
  public static final int ERR_GROUP_LOOP = 2;
  public static final int ERR_INCOMPATIBLE_TYPE = 3;

  // All the service type fields possible.
  public static final int ALL_TYPE_MASK = PROTOCOL | TCP_UDP_SERVICE |  ICMP_SERVICE 
                                          | SERVICE_GROUP | TCP_GROUP | UDP_GROUP | TCP_UDP_GROUP
                                          | ICMP_GROUP | PROTOCOL_GROUP;

  public static final int ALL_IPV6_TYPE_MASK = PROTOCOL | TCP_UDP_SERVICE | ICMP6_SERVICE 
                                               | SERVICE_GROUP | TCP_GROUP | UDP_GROUP 
                                               | TCP_UDP_GROUP | ICMP_GROUP | PROTOCOL_GROUP;

  public static final int[] ALL_TCP_UDP_PROTOCOLS = {NetworkProtocol.TCP_UDP, NetworkProtocol.TCP,
                                                     NetworkProtocol.UDP};
  
  public NetworkService(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }


  public boolean isAny() {
    // Exact comparison, so a type carrying ANY together with other bits is not counted.
    return type == ANY;
  }


  public boolean isPredefined() {
    return false;
  }


  public boolean isGroup() {
    // Any group bit counts, e.g. TCP_GROUP 0x10 & 0x1F8 is nonzero, while PROTOCOL 0x1 gives 0.
    return (type & GROUP_MASK) != 0;
  }


  public boolean isInlineGroup() {
    return false;
  }

  /**
   * Whether this service is an "object" definition as opposed to a predefined
   * (system defined) service object.
   * 
   * @return true if this service is an "object" definition.
   */
  public boolean isServiceObject()
  {
    return false;
  }


  public int getActingProtocol() {
    return -1;
  }


  public boolean isProtocolGroup() {
    // Exact comparison, unlike isGroup, so only the protocol-group type itself matches.
    return type == PROTOCOL_GROUP;
  }

  
  @Override
  public boolean equals(Object o) {
    if (o == this)
      return true;

    if (!(o instanceof NetworkService)) {
      return false;
    }

    // Only the type is compared here; subclasses add their own fields on top, as NetworkProtocol
    // does with protocolID.
    return (type == ((NetworkService)o).type);
  }
  
  
  public boolean isAAAService() {
    return false;
  }

  public abstract String cliProtocolString();
  public abstract int protocolID();
  public abstract String numberFormatCliStr();
  public abstract NetworkService createCopy();
}
