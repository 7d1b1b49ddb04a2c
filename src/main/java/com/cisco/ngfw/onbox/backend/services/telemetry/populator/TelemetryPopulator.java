package com.cisco.ngfw.onbox.backend.services.telemetry.populator;

import com.cisco.ngfw.onbox.external.sse.SseMessage;

/**
 * Interface for Objects looking to populate an SSE Message object.
 */
public interface TelemetryPopulator {
    /*** Append information to the pending telemetry message.
     ** 
     ** @param messageBuilder The based Internal Telemetry SSE Message builder.
     **/
    public void populateObject(SseMessage.Builder messageBuilder);

}
