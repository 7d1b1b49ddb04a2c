/*
 * Holds telemetry values keyed by string. The LinkedHashMap keeps the order in which keys were
 * inserted.
 */
package com.cisco.ngfw.onbox.models;

import java.util.LinkedHashMap;

public class Telemetry extends OperationalEntity {
    LinkedHashMap<String, Object> telemetryData;

    public LinkedHashMap<String, Object> getTelemetryData() {
        return telemetryData;
    }

    public void setTelemetryData(LinkedHashMap<String, Object> stats) {
        this.telemetryData = stats;
    }
}
