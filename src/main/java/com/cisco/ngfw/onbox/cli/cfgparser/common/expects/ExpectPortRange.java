/*
 * Parses a single port or a "low-high" range token into two consecutive int slots, whereToSave for
 * the low end and whereToSave+1 for the high end, then consumes the token. A single port fills
 * both slots with the same value.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

import java.util.StringTokenizer;

public class ExpectPortRange implements ExpectToken {
    String helpString;

    int whereToSave;
    int portLow, portHigh;

    public ExpectPortRange(int where, String help) {
        whereToSave = where;
        helpString = help;
    }

    public boolean accept(ParserBlock csb) {
        String token = csb.getToken();
        if (token == null) {
            return false;
        }

        // Resets the fields so that values from an earlier accept are not carried over.
        portHigh = 0;
        portLow = 0;

        // StringTokenizer skips empty pieces, so "-80" yields only "80", and "80--90" yields "80"
        // and then "90".
        StringTokenizer st = new StringTokenizer(token, "-");
        token = st.nextToken();
        try {
            portLow = Integer.parseInt(token);
        } catch (NumberFormatException e1) {
            return false;
        }

        if (st.hasMoreTokens()) {
            token = st.nextToken();
            try {
                portHigh = Integer.parseInt(token);
            } catch (NumberFormatException e2) {
                return false;
            }
            // Example: "90-80" is rejected, while "80-90" stores 80 and 90.
            if (portHigh < portLow) {
                return false;
            }
        } else {
            portHigh = portLow;
        }
        // A third piece, as in "1-2-3", rejects the token.
        if (st.hasMoreTokens()) {
            return false;
        }

        act(csb);
        return true;
    }

    void act(ParserBlock csb) {
        csb.setIntValue(whereToSave, portLow);
        csb.setIntValue(whereToSave+1, portHigh);
        csb.consumeToken();
    }
}
