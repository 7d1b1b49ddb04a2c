/*
 * Builds the CLI command lists that surround an access-policy deployment: a deny ACE tagged with
 * rule id 2, the inline object-groups it references, and the matching removal commands. A resolver
 * created once in the constructor supplies the negated-block-rule count, the resolved network,
 * ICMP, protocol and port objects, and the flag saying the object counts product is too high.
 * Every name getter and both generators query that resolver again, so the add and remove lists
 * come from the same state. Both generators return empty lists when no negated block rule exists.
 * Pre-delta output defines the service group, then the source and destination network groups, then
 * the ACE; post-delta removes the ACE first and the groups after it.
 */
package com.cisco.ngfw.onbox.cli.deployment.postclidelegates.accesspolicy;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.generator.accesspolicy.AccessRuleCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.accesspolicy.AccessRuleUuidEntry;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.ICMPv4Codes;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv4Types;
import com.cisco.ngfw.onbox.models.ICMPv6Codes;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6Types;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.ngfw.utils.PortObjectNumberUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;
import com.cisco.ngfw.onbox.utils.ipaddress.SubnetUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates <b>pre-delta</b> and <b>post-delta</b> CLI commands required by
 * {@link AccessPolicyOnDeploymentCliDelegate}.
 * <b>pre-delta</b> CLI commands add a BLOCK ACE (rule id 2) together with the
 * inline object-groups it references.
 * <b>post-delta</b> are roll-back commands:
 * they purge the BLOCK ACE and its inline object-groups.
 */
class AccessPolicyPreDeltaBlockCliGen {

    /**
     * Used only to report network members whose sub-type is neither HOST nor NETWORK.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(AccessPolicyPreDeltaBlockCliGen.class);
    private static final String SPACE = " ";
    /**
     * These fixed names are used by both the add and the remove lists, so a rollback command
     * always names the same group that the pre-delta commands created.
     */
    private static final String INLINE_SRC_NWG_NAME = "|acPreDeltaSrcNwg";
    private static final String INLINE_DEST_NWG_NAME = "|acPreDeltaDestNwg";
    private static final String INLINA_SVCG_NAME = "|acPreDeltaSvcg";

    // rule ID that is meant to define BLOCK all ACE will always be 2
    private static final long PRE_DELTA_BLOCK_ACE_RULE_ID = 2;

    // data resolver for on deployment CLI delegate
    private AccessPolicyPreDeltaResolver dataResolver;

    /**
     * Constructor to build data resolver
     */
    AccessPolicyPreDeltaBlockCliGen(AccessRuleUuidEntry[] allUuidEntriesInDeployedPolicy,
            AccessPolicy deployedAccessPolicy, int maxObjectCountsProduct,
            ConfigurationEntityRepository configurationEntityRepository) {
        // The resolver keeps the deployed policy data; every later decision in this class reads
        // from it.
        dataResolver = new AccessPolicyPreDeltaResolver(allUuidEntriesInDeployedPolicy, deployedAccessPolicy,
                maxObjectCountsProduct, configurationEntityRepository);
    }

    /**
     * @return true if 'rule id 2' BLOCK all ACE needs to be generated : when at
     *         least one negated block rule is found.
     */
    private boolean shouldGeneratePreDeltaAceLine() {
        // Every other method depends on this check: with zero negated block rules, no ACE, group
        // or removal command is produced.
        return dataResolver.getNumNegatedBlockRules() > 0;
    }

    /**
     * @return name of inline source object-group network that will be
     *         defined on device or <b>null</b> if no inline source
     *         object-group network needs to be defined.
     */
    private String getInlineSourceNetworkGroupName() {
        // Returns null when the source resolves to any, when no source objects were resolved, or
        // when the counts product is too high; null is then passed to the ACE builder in place of
        // a group name.
        return shouldGeneratePreDeltaAceLine() && !dataResolver.isAnySrcNetwork()
                && !dataResolver.getResolvedSrcNetworkObjects().isEmpty() && !dataResolver.isObjectCountsProductTooHigh()
                        ? INLINE_SRC_NWG_NAME
                        : null;
    }

    /**
     * @return name of inline destination object-group network that will be
     *         defined on device or <b>null</b> if no inline destination
     *         object-group network needs to be defined.
     */
    private String getInlineDestinationNetworkGroupName() {
        // Uses the same rules as the source getter, but applied to the destination side of the
        // resolver.
        return shouldGeneratePreDeltaAceLine() && !dataResolver.isAnyDestNetwork()
                && !dataResolver.getResolvedDestNetworkObjects().isEmpty()
                && !dataResolver.isObjectCountsProductTooHigh() ? INLINE_DEST_NWG_NAME : null;
    }

