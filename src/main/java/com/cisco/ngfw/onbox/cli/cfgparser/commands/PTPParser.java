/*
 * Parses the "PTP PORT DATASET: <interface>" and "PTP CLOCK INFO" header lines and switches
 * parsing into a PTP sub mode taken from the root's childMode. Sub parsers such as the clock and
 * port parsers register through linkMe, which forwards to that sub mode rather than the root, so
 * their lines are matched once parse has moved the current mode there. parse stores the header's
 * interface string as the sub mode's user object, which getUserObject then returns.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParseConfigException;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserMode;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRoot;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTreeInterface;

public class PTPParser extends ParserTree {

	private static int IDX = 0;
    private static int PTP_ENTRANCE  = IDX ++;
    private static int PTP_PORT              = IDX ++;
    private static int PTP_DATASET              = IDX ++;
    private static int PTP_INTERFACE         = IDX ++;
    private static int PTP_CLOCK             = IDX ++;
    private static int PTP_INFO              = IDX ++;
    
    // terminator
    private static int PTP_EOLS                  = IDX ++;

    private ParserRoot parserRoot;
    private ParserMode ptpSubMode; 
    
    public PTPParser(ParserRoot parserRoot) {
        this.parserRoot = parserRoot;
        // The sub mode must exist before register and before any sub parser calls linkMe, since
        // linkMe forwards to it.
        this.ptpSubMode = parserRoot.childMode(); 
        buildParserTree();
        register();
    }

    private void register() {
        this.parserRoot.linkMe("PTP", this);
    }
    
    
    public void linkMe(String keyword, ParserTreeInterface subTree) {
    	ptpSubMode.linkMe(keyword, subTree);
    }

    
    // my userObject is the userObject of my ptpSubMode
    public Object getUserObject() {
        return this.ptpSubMode.getUserObject();
    }
    
    @Override
    public void parse(ParserBlock csb) throws ParseConfigException  {

    	// super.parse runs first so the block holds its values before slot 1, the index given to
    	// the NAME node for <interface>, is read.
    	super.parse(csb);
        String physicalInterface = csb.getStringValue(1);   
        
        // with PTPSubMode, we put the physical interface string in the userObject
        this.ptpSubMode.setUserObject(physicalInterface);
        
        // move the current mode, so that the following commands are parsed under the PTP sub mode
        this.parserRoot.moveCurrentModeTo(this.ptpSubMode);
    }
        
    
    public String writeTerm() {
        return null;
    }

    
    /**
     * <pre>
     * PTP
     * | PORT DATASET: <interface>
     * | CLOCK INFO
     * </pre>
     */
    private void buildParserTree() {
    	
    	EOLS(PTP_EOLS);
        KEYWORD(PTP_INFO, PTP_EOLS, -1, "INFO","PTP CLOCK INFO");
        
        KEYWORD(PTP_CLOCK, PTP_INFO, -1, "CLOCK","PTP CLOCK");
    	NAME(PTP_INTERFACE, PTP_EOLS, -1, 1, "PTP PORT DATASET: <interface>");
    	KEYWORD(PTP_DATASET, PTP_INTERFACE, -1, "DATASET:","PTP PORT DATASET:");
    	// "PORT" falls back to "CLOCK", so after "PTP" both header forms are tried.
    	KEYWORD(PTP_PORT, PTP_DATASET, PTP_CLOCK,"PORT","PTP PORT");
    	KEYWORD(PTP_ENTRANCE, PTP_PORT, -1, "PTP","PTP");
    	
    	
    }

}
