/*
 * Contract for a telemetry section that adds its own entries to a shared, ordered map.
 */
package com.cisco.ngfw.onbox.backend.util.telemetry.utils;

import java.util.LinkedHashMap;

public interface TelemetryPopulator  {

    void populateObject(LinkedHashMap<String, Object> jsonToFill);
}