    /**
     * @return name of inline service group object name
     */
    private String getInlineServiceGroupName() {
        // Whenever the ACE is generated, a service group name is returned, so the ACE always
        // references a service group, even if that group only holds "service-object ip".
        return !shouldGeneratePreDeltaAceLine() ? null : INLINA_SVCG_NAME;
    }

    /**
     * The object-groups must come before the ACE line that references them, so the ACE command is
     * appended last.
     */
    List<CliCommand> generatePreDeltaCliLines() {
        if (!shouldGeneratePreDeltaAceLine()) {
            return Collections.emptyList();
        }
        // The list starts with the service group header and its members; the network groups are
        // appended after them.
        List<CliCommand> cliCommands = new ArrayList<>(addInlineServiceGroupLines());
        // retrieve source network inline object name
        String srcNwgName = getInlineSourceNetworkGroupName();
        if (srcNwgName != null) {
            // Adding inline object-group network for source network objects
            cliCommands.addAll(addInlineNetworkGroupLines(srcNwgName, dataResolver.getResolvedSrcNetworkObjects()));
        }
        // retrieve destination network inline object name
        String destNwgName = getInlineDestinationNetworkGroupName();
        if (destNwgName != null) {
            cliCommands.addAll(addInlineNetworkGroupLines(destNwgName, dataResolver.getResolvedDestNetworkObjects()));
        }

        // Now add the ACE line that has rule id equal
        // to 2 with action deny
        String rawLine = AccessRuleCliGenerator.generateRawAceLineWithAllResolvedFields(
                AccessControlRuleBase.AcRuleAction.DENY,
                getInlineServiceGroupName(), null, srcNwgName, null, destNwgName);

        // The trailing options carry rule id 2. They are appended only when non-empty, so no stray
        // trailing space ends up on the line.
        String options = AccessRuleCliGenerator.generateTrailingOptions(PRE_DELTA_BLOCK_ACE_RULE_ID, null, null, null);
        if(options.length() > 0) {
            rawLine += SPACE + options;
        }
        // The full add command is built from the raw line plus options, and the value 1 is passed
        // to the generator.
        String fullLine = AccessRuleCliGenerator.generateFullAddAceCommand(rawLine, 1);
        cliCommands.add(CliCommand.newCommand(AccessPolicyOnDeploymentCliDelegate.PRE_DELTA_COMMANDS_UUID,
                CommandType.ADD_PRE_DELTA_COMMANDS, fullLine));
        return cliCommands;
    }

    /**
     * The group names are recomputed here, so the removal commands match the added ones only while
     * the resolver returns the same values it returned during pre-delta generation.
     */
    List<CliCommand> generatePostDeltaCliLines() {
        if (!shouldGeneratePreDeltaAceLine()) {
            return Collections.emptyList();
        }
        List<CliCommand> cliCommands = new ArrayList<>();
        String inlineSvgName = getInlineServiceGroupName();
        String srcNwgName = getInlineSourceNetworkGroupName();
        String destNwgName = getInlineDestinationNetworkGroupName();

        String rawLine = AccessRuleCliGenerator.generateRawAceLineWithAllResolvedFields(
                        AccessControlRuleBase.AcRuleAction.DENY,
                        getInlineServiceGroupName(),
                        null, srcNwgName, null, destNwgName);
        // The remove command is built from the same raw ACE fields but without the trailing
        // rule-id options.
        String fullLine = AccessRuleCliGenerator.generateFullRemoveAceCommand(rawLine);

        // Remove the block ACE first, then the inline object-groups it references
        cliCommands.add(CliCommand.newCommand(AccessPolicyOnDeploymentCliDelegate.PRE_DELTA_COMMANDS_UUID,
                CommandType.REMOVE_PRE_DELTA_COMMANDS , fullLine));

        // The network groups are removed only after the ACE that references them, destination
        // first and then source, and the service group is removed last.
        if (destNwgName != null) {
            cliCommands.add(CliCommand.newCommand(AccessPolicyOnDeploymentCliDelegate.PRE_DELTA_COMMANDS_UUID,
                    CommandType.REMOVE_PRE_DELTA_COMMANDS , "no object-group network " + destNwgName));
        }
        if (srcNwgName != null) {
            cliCommands.add(CliCommand.newCommand(AccessPolicyOnDeploymentCliDelegate.PRE_DELTA_COMMANDS_UUID,
                    CommandType.REMOVE_PRE_DELTA_COMMANDS , "no object-group network " + srcNwgName));
        }

        // the inline service object
        cliCommands.add(CliCommand.newCommand(AccessPolicyOnDeploymentCliDelegate.PRE_DELTA_COMMANDS_UUID,
                CommandType.REMOVE_PRE_DELTA_COMMANDS , "no object-group service " + inlineSvgName));
        return cliCommands;
    }

