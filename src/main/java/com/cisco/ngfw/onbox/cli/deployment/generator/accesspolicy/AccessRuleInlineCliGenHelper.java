/*
 * Turns the network, ICMP, protocol and port data held by one AccessRuleLinaData into CLI commands
 * that create or delete the object groups an access rule refers to. The three name getters decide
 * how the rule refers to each side: null when a side is empty, a direct "object" or "object-group"
 * reference when it has one member, otherwise a per-rule group named from the rule id.
 * generateAddInlineGroupLines and generateRemoveInlineGroupLines call those getters and emit
 * network group commands only for names that isRealInlineNwgName recognises as per-rule groups,
 * while the service group is emitted in both. Member lines are sub-commands of their group header,
 * added right after it in the returned list.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.accesspolicy;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.generator.NetworkObjectCliGenerator;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ICMPv4Codes;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv4Types;
import com.cisco.ngfw.onbox.models.ICMPv6Codes;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6Types;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.ngfw.utils.PortObjectNumberUtils;

import java.util.ArrayList;
import java.util.List;

/*
 * Builds the inline network and service object-group commands for an access rule.
 *   - network group name: "|acSrcNwg-<ruleId>" / "|acDestNwg-<ruleId>"
 *   - service group name: "|acSvcg-<ruleId>"
 */
public class AccessRuleInlineCliGenHelper {
    private static final String SPACE = " ";
    /**
     * isRealInlineNwgName matches only the two network prefixes, so a change to these values
     * changes which network groups are created and removed.
     */
    private static final String INLINE_SRC_NWG_PREFIX = "|acSrcNwg-";
    private static final String INLINE_DEST_NWG_PREFIX = "|acDestNwg-";
    private static final String INLINA_SVCG_PREFIX = "|acSvcg-";

    /**
     * The trailing space separates the keyword from the object name in single-member references,
     * for example "object " + name.
     */
    private static final String OBJECT_SPACE = "object ";
    private static final String OBJECT_GROUP_SPACE = "object-group ";

    /**
     * Every name getter and generator reads from this one instance, so its lists must be filled
     * before any method here is called.
     */
    private final AccessRuleLinaData accessRuleLinaData;

    public AccessRuleInlineCliGenHelper(AccessRuleLinaData accessRuleLinaData) {
        this.accessRuleLinaData = accessRuleLinaData;
    }

    // Also used as reference in command generation.
    public String getInlineSourceNetworkGroupName() {
        if (accessRuleLinaData.getSourceNetworkObjects().isEmpty())
            return null;

        // With exactly one member no group is built and the member is referenced directly: a
        // NetworkObject whose CLI name is N gives "object N", and any other NetworkObjectBase
        // gives "object-group N".
        if (accessRuleLinaData.getSourceNetworkObjects().size() == 1) {
            NetworkObjectBase onlyNwkRef = accessRuleLinaData.getSourceNetworkObjects().iterator().next();
            if (onlyNwkRef instanceof NetworkObject)
                return OBJECT_SPACE + NetworkObjectCliGenerator.getLinaCliName(onlyNwkRef);
            else
                return OBJECT_GROUP_SPACE + NetworkObjectCliGenerator.getLinaCliName(onlyNwkRef);
        }
        // Two or more members need a per-rule group, for example rule id 7 gives "|acSrcNwg-7".
        return INLINE_SRC_NWG_PREFIX + accessRuleLinaData.getAccessRule().getRuleId();
    }

    // Also used as reference in command generation.
    public String getInlineDestinationNetworkGroupName() {
        if (accessRuleLinaData.getDestinationNetworkObjects().isEmpty())
            return null;

        if (accessRuleLinaData.getDestinationNetworkObjects().size() == 1) {
            NetworkObjectBase onlyNwkRef = accessRuleLinaData.getDestinationNetworkObjects().iterator().next();
            if (onlyNwkRef instanceof NetworkObject)
                return OBJECT_SPACE + NetworkObjectCliGenerator.getLinaCliName(onlyNwkRef);
            else
                return OBJECT_GROUP_SPACE + NetworkObjectCliGenerator.getLinaCliName(onlyNwkRef);
        }
        return INLINE_DEST_NWG_PREFIX + accessRuleLinaData.getAccessRule().getRuleId();
    }

