package com.cisco.ngfw.onbox.backend.services.telemetry.populator;

/**
 * Intrusion usage telemetry population
 */
public interface IntrusionUsagePopulator extends TelemetryPopulator {

}
