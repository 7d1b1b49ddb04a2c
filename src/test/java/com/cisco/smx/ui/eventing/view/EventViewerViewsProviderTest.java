/*
 * Points the EventViewerViewsProvider singleton at a temporary preferences directory. Then checks
 * that range values ending in a dash, with no upper bound, are rejected for both an IP field and a
 * port field.
 */
package com.cisco.smx.ui.eventing.view;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Filter values of the event viewer are checked against the bundled filter definitions.
 */
class EventViewerViewsProviderTest {

    @TempDir
    static Path userPrefs;

    @Test
    void rangeWithoutEndIsInvalid() {
        // Supplies a message text under the key invalidChoice, with {0} as the placeholder for the
        // value.
        System.setProperty("invalidChoice", "Invalid value: {0}");
        // Set before getInstance() so that the singleton picks up this location.
        EventViewerViewsProvider.setUserPreferencesLocation(userPrefs.toString());
        EventViewerViewsProvider provider = EventViewerViewsProvider.getInstance();
        assertFalse(provider.isFilterValueValid(Map.of("name", "SF_Initiator_IP", "value", "10.0.0.1-")).isValid);
        assertFalse(provider.isFilterValueValid(Map.of("name", "SF_Initiator_Port", "value", "1024-")).isValid);
    }
}
