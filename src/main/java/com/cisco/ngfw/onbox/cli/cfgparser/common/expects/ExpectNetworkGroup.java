/*
 * Takes a group name from the input and stores it in one string slot, along with the fixed flag
 * given to the constructor in an int slot. It then consumes either the fine token or the whole
 * coarse token, whichever it used.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

public class ExpectNetworkGroup implements ExpectToken {
    
	String helpString;
    
    int whereToSaveName;
    int whereToSaveFlag;
    int flag;

    public ExpectNetworkGroup(int whereSaveName, int whereSaveFlag, int flag, String help) {
        this.whereToSaveName = whereSaveName;
        this.whereToSaveFlag = whereSaveFlag;
        this.flag = flag;
        this.helpString = help;
    }

     public boolean accept(ParserBlock csb) {
         String token = csb.getToken();
         String coarseToken = csb.getCoarseToken();
 	if ( (token==null) || (coarseToken==null) ) {
 	    return false;
 	}
         // When the coarse token begins with the fine token, the whole coarse token is saved and
         // consumed. Example: fine "net" with coarse "net-1" saves "net-1", while fine "1" with
         // coarse "net-1" saves only "1".
         boolean firstToken = coarseToken.startsWith(token);
         act(csb, firstToken ? coarseToken : token, firstToken);
	return true;
    }

    void act(ParserBlock csb, String name, boolean consumeCoarseToken) {
        csb.setStringValue(whereToSaveName, name);
        csb.setIntValue(whereToSaveFlag, flag);
        if (consumeCoarseToken) {
            csb.consumeCoarseToken();
        } else {
            csb.consumeToken();
        }
    }
}
