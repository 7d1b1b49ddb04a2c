/*
 * Parses the two clock lines read inside the PTP sub mode, "Clock Domain: <0-255>" and "Clock
 * Identity: <ID>". The constructor builds the node tree and then registers itself with the
 * PTPParser under "Clock".
 */
package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

public class IFSubModePTPClockInfoParser extends ParserTree {
	private PTPParser ptpParser;
	
	/**
	 * The counter gives node ids in declaration order, from PTP_ENTRANCE at 0 to PTP_EOLS at 5, so
	 * inserting a constant renumbers every one after it.
	 */
	private static int IDX=0;
	private static int PTP_ENTRANCE = IDX++;
	private static int PTP_DOMAIN = IDX++;
	private static int PTP_DOMAINNUMBER = IDX++;	
	private static int PTP_INDENTITY = IDX++;
	private static int PTP_ID = IDX++;	
	private static int PTP_EOLS=IDX++;
	
	
	public IFSubModePTPClockInfoParser(PTPParser ptpParser) {
		this.ptpParser = ptpParser;
		buildParserTree();
		register();
	}
	
	private void register() {
		this.ptpParser.linkMe("Clock", this);
	}

	@Override
	public String writeTerm() {
		return null;
	}

	public PTPParser getPtpParser() {
		return ptpParser;
	}
	
	private void buildParserTree() {
		
		////// PTP clock info //////
		EOLS(PTP_EOLS);
		
		//clock identity value
		NAME(PTP_ID, PTP_EOLS, -1, 2, "Clock Identity: <ID>");
		
		KEYWORD(PTP_INDENTITY, PTP_ID, -1, "Identity:", "Clock Identity:");
		
		
		// Clock domain
		NUMBER(PTP_DOMAINNUMBER, PTP_EOLS, -1, 1, 0, 255, "Clock Domain: <domainNumber>");
		
		// The literal 3 is the id PTP_INDENTITY holds, so after "Clock" the "Domain:" branch is
		// tried first and "Identity:" next.
		KEYWORD(PTP_DOMAIN, PTP_DOMAINNUMBER, 3, "Domain:", "Clock Domain:");
		
		//keyword "clock"
		KEYWORD(PTP_ENTRANCE, PTP_DOMAIN, PTP_EOLS, "Clock", "Clock");
		
	}

}
