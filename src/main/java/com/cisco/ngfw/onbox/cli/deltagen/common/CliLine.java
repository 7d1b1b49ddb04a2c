package com.cisco.ngfw.onbox.cli.deltagen.common;

import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Object representing a single line of a CLI command, together with its
 * "mode" level, its command type and an optional masked form of the line.
 */
public class CliLine {
    public static final String SPACES_PER_LEVEL = " ";
    public static final int ZERO_INDENT_LEVEL = 0;
    public static final int SINGLE_INDENT_LEVEL = 1;
    
    /**
     * Indicates what type of command a CLI line is.
     * The declaration order of the values is used by the dependency processing
     * when ordering lines.
     */
    public static enum CommandType {
    	/**
    	 * Keep new values in the intended place, since the position of a value decides where its
    	 * lines are ordered.
    	 */
    	DEFAULT_LINE,
        NEW_OBJECT,                             // command to create an object
        EDIT_OBJECT,                            // command to edit attributes of an object
        DELETE_OBJECT,                          // command to delete an object
        RENAME_OBJECT,
        RENAME_OBJECT_TRANSIENT,
        INSERT_OBJECT_GROUP_MEMBER,             // incremental insert of a member into an object-group
        REMOVE_OBJECT_GROUP_MEMBER,             // incremental removal of a member from an object-group
        DELETE_OBJECT_GROUP,                    // "no object-group XXXX"
        NEW_INTERFACE,
        EDIT_INTERFACE,
        DELETE_INTERFACE,                       // "no interface ..."
        RENAME_INTERFACE,
        RENAME_INTERFACE_TRANSIENT,
        REMOVE_BVI_MEMBER_INTF,                 // removes an interface from a BVI
        EDIT_BVI,                               // a bvi line which edits bvi members
        NEW_MANUAL_NAT_RULE,
        DELETE_MANUAL_NAT_RULE,
        NEW_OBJECT_NAT_RULE,
        DELETE_OBJECT_NAT_RULE,
        ADD_ACCESS_RULE,                        // command to add a rule to an access-list
        REMOVE_ACCESS_RULE,                     // command to remove a rule from an access-list
        GENERAL_INSERT,
        GENERAL_NEGATE,
        OTHER_COMMAND,
    	REMOVE_INTERFACE_REFS,
    	ADD_INTERFACE_REFS,
        
    	MTU_INTERFACE,                          // e.g. "mtu if1 1280"
    	INTERFACE_NO_SUBCMD,
    	INTERFACE_STATIC_IP,
    	INTERFACE_NO_STATIC_IP,
    	INTERFACE_DHCP,
    	INTERFACE_NO_DHCP,

    	WEBVPN,                                 // RAVPN - webvpn command
    	NO_WEBVPN,                              // RAVPN - webvpn deletion
    	
    	VPN_GROUP_POLICY,                       // RAVPN - group-policy
    	NO_VPN_GROUP_POLICY,                    // RAVPN - group-policy deletion
    	
    	VPN_TUNNEL_GROUP,                       // RAVPN - tunnel-group
    	NO_VPN_TUNNEL_GROUP,                    // RAVPN - tunnel-group deletion
    	
    	VPN_IKE_POLICY,
    	NO_VPN_IKE_POLICY,
    	
    	VPN_IKE_PROPOSAL,
    	NO_VPN_IKE_PROPOSAL,
    	
    	VPN_GLOBAL,
    	NO_VPN_GLOBAL,
    	
        OTHER_COMMAND_TOP, // A command without any type - only for top commands
        FLEX_CMD,
        FLEX_CMD_NEGATE,
        SMART_CMD,
        SMART_CMD_NEGATE,
        FDM_CLI_START_MARKER,
        FDM_CLI_END_MARKER,
        ADD_FILTER_ENTRY,
        REMOVE_FILTER_ENTRY,
        POLICY_LIST_NEGATE,
        POLICY_LIST_ADD,
        ROUTE_MAP_ENTRY_NEGATE,
        ROUTE_MAP_ENTRY_ADD,
        REMOVE_DNS_GROUP_MEMBER,
        ADD_DNS_GROUP_MEMBER,
		OSPF_CMD, // ospf edits
		OSPF_CMD_NEGATE, // negate ospf edits
		OSPF_INTERFACE_CMD, // ospf interface edits
		/**
		 * A new value changes the ordinal of every value after it, and so the order the dependency
		 * processing gives lines.
		 */
		OSPF_INTERFACE_CMD_NEGATE; // negate ospf interface edits
		
		/* Map from model type name to commandType */
		private static Map<String, CommandType> commandMap = new HashMap<String, CommandType>() {{
				// Only OSPF models are mapped; any other type falls back to the default passed to
				// fromType.
				put(OSPF.class.getSimpleName(), OSPF_CMD);
				put(OSPFInterfaceSettings.class.getSimpleName(), OSPF_INTERFACE_CMD);
		}};
		
		/* Map from model type name to the negating commandType */
		private static Map<String, CommandType> negateCommandMap = new HashMap<String, CommandType>() {{
			put(OSPF.class.getSimpleName(), OSPF_CMD_NEGATE);
			put(OSPFInterfaceSettings.class.getSimpleName(), OSPF_INTERFACE_CMD_NEGATE);
		}};
		
