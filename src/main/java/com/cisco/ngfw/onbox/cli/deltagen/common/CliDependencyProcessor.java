/*
 * Fixes the order in which CLI command types are emitted. The position of each type in
 * COMMAND_TYPE_DEPENDENCIES is its rank, and getCommandTypeIndex returns that rank. The static
 * initializer requires every CommandType value to be listed, so the class fails to load if one is
 * missing.
 */
package com.cisco.ngfw.onbox.cli.deltagen.common;

import static com.cisco.ngfw.onbox.cli.deltagen.common.CliLine.CommandType.*;

import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine.CommandType;

import java.util.HashMap;
import java.util.Map;

public class CliDependencyProcessor {

	/**
	 * Negations and removals come before renames, which come before creations and additions, so
	 * DELETE_OBJECT ranks below NEW_OBJECT. The OSPF, SMART and FLEX entries appear in mirror
	 * order at both ends around the markers.
	 */
	protected static final CommandType[] COMMAND_TYPE_DEPENDENCIES = new CommandType[] {
			// ARRAY ELEMENTS ORDERED BY PRIORITY
			// higher priority first (the later on the array, the later to run on ASA)
			
			DEFAULT_LINE,

			FLEX_CMD_NEGATE,
			SMART_CMD_NEGATE,
			OSPF_CMD_NEGATE,
			OSPF_INTERFACE_CMD_NEGATE,
			FDM_CLI_START_MARKER,
			OTHER_COMMAND_TOP,

			GENERAL_NEGATE,
			
			NO_WEBVPN,
			NO_VPN_GLOBAL,
			NO_VPN_TUNNEL_GROUP,
			NO_VPN_GROUP_POLICY,
			NO_VPN_IKE_PROPOSAL,
			NO_VPN_IKE_POLICY,
			REMOVE_ACCESS_RULE,
			DELETE_MANUAL_NAT_RULE,
			DELETE_OBJECT_NAT_RULE,
			ROUTE_MAP_ENTRY_NEGATE,
			POLICY_LIST_NEGATE,
			REMOVE_FILTER_ENTRY,
			REMOVE_OBJECT_GROUP_MEMBER,
			REMOVE_INTERFACE_REFS,
			REMOVE_BVI_MEMBER_INTF,
			DELETE_INTERFACE,
			REMOVE_DNS_GROUP_MEMBER,
			INTERFACE_NO_SUBCMD,
			INTERFACE_NO_DHCP,
			INTERFACE_NO_STATIC_IP,
			EDIT_BVI,
			DELETE_OBJECT_GROUP,
			DELETE_OBJECT,

			RENAME_INTERFACE_TRANSIENT,
			RENAME_INTERFACE,
			MTU_INTERFACE,
			RENAME_OBJECT_TRANSIENT,
			RENAME_OBJECT,
			INTERFACE_STATIC_IP,
			INTERFACE_DHCP,
			
			NEW_INTERFACE,
			EDIT_INTERFACE,
			
			ADD_INTERFACE_REFS,
			NEW_OBJECT,
			EDIT_OBJECT,
			INSERT_OBJECT_GROUP_MEMBER,
			ADD_DNS_GROUP_MEMBER,
			
			ADD_FILTER_ENTRY,
			
			POLICY_LIST_ADD,
			ROUTE_MAP_ENTRY_ADD,

			NEW_OBJECT_NAT_RULE,
			NEW_MANUAL_NAT_RULE,

			ADD_ACCESS_RULE,

			VPN_IKE_POLICY,
			VPN_IKE_PROPOSAL,
			VPN_GROUP_POLICY,
			VPN_TUNNEL_GROUP,
			VPN_GLOBAL,
			WEBVPN,

			GENERAL_INSERT,

			OTHER_COMMAND,
			FDM_CLI_END_MARKER,
			OSPF_INTERFACE_CMD,
			OSPF_CMD,
			SMART_CMD,
			FLEX_CMD,
	};

	private static final Map<CommandType, Integer> COMMAND_TYPE_INDEX_MAP = new HashMap<>(COMMAND_TYPE_DEPENDENCIES.length);
	static {
		// Starts at -1 so the first entry, DEFAULT_LINE, gets index 0. A type listed twice keeps
		// the index of its later position.
		int idx = -1;
		for(CommandType cmdType : COMMAND_TYPE_DEPENDENCIES) {
			++idx;
			COMMAND_TYPE_INDEX_MAP.put(cmdType, idx);
		}

		// Ensure that all enum values are in the array
		for (CommandType commandType : CommandType.values()) {
			if (!COMMAND_TYPE_INDEX_MAP.containsKey(commandType)) {
				// Thrown during static initialization, so the first use of this class fails with
				// an ExceptionInInitializerError.
				throw new IllegalStateException("CommandType enum value is not in dependency order array: " + commandType);
			}
		}
	}


	/**
	 * Any non-null CommandType has an entry once the class has loaded; a null argument returns
	 * null from the HashMap lookup.
	 */
	public static Integer getCommandTypeIndex(CommandType commandType) {
		return COMMAND_TYPE_INDEX_MAP.get(commandType);
	}
}
