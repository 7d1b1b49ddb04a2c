/*
 * Models a TCP, UDP or combined TCP/UDP port match as an operator and a low and high port, for
 * both destination and source, and renders it as display text, CLI text and object keys. Sorted
 * static tables map well-known service names to port numbers for each protocol; parsePort and the
 * constructors turn names or digits into numbers, and portToName and getPortName turn numbers back
 * into names. The int constructors check the range and store the destination once, while
 * setSourcePort later replaces the source defaults without checks. Names in these tables drive
 * isPredefined, so the tables must be filled before any instance is built.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.data;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protocol 6 selects the TCP tables, 17 the UDP tables, and any other value the shared TCP/UDP
 * tables, both in name lookup and in the protected protocolID field checks.
 */
public class TcpUdpService extends NetworkProtocol {
    private static Logger logger = LoggerFactory.getLogger(TcpUdpService.class);

    /**
     * Operator codes double as indexes into DISPLAY_PORT_OPERATIONS and
     * ACL_INTERNAL_PORT_OPERATIONS, so their values must stay 0 to 5 and in this order.
     */
    public static final int PORT_OP_NONE = 0;
    public static final int PORT_OP_EQ = 1;
    public static final int PORT_OP_NEQ = 2;
    public static final int PORT_OP_GT = 3;
    public static final int PORT_OP_LT = 4;
    public static final int PORT_OP_RANGE = 5;
    
    /**
     * parseOperator searches this array from index 1, so the empty string at index 0 can never be
     * matched to PORT_OP_NONE.
     */
    public static final String[] DISPLAY_PORT_OPERATIONS = {"", "=", "!=", ">", "<", "range"};
    // ordering is important here - should be same as above
    public static final String[] ACL_INTERNAL_PORT_OPERATIONS = {"", "eq", "ne", "gt", "lt", "between"};
    
    /**
     * Destination match: for EQ and NEQ low and high both hold the port, GT stores the user port
     * as low and 65535 as high, and LT stores the protocol minimum as low and the user port as
     * high.
     */
    private int operator;
    private int lowPort;
    private int highPort;
    private int sourceOperator;
    private int sourceLowPort;
    private int sourceHighPort;

    /**
     * portStr is the user-facing form (a service name when known, else a number or range), while
     * portNumStr always spells out the numeric span actually matched.
     */
    private String portStr;
    private String portNumStr;

    private String sourcePortStr;
    
    // Flag indicating whether destination ports (lowPort and highPort)
    // have been defined or not.
    boolean destinationDefined;
    
    // Flag indicating whether source ports (sourceLowPort and sourceHighPort)
    // have been defined or not.
    boolean sourceDefined;

