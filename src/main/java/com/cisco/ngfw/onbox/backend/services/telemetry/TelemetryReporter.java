package com.cisco.ngfw.onbox.backend.services.telemetry;

import com.cisco.ngfw.onbox.external.sse.SseConnectorException;
import com.cisco.ngfw.onbox.external.sse.SseMessage;

/**
 * A service for collecting telemetry data from populators and submitting it {@link SseConnector} to be sent off box.
 */
public interface TelemetryReporter {

    /**
     * Manages the task of collecting telemetry data from collaborating
     * {@link TelemetryPopulator}s, packaging it as an
     * {@link SseMessage} and delegating its forwarding to an
     * {@link SseConnector}.
     * @throws SseConnectorException if the transmission of the data is not possible
     */
    void sendTelemetry() throws SseConnectorException;

    /**
     * Execute all installed populators.
     */
    SseMessage executePopulators();

 }
