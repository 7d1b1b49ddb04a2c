package com.cisco.ngfw.onbox.cli.deployment.generator.acl;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deltagen.utils.NetworkObjectCliUtils;
import com.cisco.ngfw.onbox.cli.deltagen.utils.PortObjectCliUtils;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.ICMPv4Codes;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv4Types;
import com.cisco.ngfw.onbox.models.ICMPv6Codes;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6Types;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessEntry;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessList;
import com.cisco.ngfw.onbox.models.acl.LoggingOption;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class generates the raw ACE-line strings that be used to generate "access-list" command, like:<br>
 *
 * <p>For extended ACLs:
 * access-list access-list-name extended {permit | deny} protocol
 * {source-address source-mask source-port |interface if-name}
 * destination-address destination-mask [operator port [port]] [log]
 */
public class ExtendedAccessListCliGenerator extends
        BaseAccessListCliGenerator<ExtendedAccessList> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExtendedAccessListCliGenerator.class);

    private static final String EXTENDED_ACE_LINE_FORMAT = "extended %s %s";
    private static final String IP = "ip";
    private static final String ICMP = "icmp";
    private static final String ICMP6 = "icmp6";
    private static final String TCP = "tcp";
    private static final String UDP = "udp";

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<String> generateRawAceLines(final ExtendedAccessList accessList,
                                               final DeltaGenContext context,
                                               final boolean isForDeploying) {
        List<String> lines = new ArrayList<>();
        // Holds each emitted ACE text without the action and log options, shared across all
        // entries of the list, so a rule repeated by a later entry is dropped and the first
        // entry's action and logging win.
        Set<String> signatureLines = new HashSet<>();

        for (ExtendedAccessEntry entry : accessList.getEntries()) {
            addRawAceLines(accessList.getName(), entry, context, isForDeploying, lines, signatureLines);
        }
        return lines;
    }

    private void addRawAceLines(final String aclName, final ExtendedAccessEntry entry,
                                final DeltaGenContext context,
                                final boolean isForDeploying,
                                final List<String> lines,
                                final Set<String> signatureLines) {
        // Resolve source network-objects and split them into Ipv4/Ipv6/Other objects
        List<NetworkObject> srcNetworkObjects = resolveToNetworkObjects(entry.getSourceNetworks(), context,
                isForDeploying);
        List<NetworkObject> srcNetworkObjectsIpv4 = new ArrayList<>(srcNetworkObjects.size());
        List<NetworkObject> srcNetworkObjectsIpv6 = new ArrayList<>(srcNetworkObjects.size());
        List<NetworkObject> srcNetworkObjectsOther = new ArrayList<>(srcNetworkObjects.size());
        NetworkObjectCliUtils.sortObjectsByIpVersion(srcNetworkObjects, srcNetworkObjectsIpv4,
                srcNetworkObjectsIpv6, srcNetworkObjectsOther);
        // Error check for Other -  Un-supported NetworkObject IP versions, do not add them to
        // either IPv4 or IPv6 lists
        if ( srcNetworkObjectsOther.size() > 0) {
            LOGGER.error("Found un-supported network-object IP-versions in sourceNetworks, ACL-name is {}", aclName);
        }

        // Resolve destination network-objects and split them into IPv4 and IPv6 objects
        List<NetworkObject> destNetworkObjects = resolveToNetworkObjects(entry.getDestinationNetworks(), context,
                isForDeploying);
        List<NetworkObject> destNetworkObjectsIpv4 = new ArrayList<>(destNetworkObjects.size());
        List<NetworkObject> destNetworkObjectsIpv6 = new ArrayList<>(destNetworkObjects.size());
        List<NetworkObject> destNetworkObjectsOther = new ArrayList<>(destNetworkObjects.size());
        // Error check for Other -  Un-supported NetworkObject IP versions, do not add them to
        // either IPv4 or IPv6 lists
        NetworkObjectCliUtils.sortObjectsByIpVersion(destNetworkObjects, destNetworkObjectsIpv4,
                destNetworkObjectsIpv6, destNetworkObjectsOther);
        if ( destNetworkObjectsOther.size() > 0) {
            LOGGER.error("Found un-supported network-object IP-versions in destinationNetworks, ACL-name is {}",
                    aclName);
        }

        // Resolve and sort the source port-objects
        List<GenericPortObject> srcPortObjects = new ArrayList<>();
        expandPortObjects(entry.getSourcePorts(), srcPortObjects, context, isForDeploying);
        List<GenericPortObject> srcPortObjectsTcp = new ArrayList<>(srcPortObjects.size());
        List<GenericPortObject> srcPortObjectsUdp = new ArrayList<>(srcPortObjects.size());
        List<GenericPortObject> srcPortObjectsOther = new ArrayList<>(srcPortObjects.size());
        PortObjectCliUtils.sortPortObjectsByProtocol(srcPortObjects, srcPortObjectsTcp,
                srcPortObjectsUdp, srcPortObjectsOther);

        // Error check for Other -  Non TCP or UDP source port objects were found in list of source port objects
        // Though, we still continue processing using this invalid list
        if ( srcPortObjectsOther.size() > 0) {
            LOGGER.error("Found in-valid source port-objects in ACL {}", aclName);
        }

        // Resolve & sort destination port-objects
        List<GenericPortObject> destPortObjects = new ArrayList<>();
        expandPortObjects(entry.getDestinationPorts(), destPortObjects, context, isForDeploying);
        List<GenericPortObject> destPortObjectsTcp = new ArrayList<>(destPortObjects.size());
        List<GenericPortObject> destPortObjectsUdp = new ArrayList<>(destPortObjects.size());
        List<GenericPortObject> destPortObjectsOther = new ArrayList<>(destPortObjects.size());
        PortObjectCliUtils.sortPortObjectsByProtocol(destPortObjects, destPortObjectsTcp,
                destPortObjectsUdp, destPortObjectsOther);

        // IPv4 lines are emitted only when at least one side has an IPv4 object. If both sides name
        // no networks at all, both the IPv4 and IPv6 passes run, giving "any4 any4" and "any6 any6".
        boolean isAnyToAny = srcNetworkObjects.isEmpty() && destNetworkObjects.isEmpty();
        if(isAnyToAny || srcNetworkObjectsIpv4.size() > 0 || destNetworkObjectsIpv4.size() > 0){
            // Source "other" ports are not passed on, so a source port object that is neither TCP
            // nor UDP has no effect on the output.
            addRawAceLinesWithResolvedObjects(aclName, entry, lines, signatureLines,
                srcNetworkObjectsIpv4, destNetworkObjectsIpv4, true, srcPortObjectsTcp, srcPortObjectsUdp,
                destPortObjectsTcp, destPortObjectsUdp, destPortObjectsOther);
        }
        // The same port lists are reused for the IPv6 pass, so a mixed-family entry yields both
        // IPv4 and IPv6 lines. An IPv4 source is never paired with an IPv6 destination.
        if(isAnyToAny || srcNetworkObjectsIpv6.size() > 0 || destNetworkObjectsIpv6.size() > 0){
            addRawAceLinesWithResolvedObjects(aclName, entry, lines, signatureLines,
                srcNetworkObjectsIpv6, destNetworkObjectsIpv6, false, srcPortObjectsTcp, srcPortObjectsUdp,
                destPortObjectsTcp, destPortObjectsUdp, destPortObjectsOther);

        }
    }

    /**
     * Handles the source + dest network objects of a single IP version (IPv4 or IPv6)
     */
    private void addRawAceLinesWithResolvedObjects(final String aclName,
                final ExtendedAccessEntry entry,
                final List<String> lines,
                final Set<String> addedSignatureLines,
                final List<NetworkObject> srcNetworkObjects,
                final List<NetworkObject> destNetworkObjects,
                final boolean isIpv4,
                final List<GenericPortObject> srcPortObjectsTcp,
                final List<GenericPortObject> srcPortObjectsUdp,
                final List<GenericPortObject> destPortObjectsTcp,
                final List<GenericPortObject> destPortObjectsUdp,
                final List<GenericPortObject> destPortObjectsOther) {

        // Create a copy of the source list, if source is empty, add a null item to emit any4 / any6
        List<NetworkObject> actualSrcNetworkObjects = new ArrayList<>(srcNetworkObjects);
        // A single null stands for "any" on this side, so the cross product below still runs once
        // when only the other side names networks. For example, 2 sources and no destinations give
        // 2 pairs, each with any4 or any6.
        if (actualSrcNetworkObjects.isEmpty()) {
            actualSrcNetworkObjects.add(null);
        }

        // Create a copy of the destination list, if destination is empty, add a null item to emit any4 / any6
        List<NetworkObject> actualDestNetworkObjects = new ArrayList<>(destNetworkObjects);
        if (actualDestNetworkObjects.isEmpty()) {
            actualDestNetworkObjects.add(null);
        }

        // fan out an ACL ENTRY per (network object, port object).
        for (NetworkObject srcNetworkObject : actualSrcNetworkObjects) {
            for (NetworkObject destNetworkObject : actualDestNetworkObjects) {
                addRawAceLinesWithSrcDestNetworkObjects(aclName, entry, lines, addedSignatureLines,
                    srcNetworkObject, destNetworkObject, isIpv4, srcPortObjectsTcp, srcPortObjectsUdp,
                    destPortObjectsTcp, destPortObjectsUdp, destPortObjectsOther);
            }
        }
    }

    private void addRawAceLinesWithSrcDestNetworkObjects(final String aclName,
                                                     final ExtendedAccessEntry entry,
                                                     final List<String> lines,
                                                     final Set<String> addedSignatureLines,
                                                     final NetworkObject srcNetworkObject,
                                                     final NetworkObject destNetworkObject,
                                                     final boolean isIpv4,
                                                     final List<GenericPortObject> srcPortObjectsTcp,
                                                     final List<GenericPortObject> srcPortObjectsUdp,
                                                     final List<GenericPortObject> destPortObjectsTcp,
                                                     final List<GenericPortObject> destPortObjectsUdp,
                                                     final List<GenericPortObject> destPortObjectsOther) {

        String srcNetworkVal = getNwoCliValue(srcNetworkObject, isIpv4, aclName);
        String destNetworkVal = getNwoCliValue(destNetworkObject, isIpv4, aclName);

        // If there exists combination of TCP source + TCP dest ports
        if (srcPortObjectsTcp.size() > 0 || destPortObjectsTcp.size() > 0) {
            // Emit "tcp" ACL's for ALL permutations of (portsTcp.src x portTcp.dest), inclusive
            // of when either of these 2 lists is empty.
            addRawAceLinesWithTcpOrUdpPortObjects(aclName, entry, lines,
                    addedSignatureLines, srcNetworkVal, destNetworkVal,
                    srcPortObjectsTcp, destPortObjectsTcp, true);
        }

        if (srcPortObjectsUdp.size() > 0 || destPortObjectsUdp.size() > 0) {
            // Emit "udp" ACL's for ALL permutations of (portsUdp.src x portUdp.dest), inclusive
            // of when either of these 2 lists is empty.
            addRawAceLinesWithTcpOrUdpPortObjects(aclName, entry, lines,
                    addedSignatureLines, srcNetworkVal, destNetworkVal,
                    srcPortObjectsUdp, destPortObjectsUdp, false);

        }

        // Each non-TCP/UDP destination port object gives its own line per network pair, alongside
        // any TCP or UDP lines built above.
        if (destPortObjectsOther.size() > 0) {
            // Emit ACL's for all permutations of (networking objects x destPortObjectsOther)
            for (GenericPortObject otherPort: destPortObjectsOther) {
                addRawAceLinesWithOtherDestPortObject(aclName, entry, lines,
                        addedSignatureLines, srcNetworkVal, destNetworkVal, otherPort);
            }
        }

        // If none of the (srcTcp, srcUdp, destTcp, destUdp, destOther). gen IP as protocol
        if ( (srcPortObjectsTcp.size() +
                srcPortObjectsUdp.size() +
                destPortObjectsTcp.size() +
                destPortObjectsUdp.size() +
                destPortObjectsOther.size() == 0)
        ) {
            addRawAceLinesWithOtherDestPortObject(aclName, entry, lines,
                    addedSignatureLines, srcNetworkVal, destNetworkVal, null);
        }
        return;
    }

    private void addRawAceLinesWithTcpOrUdpPortObjects(final String aclName,
                                                         final ExtendedAccessEntry entry,
                                                         final List<String> lines,
                                                         final Set<String> addedSignatureLines,
                                                         final String srcNetworkVal,
                                                         final String destNetworkVal,
                                                         final List<GenericPortObject> srcPortObjects,
                                                         final List<GenericPortObject> destPortObjects,
                                                         final boolean isTcp) {

        // Create a copy of the source list, if source is empty, add a null item to emit without port specified
        List<GenericPortObject> actualSrcPortObjects = new ArrayList<>(srcPortObjects);
        // Null means no port token for this side. For example, 2 source and 0 destination ports
        // give 2 lines that carry only a source port.
        if (actualSrcPortObjects.isEmpty()) {
            actualSrcPortObjects.add(null);
        }

        // Create a copy of the destination list, if destination is empty, add a null item to emit without port specified
        List<GenericPortObject> actualDestPortObjects = new ArrayList<>(destPortObjects);
        if (actualDestPortObjects.isEmpty()) {
            actualDestPortObjects.add(null);
        }

        // fan out an ACL ENTRY per (port object).
        for (GenericPortObject srcPortObject : actualSrcPortObjects) {
            for (GenericPortObject destPortObject : actualDestPortObjects) {
                addRawAceLinesWithSrcDestPortObjects(aclName, entry, lines, addedSignatureLines,
                        srcNetworkVal, destNetworkVal, srcPortObject, destPortObject, isTcp);
            }
        }
    }

    private void addRawAceLinesWithSrcDestPortObjects(final String aclName,
                                                      final ExtendedAccessEntry entry,
                                                      final List<String> lines,
                                                      final Set<String> addedSignatureLines,
                                                      final String srcNetworkVal,
                                                      final String destNetworkVal,
                                                      final GenericPortObject srcPortObject,
                                                      final GenericPortObject destPortObject,
                                                      final boolean isTcp) {
        String protocolTok = isTcp ? TCP : UDP;
        String srcPortVal = srcPortObject == null ? null :
                PortObjectCliUtils.resolveTcpUdpPortValue(srcPortObject);
        String destPortVal = destPortObject == null ? null :
                PortObjectCliUtils.resolveTcpUdpPortValue(destPortObject);

        // The signature is built before log options are added, so two rules that differ only in
        // logging count as duplicates.
        StringBuilder sigSb = new StringBuilder();
        sigSb.append(protocolTok).append(' ')
                .append(srcNetworkVal);

        if (srcPortVal != null) {
            // Port object can be "eq" or "range"
            sigSb.append(' ').append(srcPortVal);
        }
        sigSb.append(' ').append(destNetworkVal);
        if (destPortVal != null) {
            // port object can be "eq" or "range"
            sigSb.append(' ').append(destPortVal);
        }
        String sigLine = sigSb.toString();
        // Only the first occurrence is kept, which preserves the order of first appearance in the
        // output.
        if (addedSignatureLines.contains(sigLine)) {
            LOGGER.debug("Skip duplicated signature ace line: {}", sigLine);
        } else {
            addedSignatureLines.add(sigLine);
            appendLogOptions(entry, sigSb);
            String line = String.format(EXTENDED_ACE_LINE_FORMAT,
                    entry.getAction().getCommandToken(),
                    sigSb.toString());
            lines.add(line);
        }
    }

    private void appendLogOptions (final ExtendedAccessEntry entry, StringBuilder sb) {
        // Any other logging value appends nothing, leaving the device's default log behaviour.
        if (entry.getLogging() == LoggingOption.DEFAULT) {
            sb.append(" log Default");
        } else if (entry.getLogging() == LoggingOption.PER_ACCESS_LIST_ENTRY) {
            // Assumes a log level is set whenever logging is per entry. A null level here would
            // throw.
            sb.append(" log ").append(entry.getLogLevel().getCommandToken());
            if (entry.getLogInterval() != null) {
                sb.append(" interval ").append(entry.getLogInterval());
            }
        } else if (entry.getLogging() == LoggingOption.DISABLED) {
            sb.append(" log disable");
        }
    }

    private void addRawAceLinesWithOtherDestPortObject(final String aclName,
                                                       final ExtendedAccessEntry entry,
                                                       final List<String> lines,
                                                       final Set<String> addedSignatureLines,
                                                       final String srcNetworkVal,
                                                       final String destNetworkVal,
                                                       final GenericPortObject destPortObjectOther) {
        // A null port object means a protocol-less rule, which becomes "ip" below.
        PortObjectCliUtils.LinaAclProtocol protocol = destPortObjectOther == null ? null
                : PortObjectCliUtils.findLinaAclProtocol(destPortObjectOther);

        String protocolTok = null;
        if (protocol == null) {
            // If null, assume "ip"
            protocolTok = IP;
        } else if (protocol == PortObjectCliUtils.LinaAclProtocol.OTHER){
            // Get protocol # for ProtocolObject, otherwise assume "ip"
            if(destPortObjectOther instanceof ProtocolObject){
                // Emits the numeric IP protocol number in place of a keyword.
                protocolTok = "" + ((ProtocolObject)destPortObjectOther).getProtocol().protocolNum;
            }else{
                protocolTok = IP;
            }
        } else if (protocol == PortObjectCliUtils.LinaAclProtocol.ICMP4){
            protocolTok = ICMP;
        } else if (protocol == PortObjectCliUtils.LinaAclProtocol.ICMP6){
            protocolTok = ICMP6;
        } else {
            // Should never happen
            LOGGER.error("Unknown protocol enum {} from port object {}", protocol.toString(), destPortObjectOther);
            protocolTok = IP;
        }

        StringBuilder sigSb = new StringBuilder()
                .append(protocolTok).append(' ')
                .append(srcNetworkVal)
                .append(' ').append(destNetworkVal);
        /*
         Handle ICMPv4/v6 type and code if present, and append them to the signature
        */
        if (destPortObjectOther instanceof ICMPv4PortObject) {
            ICMPv4PortObject icmp4Obj = (ICMPv4PortObject) destPortObjectOther;
            // Type ANY adds no type or code, which matches every ICMP message. The code is only
            // written after a specific type, because a code without its type has no position in
            // the command.
            if (icmp4Obj.getIcmpv4Type() != ICMPv4Types.ANY) {

                // append ICMPv4 type and code to the signature - but we do not add type or code "any"
                sigSb.append(' ').append(icmp4Obj.getIcmpv4Type().getType());

                // A missing code or the any-code value both leave the code off, so the line
                // matches all codes of that type.
                Optional.ofNullable(icmp4Obj.getIcmpv4Code())
                        .filter(x -> x != ICMPv4Codes.ANY_IPV4)
                        .ifPresent(code -> {
                            sigSb.append(' ').append(code.getCode());
                        });
            }
        } else if (destPortObjectOther instanceof ICMPv6PortObject) {
            ICMPv6PortObject icmp6Obj = (ICMPv6PortObject)destPortObjectOther;

            if (icmp6Obj.getIcmpv6Type() != ICMPv6Types.ANY) {
                // append ICMPv6 type and code to the signature - we don't add ICMPv6 code "any"
                sigSb.append(' ').append(icmp6Obj.getIcmpv6Type().getType());

                Optional.ofNullable(icmp6Obj.getIcmpv6Code())
                        .filter(x -> x != ICMPv6Codes.ANY_IPV6)
                        .ifPresent(code -> {
                    sigSb.append(' ').append(code.getCode());
                });
            }
        }
        String sigLine = sigSb.toString();

        if (addedSignatureLines.contains(sigLine)) {
            LOGGER.debug("Skip duplicated signature ace line: {}", sigLine);
        } else {
            addedSignatureLines.add(sigLine);
            appendLogOptions(entry, sigSb);
            String line = String.format(EXTENDED_ACE_LINE_FORMAT,
                    entry.getAction().getCommandToken(),
                    sigSb.toString());
            lines.add(line);
        }
    }

    /**
     * Handle "host x.x.x.x", "a.b.c.d m.m.m.m" and "object obj-name" cases
     * @param networkObject - network-object, null means "any4" / "any6"
     * @param isIpv4  if true, output ipv4 version lines
     * @param aclName - used for logging
     * @return the CLI value of the network-object
     */
    private String getNwoCliValue (NetworkObject networkObject, boolean isIpv4, final String aclName ) {
        // special case of null, return "any4" / "any6"
        if (networkObject == null) {
            // Null is the "any" placeholder added by the caller. The keyword must match the IP
            // version of the pass, because plain "any" would cover both families.
            return isIpv4 ? "any4" : "any6";
        }

        NetworkObjectType subType = networkObject.getSubType();
        switch (subType) {
            case HOST:
                // if object is host, then use "host a.b.c.d" format,
                return "host " + networkObject.getValue();
            case NETWORK:
                // Convert "192.168.0.0/16" to "192.168.0.0 255.255.0.0" decimal format
                return  NetworkObjectCliUtils.convertSubnetValueToDecimalNotation(networkObject.getValue());

            case RANGE:
                // Other case - "object obj-name"
                return "object " + networkObject.getName();
            default:
                LOGGER.error("Un-supported sub-type of referenced NetworkObject {}({}) in access-list {}",
                        networkObject.getName(), subType.toString(), aclName);
                // Failing here aborts generation of the whole list instead of emitting a line with
                // a wrong address.
                throw new IllegalStateException("Un-supported NetworkObject sub-type: " + subType);
        }
    }
}
