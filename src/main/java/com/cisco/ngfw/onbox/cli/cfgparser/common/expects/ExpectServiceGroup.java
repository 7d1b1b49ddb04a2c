/*
 * Accepts any current token as a group name, saving it in one string slot and the constructor's
 * fixed flag in an int slot, then consumes that fine token. The only failure is when there is no
 * token.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

public class ExpectServiceGroup implements ExpectToken {
    String helpString;
    int whereToSaveName;
    int whereToSaveFlag;
    int flag;

    public ExpectServiceGroup(int whereSaveName, int whereSaveFlag, int flag, String help) {
        this.whereToSaveName = whereSaveName;
        this.whereToSaveFlag = whereSaveFlag;
        this.flag = flag;
        this.helpString = help;
    }

    public boolean accept(ParserBlock csb) {
        String token = csb.getToken();
	if ( (token==null) ) {
	    return false;
	}

        act(csb, token);
        return true;
    }

    void act(ParserBlock csb, String name) {
        csb.setStringValue(whereToSaveName, name);
        csb.setIntValue(whereToSaveFlag, flag);
        csb.consumeToken();
    }
}