    /**
     * TreeMap keeps keys sorted, so the getKnown*Ports arrays come back in alphabetical name
     * order.
     */
    static Map<String, Integer> tcpPortTable = new TreeMap<String, Integer>();
    static Map<String, Integer> tcpPortTableInCluster;
    static Map<String, String> tcpPortAliasTable;
    static {
        tcpPortTable.put("aol", 5190);
        tcpPortTable.put("bgp", 179);
        tcpPortTable.put("chargen", 19);
        tcpPortTable.put("cifs", 3020);
        tcpPortTable.put("citrix-ica", 1494);
        tcpPortTable.put("ctiqbe", 2748);
        tcpPortTable.put("daytime", 13);
        tcpPortTable.put("discard", 9);
        tcpPortTable.put("domain", 53);
        tcpPortTable.put("echo", 7);
        tcpPortTable.put("exec", 512);
        tcpPortTable.put("finger", 79);
        tcpPortTable.put("ftp", 21);
        tcpPortTable.put("ftp-data", 20);
        tcpPortTable.put("gopher", 70);
        tcpPortTable.put("h323", 1720);
        tcpPortTable.put("hostname", 101);
        tcpPortTable.put("http", 80);
        tcpPortTable.put("https", 443);
        tcpPortTable.put("ident", 113);
        tcpPortTable.put("imap4", 143);
        tcpPortTable.put("irc", 194);
        tcpPortTable.put("kerberos", 750);
        tcpPortTable.put("klogin", 543);
        tcpPortTable.put("kshell", 544);
        tcpPortTable.put("ldap", 389);
        tcpPortTable.put("ldaps", 636);
        tcpPortTable.put("login", 513);
        tcpPortTable.put("lotusnotes", 1352);
        tcpPortTable.put("lpd", 515);
        tcpPortTable.put("rsh", 514);
        tcpPortTable.put("netbios-ssn", 139);
        tcpPortTable.put("nfs", 2049);
        tcpPortTable.put("nntp", 119);
        tcpPortTable.put("pcanywhere-data", 5631);
        tcpPortTable.put("pim-auto-rp", 496);
        tcpPortTable.put("pop2", 109);
        tcpPortTable.put("pop3", 110);
        tcpPortTable.put("pptp", 1723);
        tcpPortTable.put("rtsp", 554);
        tcpPortTable.put("sip", 5060);
        tcpPortTable.put("smtp", 25);
        tcpPortTable.put("sqlnet", 1521);
        tcpPortTable.put("ssh", 22);
        tcpPortTable.put("sunrpc", 111);
        tcpPortTable.put("tacacs", 49);
        tcpPortTable.put("talk", 517);
        tcpPortTable.put("telnet", 23);
        tcpPortTable.put("uucp", 540);
        tcpPortTable.put("whois", 43);
        // The cluster tables start as full copies and then drop the listed names, so later edits
        // to the base table must be made before these copies are taken.
        tcpPortTableInCluster = new TreeMap<String, Integer>(tcpPortTable);
        tcpPortTableInCluster.remove("ctiqbe");
        tcpPortTableInCluster.remove("h323");
        tcpPortTableInCluster.remove("rtsp");
        tcpPortTableInCluster.remove("sip");
        // Alias names are passed to findIDByName alongside the main table, so an alias such as www
        // is looked up through the name it stands for.
        tcpPortAliasTable = new TreeMap<String, String>();
        tcpPortAliasTable.put("cmd", "rsh");
        tcpPortAliasTable.put("www", "http");
    }

    static Map<String, Integer> udpPortTable = new TreeMap<String, Integer>();
    static Map<String, Integer> udpPortTableInCluster;
    static Map<String, String> udpPortAliasTable;
    static {
        udpPortTable.put("biff", 512);
        udpPortTable.put("bootpc", 68);
        udpPortTable.put("bootps", 67);
        udpPortTable.put("cifs", 3020);
        udpPortTable.put("discard", 9);
        udpPortTable.put("dnsix", 195);
        udpPortTable.put("domain", 53);
        udpPortTable.put("echo", 7);
        udpPortTable.put("http", 80);
        udpPortTable.put("isakmp", 500);
        udpPortTable.put("kerberos", 750);
        udpPortTable.put("mobile-ip", 434);
        udpPortTable.put("nameserver", 42);
        udpPortTable.put("netbios-dgm", 138);
        udpPortTable.put("netbios-ns", 137);
        udpPortTable.put("nfs", 2049);
        udpPortTable.put("ntp", 123);
        udpPortTable.put("pcanywhere-status", 5632);
        udpPortTable.put("pim-auto-rp", 496);
        udpPortTable.put("radius", 1645);
        udpPortTable.put("radius-acct", 1646);
        udpPortTable.put("rip", 520);
        udpPortTable.put("secureid-udp", 5510);
        udpPortTable.put("sip", 5060);
        udpPortTable.put("snmp", 161);
        udpPortTable.put("snmptrap", 162);
        udpPortTable.put("sunrpc", 111);
        udpPortTable.put("syslog", 514);
        udpPortTable.put("tacacs", 49);
        udpPortTable.put("talk", 517);
        udpPortTable.put("tftp", 69);
        udpPortTable.put("time", 37);
        udpPortTable.put("who", 513);
        udpPortTable.put("xdmcp", 177);
        udpPortTableInCluster = new TreeMap<String, Integer>(udpPortTable);
        udpPortTableInCluster.remove("sip");
        udpPortAliasTable = new TreeMap<String, String>();
        udpPortAliasTable.put("www", "http");
    }

