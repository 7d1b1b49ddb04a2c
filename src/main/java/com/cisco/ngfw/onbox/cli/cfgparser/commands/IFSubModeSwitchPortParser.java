/*
 * Parses the "switchport" line of an interface block and its forms "mode access", "access vlan
 * <1-4090>" and "protected". The constructor builds the tree, then registers with the
 * InterfaceParser under "switchport". Forms that take no value are recorded through KEYWORD_ID and
 * SET_ID, each passing its own node id and the value 1.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

public class IFSubModeSwitchPortParser extends ParserTree{
	private InterfaceParser interfaceParser;
	/**
	 * IDX numbers the constants below in declaration order, so SWITCHPORT is 0 and EOLS is 8;
	 * inserting a constant shifts every later value.
	 */
	static int IDX = 0;

	public  static final int SWITCHPORT                  = IDX++;
	public  static final int SWITCHPORT_ONLY             = IDX++;
	public  static final int SWITCHPORT_MODE             = IDX++;
	public  static final int SWITCHPORT_MODE_ACCESS      = IDX++;
	public  static final int SWITCHPORT_ACCESS           = IDX++;
	public  static final int SWITCHPORT_ACCESS_VLAN      = IDX++;
	public  static final int SWITCHPORT_ACCESS_VLAN_ID   = IDX++;
	public  static final int SWITCHPORT_PROTECTED        = IDX++;
    public  static final int EOLS                        = IDX++;

	
	public IFSubModeSwitchPortParser(InterfaceParser interfaceParser) {
		this.interfaceParser = interfaceParser;
		buildParserTree();
		register();
	}
	
	private void register() {
        interfaceParser.linkMe("switchport", this);
	}

	@Override
	public String writeTerm() {
		return null;
	}
	

	public InterfaceParser  getInterfaceParser() {
		return interfaceParser;
	}

	/**
	 * 
	Here is a sample structure of IFSubModeSwitchPortParser Config
	
	interface gigabitethernet 1
	 switchport
	
	 * From that, the parser tree for this structure
	 * is as follows:
	 <pre>
		 switchport 
		 | switchport_only^
		 | switchport_mode 
		 | | switchport_mode_access ^
		 | switchport_access
		 | | switchport_access_vlan
		 | | | switchport_access_vlan_id ^
		 | switchport_protected
		 
	 </pre>
	 **/
	private void buildParserTree() {	

		EOLS(EOLS);
		
		// "protected" falls back to SWITCHPORT_ONLY, so the alternates run mode, access, protected
		// and finally the bare form.
		KEYWORD_ID(SWITCHPORT_PROTECTED, EOLS, SWITCHPORT_ONLY, SWITCHPORT_PROTECTED, 1, "protected", "switchport protected");
		// Vlan ids are accepted only from 1 to 4090.
		NUMBER(SWITCHPORT_ACCESS_VLAN_ID, EOLS, EOLS, SWITCHPORT_ACCESS_VLAN_ID, 1, 4090, "switchport access vlan <id>");
		KEYWORD(SWITCHPORT_ACCESS_VLAN, SWITCHPORT_ACCESS_VLAN_ID, EOLS, "vlan", "switchport access vlan");
		KEYWORD(SWITCHPORT_ACCESS, SWITCHPORT_ACCESS_VLAN, SWITCHPORT_PROTECTED, "access", "switchport access");
		KEYWORD_ID(SWITCHPORT_MODE_ACCESS, EOLS, -1, SWITCHPORT_MODE_ACCESS, 1, "access", "switchport mode access");
		KEYWORD(SWITCHPORT_MODE, SWITCHPORT_MODE_ACCESS, SWITCHPORT_ACCESS, "mode", "switchport mode");
		
		//
		// identify "switchport" without parameters
		//
		SET_ID(SWITCHPORT_ONLY, EOLS, SWITCHPORT_ONLY, 1);
				
		// After "switchport" the branch walk starts at "mode"; a line with nothing after the
		// keyword falls through to SET_ID, which marks SWITCHPORT_ONLY.
		KEYWORD(SWITCHPORT, SWITCHPORT_MODE, -1, "switchport", "key-word switchport");
		
	}
	
}
