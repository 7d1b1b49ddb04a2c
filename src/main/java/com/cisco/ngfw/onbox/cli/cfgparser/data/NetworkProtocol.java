/*
 * Represents one IP protocol service (a protocol number, the tcp-udp pair, or the any/original
 * marker IDs) and converts between CLI protocol names and numbers. Static name and alias tables
 * are filled once at class load and serve both directions: parseProtocol and getProtocolId turn
 * text into an ID, and getProtocolName turns an ID back into the name stored in protocolStr. The
 * constructors check the ID and fix protocolStr, which isPredefined, toString and the CLI string
 * methods then read. Equality combines the service type checked by NetworkService with the
 * protocol ID.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.data;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to contain Protocol based access-list objects.
 */
public class NetworkProtocol extends NetworkService{

  private static Logger logger = LoggerFactory.getLogger(NetworkProtocol.class);

  /**
   * Inclusive bounds for a plain protocol number; the constructor rejects anything outside them
   * except TCP_UDP, SERVICE_ANY_ID and SERVICE_ORIGINAL_ID.
   */
  public static final int MIN_PROTOCOL = 0;
  public static final int MAX_PROTOCOL = 255;

  protected int protocolID;

  // This is the protocol string to use.
  protected String protocolStr;

  protected String serviceDescription;

  /**
   * Changed only through setPredefinedObject and independent of isPredefined, which is derived
   * from protocolStr instead.
   */
  protected boolean predefinedObject = false;

  public static final int AH = 51;
  public static final int EIGRP = 88;
  public static final int ESP = 50;
  public static final int GRE = 47;
  public static final int ICMP = 1;
  public static final int ICMP6 = 58;
  public static final int IGMP = 2;
  public static final int IGRP = 9;
  public static final int IP = 0;
  public static final int IPINIP = 4;
  /**
   * Shares 50 with ESP; as text it is reached only through the ipsec alias.
   */
  public static final int IPSEC = 50;
  public static final int NOS = 94;
  public static final int OSPF = 89;
  public static final int PCP = 108;
  public static final int PIM = 103;
  public static final int PPTP = GRE;
  public static final int SNP = 109;
  public static final int TCP = 6;
  public static final int UDP = 17;
  
  /**
   * Negative so it cannot collide with a real protocol number; getProtocolName maps it to tcp-udp
   * and parseProtocol maps that text back.
   */
  public static final int TCP_UDP = -6;

  /**
   * Just above MAX_PROTOCOL so they pass validation as markers; with no table entry their
   * protocolStr is the bare number, e.g. "256".
   */
  public static final int SERVICE_ANY_ID = 256;
  public static final int SERVICE_ORIGINAL_ID = 257;

  /**
   * A TreeMap, so getKnownProtocols and findNameByID both see the names in alphabetical order.
   */
  static Map<String,Integer> protocolTable = new TreeMap<String,Integer>();
  static Map<String,String> protocolAliasTable;

  static {
    protocolTable.put("ah", AH);
    protocolTable.put("eigrp", EIGRP);
    protocolTable.put("esp", ESP);
    protocolTable.put("gre", GRE);
    protocolTable.put("icmp", ICMP);
    protocolTable.put("icmp6", ICMP6);
    protocolTable.put("igmp", IGMP);
    protocolTable.put("igrp", IGRP);
    protocolTable.put("ip", IP);
    protocolTable.put("ipinip", IPINIP);
    protocolTable.put("nos", NOS);
    protocolTable.put("ospf", OSPF);
    protocolTable.put("pcp", PCP);
    protocolTable.put("pim", PIM);
    protocolTable.put("snp", SNP);
    protocolTable.put("tcp", TCP);
    protocolTable.put("udp", UDP);

    // Aliases point to a canonical name in protocolTable rather than to a number, so ipsec
    // resolves as esp and then to 50.
    protocolAliasTable = new TreeMap<String,String>();
    protocolAliasTable.put("ipsec", "esp");
    protocolAliasTable.put("pptp", "gre");
  }

  // Any network-object pre-defined instances
  public static final NetworkProtocol IP_ANY = new NetworkProtocol(PROTOCOL, IP);
  /**
   * These must stay after the static block, because the constructor reads protocolTable to set
   * protocolStr.
   */
  public static final NetworkProtocol TCP_ANY = new NetworkProtocol(PROTOCOL, TCP);
  public static final NetworkProtocol UDP_ANY = new NetworkProtocol(PROTOCOL, UDP);
  public static final NetworkProtocol TCP_UDP_ANY = new NetworkProtocol(PROTOCOL, TCP_UDP);
  public static final NetworkProtocol ICMP_ANY = new NetworkProtocol(PROTOCOL, ICMP);
  public static final NetworkProtocol IGMP_OBJ = new NetworkProtocol(PROTOCOL, IGMP);
  public static final NetworkProtocol PIM_OBJ = new NetworkProtocol(PROTOCOL, PIM);

  /**
   * Convenience to build an IP protocol service.
   */
  public NetworkProtocol() {
    this(PROTOCOL, IP);
  }

  /**
   * Convenience to build protocol services.
   * 
   * @param type service type
   * @param protocolID protocol number 0-255, TCP_UDP, SERVICE_ANY_ID or SERVICE_ORIGINAL_ID
   */
  public NetworkProtocol(int type, int protocolID) {
    super(type);

    // Unknown text passed to the String constructor arrives here as -1 from parseProtocol and ends
    // in an ApplicationException.
    if (protocolID != TCP_UDP &&
       protocolID != SERVICE_ANY_ID &&
       protocolID != SERVICE_ORIGINAL_ID &&
       (protocolID < MIN_PROTOCOL || protocolID > MAX_PROTOCOL)) {
      logger.error("must be known protocol or must be in the range of 0 to 255.");
      throw new ApplicationException("GENERAL.unknownError");
    }

    this.protocolID = protocolID;
    // A known ID gets its table name, e.g. 17 gives "udp"; an unnamed one gets its decimal text,
    // e.g. 200 gives "200".
    protocolStr = getProtocolName(protocolID);
    if (protocolStr == null)
      protocolStr = String.valueOf(protocolID);
  }
  