    static Map<String, Integer> tcpUdpPortTable = new TreeMap<String, Integer>();
    static Map<String, Integer> tcpUdpPortTableInCluster;
    static Map<String, String> tcpUdpPortAliasTable;
    static {
        tcpUdpPortTable.put("cifs", 3020);
        tcpUdpPortTable.put("discard", 9);
        tcpUdpPortTable.put("domain", 53);
        tcpUdpPortTable.put("echo", 7);
        tcpUdpPortTable.put("http", 80);
        tcpUdpPortTable.put("kerberos", 750);
        tcpUdpPortTable.put("nfs", 2049);
        tcpUdpPortTable.put("pim-auto-rp", 496);
        tcpUdpPortTable.put("sip", 5060);
        tcpUdpPortTable.put("sunrpc", 111);
        tcpUdpPortTable.put("tacacs", 49);
        tcpUdpPortTable.put("talk", 517);
        tcpUdpPortTableInCluster = new TreeMap<String, Integer>(tcpUdpPortTable);
        tcpUdpPortTableInCluster.remove("sip");
        tcpUdpPortAliasTable = new TreeMap<String, String>();
        tcpUdpPortAliasTable.put("www", "http");
    }

    // 6 = TCP, 17 = UDP, -6 = TCP and UDP
    public static final TcpUdpService TCP_HTTP = new TcpUdpService(6, 80);
    /**
     * These constants are built during class initialisation, after the static blocks above have
     * filled the tables, so their portStr resolves to a name; moving them above the tables would
     * construct them while the tables are still null or empty.
     */
    public static final TcpUdpService TCP_HTTPS = new TcpUdpService(6, 443);
    public static final TcpUdpService TCP_FTP = new TcpUdpService(6, 21);
    public static final TcpUdpService TCP_TELNET = new TcpUdpService(6, 23);
    public static final TcpUdpService TCP_SSH = new TcpUdpService(6, 22);
    
    /**
     * Builds the match-anything destination: a RANGE from 1 (0 for UDP) to 65535, then replaces
     * the strings with the default form, so TCP gives portNumStr "default (1-65535)" and
     * destinationDefined false.
     */
    public TcpUdpService(int protocol) {
        this(protocol, PORT_OP_RANGE, protocol == 17 ? 0 : 1, 65535);
        portStr = "default";
        portNumStr = "default (" + portNumStr + ")";
        destinationDefined = false;
    }

    public TcpUdpService(int protocol, int port) {
        this(protocol, PORT_OP_EQ, port, port);
    }
    
    public TcpUdpService(int ipProto, int op, int port) {
        this(ipProto, op, port, port);
    }

    public TcpUdpService(int protocol, String port) {
        this(protocol, PORT_OP_EQ, port, port);
    }

    public TcpUdpService(int ipProto, int op, String port1, String port2) {
        this(ipProto, op, port1, port2, false);
    }

    /**
     * A port string that is empty, null or not parseable becomes -1 in parsePort, which then fails
     * the range check below and throws.
     */
    public TcpUdpService(int ipProto, int op, String port1, String port2, boolean bStrictTCPPorts) {
        this(ipProto, op, parsePort(ipProto, port1), parsePort(ipProto, port2), bStrictTCPPorts);
    }
    
    public TcpUdpService(int ipProto, int op, int port1, int port2) {
        this(ipProto, op, port1, port2, false);
    }

