/*
 * Turns an extended access list into CLI ACE lines of the form "extended <action> <signature>[ log
 * options]". For each entry, addRawAceLines resolves the source and destination networks and
 * splits them by IP version. It also expands the port objects and splits them by protocol. It then
 * fans out through nested loops: a pass per IP version, each source/destination network pair, and
 * then either TCP/UDP port pairs or each non-TCP/UDP destination port object. One signature set is
 * shared across the whole list and drops any line whose protocol/network/port part was already
 * emitted, so the first entry producing a signature wins.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.acl;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.utils.NetworkObjectCliUtils;
import com.cisco.ngfw.onbox.cli.deltagen.utils.PortObjectCliUtils;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessEntry;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessList;
import com.cisco.ngfw.onbox.models.acl.LoggingOption;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate CLI lines for extended ACL.
 *
 */
public class ExtendedAclLinesGenerator {
    private static Logger logger = LoggerFactory.getLogger(ExtendedAclLinesGenerator.class);
    /**
     * The first %s is the action's command token; the second is the signature followed by any log
     * options.
     */
    private static final String EXTENDED_ACE_LINE_FORMAT = "extended %s %s";
    private static final String IP = "ip";
    private static final String ICMP = "icmp";
    private static final String ICMP6 = "icmp6";
    private static final String TCP = "tcp";
    private static final String UDP = "udp";

    /**
     * Creates a new signature set on each call, so duplicates are removed across all entries of
     * one list but never between separate calls; isForDeploying is only passed through to the
     * network and port resolvers.
     */
    public List<String> generateRawAceLines(ExtendedAccessList extendedAccessList,
                                   DeltaCliRuntime deltaCliRuntime, boolean isForDeploying) {
        List<String> lines = new ArrayList<>();
        // Holds signatures without action or log options; every line-emitting method checks and
        // fills this same set.
        Set<String> addedSignatureLines = new HashSet<>();
        for (ExtendedAccessEntry entry : extendedAccessList.getEntries()) {
            addRawAceLines(extendedAccessList.getName(), entry, deltaCliRuntime, isForDeploying, lines, addedSignatureLines);
        }
        return lines;
    }