		/**
		 *  Returns the commandType based on the passed in type and negateType.
		 * @param type Model type
		 * @param negateType whether the negating command type is wanted
		 * @param defaultType returned if type is null or not in the map
		 * @return Returns the commandType of the type.
		 */
		public static CommandType fromType(Class<?> type, boolean negateType, CommandType defaultType) {
			// A null type gives the caller's default rather than failing on getSimpleName.
			if (type == null) {
				return defaultType;
			}
			// Lookup is by simple class name, so two model classes with the same simple name in
			// different packages map to the same command type.
			return negateType ? negateCommandMap.getOrDefault(type.getSimpleName(), defaultType)
				:commandMap.getOrDefault(type.getSimpleName(), defaultType);
		}
    }

   
    /**
     * @see #getModeLevel()
     */
    private int modeLevel = 0;
    
    /**
     * The original commandLine
     * @see #getCommandLine()
     */
    private String commandLine = null;

    /**
     * The masked commandLine if there's a secret in the original CLI, otherwise null.
     * @see #getMaskedCommandLine()
     */
    private String maskedCommandLine;

    /**
     * @see #getCommandType()
     */
    private CommandType commandType = null;
    
    /**
     * Rank of this line, used by the sorter to order lines that share the same
     * top parent command type.
     */
    private int rank = 0; // default rank value of zero
    
    /**
     * The default type is OTHER_COMMAND, not null, so lines built this way can still be ordered by
     * the sorter.
     */
    public CliLine(int modeLevel, String commandLine) {
    	this(modeLevel, commandLine, null, CommandType.OTHER_COMMAND, 0);
    }

    public CliLine(int modeLevel, String commandLine, String maskedCommandLine, CommandType commandType) {
    	this(modeLevel, commandLine, maskedCommandLine, commandType, 0);
    }

    public CliLine(int modeLevel, String commandLine, CommandType commandType) {
    	this(modeLevel, commandLine, null, commandType, 0);
    }
    
    public CliLine(int modeLevel, String commandLine, CommandType commandType, int rank) {
    	this(modeLevel, commandLine, null, commandType, rank);
    }

    public CliLine(int modeLevel, String commandLine, String maskedCommandLine, CommandType commandType, int rank) {
        // A negative level is clamped to 0, so such a line counts as a top-level command for the
        // sorter.
        this.modeLevel = modeLevel <= 0 ? 0 : modeLevel;
        // A null command becomes the empty string, so getCommandLine never returns null and
        // getModedLine never prints "null".
        this.commandLine = commandLine == null ? "" : commandLine.trim();
        // Null and "" are both stored as null, so null alone marks a line without secrets.
        this.maskedCommandLine = StringUtils.isEmpty(maskedCommandLine) ? null : maskedCommandLine.trim();

        this.commandType = commandType;
        this.rank = rank;
    }

    /**
     * Returns the mode level of this line, or 0 if this is top level (when
     * this command is not in any mode)
     *
     * @return the mode level
     */
    public int getModeLevel() {
        return modeLevel;
    }

    /**
     * The original command line string, without leading indentation.
     *
     * @return the command line string (trimmed)
     */
    public String getCommandLine() {
        return commandLine;
    }

    /**
     * Returns the masked commandLine, or the original commandLine if there is no masked one.
     *
     * @return masked or orig command.
     */
    public String getMaskedOrOrigCommandLine() {
        // Blank masked text is treated as absent, so the original line is shown instead.
        return StringUtils.isBlank(maskedCommandLine) ? commandLine : maskedCommandLine;
    }
    
    /**
     * The command line with secrets masked, to display to the end user.
     *
     * @return the masked command line, or null if there is none.
     */
    public String getMaskedCommandLine() {
        return maskedCommandLine;
    }

    /**
     * The command line string, with leading indentation for the command
     * according to the mode level of this CliLine.
     *
     * @return the command line string with leading indentation.
     */
    public String getModedLine() {
        // Each level adds one copy of SPACES_PER_LEVEL, e.g. level 2 gives "  mtu if1 1280".
        return StringUtils.repeat(SPACES_PER_LEVEL, modeLevel) + commandLine;
    }

    /**
     * Same thing as {@link #getModedLine()} but using maskedCommandLine; null if there is none.
     * @return the indented masked line or null
     */
    public String getModedMaskedLine() {
        // Returns null, not the plain line, when there is no masked form; use
        // getMaskedOrOrigCommandLine for a fallback.
        return StringUtils.isBlank(maskedCommandLine) ? null : StringUtils.repeat(SPACES_PER_LEVEL, modeLevel) + maskedCommandLine;
    }

    /**
     * The command type of this commandLine, which may be null.
     */
    public CommandType getCommandType() {
        return commandType;
    }

    /**
     * Returns the rank, which defaults to 0.
     * @return the rank
     */
    public int getRank() {
        return rank;
    }

    @Override
    public String toString() {
    	String description = "";
    	
    	// commandType may be null when a constructor is passed null, so it is printed as "n/a :"
    	// instead.
    	if (null != commandType) {
    		description += commandType + ":";
    	}
    	else {
    		description += "n/a :";
    	}
    	
    	if (null != commandLine) {
    		description += commandLine;
    	}
    	else {
    		description += "n/a";
    	}
    	
        return description;
    }
}
