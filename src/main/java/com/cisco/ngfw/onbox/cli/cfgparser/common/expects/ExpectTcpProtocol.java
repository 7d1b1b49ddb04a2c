/*
 * Parses a TCP port given as a service name or as a decimal number from 0 to 65535, stores the
 * number in one int slot and consumes the token. The name slot is written only when the
 * service-name lookup succeeds.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.data.TcpUdpService;


public class ExpectTcpProtocol implements ExpectToken {
    int whereSaveName;
    int whereSaveValue;
    String helpString;

    public ExpectTcpProtocol(int wName, int wValue, String help) {
        this.whereSaveName = wName;
        this.whereSaveValue = wValue;
        this.helpString = help;
    }

    public boolean accept(ParserBlock csb) {
        int value;
        String token = csb.getToken();

        // 6 = TCP
        value = TcpUdpService.parsePort(6, token);
        if (value != -1) {
            csb.setIntValue(whereSaveValue, value);
            csb.setStringValue(whereSaveName, token);
            act(csb);
            return true;
        }

        try {
            value = Integer.parseInt(token);
        } catch (Throwable tho) {
            return false;
        }
        // The range is inclusive: "65535" is accepted and "70000" is rejected even though it
        // parses.
        if ((value < 0) || (value > 65535)) {
            return false;
        }
        csb.setIntValue(whereSaveValue, value);
        act(csb);
        return true;
    }

    void act(ParserBlock csb) {
        csb.consumeToken();
    }
}