    private void addRawAceLines(String aclName, ExtendedAccessEntry entry, DeltaCliRuntime deltaCliRuntime,
                                boolean isForDeploying, List<String> lines, Set<String> addedSignatureLines) {
        // Resolve the network-object, we will add a line per ACE/network
        // However, the lina-config allows a single source/src port-obj/group ...etc,
        // so we need to sub-divide the ACE into multiple ACE-lines, each indicate a signature-line.
        List<NetworkObject> srcNetworkObjects = NetworkObjectCliUtils.resolveToNetworkObjects(entry.getSourceNetworks(),
                deltaCliRuntime, isForDeploying);
        // Three buckets filled by sortObjectsByIpVersion; objects landing in the "other" bucket
        // are only logged and never reach any emitted line.
        List<NetworkObject> srcNetworkObjectsIpv4 = new ArrayList<>(srcNetworkObjects.size());
        List<NetworkObject> srcNetworkObjectsIpv6 = new ArrayList<>(srcNetworkObjects.size());
        List<NetworkObject> srcNetworkObjectsOther = new ArrayList<>(srcNetworkObjects.size());
        NetworkObjectCliUtils.sortObjectsByIpVersion(srcNetworkObjects, srcNetworkObjectsIpv4, srcNetworkObjectsIpv6, srcNetworkObjectsOther);
        // Logging is the only reaction here; the entry is still processed with its IPv4 and IPv6
        // networks.
        if (srcNetworkObjectsOther.size() > 0) {
            logger.error("Found un-supported network-object IP-versions in sourceNetworks, ACL-name is {}", aclName);
        }

        List<NetworkObject> destNetworkObjects = NetworkObjectCliUtils.resolveToNetworkObjects(entry.getDestinationNetworks(),
                deltaCliRuntime, isForDeploying);
        List<NetworkObject> destNetworkObjectsIpv4 = new ArrayList<>(destNetworkObjects.size());
        List<NetworkObject> destNetworkObjectsIpv6 = new ArrayList<>(destNetworkObjects.size());
        List<NetworkObject> destNetworkObjectsOther = new ArrayList<>(destNetworkObjects.size());
        NetworkObjectCliUtils.sortObjectsByIpVersion(destNetworkObjects, destNetworkObjectsIpv4, destNetworkObjectsIpv6, destNetworkObjectsOther);
        if (destNetworkObjectsOther.size() > 0) {
            logger.error("Found un-supported network-object IP-versions in destinationNetworks, ACL-name is {}", aclName);
        }

        // Expand the port-objects together with port-object-groups to get list of port objects
        List<GenericPortObject> srcPortObjects = new ArrayList<>();
        // Port groups are flattened into plain port objects so each one can become its own line.
        PortObjectCliUtils.expandPortObjects(entry.getSourcePorts(), srcPortObjects, deltaCliRuntime, isForDeploying);
        List<GenericPortObject> srcPortObjectsTcp =new ArrayList<>(srcPortObjects.size());
        List<GenericPortObject> srcPortObjectsUdp = new ArrayList<>(srcPortObjects.size());
        List<GenericPortObject> srcPortObjectsOther = new ArrayList<>(srcPortObjects.size());
        // Source ports that are neither TCP nor UDP are logged and then dropped, because
        // srcPortObjectsOther is not passed further down.
        PortObjectCliUtils.sortPortObjectsByProtocol(srcPortObjects, srcPortObjectsTcp, srcPortObjectsUdp, srcPortObjectsOther);
        if (srcPortObjectsOther.size() > 0) {
            logger.error("Found in-valid source port-objects in ACL {}", aclName);
        }
        List<GenericPortObject> destPortObjects = new ArrayList<>();
        PortObjectCliUtils.expandPortObjects(entry.getDestinationPorts(), destPortObjects, deltaCliRuntime, isForDeploying);
        List<GenericPortObject> destPortObjectsTcp =new ArrayList<>(destPortObjects.size());
        List<GenericPortObject> destPortObjectsUdp = new ArrayList<>(destPortObjects.size());
        List<GenericPortObject> destPortObjectsOther = new ArrayList<>(destPortObjects.size());
        // Unlike the source side, non-TCP/UDP destination ports (ICMP, protocol objects) are kept
        // and passed on, and they are not logged as errors.
        PortObjectCliUtils.sortPortObjectsByProtocol(destPortObjects, destPortObjectsTcp, destPortObjectsUdp, destPortObjectsOther);

        // A version pass runs only if that version has a source or a destination. An entry whose
        // networks are all of the other version emits nothing for this version. When both sides
        // name no networks at all, both passes run, giving "any4 any4" and "any6 any6".
        boolean isAnyToAny = srcNetworkObjects.isEmpty() && destNetworkObjects.isEmpty();
        // Example: one IPv4 source host and one IPv6 destination host gives an IPv4 pass "host A
        // any4" and an IPv6 pass "any6 host B", since the missing side becomes any4 or any6.
        if (isAnyToAny || srcNetworkObjectsIpv4.size() > 0 || destNetworkObjectsIpv4.size() > 0) {
            // Both passes receive the same port lists, so each port pair can appear once with IPv4
            // addresses and once with IPv6 addresses.
            addRawAceLinesWithResolvedObjects(aclName, entry, lines, addedSignatureLines, srcNetworkObjectsIpv4, destNetworkObjectsIpv4, true,
                    srcPortObjectsTcp, srcPortObjectsUdp, destPortObjectsTcp, destPortObjectsUdp, destPortObjectsOther);
        }
        if (isAnyToAny || srcNetworkObjectsIpv6.size() > 0 || destNetworkObjectsIpv6.size() > 0) {
            addRawAceLinesWithResolvedObjects(aclName, entry, lines, addedSignatureLines, srcNetworkObjectsIpv6, destNetworkObjectsIpv6, false,
                    srcPortObjectsTcp, srcPortObjectsUdp, destPortObjectsTcp, destPortObjectsUdp, destPortObjectsOther);
        }
    }

