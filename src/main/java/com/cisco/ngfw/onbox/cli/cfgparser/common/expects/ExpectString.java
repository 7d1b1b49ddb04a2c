/*
 * Takes the next word as a string, preferring the whole coarse token when the fine token begins
 * it. It stores the word unless the slot is DONOTSAVE and consumes what it used.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

public class ExpectString implements ExpectToken {
    /**
     * Slot value meaning the token is consumed but not stored.
     */
    public static final int DONOTSAVE = -1;
    int whereToSave;
    String helpString;

    public ExpectString(int where, String help) {
        whereToSave = where;
        helpString = help;
    }

    public boolean accept(ParserBlock csb) {
        String fineToken = csb.getToken();
        String coarseToken = csb.getCoarseToken();
        if ( (fineToken==null) || (coarseToken==null) ) {
            return false;
        }
        // Example: fine "abc" inside coarse "abc.def" stores "abc.def" and consumes the coarse
        // token.
        boolean firstToken = coarseToken.startsWith(fineToken);
        act(csb, firstToken ? coarseToken : fineToken, firstToken);
        return true;
    }

    void act(ParserBlock csb, String token, boolean consumeCoarseToken) {
        if (whereToSave != DONOTSAVE )             
            csb.setStringValue(whereToSave, token);
        if (consumeCoarseToken) {
            csb.consumeCoarseToken();
        } else {
            csb.consumeToken();
        }
    }

    /**
     * Allows only ASCII letters, digits, underscore and hyphen.
     */
    boolean charAllowed(char c) {
        if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')) || (c == '_')
                || (c == '-')) {
            return true;
        }
        return false;
    }
}