  public NetworkProtocol(int type, String protocol) {
    this(type, parseProtocol(protocol));
  }

  @Override
  public boolean isPredefined() {
    // True when a name was found for the ID, e.g. "tcp" or "tcp-udp"; false for numeric text such
    // as "200" or "256".
    return !Character.isDigit(protocolStr.charAt(0));
  }

  /**
   * Parse the given protocol string .
   * 
   * @param prot String: protocol string to parse.
   * 
   * @return - protocol identifier (0, 6, 17, etc.), TCP_UDP (-6) combination or -1 if
   *         prot string could not be parsed.
   */
  public static int parseProtocol(String prot) {
      int protID = -1;
  
      if (prot != null && prot.length() != 0) {

        // Handled apart because tcp-udp is not a key of protocolTable.
        if (prot.equals("tcp-udp"))
          protID = TCP_UDP;
        else
          protID = getProtocolId(prot);

        // Numeric fallback, e.g. "17" gives 17 while "12x" fails to parse and stays -1; a number
        // above 255 is returned as is and rejected later by the constructor.
        if (protID == -1 && Character.isDigit(prot.charAt(0))) {
          try {
            protID = Integer.parseInt(prot);
          } catch (NumberFormatException ignore) {}
        }
      }
  
      return protID;
  }

  /**
   * Gets protocol-ID.
   *
   * @return - protocol-ID
   */
  public int getProtocolID() {
    return protocolID;
  }


  /**
   * Gets protocol-ID String.
   *
   * @return - protocol-ID String
   */
  public String getProtocolStr() {
    return protocolStr;
  }


  /**
   * Set whether this object is predefined like any built by the system.
   */
  public void setPredefinedObject(boolean isPredefined) {
    predefinedObject = isPredefined;
  }


  /**
   * Delivers whether this object is predefined like any built by the system.
   */
  public boolean isPredefinedObject() {
    return predefinedObject;
  }


  @Override
  public int getActingProtocol() {
    return protocolID;
  }


  public boolean isTCPAny() {
    return getType() == PROTOCOL && protocolID == TCP;
  }


  public boolean isUDPAny() {
    return getType() == PROTOCOL && protocolID == UDP;
  }


  public boolean isIPAny() {
    return getType() == PROTOCOL && protocolID == IP;
  }


  public boolean isICMPAny() {
    return getType() == PROTOCOL && protocolID == ICMP;
  }

  @Override
  public boolean equals(Object obj) {
    if(!super.equals(obj))
      return false;

    // Reached only once the base check has found the same service type; protocolStr is not
    // compared, so a protocol built from "udp" equals one built from 17.
    NetworkProtocol other = (NetworkProtocol)obj;

    return protocolID == other.protocolID;
  }


  public static Map.Entry<String, Integer>[] getKnownProtocols() {
    // Entries come out in alphabetical key order; a generic array cannot be created directly,
    // hence the raw Map.Entry array.
    return protocolTable.entrySet().toArray(new Map.Entry[protocolTable.size()]);
  }


  public static int getProtocolId(String name) {
    return findIDByName(name, protocolTable, protocolAliasTable);
  }


  public static String getProtocolName(int id) {
    if(id == TCP_UDP) return "tcp-udp";
    else return findNameByID(id, protocolTable);
  }


  /**
   * Buffer-up the CLI version text for this object.
   *
   * @return - buffer containing results
   */
  @Override
  public String toString() {
    return protocolStr;
  }

  /**
   * Uniquely identifies key for object caching APIs.
   * 
   * @return Unique key for object
   */
  public String getObjectKey() {
    // Always numeric, so a named and a numeric protocol with the same ID share one key.
    return Integer.toString(protocolID);
  }


  @Override
  public NetworkProtocol createCopy() {
    // Rebuilt through the constructor, so protocolStr is derived again and predefinedObject starts
    // false in the copy.
    return new NetworkProtocol(getType(), getProtocolID());
  }


  @Override
  public boolean isAAAService() {
    return (protocolID == TCP || protocolID == IP);
  }


  protected static int findIDByName(String name, Map<String,Integer> tree,
   Map<String,String> aliasTree) {

    // The alias is resolved first, so a name present in both tables follows its alias.
    String alias = aliasTree.get(name);
    if(alias != null)
      name = alias;

    Integer ret = tree.get(name);
    if(ret != null)
      return ret.intValue();

    return -1;
  }


  protected static String findNameByID(int v, Map<String,Integer> tree) {
    for(Map.Entry<String, Integer> entry: tree.entrySet()) {
      // Linear scan returning the first match in key order; a null result lets the constructor
      // fall back to the number.
      if(entry.getValue() == v) {
        String name = entry.getKey();
        // For a key that holds a slash, only the part before the first slash is returned as the
        // name.
        int i = name.indexOf("/");
        if(i > -1)
          return name.substring(0, i);
        else return name;
      }
    }

    return null;
  }

  public String cliString()
  {
    return protocolStr;
  }

  @Override
  public String numberFormatCliStr()
  {
    // Always the number, e.g. "6" where cliProtocolString gives "tcp".
    return String.valueOf(protocolID);
  }

  @Override
  public String cliProtocolString()
  {
    return protocolStr;
  }

  @Override
  public int protocolID()
  {
    return protocolID;
  }

  public String aaaCliString() {
    return String.valueOf(protocolID);
  }
}
