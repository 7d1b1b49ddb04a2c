package com.cisco.ngfw.onbox.cli.deployment.common;

/**
 * A Type is used to map the type of CLI commands to a processor that takes CLI command table entries and collates it
 * into CLI lines
 */
public enum CommandType {
		/**
		 * Command maps to a line
		 */
		DEFAULT_LINE,
		/**
		 * New object command
		 * <br/>
		 * addObject () -> NEW_OBJECT and DEFAULT_LINE
		 */
		NEW_OBJECT,
		/**
		 * Object command is modified. Deletes the old version and inserts
		 * <br/>
		 * editObject () -> DELETE_OBJECT, NEW_OBJECT, DEFAULT_LINE and (DELETE_OBJECT_GROUP or INSERT_OBJECT_GROUP_MEMBER)
		 */
		EDIT_OBJECT,
		/**
		 * Object command is deleted. Associated object groups will also be deleted
		 * <br/>
		 * deleteObject () -> DELETE_OBJECT and *_DELETE_OBJECT_GROUP
		 */
		DELETE_OBJECT,
		/**
		 * Object is renamed. addObject(A) -> deleteObject(B) -> addObject(A) in the same transaction
		 * <br/>
		 * RENAME_OBJECT -> RENAME
		 */
		RENAME_OBJECT,
		/**
		 * Transient command for rename. will be converted to NEW_OBJECT and DELETE_OBJECT
		 */
		RENAME_OBJECT_TRANSIENT,
		/**
		 * Inserting member to an object group
		 * <br/>
		 * INSERT_OBJECT_GROUP_MEMBER -> DEFAULT_LINE
		 */
		INSERT_OBJECT_GROUP_MEMBER,
		/**
		 * Member removed from an object group
		 * <br/>
		 * REMOVE_OBJECT_GROUP_MEMBER -> DEFAULT_LINE
		 */
		REMOVE_OBJECT_GROUP_MEMBER,
		/**
		 * Object group is deleted
		 * <br/>
		 * deleteObjectGroup() -> DELETE_OBJECT_GROUP
		 */
		DELETE_OBJECT_GROUP,

		/**
		 * Object group is recreated because of a parent object edit
		 *
		 * deleteObjectGroup() -> DELETE_OBJECT_GROUP
		 */
		DELETE_OBJECT_GROUP_ON_EDIT,

		/**
		 * Physical or logical interface is added.
		 */
		NEW_INTERFACE,
		/**
		 * Physical or logical interface is edited
		 */
		EDIT_INTERFACE,
		/**
		 * Physical or logical interface is deleted. Logical interfaces loses its ifName when they are deleted. Hence the
		 * command {@link #RENAME_INTERFACE_TRANSIENT} that renames the physical interface will be converted to
		 * {@code DELETE_INTERFACE,RENAME_INTERFACE}
		 *
		 * <br/><b>Note:</b> CLI changes for the deletion will always be removed and will never be added because assuming the
		 * table entry is deleted in a transaction no tid'ed entry would exist in the future.
		 */
		DELETE_INTERFACE,
		/**
		 * DDMO command must be transiently returned from a cross-reference collector
		 */
		RENAME_INTERFACE,

		/**
		 * Intermediate line during a physical interface rename. Usually the physical interface will come up
		 * with a logical interface
		 */
		RENAME_INTERFACE_TRANSIENT,

		/**
		 * Remove deleted physical interface from BVI
		 */
		REMOVE_BVI_MEMBER_INTF,

		/**
		 * Edit phy/logical interface that is a member of BVI
		 */
		EDIT_BVI,

		/**
		 * A new etherchannel added that might have members
		 */
		EDIT_EC,

		/**
		 * An ethernet etherchannel removal
		 */
		REMOVE_EC,

		/**
		 * Remove interface that is no longer part of the etherchannel
		 */
		REMOVE_EC_MEMBER_INTF,

		/**
		 * Add interface that is now part of the ethernet channel
		 */
		ADD_EC_MEMBER_INTF,

		/**
		 * New NAT rule added (existing rule changes are represented by a delete and add). NAT rules by references
		 * to interfaces.
		 */
		NEW_MANUAL_NAT_RULE,

		/**
		 * NAT rule deleted on existing interface. Interface delete not deleted as a result of this command.
		 */
		DELETE_MANUAL_NAT_RULE,