    /**
     * Returns true only for names built by the multi-member branch of the two network getters;
     * null and the direct "object"/"object-group" references return false, and the service prefix
     * is not tested.
     */
    public static boolean isRealInlineNwgName(String srcOrDestNwkName) {
        return srcOrDestNwkName != null && (srcOrDestNwkName.startsWith(INLINE_SRC_NWG_PREFIX)
                || srcOrDestNwkName.startsWith(INLINE_DEST_NWG_PREFIX));
    }

    // Also used as reference in command generation.
    public String getInlineServiceGroupName() {
        return INLINA_SVCG_PREFIX + accessRuleLinaData.getAccessRule().getRuleId();
    }

    /**
     * Yields at most three commands, in the order source group, destination group, service group;
     * a side referenced directly or left empty adds no command.
     */
    public List<CliCommand> generateRemoveInlineGroupLines(AccessRule accessRule) {
        List<CliCommand> cliCommands = new ArrayList<>(3);
        String srcNwgName = this.getInlineSourceNetworkGroupName();
        if (isRealInlineNwgName(srcNwgName)) {
            cliCommands.add(CliCommand.newCommand(accessRule.getUuid(), CommandType.REMOVE_ACCESS_RULE,
                    "no object-group network " + srcNwgName));
        }
        String destNwgName = this.getInlineDestinationNetworkGroupName();
        if (isRealInlineNwgName(destNwgName)) {
            cliCommands.add(CliCommand.newCommand(accessRule.getUuid(), CommandType.REMOVE_ACCESS_RULE,
                    "no object-group network " + destNwgName));
        }
        // Removed unconditionally because generateAddInlineGroupLines always creates the service
        // group.
        cliCommands.add(CliCommand.newCommand(accessRule.getUuid(), CommandType.REMOVE_ACCESS_RULE,
                "no object-group service " + this.getInlineServiceGroupName()));
        return cliCommands;
    }

    /**
     * The service group lines come first and the source and destination network groups are
     * appended to that same list, each only when its name is a per-rule group name.
     */
    public List<CliCommand> generateAddInlineGroupLines(AccessRule accessRule) {
        List<CliCommand> cliCommands = generateInlineServiceGroupLines(accessRule);
        String srcNwgName = this.getInlineSourceNetworkGroupName();
        if (isRealInlineNwgName(srcNwgName)) {
            cliCommands.addAll(generateInlineNetworkGroupLines(accessRule, srcNwgName, accessRuleLinaData.getSourceNetworkObjects()));
        }
        String destNwgName = this.getInlineDestinationNetworkGroupName();
        if (isRealInlineNwgName(destNwgName)) {
            cliCommands.addAll(generateInlineNetworkGroupLines(accessRule, destNwgName, accessRuleLinaData.getDestinationNetworkObjects()));
        }
        return cliCommands;
    }

    /**
     * Builds one member line for a network group: a plain NetworkObject becomes "network-object
     * object N", and anything else is nested as "group-object N".
     */
    public static String networkObjectCommand(NetworkObjectBase networkObject) {
        return networkObject instanceof NetworkObject
                ? "network-object object " + NetworkObjectCliGenerator.getLinaCliName(networkObject)
                : "group-object " + NetworkObjectCliGenerator.getLinaCliName(networkObject);
    }

    /**
     * Emits the "object-group network" header, then one sub-command per member in list order.
     */
    private List<CliCommand> generateInlineNetworkGroupLines(AccessRule accessRule, String inlineGroupName, List<NetworkObjectBase> members) {
        List<CliCommand> cliCommands = new ArrayList<>();
        CliCommand objectNetworkCliCommand = CliCommand.newCommand(accessRule.getUuid(), CommandType.ADD_ACCESS_RULE,
                "object-group network " + inlineGroupName);
        cliCommands.add(objectNetworkCliCommand);
        for (NetworkObjectBase member : members) {
            CliCommand networkObjectCommand = objectNetworkCliCommand.newSubCommand(networkObjectCommand(member));
            cliCommands.add(networkObjectCommand);
        }
        return cliCommands;
    }

