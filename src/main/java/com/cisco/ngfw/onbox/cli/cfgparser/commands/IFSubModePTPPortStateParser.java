/*
 * Parses the port lines read inside the PTP sub mode: "Port state: <STATUS>", "Port identity: Port
 * Number: <1-25>" and "Port identity: Clock identity: <ID>". The constructor builds the tree and
 * then registers it with the PTPParser under "Port".
 */
package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

public class IFSubModePTPPortStateParser extends ParserTree {
	private PTPParser ptpParser;
	
	/**
	 * Node ids follow declaration order, from PTP_ENTRANCE at 0 to PTP_EOLS at 10, so inserting a
	 * constant renumbers every one after it.
	 */
	private static int IDX=0;
	private static int PTP_ENTRANCE = IDX++;
	private static int PTP_PORT_INDENTITY = IDX++;
	private static int PTP_CLOCK = IDX++;
	private static int PTP_CLOCK_INDENTITY = IDX++;
	private static int PTP_ID = IDX++;	
	private static int PTP_PORT = IDX++;
	private static int PTP_NUMBER = IDX++;
	private static int PTP_NO = IDX++;
	private static int PTP_STATE = IDX++;
	private static int PTP_STATUS = IDX++;
	private static int PTP_EOLS=IDX++;
	
	
	public IFSubModePTPPortStateParser(PTPParser ptpParser) {
		this.ptpParser = ptpParser;
		buildParserTree();
		register();
	}
	
	private void register() {
		this.ptpParser.linkMe("Port", this);
	}

	@Override
	public String writeTerm() {
		return null;
	}

	public PTPParser getPtpParser() {
		return ptpParser;
	}
	
	private void buildParserTree() {
		EOLS(PTP_EOLS);
		NAME(PTP_STATUS, PTP_EOLS, -1, 7, "Port state: <STATUS>");
		KEYWORD(PTP_STATE, PTP_STATUS, -1,"state:", "Port state:");
		NUMBER(PTP_NO, PTP_EOLS, -1, 6, 1, 25,"Port identity: Port Number: <NUMBER>");
		KEYWORD(PTP_NUMBER,PTP_NO,-1,"Number:","Port identity: Port Number:");
		KEYWORD(PTP_PORT,PTP_NUMBER,-1,"Port","Port identity: Port");
		// The literal 4 is the id PTP_ID holds, the node that the "identity:" keyword on the next
		// line leads to.
		NAME(4,PTP_EOLS,-1,PTP_PORT,"Port identity: Clock Identity <ID>");
		KEYWORD(PTP_CLOCK_INDENTITY,PTP_ID,-1,"identity:","Port identity: Clock Identity");
		KEYWORD(PTP_CLOCK,PTP_CLOCK_INDENTITY,PTP_PORT,"Clock","Port identity: Clock");
		// After "Port" the "identity:" branch is tried before "state:", and inside the identity
		// branch "Clock" is tried before "Port".
		KEYWORD(PTP_PORT_INDENTITY,PTP_CLOCK,PTP_STATE,"identity:","Port identity:");
		KEYWORD(PTP_ENTRANCE,PTP_PORT_INDENTITY,-1,"Port","port");
	}
}