    /**
     * An empty side is replaced by a single null, which getNwoCliValue renders as any4 or any6, so
     * both loops run at least once; 2 sources and 3 destinations give 6 calls.
     */
    private void addRawAceLinesWithResolvedObjects(String aclName, ExtendedAccessEntry entry, List<String> lines,
                                                   Set<String> addedSignatureLines, List<NetworkObject> srcNetworkObjects, List<NetworkObject> destNetworkObjects, boolean isIpv4,
                                                   List<GenericPortObject> srcPortObjectsTcp, List<GenericPortObject> srcPortObjectsUdp,
                                                   List<GenericPortObject> destPortObjectsTcp, List<GenericPortObject> destPortObjectsUdp,
                                                   List<GenericPortObject> destPortObjectsOther) {
        List<NetworkObject> actualSrcNetworkObjects = new ArrayList<>(srcNetworkObjects);
        if (actualSrcNetworkObjects.isEmpty()) {
            actualSrcNetworkObjects.add(null);
        }
        List<NetworkObject> actualDestNetworkObjects = new ArrayList<>(destNetworkObjects);
        if (actualDestNetworkObjects.isEmpty()) {
            actualDestNetworkObjects.add(null);
        }

        for (NetworkObject srcNetworkObject: actualSrcNetworkObjects) {
            for (NetworkObject destNetworkObject: actualDestNetworkObjects) {
                addRawAceLinesWithSrcDestNetworkObjects(aclName, entry, lines, addedSignatureLines,
                        srcNetworkObject, destNetworkObject, isIpv4,
                        srcPortObjectsTcp, srcPortObjectsUdp, destPortObjectsTcp, destPortObjectsUdp, destPortObjectsOther);
            }
        }
    }

    /**
     * Chooses the line shapes for one network pair: TCP lines, UDP lines, one line per other
     * destination port, or a single ip line when no usable ports exist.
     */
    private void addRawAceLinesWithSrcDestNetworkObjects(String aclName, ExtendedAccessEntry entry,
                                                         List<String> lines, Set<String> addedSignatureLines,
                                                         NetworkObject srcNetworkObject, NetworkObject destNetworkObject,
                                                         boolean isIpv4, List<GenericPortObject> srcPortObjectsTcp,
                                                         List<GenericPortObject> srcPortObjectsUdp, List<GenericPortObject> destPortObjectsTcp,
                                                         List<GenericPortObject> destPortObjectsUdp, List<GenericPortObject> destPortObjectsOther) {
        String srcNetworkVal = getNwoCliValue(srcNetworkObject, isIpv4, aclName);
        String destNetworkVal = getNwoCliValue(destNetworkObject, isIpv4, aclName);
        // TCP lines are produced when either side has a TCP port; the side without one is padded
        // with null further down and prints no port.
        if ((srcPortObjectsTcp.size() > 0) || destPortObjectsTcp.size() > 0) {
            addRawAceLinesWithTcpOrUdpPortObjects(aclName, entry, lines, addedSignatureLines,
                    srcNetworkVal, destNetworkVal, srcPortObjectsTcp, destPortObjectsTcp, true);
        }
        if ((srcPortObjectsUdp.size() > 0) || destPortObjectsUdp.size() > 0) {
            addRawAceLinesWithTcpOrUdpPortObjects(aclName, entry, lines, addedSignatureLines,
                    srcNetworkVal, destNetworkVal, srcPortObjectsUdp, destPortObjectsUdp, false);
        }
        // Each non-TCP/UDP destination port gets its own line with its own protocol token, and
        // source ports play no part in those lines.
        if (destPortObjectsOther.size() > 0) {
            for (GenericPortObject otherPort : destPortObjectsOther) {
                addRawAceLinesWithOtherDestPortObject(aclName, entry, lines,addedSignatureLines, srcNetworkVal, destNetworkVal, otherPort);
            }
        }
        // Source ports dropped as invalid are not counted here, so an entry whose only ports are
        // invalid source ports still gets a plain ip line.
        if ((srcPortObjectsTcp.size() + srcPortObjectsUdp.size() + destPortObjectsTcp.size() + destPortObjectsUdp.size() + destPortObjectsOther.size()) == 0) {
            addRawAceLinesWithOtherDestPortObject(aclName, entry, lines,addedSignatureLines, srcNetworkVal, destNetworkVal, null);
        }

    }

