/*
 * Sorts port objects by their concrete class for ACL CLI generation. findLinaAclProtocol maps each
 * class to a LinaAclProtocol value. sortPortObjectsByProtocol uses that value to split a list into
 * TCP, UDP and other lists. resolveTcpUdpPortValue turns the port string of a TCP or UDP object
 * into an "eq" or "range" operand.
 */
package com.cisco.ngfw.onbox.cli.deltagen.utils;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortObjectCliUtils {
    private static Logger logger = LoggerFactory.getLogger(PortObjectCliUtils.class);


    /**
     * Ports are appended in input order, and ICMP4, ICMP6 and OTHER all go to
     * toOtherProtocolPorts. If a port has an unrecognised class, findLinaAclProtocol throws and
     * the loop stops, so the ports handled before it stay in the lists.
     */
    public static void sortPortObjectsByProtocol(List<GenericPortObject> fromPortObjects, List<GenericPortObject> toTcpPorts, List<GenericPortObject> toUdpPorts, List<GenericPortObject> toOtherProtocolPorts) {
        for (GenericPortObject port : fromPortObjects) {
            LinaAclProtocol protocol = findLinaAclProtocol(port);
            if (protocol == LinaAclProtocol.TCP) {
                toTcpPorts.add(port);
            } else if (protocol == LinaAclProtocol.UDP) {
                toUdpPorts.add(port);
            } else if (protocol != null) {
                toOtherProtocolPorts.add(port);
            } else {
                logger.error("Protocol is null with port reference {}", port.getName());
            }
        }
    }

    /**
     * Any object that is not a TCPPortObject or UDPPortObject causes an IllegalStateException
     * before any parsing is done.
     */
    public static String resolveTcpUdpPortValue(GenericPortObject portObj) {
        String tcpUdpPortValue = null;
        if (portObj instanceof TCPPortObject) {
            tcpUdpPortValue =  ((TCPPortObject)portObj).getPort();
        } else if (portObj instanceof UDPPortObject) {
            tcpUdpPortValue =  ((UDPPortObject)portObj).getPort();
        } else {
            throw new IllegalStateException("Object with name " + portObj.getName() + " is not TCP or UDP port, actual type: " + portObj.getClass().getName());
        }
        StringBuilder sb = new StringBuilder("");
        // A value of "443" has no "-", so it gives "eq 443". A value of " 1000 - 2000 " gives
        // "range 1000 2000" because each bound is trimmed.
        String[] arr = tcpUdpPortValue.split("-");
        if (arr.length == 1) {
            sb.append("eq ").append(arr[0].trim());
        } else {
            sb.append("range ").append(arr[0].trim()).append(" ").append(arr[1].trim());
        }
        return sb.toString();
    }


    /**
     * ICMP4, ICMP6 and OTHER are all treated the same by sortPortObjectsByProtocol. The separate
     * values let other callers tell them apart.
     */
    public static enum LinaAclProtocol {
        TCP,
        UDP,
        ICMP4,
        ICMP6,
        OTHER
    }

    /**
     * The instanceof checks run in order and the first match wins, so an object matching more than
     * one type gets the earliest value. Any other class is logged and raises ApplicationException
     * with the key GENERAL.unknownError and no arguments.
     */
    public static LinaAclProtocol findLinaAclProtocol(GenericPortObject portObject) {
        if (portObject instanceof ICMPv4PortObject) {
            return LinaAclProtocol.ICMP4;
        } else if (portObject instanceof ICMPv6PortObject) {
            return LinaAclProtocol.ICMP6;
        } else if (portObject instanceof TCPPortObject) {
            return LinaAclProtocol.TCP;
        } else if (portObject instanceof UDPPortObject) {
            return LinaAclProtocol.UDP;
        } else if (portObject instanceof ProtocolObject) {
            return LinaAclProtocol.OTHER;
        } else {
            logger.error("Unknown portObject type: {}", portObject.getClass().getName());
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }
    }
}