    /**
     * Shared validating constructor; each other constructor reaches it, and it also resets the
     * source to the protocol's full default range.
     */
    public TcpUdpService(int ipProto, int op, int port1, int port2, boolean bStrictTCPPorts) {
        super(2, ipProto);

        if (op == PORT_OP_NONE) {
            logger.error("Invalid operator");
            throw new ApplicationException("GENERAL.unknownError");
        }

        // Shift the valid range for gt/lt when strict TCP ports are requested
        int min = ipProto == 17 ? 0 : 1;
        int max = 65535;
        
        // Strict TCP shifts the window by one so that "gt 0" and "lt 65536" pass while "gt 65535"
        // and "lt 1" fail; for GT the valid range becomes 0 to 65534, for LT 2 to 65536.
        if (ipProto == 6 && bStrictTCPPorts) {
        	if (op == PORT_OP_GT) {
        		min --;
        		max --;
        	} else if (op == PORT_OP_LT) {
        		min ++;
        		max ++;
        	}
        }

        operator = op;
        // For LT the low end is the protocol minimum and port1 is the high end. For GT the high
        // end is the maximum, so only port1 is range-checked.
        int tmpLowPort = op == PORT_OP_LT ? min : port1;
        int tmpHighPort = op == PORT_OP_RANGE ? port2 : (op == PORT_OP_GT ? max : port1);
        // Both ends are range-checked for RANGE and LT. For EQ, NEQ and GT only port1 is checked,
        // against the min and max that were possibly shifted for strict TCP.
        if (tmpLowPort < min || tmpLowPort > max || ((op == PORT_OP_RANGE || op == PORT_OP_LT) && (tmpHighPort < min || tmpHighPort > max))) {
            logger.error("must be known service or must be in the range of " + min + " to " + max + ".");
            throw new ApplicationException("GENERAL.unknownError");
        }
        // Only RANGE carries two independent user ports, so only it can arrive reversed, for
        // example range 2000 1000.
        if (op == PORT_OP_RANGE && tmpHighPort < tmpLowPort) {
            logger.error("lower port cannot be more than higher port.");
            throw new ApplicationException("GENERAL.unknownError");
        }

        switch (op) {
        case PORT_OP_EQ:
            lowPort = port1;
            highPort = port1;
            // portToName returns a service name when the table has one, so TCP port 80 gives
            // portStr "http" and portNumStr "80".
            portStr = portToName(lowPort);
            portNumStr = String.valueOf(lowPort);
            break;
        case PORT_OP_NEQ:
            lowPort = port1;
            highPort = port1;
            portStr = portToName(lowPort);
            // min and max are reset to the unshifted protocol bounds here, since the NEQ text
            // describes the span of real ports on each side of the excluded one.
            min = ipProto == 17 ? 0 : 1;
            max = 65535;
            // Worked cases for TCP: port 1 gives "2-65535", port 2 gives "1,3-65535", port 65535
            // gives "1-65534", and port 11 gives "1-10,12-65535"; UDP port 0 gives "1-65535".
            if (port1 == min) {
                // (2-65535)
                portNumStr = String.valueOf(port1 + 1) + "-65535";
            } else if (port1 == min + 1) {
                // (1,3-65535)
                portNumStr = String.valueOf(port1 - 1) + "," + String.valueOf(port1 + 1) + "-65535";
            } else if (port1 == max) {
                // (1-65534)
                portNumStr = String.valueOf(min) + "-65534";
            } else {
                // (1-10,12-65535)
                portNumStr = String.valueOf(min) + "-" + String.valueOf(port1 - 1) + "," + String.valueOf(port1 + 1) + "-65535";
            }
            break;
        case PORT_OP_GT:
            lowPort = port1;
            highPort = 65535;
            portStr = portToName(lowPort);
            // GT is exclusive, so gt 1024 gives "1025-65535"; when the port is already 65535 the
            // span stays "65535-65535" rather than rising past the maximum.
            tmpLowPort = lowPort == highPort ? lowPort : lowPort + 1;
            portNumStr = String.valueOf(tmpLowPort) + "-65535";
            break;
        case PORT_OP_LT:
            // (TCP: 1-10), (UDP: 0-10)
            lowPort = ipProto == 17 ? 0 : 1;
            highPort = port1;
            portStr = portToName(highPort);
            // LT is exclusive, so TCP lt 1024 gives "1-1023"; when the user port equals the
            // minimum, the span stays at that single port instead of going below it.
            tmpHighPort = lowPort == highPort ? highPort : highPort - 1;
            portNumStr = String.valueOf(lowPort) + "-" + String.valueOf(tmpHighPort);
            break;
        case PORT_OP_RANGE:
            lowPort = port1;
            highPort = port2;
            // A range is always shown by number, for example "1000-2000", even when either end has
            // a service name.
            portStr = String.valueOf(lowPort) + "-" + String.valueOf(highPort);
            portNumStr = portStr;
            break;
        }

        destinationDefined = true;
        // Every constructed instance starts with the full source range and sourceDefined false;
        // setSourcePort is the only shown way to mark a source as given.
        sourceOperator = PORT_OP_RANGE;
        sourceLowPort = ipProto == 17 ? 0 : 1;
        sourceHighPort = 65535;
        sourcePortStr = "default (" + String.valueOf(sourceLowPort) + "-" + String.valueOf(sourceHighPort) + ")";
        sourceDefined = false;
    }


