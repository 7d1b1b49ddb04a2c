/*
 * Checks that update generation gives no commands when both settings objects hold a null lookup
 * interface. The third argument is passed as null.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.models.devicesettings.DataDNSSettings;

import org.junit.jupiter.api.Test;

class DataDnsSettingsCliGeneratorTest {

    @Test
    void nullLookupSetsOnBothSidesAreUnchanged() {
        DataDNSSettings committed = new DataDNSSettings();
        committed.setLookupInterface(null);
        DataDNSSettings deployed = new DataDNSSettings();
        deployed.setLookupInterface(null);

        assertTrue(new DataDnsSettingsCliGenerator().generateUpdateCliCommands(committed, deployed, null).isEmpty());
    }
}