    /**
     * Builds the cross product of source and destination ports, padding an empty side with null;
     * for example, 2 TCP source ports and no TCP destination ports give 2 lines.
     */
    private void addRawAceLinesWithTcpOrUdpPortObjects(String aclName, ExtendedAccessEntry entry, List<String> lines, Set<String> addedSignatureLines,
                                                       String srcNetworkVal, String destNetworkVal,
                                                       List<GenericPortObject> srcPortObjects, List<GenericPortObject> destPortObjects, boolean isTcp) {
        List<GenericPortObject> actualSrcPortObjects = new ArrayList<>(srcPortObjects);
        if (actualSrcPortObjects.isEmpty()) {
            actualSrcPortObjects.add(null);
        }
        List<GenericPortObject> actualDestPortObjects = new ArrayList<>(destPortObjects);
        if (actualDestPortObjects.isEmpty()) {
            actualDestPortObjects.add(null);
        }

        for (GenericPortObject srcPortObject: actualSrcPortObjects) {
            for (GenericPortObject destPortObject: actualDestPortObjects) {
                addRawAceLinesWithSrcDestPortObjects(aclName, entry, lines, addedSignatureLines,
                        srcNetworkVal, destNetworkVal, srcPortObject, destPortObject, isTcp);
            }
        }
    }

    private void addRawAceLinesWithSrcDestPortObjects(String aclName, ExtendedAccessEntry entry,
                                                      List<String> lines, Set<String> addedSignatureLines,
                                                      String srcNetworkVal, String destNetworkVal,
                                                      GenericPortObject srcPortObject, GenericPortObject destPortObject, boolean isTcp) {
        String protocolTok = isTcp ? TCP : UDP;
        // A null port means "no port", and its token is simply left out of the signature.
        String srcPortVal = (srcPortObject == null) ? null : PortObjectCliUtils.resolveTcpUdpPortValue(srcPortObject);
        String destPortVal = (destPortObject == null) ? null : PortObjectCliUtils.resolveTcpUdpPortValue(destPortObject);

        // Signature order is protocol, source network, optional source port, destination network,
        // optional destination port.
        StringBuilder sigSb = new StringBuilder();
        sigSb.append(protocolTok).append(' ').append(srcNetworkVal);
        if (srcPortVal != null) {
            sigSb.append(' ').append(srcPortVal);
        }
        sigSb.append(' ').append(destNetworkVal);
        if (destPortVal != null) {
            sigSb.append(' ').append(destPortVal);
        }
        String sigLine = sigSb.toString();
        // The duplicate check runs before the action and log options are added, so a later entry
        // with the same signature but a different action or logging is silently dropped.
        if (addedSignatureLines.contains(sigLine)) {
            logger.debug("Skip duplicated signature ace line: {}", sigLine);
            // don't add the cli line. Continue without adding any line
            return;
        }
        // The signature is recorded only after the check, so the first occurrence is the one that
        // is emitted.
        addedSignatureLines.add(sigLine);

        // Add logging options
        appendLogOptions(entry, sigSb);

        // Log options were appended to sigSb after the signature was recorded, so they appear in
        // the line but not in the set.
        String line = String.format(EXTENDED_ACE_LINE_FORMAT, entry.getAction().getCommandToken(), sigSb.toString());
        lines.add(line);
    }

    /**
     * Maps the entry's logging option to a suffix; any value other than the three handled,
     * including null, appends nothing.
     */
    private void appendLogOptions(ExtendedAccessEntry entry, StringBuilder sb) {
        if (entry.getLogging() == LoggingOption.DEFAULT) {
            sb.append(" log Default");
        } else if (entry.getLogging() == LoggingOption.PER_ACCESS_LIST_ENTRY) {
            // The interval is appended only when one is set; otherwise only the level token
            // follows "log".
            sb.append(" log ").append(entry.getLogLevel().getCommandToken());
            if (entry.getLogInterval() != null) {
                sb.append(" interval ").append(entry.getLogInterval());
            }
        } else if(entry.getLogging() == LoggingOption.DISABLED) {
            sb.append(" log disable");
        }
    }