    // define the resolved services lines
    private List<CliCommand> addInlineServiceGroupLines() {
        // The header line becomes the parent command, and each member line is created as its
        // sub-command.
        String line = "object-group service " + getInlineServiceGroupName();
        List<CliCommand> cliCommands = new ArrayList<>();
        CliCommand headCommand =  CliCommand.newCommand(AccessPolicyOnDeploymentCliDelegate.PRE_DELTA_COMMANDS_UUID,
                CommandType.ADD_PRE_DELTA_COMMANDS , line);
        cliCommands.add(headCommand);
        // When there are no service objects, or the counts product is too high, the group holds a
        // single "service-object ip" member, which covers all IP traffic.
        if (dataResolver.getTotalServiceObjectCount() <= 0 || dataResolver.isObjectCountsProductTooHigh()) {
            cliCommands.add(headCommand.newSubCommand("service-object ip"));
        } else {
            // Otherwise the members are listed in this order: ICMPv4, ICMPv6, protocols, then TCP
            // and UDP port combinations.
            cliCommands.addAll(addIcmpAndProtocolMemberLines(headCommand));
            cliCommands.addAll(addPortRanges("tcp", dataResolver.getResolvedSrcTcpPortRanges(),
                    dataResolver.getResolvedDestTcpPortRanges(), headCommand));
            cliCommands.addAll(addPortRanges("udp", dataResolver.getResolvedSrcUdpPortRanges(),
                    dataResolver.getResolvedDestUdpPortRanges(), headCommand));

        }
        return cliCommands;
    }

    private List<CliCommand> addIcmpAndProtocolMemberLines(CliCommand headCommand) {
        List<CliCommand> cliCommands = new ArrayList<>();

        // The type is appended only when it is set and not ANY, and the code only after a type and
        // when it is not ANY_IPV4. For example, type ANY with any code gives just "service-object
        // icmp".
        for (ICMPv4PortObject icmp4 : dataResolver.getResolvedIcmpv4Objects()) {
            StringBuilder sb = new StringBuilder("service-object icmp");
            if (icmp4.getIcmpv4Type() != null && icmp4.getIcmpv4Type() != ICMPv4Types.ANY) {
                sb.append(SPACE)
                        .append(icmp4.getIcmpv4Type().getType());
                if (icmp4.getIcmpv4Code() != null && icmp4.getIcmpv4Code() != ICMPv4Codes.ANY_IPV4) {
                    sb.append(SPACE).append(icmp4.getIcmpv4Code().getCode());
                }
            }
            cliCommands.add(headCommand.newSubCommand(sb.toString()));
        }
        // ICMPv6 objects follow the same rules as ICMPv4, using ICMPv6Types.ANY and
        // ICMPv6Codes.ANY_IPV6 as the wildcard values.
        for (ICMPv6PortObject icmp6 : dataResolver.getResolvedIcmpv6Objects()) {
            StringBuilder sb = new StringBuilder("service-object icmp6");
            if (icmp6.getIcmpv6Type() != null && icmp6.getIcmpv6Type() != ICMPv6Types.ANY) {
                sb.append(SPACE).append(icmp6.getIcmpv6Type().getType());
                if (icmp6.getIcmpv6Code() != null && icmp6.getIcmpv6Code() != ICMPv6Codes.ANY_IPV6) {
                    sb.append(SPACE).append(icmp6.getIcmpv6Code().getCode());
                }
            }
            cliCommands.add(headCommand.newSubCommand(sb.toString()));
        }
        // Each protocol object becomes a member line that holds its protocol number.
        for(ProtocolObject protocol : dataResolver.getResolvedProtocolObjects()) {
            cliCommands.add(headCommand.newSubCommand("service-object " + protocol.getProtocol().protocolNum));
        }
        return cliCommands;
    }

