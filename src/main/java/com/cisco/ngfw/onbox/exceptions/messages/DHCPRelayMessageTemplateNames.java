/*
 * Maps the validator's violation codes to message template keys, which callers pass to MessageData
 * together with any substitution arguments. As interface fields they are implicitly public static
 * final, and the validator reaches them by static import.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

public interface DHCPRelayMessageTemplateNames {
        /**
         * The only argument is the comma-joined list of interface names used by both agents and
         * servers.
         */
        String VAL_COMMON_INTERFACES = "VAL.commonInterfaces";
        /**
         * Added by the shared interface checks whenever a referenced interface cannot be resolved,
         * for agents and servers alike, with no arguments.
         */
        String VAL_INTERFACE_NOT_FOUND = "VAL.invalidDHCPRelayInterface";
        /**
         * The argument is the interface UUID, since no name is available.
         */
        String VAL_INTERFACE_REQUIRES_A_NAME = "VAL.interfaceMissingName";
        String VAL_MGMT_INTERFACE = "VAL.mgmtInterface";
        String VAL_MULTIPLE_AGENTS_ON_INTERFACE = "VAL.multipleAgentsOnInterface";
        String VAL_NO_SERVERS = "VAL.noServers";
        /**
         * The single argument is the per-family server limit as a decimal string.
         */
        String VAL_MAX_SERVERS = "VAL.maxServers";
        String VAL_NETWORK_NOT_FOUND = "VAL.invalidNetwork";
        String VAL_INVALID_NETWORK_TYPE = "VAL.invalidNetworkType";
        String VAL_DUPLICATE_NETWORK = "VAL.duplicateNetwork";
        String VAL_DHCP_ENABLED = "VAL.dhcpEnabled";
        String VAL_DHCP_AUTOCONFIG_ENABLED = "VAL.dhcpAutoConfigEnabled";
        String VAL_MULTIPLE_DHCP_RELAY = "VAL.multipleDHCPRelayEntities";
        String VAL_INTERFACE_IS_DHCPCLIENT = "VAL.interfaceIsDHCPClient";
        String VAL_INTERFACE_HAS_DHCPRELAYAGENT = "VAL.interfaceHasDhcpRelayAgent";
        String VAL_INTERFACE_IS_MEMBER_OF_BGI = "VAL.interfaceIsMemberOfBGI";
        String VAL_INTERFACE_IS_MEMBER_OF_ETHERCHANNEL = "VAL.interfaceIsMemberOfEtherChannel";
        String VAL_NETWORKOBJECT_IS_A_DHCPRELAY_SERVER = "VAL.networkObjectIsADhcpRelayServer";
        String VAL_AGENT_ALLOWED_INTERFACE_TYPES = "VAL.agentAllowedInterfaceTypes";
        String VAL_SERVER_ALLOWED_INTERFACE_TYPES = "VAL.serverAllowedInterfaceTypes";
        String VAL_PASSIVE_INTERFACE_CANNOT_BE_USED = "VAL.passiveInterfaceCannotBeUsed";
        String VAL_MEMBER_INTERFACE_CANNOT_BE_USED = "VAL.memberInterfaceCannotBeUsed";
        String VAL_INVALID_OBJECT_FOR_NOTINDHCPRELAYINTERFACE_ANNOTATION =
                        "VAL.invalidObjectForNotInDHCPRelayInterfaceAnnotation";

}