    /**
     * Handles destination ports that are neither TCP nor UDP, and also the no-port case, where a
     * null argument yields a plain ip line.
     */
    private void addRawAceLinesWithOtherDestPortObject(String aclName, ExtendedAccessEntry entry,
                                                       List<String> lines, Set<String> addedSignatureLines,
                                                       String srcNetworkVal, String destNetworkVal,
                                                       GenericPortObject destPortObjectOther) {
        PortObjectCliUtils.LinaAclProtocol protocol = (destPortObjectOther == null) ? null : PortObjectCliUtils.findLinaAclProtocol(destPortObjectOther);
        String protocolTok = null;
        if (protocol == null) {
            // No destination port objects
            protocolTok = IP;
        } else if (protocol == PortObjectCliUtils.LinaAclProtocol.OTHER) {
            // Protocol objects print their numeric protocol number as the protocol token; other
            // objects classed as OTHER fall back to ip.
            if (destPortObjectOther instanceof ProtocolObject) {
                protocolTok = ""+ ((ProtocolObject) destPortObjectOther).getProtocol().protocolNum;
            } else {
                protocolTok = IP;
            }
        } else if (protocol == PortObjectCliUtils.LinaAclProtocol.ICMP4) {
            protocolTok = ICMP;
        } else if (protocol == PortObjectCliUtils.LinaAclProtocol.ICMP6) {
            protocolTok = ICMP6;
        } else {
            // Should not happen
            logger.error("Unknown protocol enum {} from port object {}", protocol.toString(), destPortObjectOther);
            protocolTok = IP;
        }

        // Here the signature has no source or destination port tokens; only ICMP type and code may
        // follow the destination.
        StringBuilder sigSb = new StringBuilder().append(protocolTok).append(' ').append(srcNetworkVal).append(' ').append(destNetworkVal);
        // The ICMP type is always appended, and the code is added only when present, for example
        // "icmp any4 any4 <type> <code>".
        if (destPortObjectOther instanceof ICMPv4PortObject) {
            ICMPv4PortObject icmp4Obj = (ICMPv4PortObject) destPortObjectOther;
            sigSb.append(' ').append(icmp4Obj.getIcmpv4Type().getType());
            if (null != icmp4Obj.getIcmpv4Code()) {
                sigSb.append(' ').append(icmp4Obj.getIcmpv4Code().getCode());
            }
        } else if (destPortObjectOther instanceof ICMPv6PortObject) {
            ICMPv6PortObject icmp6Obj = (ICMPv6PortObject) destPortObjectOther;
            sigSb.append(' ').append(icmp6Obj.getIcmpv6Type().getType());
            if (null != icmp6Obj.getIcmpv6Code()) {
                sigSb.append(' ').append(icmp6Obj.getIcmpv6Code().getCode());
            }
        }
        String sigLine = sigSb.toString();
        // Uses the same shared set and the same rule as the TCP/UDP path, so a matching signature
        // from any earlier entry suppresses this line.
        if (addedSignatureLines.contains(sigLine)) {
            logger.debug("Skip duplicated signature ace line: {}", sigLine);
            // don't add the cli line. Continue without adding any line
            return;
        }
        addedSignatureLines.add(sigLine);

        // Add logging options
        appendLogOptions(entry, sigSb);

        String line = String.format(EXTENDED_ACE_LINE_FORMAT, entry.getAction().getCommandToken(), sigSb.toString());
        lines.add(line);
    }

    /**
     * Null means "any" for the current pass; HOST renders as "host <value>", NETWORK uses the
     * converted subnet text, and RANGE refers to the object by name.
     */
    private String getNwoCliValue(NetworkObject networkObject, boolean isIpv4, String aclName) {
        if (networkObject == null) {
            return isIpv4 ? "any4" : "any6";
        }
        StringBuilder sb = new StringBuilder();
        NetworkObjectType subType = networkObject.getSubType();
        switch (subType) {
            case HOST:
                sb.append("host ").append(networkObject.getValue());
                break;
            case NETWORK:
                sb.append(NetworkObjectCliUtils.convertSubnetValueToDecimalNotation(networkObject.getValue()));
                break;
            case RANGE:
                sb.append("object ").append(networkObject.getName());
                break;
            default:
                logger.error("Un-supported sub-type of referenced NetworkObject {}({}) in access-list {}",
                        networkObject.getName(), subType.toString(), aclName);
                // The exception is not caught in this class, so it propagates out of
                // generateRawAceLines and no lines are returned for the list.
                throw new IllegalStateException("Un-supported NetworkObject sub-type: " + subType);
        }
        return sb.toString();
    }
}
