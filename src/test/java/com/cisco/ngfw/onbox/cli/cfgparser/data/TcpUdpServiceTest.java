/*
 * Checks that copying a TcpUdpService keeps it equal, and checks its AAA string for a less-than
 * operator.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A TCP or UDP service holds a port operator and its ports, and writes them out for the device.
 */
class TcpUdpServiceTest {

    @Test
    void copyOfStrictTcpGreaterThanZeroIsEqual() {
        // Greater-than operator with both ports 0 and the last flag true; the copy must equal the
        // original.
        TcpUdpService service = new TcpUdpService(NetworkProtocol.TCP, TcpUdpService.PORT_OP_GT, 0, 0, true);

        assertEquals(service, service.createCopy());
    }

    @Test
    void aaaStringOfLessThanGivesTheUpperBound() {
        TcpUdpService service = new TcpUdpService(NetworkProtocol.TCP, TcpUdpService.PORT_OP_LT, 1024);

        // For less-than 1024, the AAA string is the protocol text, a slash and 1024.
        assertEquals(service.cliProtocolString() + "/1024", service.aaaCliString());
    }
}