    /**
     * Same lookup as the static getPortName, but it takes the protocol from this object and falls
     * back to the decimal port when no name exists.
     */
    private String portToName(int port) {
        int protocol = getProtocolID();
        String str = null;

        // Known ports are shown by name, all others by number.
        if (protocol == 6) {
            str = findNameByID(port, tcpPortTable);
        } else if (protocol == 17) {
            str = findNameByID(port, udpPortTable);
        } else {
            str = findNameByID(port, tcpUdpPortTable);
        }

        if (str == null) {
            str = String.valueOf(port);
        }

        return str;
    }

    public int getPortOperator() {
        return operator;
    }

    public int getSourcePortOperator() {
        return sourceOperator;
    }

    /**
     * The single port the user typed: the low end for EQ, NEQ and GT, but the high end for LT,
     * because LT stores the protocol minimum as low.
     */
    public int getPort() {
        return operator != PORT_OP_LT ? getLowPort() : getHighPort();
    }

    public int getLowPort() {
        return lowPort;
    }

    public int getHighPort() {
        return highPort;
    }

    public String getPortStr() {
        return portStr;
    }

    public String getPortNumStr() {
        return portNumStr;
    }

    /**
     * Replaces only the display strings and the defined flag; the numeric ports and operator stay
     * as they were, so callers must keep the two consistent.
     */
    public void copyDestPortStrings(String portStr, String portNumStr, boolean destDefined) {
        this.portStr = portStr;
        this.portNumStr = portNumStr;
        this.destinationDefined = destDefined;
    }

    public void copySourcePortStrings(String srcPortStr, boolean srcDefined) {
        this.sourcePortStr = srcPortStr;
        this.sourceDefined = srcDefined;
    }
    
    public void setPortOperator(int op) {
        if (operator != op) {
            operator = op;
        }
    }

    public void setLowPort(int lp) {
        if (lowPort != lp) {
            lowPort = lp;
        }
    }

    public void setHighPort(int hp) {
        if (highPort != hp) {
            highPort = hp;
        }
    }


    public void setSourcePortOperator(int op) {
        if (sourceOperator != op) {
            sourceOperator = op;
        }
    }

    public void setSourcePort(int op, String port1, String port2) {
        setSourcePort(op, parsePort(getProtocolID(), port1), parsePort(getProtocolID(), port2));
    }
    
