package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRoot;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

public class DHCPServerParser extends ParserTree {
	private ParserRoot parserRoot;

	// register DHCP on the given parser rooter
	public DHCPServerParser(ParserRoot parserRoot){
		this.parserRoot = parserRoot;

		// The tree is built before linking under "dhcpd", so it is complete by the time the root
		// can reach it.
		buildParserTree();
		register();
	}

	private void register(){
		parserRoot.linkMe("dhcpd", this);
	}

	static int IDX = 0;
	/**
	 * Node IDs are assigned in declaration order from 0, so DHCP_EOLS ends as 7; inserting a
	 * constant shifts every later ID and the tree links that use them.
	 */
	public static final int DHCP_ENTRANCE    = IDX++;
	public static final int DHCP_ADDRESS     = IDX++;
	public static final int DHCP_IP  	     = IDX++;
	public static final int DHCP_INTF_NAME   = IDX++;
	public static final int DHCP_AUTOCONF    = IDX++;
	public static final int DHCP_AUTO_INTERFACE = IDX++;
	public static final int DHCP_ENABLE      = IDX++;
	public static final int DHCP_EOLS        = IDX;

	public void buildParserTree(){
		// Nodes are defined leaves first, so every sibling or child ID named below already has a
		// node.
		EOLS(DHCP_EOLS);
		NAME(
				DHCP_INTF_NAME,		// node ID
				DHCP_EOLS,			// sibling
				DHCP_EOLS, 			// first child
				1,					// node attribute 1 - field name
				""				    // cli template
		);

		// The "enable" keyword has no child and its sibling is the interface name, so the name is
		// matched on a sibling chain after "enable".
		KEYWORD_ID(
				DHCP_ENABLE,        // node ID
				DHCP_INTF_NAME, // sibling
				-1,                 // no first child
				1,                  // want to match keyword
				2,                  // order in sibling chain
				"enable",           // keyword to be matched
				""              	// cli template
		);
				
		NAME(
			DHCP_AUTO_INTERFACE,	 // node ID
			DHCP_EOLS,			 // sibling
			DHCP_EOLS, 			 // first child
			0,					 // node attribute 0 - field name
			""				 // cli template
	);
		
		// "auto_config" carries order 1 in its sibling chain while "enable" below it carries 2.
		KEYWORD_ID(
				DHCP_AUTOCONF, 		// node ID
				DHCP_AUTO_INTERFACE,// sibling
				DHCP_ENABLE,        // first child
				1, 					// want to match keyword
				1,					// order in sibling chain
				"auto_config",		// keyword to be matched
				""                  // cli template
		);
		
		
		IPADDRRANGE(
				DHCP_IP, 		// node ID
				DHCP_INTF_NAME,		// sibling
				-1, 				// no first child
				0, 					// node attribute 0 - ip address
				"dhcp address pool"	// cli template
		);
        
        // "address" is order 0 and leads to "auto_config"; its sibling is the address range node.
        KEYWORD_ID(
                DHCP_ADDRESS,         // node ID
                DHCP_IP,          // sibling
                DHCP_AUTOCONF,          // first child
                1,                  // want to match keyword
                0,                  // order in sibling chain
                "address",          // keyword to be matched
				""                  // cli template
        );

		// The entrance keyword matches "dhcpd", the same word the parser is registered under in
		// the root.
		KEYWORD(
				DHCP_ENTRANCE, 		// node ID
				DHCP_ADDRESS, 		// sibling
				-1,					// no first child
				"dhcpd",			// keyword to be matched
				"dhcpd"				// cli template
		);
	}
}