		/**
		 * New NAT rule added (existing rule changes are represented by a delete and add). NAT rules by references
		 * to interfaces.
		 */
		NEW_OBJECT_NAT_RULE,

		/**
		 * NAT rule deleted on existing interface. Interface delete not deleted as a result of this command.
		 */
		DELETE_OBJECT_NAT_RULE,

		/**
		 * Add Access rule
		 */
		ADD_ACCESS_RULE,

		/**
		 * Event will remove pre delta commands
		 *
		 * Conditions:
		 * 1. Previous deployment is double push
		 * 2. Current deployment is partial, there will be no pre delta commands for current deployment if user
		 *    does not change interface through creation, deletion or modification.
		 */
		REMOVE_PRE_DELTA_COMMANDS,

		/**
		 * Global Access rule
		 */
		ACCESS_RULE_GLOBAL,

		/**
		 * Emitted by the shared default path unless some collector claims it.
		 */
		ADD_PRE_DELTA_COMMANDS,

		REMOVE_ACCESS_RULE,

		/**
		 * CLI insert command
		 */
		GENERAL_INSERT,

		/**
		 * CLI negate command
		 */
		GENERAL_NEGATE,

		/**
		 * A miscellaneous command
		 */
		OTHER_COMMAND,

		/**
		 * Remove monitoring from interface
		 */
		REMOVE_SLA_MONITOR,

		/**
		 * Remove a deleted interface from VRF
		 */
		REMOVE_DELETED_INTERFACE_FROM_VRF,

		/**
		 * Remove all references of this interface
		 */
		REMOVE_INTERFACE_REFS,

		/**
		 * Add monitoring for an SLA
		 */
		ADD_SLA_MONITOR,

		/**
		 * Add interface refs
         */
		ADD_INTERFACE_REFS,

		/**
		 * Interface has MTU set.
		 */
		MTU_INTERFACE,

		/**
		 * interface contains nothing otherwise
		 */
		INTERFACE_NO_SUBCMD,

		/**
		 * static ip configure & edit
		 */
		INTERFACE_STATIC_IP,

		/**
		 * no static ip config
		 */
		INTERFACE_NO_STATIC_IP,

		/**
		 * DHCP config
		 */
		INTERFACE_DHCP,

		/**
		 * No DHCP config (implicit)
		 */
		INTERFACE_NO_DHCP,
		/**
		 * DHCP client config
		 */
        INTERFACE_DHCP_CLIENT,

		/**
		 * PPPoE config
		 */
		INTERFACE_PPPOE,

		/**
		 * no pppoe config, implicit
		 */
		INTERFACE_NO_PPPOE,

		/**
		 * Enable interface-mgmt-only
		 */
		MGMT_INTF_CONVERGENCE,
		/**
		 * Disable interface-mgmt-only  and in interface if mgmt is an interface with nameif()
		 */
		NO_MGMT_INTF_CONVERGENCE,

		/**
		 * Creates interface m tunnel pair
		 */
		NEW_INTERFACE_TUNNEL,

		/**
		 * Deletes interface m tunnel pair
		 */
		NO_INTERFACE_TUNNEL,

		/**
		 * Removes IPSEC profile
		 */
		REMOVE_IPSEC_PROFILE,

		/**
		 * Creates IPSEC profile
		 */
		CREATE_IPSEC_PROFILE,

		/**
		 * Attributes that goes to the interface tunnel
		 */
		INTERFACE_TUNNEL,

		/**
		 * ip vpdn profile commands
		 */
		PPPOE_VPDN,

		/**
		 * Read as a single line per row by the default collector unless another collector
		 * registers this type.
		 */
		PPPOE_NO_VPDN,

		WEBVPN,
		NO_WEBVPN,

		VPN_GROUP_POLICY,

		NO_VPN_GROUP_POLICY,

		VPN_TUNNEL_GROUP,

		NO_VPN_TUNNEL_GROUP,

		VPN_IKE_POLICY,

		NO_VPN_IKE_POLICY,

		VPN_IKE_PROPOSAL,

		NO_VPN_IKE_PROPOSAL,

		VPN_GLOBAL,

		NO_VPN_GLOBAL,
		// Indicate top level commands sent while parsing
		OTHER_COMMAND_TOP,

		STRONG_ENCRYPTION,