    /**
     * Produces the cross product of the two lists: 2 source ranges and 3 destination ranges give 6
     * member lines, and an empty list on either side gives none. A null entry in either list
     * leaves out that side's clause.
     */
    private List<CliCommand> addPortRanges(String protocolName,
            List<PortObjectNumberUtils.PortNumberRange> sourcePortRanges,
            List<PortObjectNumberUtils.PortNumberRange> destinationPortRanges, CliCommand headCommand) {
        List<CliCommand> cliCommands = new ArrayList<>();

        // if empty source or destination ranges, nothing to define
        for (PortObjectNumberUtils.PortNumberRange srcRange : sourcePortRanges) {
            for (PortObjectNumberUtils.PortNumberRange destRange : destinationPortRanges) {
                StringBuilder sb = new StringBuilder("service-object ").append(protocolName);
                if (srcRange != null) {
                    sb.append(" source ");

                    // A start port greater than or equal to the end port gives a single port:
                    // 80..80 becomes "eq 80", while 1000..2000 becomes "range 1000 2000".
                    String line = srcRange.getStartPort() >= srcRange.getEndPort()
                            ? String.format("eq %d", srcRange.getStartPort())
                            : String.format("range %d %d", srcRange.getStartPort(), srcRange.getEndPort());
                    sb.append(line);
                }
                if (destRange != null) {
                    sb.append(" destination ");
                    String line = destRange.getStartPort() >= destRange.getEndPort()
                            ? String.format("eq %d", destRange.getStartPort())
                            : String.format("range %d %d", destRange.getStartPort(), destRange.getEndPort());
                    sb.append(line);
                }
                cliCommands.add(headCommand.newSubCommand(sb.toString()));
            }
        }
        return cliCommands;
    }

    // Add inline object group NW line
    private List<CliCommand> addInlineNetworkGroupLines(String inlineGroupName, List<NetworkObject> members) {
        List<CliCommand> cliCommands = new ArrayList<>();
        String line = "object-group network " + inlineGroupName;
        CliCommand headCommand = CliCommand.newCommand(AccessPolicyOnDeploymentCliDelegate.PRE_DELTA_COMMANDS_UUID,
                CommandType.ADD_PRE_DELTA_COMMANDS, line);
        cliCommands.add(headCommand);
        for (NetworkObject member : members) {
            // HOST members are written with their raw value, and NETWORK members are first
            // converted to address-and-mask form. Any other sub-type is logged and skipped, but
            // the group header is still emitted.
            if (member.getSubType() == NetworkObjectType.HOST) {
                cliCommands.add(headCommand.newSubCommand("network-object host " + member.getValue()));
            } else if (member.getSubType() == NetworkObjectType.NETWORK) {
                String val = convertSubnetValueToDecimalNotation(member.getValue());
                cliCommands.add(headCommand.newSubCommand("network-object " + val));
            } else {
                LOGGER.error("Un-supported inline NetworkObject sub-type " + member.getSubType() + ", name is "
                        + member.getName());
            }
        }
        return cliCommands;
    }

    /**
     * Expects "address/mask". A value with no slash, or with more than one slash, returns null.
     */
    private static String convertSubnetValueToDecimalNotation(String value) {
        String returnValue = null;
        String addressStr = value;
        String[] parts = addressStr.split("/");
        // if not in notation of value/subnet, return null
        if (parts.length != 2) {
            return returnValue;
        }
        addressStr = parts[0];
        String maskStr = parts[1];
        IPAddress ipAddr = null;

        // An address that fails to parse or fails the legality check sets ipAddr to null, and the
        // method then returns null.
        try {
            // Assume value is an IP address, check for validity
            ipAddr = new IPAddress(addressStr);
            // The IPv4 and IPv6 wildcard addresses skip the legality check, so they can reach the
            // zero-mask handling below.
            if (!ipAddr.equals(IPAddress.WILD_ANY) && !ipAddr.equals(IPAddress.IPV6_WILD_ANY)) {
                if (!IPAddress.isLegalIPAddress(ipAddr.getIpString())) {
                    throw new NumberFormatException();
                }
            }
        } catch (NumberFormatException e) {
            ipAddr = null;
        }
        if (ipAddr != null) {
            if (maskStr != null) {
                // Special handling for a wildcard address with a zero mask
                if ((ipAddr.equals(IPAddress.WILD_ANY) || ipAddr.equals(IPAddress.IPV6_WILD_ANY))
                        && (maskStr.matches("^[0]+$") || new IPAddress(maskStr).equals("0.0.0.0"))) {
                    // For an IPv6 wildcard with an all-zero-digit mask, such as "::/0", the result
                    // is the address's string form joined to the original mask digits, without
                    // conversion.
                    if (ipAddr.isIPV6() && maskStr.matches("^[0]+$")) {
                        returnValue = ipAddr + "/" + maskStr;
                    } else {
                        // For other wildcard cases, a mask made only of zero digits becomes
                        // IPMask(0); any other mask is parsed as given, and both are converted
                        // with the flag set to true.
                        IPMask mask = maskStr.matches("^[0]+$") ? new IPMask(0) : new IPMask(maskStr);
                        returnValue = SubnetUtilities.convertToDecimalNotation(ipAddr, mask, true);
                    }
                } else {
                    // Every non-wildcard address, and every wildcard with a non-zero mask, is
                    // converted from the original full "address/mask" string.
                    returnValue = SubnetUtilities.convertToDecimalNotation(value);
                }
            }
        }
        return returnValue;
    }
}
