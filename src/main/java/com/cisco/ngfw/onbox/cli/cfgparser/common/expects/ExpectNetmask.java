/*
 * Reads the current token as a netmask, stores it with setIPAddress in slot whereToSave and
 * consumes the token; it returns false when there is no token.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.Netmask;

public class ExpectNetmask implements ExpectToken {
    String helpString;
    int whereToSave;

    
    public ExpectNetmask(int where, String help) {
        whereToSave = where;
        helpString = help;
    }

    @Override
    public boolean accept(ParserBlock csb) {
        String token = csb.getToken();
        Netmask mask = null;
        if (token == null) {
            return false;
        }
        try {
            // Netmask reports a malformed string by throwing NumberFormatException, and the token
            // is then rejected whenever IPAddress.isNameValid returns a non-null result for it.
            mask = new Netmask(token);
        } catch (NumberFormatException e) {
            if (IPAddress.isNameValid(token) != null) {
                return false;
            }
        }
        act(csb, mask);
        return true;
    }

    void act(ParserBlock csb, Netmask mask) {
        csb.setIPAddress(whereToSave, mask);
        csb.consumeToken();
    }
}