    /**
     * When no service members are counted the group gets the single member "service-object ip";
     * otherwise ICMP and protocol lines come first, then TCP, then UDP port lines.
     */
    private List<CliCommand> generateInlineServiceGroupLines(AccessRule accessRule) {
        List<CliCommand> cliCommands = new ArrayList<>();
        CliCommand serviceGroupCliCommand = CliCommand.newCommand(accessRule.getUuid(), CommandType.ADD_ACCESS_RULE,
                "object-group service " + getInlineServiceGroupName());
        cliCommands.add(serviceGroupCliCommand);

        if (accessRuleLinaData.getTotalServiceObjectCount() <= 0) {
            cliCommands.add(serviceGroupCliCommand.newSubCommand("service-object ip"));
        } else {
            cliCommands.addAll(generateIcmpAndProtocolMemberLines(serviceGroupCliCommand));
            cliCommands.addAll(generatePortRanges(serviceGroupCliCommand, "tcp",
                    accessRuleLinaData.getSourceTcpPortRanges(), accessRuleLinaData.getDestinationTcpPortRanges()));
            cliCommands.addAll(generatePortRanges(serviceGroupCliCommand, "udp",
                    accessRuleLinaData.getSourceUdpPortRanges(), accessRuleLinaData.getDestinationUdpPortRanges()));
        }
        return cliCommands;
    }

    private List<CliCommand> generateIcmpAndProtocolMemberLines(CliCommand mainCliCommand) {
        List<CliCommand> cliCommands = new ArrayList<>();
        for (ICMPv4PortObject icmp4 : accessRuleLinaData.getIcmpv4Objects()) {
            StringBuilder sb = new StringBuilder("service-object icmp");
            // A null or ANY type leaves a bare "service-object icmp"; the code is appended only
            // after a specific type, and a null or ANY_IPV4 code leaves type alone.
            if (icmp4.getIcmpv4Type() != null && icmp4.getIcmpv4Type() != ICMPv4Types.ANY) {
                sb.append(SPACE).append(icmp4.getIcmpv4Type().getType());
                if (icmp4.getIcmpv4Code() != null && icmp4.getIcmpv4Code() != ICMPv4Codes.ANY_IPV4)
                    sb.append(SPACE).append(icmp4.getIcmpv4Code().getCode());
            }
            cliCommands.add(mainCliCommand.newSubCommand(sb.toString()));
        }

        for (ICMPv6PortObject icmp6 : accessRuleLinaData.getIcmpv6Objects()) {
            StringBuilder sb = new StringBuilder("service-object icmp6");
            // Same rule as ICMPv4, with ICMPv6Types.ANY and ICMPv6Codes.ANY_IPV6 as the wildcards.
            if (icmp6.getIcmpv6Type() != null && icmp6.getIcmpv6Type() != ICMPv6Types.ANY) {
                sb.append(SPACE).append(icmp6.getIcmpv6Type().getType());
                if (icmp6.getIcmpv6Code() != null && icmp6.getIcmpv6Code() != ICMPv6Codes.ANY_IPV6)
                    sb.append(SPACE).append(icmp6.getIcmpv6Code().getCode());
            }
            cliCommands.add(mainCliCommand.newSubCommand(sb.toString()));
        }

        for (ProtocolObject protocol : accessRuleLinaData.getProtocolObjects()) {
            // Protocols are written by number, giving "service-object " followed by protocolNum.
            cliCommands.add(mainCliCommand.newSubCommand("service-object " + protocol.getProtocol().protocolNum));
        }
        return cliCommands;
    }

    /**
     * Emits one line for every source/destination pair, so 2 source and 3 destination ranges give
     * 6 lines, and an empty list on either side gives none. A null element leaves its side out of
     * the line, so a source list holding only null and one destination range give a line with only
     * a destination clause.
     */
    private List<CliCommand> generatePortRanges(CliCommand mainCliCommand, String protocolName,
                                                List<PortObjectNumberUtils.PortNumberRange> sourcePortRanges,
                                                List<PortObjectNumberUtils.PortNumberRange> destinationPortRanges) {
        List<CliCommand> cliCommands = new ArrayList<>();
        for (PortObjectNumberUtils.PortNumberRange srcRange : sourcePortRanges) {
            for (PortObjectNumberUtils.PortNumberRange destRange : destinationPortRanges) {
                StringBuilder sb = new StringBuilder("service-object ").append(protocolName);
                if (srcRange != null) {
                    sb.append(" source ");
                    // A single port is written as "eq" when start is not below end, so 80..80
                    // gives "eq 80" and 1024..2048 gives "range 1024 2048", as in "service-object
                    // tcp source eq 80 destination range 1024 2048".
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
                cliCommands.add(mainCliCommand.newSubCommand(sb.toString()));
            }
        }
        return cliCommands;
    }
}
