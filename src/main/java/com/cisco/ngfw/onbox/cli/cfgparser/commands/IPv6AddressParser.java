package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

public class IPv6AddressParser extends ParserTree {
	
	private InterfaceParser interfaceParser;
	
	
	public IPv6AddressParser(InterfaceParser interfaceParser) {
		this.interfaceParser = interfaceParser;
		buildParserTree();
		register();
	}

	public InterfaceParser getInterfaceParser() {
		return interfaceParser;
	}


	private void register() {
        this.interfaceParser.linkMe("ipv6", this);
	}
	


	/**
	 * These ids are fixed literals, and the value slots passed below reuse them.
	 */
	public static final int IPV6_ENTRANCE  = 0;
	public static final int IPV6_ADDR_ENTRANCE  = 1;
	public static final int IPV6_AUTOCONFIG   = 2;
	public static final int IPV6_ENABLE       = 3;
	public static final int IPV6_WITH_PREFIX  = 4;
	public static final int IPV6ADDR_EOLS   = 5;


/**
  semantics:
	ipv6
	ipv6 address 
				autoconfig
				<IPv6_address_with_prefix>
	ipv6 enable

	
	* Here is a sample structure of Logical/Physical/Loopback/Mgmt Interface
	
	interface gigabitethernet 1/1
	no shutdown
	ipv6 enable


	* From that, the parser tree for this structure
	* is as follows:
	<pre>
	 ipv6
	 ipv6_address
	 | ipv6_address_autoconfig
	 | ipv6_address_with_prefix
	 ipv6_enable

	</pre>
 **/
	private void buildParserTree() {


		EOLS(IPV6ADDR_EOLS);
		
		//
		// ipv6 enable
		//
		KEYWORD_ID(IPV6_ENABLE, IPV6ADDR_EOLS, -1, IPV6_AUTOCONFIG, 1, "enable", "denotes ipv6 enable");
				
		//
		//    <IPv6_address_with_prefix>
		//             
		IPV6_ADDRESS_WITH_PREFIX(IPV6_WITH_PREFIX, IPV6ADDR_EOLS, IPV6ADDR_EOLS, IPV6_ENTRANCE, 1, "ipv6 address with prefix");
		
		//
		// autoconfig
		//
		KEYWORD_ID(IPV6_AUTOCONFIG, IPV6ADDR_EOLS, IPV6_WITH_PREFIX, IPV6_ADDR_ENTRANCE, 1, "autoconfig", "denotes ipv6 address autoconfig");
		
		//
		// address
		//
		KEYWORD(IPV6_ADDR_ENTRANCE, IPV6_AUTOCONFIG, IPV6_ENABLE,  "address", "denotes ipv6 address");		

		//
		// ipv6
		//
		KEYWORD(IPV6_ENTRANCE, IPV6_ADDR_ENTRANCE, -1,  "ipv6", "denotes ipv6");
					
		
	} 

}
