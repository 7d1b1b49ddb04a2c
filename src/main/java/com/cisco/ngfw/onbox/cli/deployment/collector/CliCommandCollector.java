/*
 * Contract for sources of CLI lines. Each collector reports the command types it is tied to and
 * streams the lines for one type, in delta or full mode, with an optional set of owner uuids to
 * exclude. Every line travels as a CommandWrapper holding both the real text and a masked text.
 * getComparator orders CliCommand objects by the position of their type in COMMAND_TYPE_ORDER.
 */
package com.cisco.ngfw.onbox.cli.deployment.collector;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public interface CliCommandCollector {
    /**
     * Represents order in which CLI commands are sorted by their type, from top to bottom.
     *
     * @see #getComparator()
     */
    List<CommandType> COMMAND_TYPE_ORDER = ImmutableList.of(
            CommandType.DEFAULT_LINE,
            CommandType.FLEX_CMD_NEGATE,
            CommandType.SMART_CMD_NEGATE,
            CommandType.OSPF_CMD_NEGATE,
            CommandType.OSPF_INTERFACE_CMD_NEGATE,
            CommandType.BGP_CMD_NEGATE,
            CommandType.BGP_GS_CMD_NEGATE,
            CommandType.FDM_CLI_START_MARKER,
            CommandType.OTHER_COMMAND_TOP,
            CommandType.GENERAL_NEGATE,
            CommandType.DAP_DELETE,
            CommandType.DAP_RECORD_NEGATE,
            CommandType.DAP_OPTION_NW_ACL_NEGATE,
            CommandType.NO_WEBVPN,
            CommandType.NO_VPN_GLOBAL,
            CommandType.NO_VPN_TUNNEL_GROUP,
            CommandType.NO_VPN_GROUP_POLICY,
            CommandType.NO_VPN_IKE_PROPOSAL,
            CommandType.NO_VPN_IKE_POLICY,
            CommandType.ADD_PRE_DELTA_COMMANDS,
            CommandType.REMOVE_ACCESS_RULE,
            CommandType.DELETE_MANUAL_NAT_RULE,
            CommandType.DELETE_OBJECT_NAT_RULE,
            CommandType.ROUTE_MAP_ENTRY_NEGATE,
            CommandType.POLICY_LIST_NEGATE,
            CommandType.REMOVE_FILTER_ENTRY,
            CommandType.NO_INTERFACE_TUNNEL,
            CommandType.SNMP_HOST_GROUP_NEGATE,
            CommandType.SNMP_HOST_NEGATE,
            CommandType.REMOVE_OBJECT_GROUP_MEMBER,
            CommandType.REMOVE_VRF_REF_ROUTING,
            CommandType.REMOVE_DELETED_INTERFACE_FROM_VRF,
            CommandType.REMOVE_INTERFACE_REFS,
            CommandType.REMOVE_LDAP_ATTRIBUTE_MAP,
            CommandType.REMOVE_DDNS_INTERFACE_REF,
            CommandType.REMOVE_ECMP_ZONE_INTERFACE,
            CommandType.REMOVE_SLA_MONITOR,
            CommandType.REMOVE_BVI_MEMBER_INTF,
            CommandType.DELETE_INTERFACE,
            CommandType.REMOVE_DNS_GROUP_MEMBER,
            CommandType.NO_MGMT_INTF_CONVERGENCE,
            CommandType.INTERFACE_NO_SUBCMD,
            CommandType.INTERFACE_NO_DHCP,
            CommandType.INTERFACE_NO_STATIC_IP,
            CommandType.INTERFACE_NO_PPPOE,
            CommandType.PPPOE_NO_VPDN,
            CommandType.EDIT_BVI,
            CommandType.DELETE_OBJECT_GROUP,
            CommandType.DELETE_OBJECT_GROUP_ON_EDIT,
            CommandType.DELETE_OBJECT,
            CommandType.ADD_EC_MEMBER_INTF,
            CommandType.EDIT_EC,
            CommandType.REMOVE_EC,
            CommandType.REMOVE_EC_MEMBER_INTF,
            CommandType.REMOVE_VRF_REF_INTERFACE,
            CommandType.REMOVE_VRF,
            CommandType.ADD_EDIT_VRF,
            CommandType.RENAME_INTERFACE_TRANSIENT,
            CommandType.RENAME_INTERFACE,
            CommandType.NEW_INTERFACE_TUNNEL,
            CommandType.MTU_INTERFACE,
            CommandType.RENAME_OBJECT_TRANSIENT,
            CommandType.STRONG_ENCRYPTION,
            CommandType.ADD_VRF_REF_INTERFACE,
            CommandType.DELETE_ECMP_ZONE,
            CommandType.NEW_ECMP_ZONE,
            CommandType.ADD_ECMP_ZONE_INTERFACE,
            CommandType.RENAME_OBJECT,
            CommandType.INTERFACE_STATIC_IP,
            CommandType.INTERFACE_DHCP_CLIENT,
            CommandType.INTERFACE_DHCP,
            CommandType.NEW_INTERFACE,
            CommandType.PPPOE_VPDN,
            CommandType.INTERFACE_PPPOE,
            CommandType.ADD_VRF_REF_ROUTING,
            CommandType.RESTORE_IP_CONFIG_VRF,
            CommandType.ADD_SLA_MONITOR,
            CommandType.EDIT_INTERFACE,
            CommandType.ADD_LDAP_ATTRIBUTE_MAP,
            CommandType.ADD_INTERFACE_REFS,
            CommandType.NEW_OBJECT,
            CommandType.EDIT_OBJECT,
            CommandType.DELETE_DDNS_METHOD,
            CommandType.NEW_DDNS_METHOD,
            CommandType.ADD_DDNS_INTERFACE_REF,
            CommandType.INSERT_OBJECT_GROUP_MEMBER,
            CommandType.ADD_DNS_GROUP_MEMBER,
            CommandType.SNMP_USER_SECURITY_GROUP,
            CommandType.SNMP_SERVER_NEGATE,
            CommandType.SNMP_SERVER,
            CommandType.SNMP_USER_LIST_NEGATE,
            CommandType.SNMP_USER_NEGATE,
            CommandType.SNMP_USER,
            CommandType.SNMP_USER_LIST,
            CommandType.SNMP_HOST,
            CommandType.SNMP_HOST_GROUP,
            CommandType.ADD_FILTER_ENTRY,
            CommandType.POLICY_LIST_ADD,
            CommandType.ROUTE_MAP_ENTRY_ADD,
            CommandType.NEW_OBJECT_NAT_RULE,
            CommandType.NEW_MANUAL_NAT_RULE,
            CommandType.MGMT_INTF_CONVERGENCE,
            CommandType.ADD_ACCESS_RULE,
            CommandType.REMOVE_PRE_DELTA_COMMANDS,
            CommandType.ACCESS_RULE_GLOBAL,
            CommandType.VPN_IKE_POLICY,
            CommandType.VPN_IKE_PROPOSAL,
            CommandType.VPN_GROUP_POLICY,
            CommandType.SAML_WEBVPN,
            CommandType.VPN_TUNNEL_GROUP,
            CommandType.VPN_GLOBAL,
            CommandType.WEBVPN,
            CommandType.DAP_UPDATE,
            CommandType.GENERAL_INSERT,
            CommandType.OTHER_COMMAND,
            CommandType.REMOVE_IPSEC_PROFILE,
            CommandType.CREATE_IPSEC_PROFILE,
            CommandType.INTERFACE_TUNNEL,
            CommandType.FDM_CLI_END_MARKER,
            CommandType.OSPF_INTERFACE_CMD,
            CommandType.OSPF_CMD,
            CommandType.BGP_GS_CMD,
            CommandType.BGP_CMD,
            CommandType.SMART_CMD,
            CommandType.FLEX_CMD);

    /**
     * Lists the command types this collector is tied to; ClearLinaConfigCliCommandCollector, for
     * example, reports only DEFAULT_LINE.
     */
    List<CommandType> getDependentCommandTypes();

    /**
     * How type and excludeUuids are applied is left to each implementation;
     * ClearLinaConfigCliCommandCollector ignores both and looks only at deltaDeployment.
     */
    Stream<CommandWrapper> collectLines(CommandType type, Set<String> excludeUuids, boolean deltaDeployment);

    /**
     * Convenience overload that excludes no owners by passing an empty set.
     */
    default Stream<CommandWrapper> collectLines(CommandType type, boolean deltaDeployment) {
        return collectLines(type, Collections.emptySet(), deltaDeployment);
    }

    /**
     * Pairs the line to be executed with the masked form of the same line. The fields have no
     * setters, so only the constructors set them.
     */
    class CommandWrapper {
        private String decryptedLine;
        private String maskedLine;

        /**
         * Used for lines without secrets: the masked text is the same string as the real text.
         */
        public CommandWrapper(String decryptedLine) {
            this.decryptedLine = decryptedLine;
            this.maskedLine = decryptedLine;
        }

        /**
         * getCommandsAsStream uses this form, passing the command's text and its masked text.
         */
        public CommandWrapper(String decryptedLine, String maskedLine) {
            this.decryptedLine = decryptedLine;
            this.maskedLine = maskedLine;
        }

        /**
         * Holds the real line, which may contain secret values.
         */
        public String getDecryptedLine() {
            return decryptedLine;
        }

        /**
         * Holds the line with secrets hidden, or the same text as the real line when the
         * one-argument constructor was used.
         */
        public String getMaskedLine() {
            return maskedLine;
        }
    }

    /**
     * Returns comparator used to sort {@code CliCommand} by its
     * type
     *
     * @return Comparator for type
     */
    static Comparator<CliCommand> getComparator() {
        // A lower index sorts earlier, so removals and negations mostly come before additions; for
        // example, REMOVE_ACCESS_RULE comes before ADD_ACCESS_RULE. The FLEX, SMART, OSPF and BGP
        // negations sit ahead of FDM_CLI_START_MARKER, and their positive commands follow
        // FDM_CLI_END_MARKER in reverse order, running from OSPF_INTERFACE_CMD to FLEX_CMD. A type
        // missing from the list gets index -1 and sorts before DEFAULT_LINE. Commands of the same
        // type compare equal, so a stable sort such as List.sort keeps their existing order. Each
        // comparison scans the list linearly.
        return Comparator.comparingInt(cliCommand -> COMMAND_TYPE_ORDER.indexOf(cliCommand.getType()));
    }
}