		// command owner cli template
		FLEX_CMD,
		FLEX_CMD_NEGATE,
		// command owner smart cli
		SMART_CMD,
		SMART_CMD_NEGATE,

		// used to determine the final outputted FDM CLI section
		FDM_CLI_START_MARKER,
		FDM_CLI_END_MARKER,

		ADD_FILTER_ENTRY,
		/**
		 * These types have no dedicated handling in the shown code and go through the paged
		 * repository read.
		 */
		REMOVE_FILTER_ENTRY,

		POLICY_LIST_NEGATE,

		POLICY_LIST_ADD,

		ROUTE_MAP_ENTRY_NEGATE,

		ROUTE_MAP_ENTRY_ADD,

		REMOVE_DNS_GROUP_MEMBER,

		ADD_DNS_GROUP_MEMBER,

		/**
		 * The DAP types are handled like any unclaimed type: rows are read per type and in
		 * ascending order unless a collector claims them.
		 */
		DAP_DELETE,
		DAP_RECORD_NEGATE,
		DAP_OPTION_NW_ACL_NEGATE,
		DAP_UPDATE,

		/**
		 * Edit VRF. This will pass VRF id and VRF name. If there are multiple entries for VRF with same name or id,
		 * all are passed so that all the entries go representing the same VRF name are added and id associated with last
		 * entry is added
		 */
		ADD_EDIT_VRF,

		/**
		 * Reference is added to interface
		 */
		ADD_VRF_REF_INTERFACE,

		/**
		 * Reference is added to routing tables
		 */
		ADD_VRF_REF_ROUTING,

		/**
		 * All entries matching the name is removed. We may consider collecting the ID and then collecting all entries
		 * with that ID at the end
		 */
		REMOVE_VRF,

		/**
		 * Reference is removed from interface
		 */
		REMOVE_VRF_REF_INTERFACE,

		/**
		 * Reference is removed from routing
		 */
		REMOVE_VRF_REF_ROUTING,

		/**
		 * Adding, removing or reordering constants here does not by itself change output order,
		 * since that order comes from COMMAND_TYPE_ORDER.
		 */
		RESTORE_IP_CONFIG_VRF,

		SNMP_SERVER,
		SNMP_SERVER_NEGATE,

		SNMP_USER_NEGATE,
		SNMP_USER,
		SNMP_USER_LIST,

		SNMP_USER_LIST_NEGATE,

		SNMP_USER_SECURITY_GROUP,

		SNMP_HOST,
		SNMP_HOST_NEGATE,

		SNMP_HOST_GROUP,
		SNMP_HOST_GROUP_NEGATE,

		OSPF_CMD,
		OSPF_CMD_NEGATE,

		OSPF_INTERFACE_CMD,
		OSPF_INTERFACE_CMD_NEGATE,

		BGP_CMD,
		BGP_GS_CMD,
		BGP_CMD_NEGATE,
		BGP_GS_CMD_NEGATE,

		/**
		 * Remove LDAP role mapping from LDAP Attribute Map
		 */
		REMOVE_LDAP_ATTRIBUTE_MAP,

		/**
		 * Add LDAP role mapping to LDAP Attribute Map
		 */
		ADD_LDAP_ATTRIBUTE_MAP,

		/**
		 * WEBVPN Identity Provider Setting command
		 */
		SAML_WEBVPN,

		/**
		 * Add a new Equal Cost Multipath zone.
		 */
		NEW_ECMP_ZONE,

		/**
		 * Deleting an existing Equal Cost Multipath zone.
		 */
		DELETE_ECMP_ZONE,

		/**
		 * Add interface to Equal Cost Multipath zone.
		 */
		ADD_ECMP_ZONE_INTERFACE,

		/**
		 * Remove interface from Equal Cost Multipath zone.
		 */
		REMOVE_ECMP_ZONE_INTERFACE,

		/**
	     * Add a new Dynamic DNS method
         */
	    NEW_DDNS_METHOD,

	    /**
	     * Remove an existing Dynamic DNS method
         */
	    DELETE_DDNS_METHOD,

	    /**
	     * Associate an interface with a Dynamic DNS method
         */
	    ADD_DDNS_INTERFACE_REF,
	    /**
		 * Remove interface association from Dynamic DNS method
         */
	    REMOVE_DDNS_INTERFACE_REF;

	}