    /**
     * Unlike the constructor, this performs no range or order check and accepts any operator;
     * PORT_OP_NONE only sets the operator, leaving the ports and string unchanged.
     */
    public void setSourcePort(int op, int port1, int port2) {
        sourceOperator = op;
        switch (op) {
        case PORT_OP_EQ:
            sourceLowPort = port1;
            sourceHighPort = port1;
            sourcePortStr = String.valueOf(port1);
            break;
        case PORT_OP_NEQ:
            sourceLowPort = port1;
            sourceHighPort = port1;
            sourcePortStr = "!=" + String.valueOf(port1);
            break;
        case PORT_OP_GT:
            sourceLowPort = port1;
            sourceHighPort = 65535;
            sourcePortStr = ">" + String.valueOf(port1);
            break;
        case PORT_OP_LT:
            // LT keeps the user port as the high end and the protocol minimum as the low end,
            // mirroring the destination layout.
            sourceLowPort = protocolID == 17 ? 0 : 1;
            sourceHighPort = port1;
            sourcePortStr = "<" + String.valueOf(port1);
            break;
        case PORT_OP_RANGE:
            sourceLowPort = port1;
            sourceHighPort = port2;
            // Source text uses compact operator prefixes such as "!=80", ">1024" or "<1024", and
            // digits only, never service names.
            sourcePortStr = String.valueOf(port1) + "-" + String.valueOf(port2); 
            break;
        }

        sourceDefined = true;
    }

    public int getSourcePort() {
        return sourceOperator != PORT_OP_LT ? getSourceLowPort() : getSourceHighPort();
    }

    public int getSourceLowPort() {
        return sourceLowPort;
    }

    public int getSourceHighPort() {
        return sourceHighPort;
    }

    public String getSourcePortStr() {
        return sourcePortStr;
    }
    
    public boolean isDestinationDefined() {
        return destinationDefined;
    }

    public boolean isSourceDefined() {
        return sourceDefined;
    }

    @Override
    public boolean isPredefined() {
    	// True only for a plain single named service: EQ destination, no explicit source, and a
    	// portStr that starts with a letter, which happens when portToName found the port in a
    	// table; EQ 8080 on TCP is therefore not predefined.
    	return !sourceDefined && destinationDefined && operator  == PORT_OP_EQ && !Character.isDigit(portStr.charAt(0));
    }

    /**
     *  Parse port names or ports. Check if the digit or text, if it is text, map to the tcp/udp/tcpudp map.
     *
     * @param protocol   IP protocol number
     * @param port       Could be port number or port name
     */
    public static int parsePort(int protocol, String port) {
        // Null or empty input yields -1, which the constructors reject as out of range.
        if (port == null || port.length() == 0) {
            return -1;
        } else {
            // Port is a number
            if (Character.isDigit(port.charAt(0))) {
                int tmpPort = -1;
                try {
                	tmpPort = Integer.parseInt(port);
				} catch (NumberFormatException e) {
					tmpPort = -1;
				}
              
                return tmpPort;
            }
        }

        // Non-numeric text is resolved through the name table and aliases of the protocol, so
        // "www" on UDP resolves through its alias to http.
        if (protocol == 6) {
            return getTCPPortId(port);
        } else if (protocol == 17) {
            return getUDPPortId(port);            
        } else {
            return getTCPUDPPortId(port);
        }
    }
    
    public boolean isTCPService() {
        return (protocolID == 6);
    }
    
    public boolean isUDPService() {
        return (protocolID == 17);
    }
    
    public boolean isTCPUDPService() {
        return (protocolID == -6);
    }
    
