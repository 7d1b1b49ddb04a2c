/*
 * Flattens port references and groups into one list of concrete ports without duplicates,
 * classifies each port by ACL protocol, and renders TCP or UDP port values as eq or range clauses.
 * expandPortObjects resolves every entry through DeltaCliRuntime before it checks the type, so
 * references behave like the objects they point to. sortPortObjectsByProtocol relies on
 * findLinaAclProtocol for each port and inherits its exception on unknown types.
 * resolveTcpUdpPortValue throws for anything other than TCP or UDP, so callers should feed it only
 * ports from the TCP and UDP lists produced by the sort.
 */
package com.cisco.ngfw.onbox.cli.deltagen.utils;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.PortObjectGroup;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers that flatten port objects and map them to ACL protocol keywords.
 */
public class PortObjectCliUtils {

    /**
     * ICMP4 and ICMP6 stay distinct here, but sortPortObjectsByProtocol puts both into the same
     * other list as OTHER.
     */
    public enum LinaAclProtocol {
        TCP, UDP, ICMP4, ICMP6, OTHER
    };

    private static Logger logger = LoggerFactory.getLogger(PortObjectCliUtils.class);

    /**
     * Expand the given PortObjectBase into GenericPortObject. This function recursively resolve the PortObjectBase to
     * GenericPortObject by expanding PortObjectGroup.
     */
    public static void expandPortObjects(Collection<? extends PortObjectBase> fromPorts,
            List<GenericPortObject> toPorts, DeltaCliRuntime deltaCliRuntime, boolean isForDeploying)
    {
        // Keying by UUID in a LinkedHashMap keeps the first occurrence in encounter order. For
        // example, input [A, G{A, B}] yields [A, B], and A appears only once.
        LinkedHashMap<String, GenericPortObject> resolvedMap = new LinkedHashMap<String, GenericPortObject>();
        if (fromPorts != null && fromPorts.size() > 0)
        {
            for (PortObjectBase portBase : fromPorts)
            {
                // The resolved object, not the original portBase, drives the type checks and is
                // what gets stored.
                PortObjectBase portBaseResolved = deltaCliRuntime.resolveReferencedEntity(portBase, isForDeploying);
                if (portBaseResolved instanceof GenericPortObject)
                {
                    if (!resolvedMap.containsKey(portBaseResolved.getUuid()))
                    {
                        resolvedMap.put(portBaseResolved.getUuid(), (GenericPortObject)portBaseResolved);
                    }
                }
                else if (portBaseResolved instanceof PortObjectGroup)
                {
                    PortObjectGroup group = (PortObjectGroup)portBaseResolved;
                    // A group whose member list is null adds nothing. Members are typed as
                    // GenericPortObject, so expansion goes only one level deep.
                    if (group.getPortObjects() != null)
                    {
                        for (GenericPortObject port : group.getPortObjects())
                        {
                            // Group members are resolved as well, since a member may itself be a
                            // reference rather than the stored object.
                            port = deltaCliRuntime.resolveReferencedEntity(port, isForDeploying);
                            if (!resolvedMap.containsKey(port.getUuid()))
                            {
                                resolvedMap.put(port.getUuid(), port);
                            }
                        }
                    }
                }
                else
                {
                    // An unknown subtype is logged and skipped, so the remaining entries are still
                    // expanded.
                    logger.error("Unknown PortObjectBase sub-type: {}", portBaseResolved.getClass().getName());
                }
            }

        }
        // Appends to toPorts without clearing it, so prior contents stay.
        toPorts.addAll(resolvedMap.values());
    }

    /**
     * Everything other than TCP and UDP, including ICMP, goes into the other list.
     */
    public static void sortPortObjectsByProtocol(List<GenericPortObject> fromPortObjects,
            List<GenericPortObject> toTcpPorts, List<GenericPortObject> toUdpPorts,
            List<GenericPortObject> toOtherProtocolPorts)
    {
        for (GenericPortObject port : fromPortObjects)
        {
            // An unrecognized port type throws here and aborts the loop. Ports handled before it
            // stay in the output lists that were already filled.
            LinaAclProtocol protocol = PortObjectCliUtils.findLinaAclProtocol(port);
            if (protocol == LinaAclProtocol.TCP)
            {
                toTcpPorts.add(port);
            }
            else if (protocol == LinaAclProtocol.UDP)
            {
                toUdpPorts.add(port);
            }
            else
            {
                // findLinaAclProtocol never returns null, so this branch is not reached from it.
                if (protocol != null)
                {
                    toOtherProtocolPorts.add(port);
                }
                else
                {
                    logger.error("Protocol is null with port reference {}", port.getName());
                }
            }
        }

    }

    /**
     * Resolve the TCP or UDP port value from the GenericPortObject
     */
    public static String resolveTcpUdpPortValue(GenericPortObject portObj)
    {
        String tcpUdpPortValue = null;
        // Only TCPPortObject and UDPPortObject carry a port string. Every other type throws before
        // any parsing.
        if (portObj instanceof TCPPortObject)
        {
            tcpUdpPortValue = ((TCPPortObject)portObj).getPort();
        }
        else if (portObj instanceof UDPPortObject)
        {
            tcpUdpPortValue = ((UDPPortObject)portObj).getPort();
        }
        else
        {
            throw new IllegalStateException("Object with name " + portObj.getName()
                    + " is not TCP or UDP port, actual type: " + portObj.getClass().getName());
        }

        // The tcpUdpPortValue can be an range or equal
        StringBuilder sb = new StringBuilder("");
        // "80" becomes "eq 80"; "1000 - 2000" becomes "range 1000 2000". Parts after a second "-"
        // are ignored.
        String[] arr = tcpUdpPortValue.split("-");
        // String.split drops trailing empty strings, so "80-" gives one element and becomes "eq
        // 80". "1024-65535" splits into two parts and becomes "range 1024 65535".
        if (arr.length == 1)
        {
            sb.append("eq ").append(arr[0].trim());
        }
        else
        {
            sb.append("range ").append(arr[0].trim()).append(" ").append(arr[1].trim());
        }

        return sb.toString();
    }

    /**
     * Get corresponding ASA ACL protocol
     */
    public static LinaAclProtocol findLinaAclProtocol(GenericPortObject portObject)
    {
        // The first matching instanceof check decides the result, in the order ICMPv4, ICMPv6,
        // TCP, UDP, then ProtocolObject.
        if (portObject instanceof ICMPv4PortObject)
        {
            return LinaAclProtocol.ICMP4;
        }

        if (portObject instanceof ICMPv6PortObject)
        {
            return LinaAclProtocol.ICMP6;
        }

        if (portObject instanceof TCPPortObject)
        {
            return LinaAclProtocol.TCP;
        }

        if (portObject instanceof UDPPortObject)
        {
            return LinaAclProtocol.UDP;
        }

        if (portObject instanceof ProtocolObject)
        {
            return LinaAclProtocol.OTHER;
        }

        // Unrecognized types are an error rather than mapped to OTHER.
        logger.error("Unknown portObject type: {}", portObject.getClass().getName());
        // The message key is passed with an empty argument array, so no object name reaches the
        // exception. The type name appears only in the log line above.
        throw new ApplicationException("GENERAL.unknownError", new String[0]);
    }

}
