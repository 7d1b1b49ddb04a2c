/*
 * Writes a constant into an int slot of the parser block without reading or consuming input, so it
 * always matches.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

public class ExpectSetIDValue implements ExpectToken {
    int where;
    int value;

    public ExpectSetIDValue(int where, int value) {
        this.where = where;
        this.value = value;
    }

    public boolean accept(ParserBlock csb) {
        csb.setIntValue(where, value);
        return true;
    }
}