    /*
     *  Map a port number to its well-known name for the given protocol.
     */
    public static String getPortName(int sProto, int sPort) {
        String name;

        // A protocol other than 6 or 17 falls through to the shared TCP/UDP table, which holds
        // only names valid for both protocols.
        if (sProto == 6)
            name = getTCPPortName(sPort);
        else if (sProto == 17)
            name = getUDPPortName(sPort);
        else
            name = getTCPUDPPortName(sPort);

        // Port name not found, return the number
        if (name == null) {
            name = Integer.toString(sPort);
        }

        return name;
    }

    
    @Override 
    public boolean equals(Object obj) {
        // Two services are equal when the superclass agrees and all six numeric port fields match;
        // display strings and defined flags are ignored, so the default constructor equals an
        // explicit TCP range 1 65535.
        if (!super.equals(obj))
            return false;

        if (!(obj instanceof TcpUdpService))
            return false;

        TcpUdpService other = (TcpUdpService)obj;
        
        return operator == other.operator &&
                 lowPort == other.lowPort &&
                 highPort == other.highPort &&
                 sourceOperator == other.sourceOperator &&
                 sourceLowPort == other.sourceLowPort &&
                 sourceHighPort == other.sourceHighPort;
    }

    @Override 
    public TcpUdpService createCopy() {
        TcpUdpService copy;
        
        // Rebuilds through the validating constructor rather than copying fields; getPort supplies
        // the typed port so LT keeps its user value, and strict TCP is requested when the ports
        // could only have come from the shifted range (low 0 or high 65536).
        if (destinationDefined) {
            copy = new TcpUdpService(protocolID, operator, getPort(), getHighPort(), protocolID == TCP && (lowPort == 0 || highPort == 65536));
        } else {
            copy = new TcpUdpService(protocolID);
        }

        // Source is replayed only when it was set explicitly, so an undefined source keeps the
        // constructor defaults.
        if (sourceDefined) {
            copy.setSourcePort(sourceOperator, getSourcePort(), sourceHighPort);
        }

        return copy;
    }
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        // EQ and RANGE get no prefix, so gt 1024 on TCP prints ">" then protocolStr then "/1024",
        // while a range prints protocolStr then "/1000-2000".
        if (operator == PORT_OP_NEQ ||
            operator == PORT_OP_GT ||
            operator == PORT_OP_LT) {
            buf.append(DISPLAY_PORT_OPERATIONS[operator]);
        }

        buf.append(protocolStr);
        buf.append('/');
        buf.append(portStr);

