/*
 * Feeds the failover parser a reply that gives both host roles but no configuration state line,
 * and expects null rather than a partly filled result.
 */
package com.cisco.smx.reporting.monitor.server.parser.firewall;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class FOverDetailsParserTest {

    @Test
    void responseWithoutConfigurationStateIsInvalid() {
        String response = "Failover On\n        This host: Primary - Active\n"
                + "        Other host: Secondary - Standby Ready\n";
        assertNull(new FOverDetailsParser().runParser(response));
    }
}
