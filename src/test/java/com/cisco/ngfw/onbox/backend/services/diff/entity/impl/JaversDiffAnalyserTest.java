/*
 * Diffs a network object against a fresh one with no UUID and checks that the first object is not
 * changed.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.NetworkObject;

import org.junit.jupiter.api.Test;

/**
 * Comparing an entity with a counterpart that has no UUID yet leaves the entity's own UUID as it was.
 */
class JaversDiffAnalyserTest {

    @Test
    void comparedEntityKeepsItsUuid() {
        NetworkObject original = new NetworkObject();
        original.setUuid("net-1");
        NetworkObject updated = new NetworkObject();

        // The returned diff is not used; only the effect on original matters.
        new JaversDiffAnalyser().findDiff(original, updated);

        assertEquals("net-1", original.getUuid());
    }
}
