/*
 * Lifecycle contract for the SSE connector process: start, stop, restart, a running check, and
 * syncWith, which aligns the process with the given cloud services.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.models.cloudservices.CloudService;

import java.util.Collection;

public interface SseConnectorProcess {
    void start() throws SseProcessException;
    void stop() throws SseProcessException;
    void restart() throws SseProcessException;
    boolean isRunning();
    void syncWith(Collection<CloudService> cloudServices) throws SseProcessException;
}
