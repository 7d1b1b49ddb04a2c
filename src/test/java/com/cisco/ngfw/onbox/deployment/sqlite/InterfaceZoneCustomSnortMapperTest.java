/*
 * Checks that handling the creation of a security zone whose interface list is null completes
 * without throwing.
 */
package com.cisco.ngfw.onbox.deployment.sqlite;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.cisco.ngfw.onbox.models.SecurityZone;

import org.junit.jupiter.api.Test;

class InterfaceZoneCustomSnortMapperTest {

    @Test
    void zoneCreatedWithoutInterfacesMapsNothing() {
        SecurityZone zone = new SecurityZone();
        zone.setUuid("zone-id");
        // The case tested is null, not an empty list. The mapper and handleCreate both get null
        // for their other argument.
        zone.setInterfaces(null);

        // no interface to map, so the database is never reached
        assertDoesNotThrow(() -> new InterfaceZoneCustomSnortMapper(null).handleCreate(zone, null));
    }
}