        return buf.toString();
    }

    /**
     *  Return a list of well known TCP Ports.  The map entry will be name and number
     */
    public static Map.Entry<String, Integer> [] getKnownTCPPorts() {
        // Returns a new array over the live entries in name order; the raw Map.Entry array is
        // created unchecked because Java cannot create generic arrays.
        return tcpPortTable.entrySet().toArray(new Map.Entry[tcpPortTable.size()]);
    }
    
    public static int getTCPPortId (String name) {
    	return findIDByName(name, tcpPortTable, tcpPortAliasTable);
    }
    
    public static String getTCPPortName (int id) {
        return findNameByID(id, tcpPortTable);    
    }
    
    /**
     *  Return a list of well known UDP Ports.  The map entry will be name and number
     */
    public static Map.Entry<String, Integer> [] getKnownUDPPorts() {
        return udpPortTable.entrySet().toArray(new Map.Entry[udpPortTable.size()]);
    }
    
    public static int getUDPPortId (String name) {
    	return findIDByName(name, udpPortTable, udpPortAliasTable);
    }
    
    public static String getUDPPortName (int id) {
        return findNameByID(id, udpPortTable);    
    }
    
    /**
     *  Return a list of well known TCP-UDP Ports.  The map entry will be name and number
     */
    public static Map.Entry<String, Integer> [] getKnownTCPUDPPorts() {
        return tcpUdpPortTable.entrySet().toArray(new Map.Entry[tcpUdpPortTable.size()]);
    }

    public static int getTCPUDPPortId (String name) {
    	return findIDByName(name, tcpUdpPortTable, tcpUdpPortAliasTable);
    }

    public static String getTCPUDPPortName (int id) {
        return findNameByID(id, tcpUdpPortTable);
    }
   
    /**
     *  Convenience method to translate the operator.  Don't validate the input.  That should
     *  be done in the parser.
     */
    public static int parseOperator(String operator) {
        // Reference list and check
        for (int i = 1; i < DISPLAY_PORT_OPERATIONS.length; i++) {
            if (operator.equals(DISPLAY_PORT_OPERATIONS[i])) {
                return i;
            }
        }

        // All else report as none and let upper level report error
        return PORT_OP_NONE;
    }    
    
    @Override
    public String getObjectKey() {
        // Adds the source text to the key unless sourceLowPort is -1, so two services that differ
        // only in source still get distinct keys.
        if (sourceLowPort != -1) {
            return toString() + ",source=" + sourcePortStr;
        } else {
            return toString();
        }
    }
    
    @Override
    public String cliString() {
    	// Both names are resolved up front whatever the operator, so a TCP range 80 443 renders as
    	// "range http https" and eq 22 as "eq ssh".
    	String lowPortName = getPortName(getProtocolID(), lowPort); 
    	String highPortName = getPortName(getProtocolID(), highPort); 
        switch (operator) {
            case PORT_OP_NONE:
                return "";
            case PORT_OP_EQ:
                return "eq " + lowPortName;
            case PORT_OP_NEQ:
            	return "neq " + lowPortName;
            case PORT_OP_GT:
                return "gt " + lowPortName;
            case PORT_OP_LT:
                return "lt " + highPortName;
            case PORT_OP_RANGE:
                return "range " + lowPortName + " " + highPortName;
            default:
                return "";
        }
    }
    
    private void generateMemberCliString(StringBuilder buf, int op, int port1, int port2) {
        switch (op) {
        case PORT_OP_EQ:   buf.append("eq ");    break;
        case PORT_OP_NEQ:  buf.append("neq ");   break;
        case PORT_OP_GT:  buf.append("gt ");   break;
        case PORT_OP_LT:  buf.append("lt ");   break;
        case PORT_OP_RANGE: buf.append("range "); break;
        }

        // A range is written as raw numbers, while single-port operators go through getPortName
        // and may appear as a service name.
        if (op == PORT_OP_RANGE) {
        	buf.append(port1);
        	buf.append(' ');
        	buf.append(port2);
        }	
        else {
        	buf.append(getPortName(getProtocolID(), port1));
        }
    }

    @Override
    public String numberFormatCliStr() {
    	// Always numeric, so eq 80 renders "eq 80" even when cliString would give "eq http".
    	String lowPortStr = String.valueOf(lowPort);
    	String highPortStr = String.valueOf(highPort);
        switch (operator) {
            case PORT_OP_NONE:
                return "";
            case PORT_OP_EQ:
                return "eq " + lowPortStr;
            case PORT_OP_NEQ:
            	return "neq " + lowPortStr;
            case PORT_OP_GT:
                return "gt " + lowPortStr;
            case PORT_OP_LT:
                return "lt " + highPortStr;
            case PORT_OP_RANGE:
                return "range " + lowPortStr + " " + highPortStr;
            default:
                return "";
        }
    }
    
    /**
     * NEQ produces an empty string here. GT emits lowPort, and LT emits the upper bound the
     * user gave.
     */
    @Override
    public String aaaCliString() {
        String cli = cliProtocolString() + "/";
        switch (operator) {
            case PORT_OP_EQ:
            case PORT_OP_GT:
            case PORT_OP_LT:
            	// getPort supplies the user value for each single-port operator, so lt 1024 on TCP
            	// emits "/1024" after cliProtocolString, not the stored low end.
            	return cli + Integer.toString(getPort());
            case PORT_OP_RANGE:
            	return cli + Integer.toString(lowPort) + "-" + Integer.toString(highPort);
        }
    	return "";
    }
    
    public String getValue() {
       // Predefined services return the bare toString; otherwise the source text is appended only
       // when the source was set and its low port is not -1.
       if (isPredefined())
          return toString();
       else {
          if (sourceDefined && sourceLowPort != -1) {
         	  return toString() + ",source=" + sourcePortStr;
          }
          else
        	  return toString();
       }
    }
}
