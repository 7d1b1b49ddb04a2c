/*
 * A service that can be switched on and off, where either call may throw SseConnectorException.
 */
package com.cisco.ngfw.onbox.external.sse;

interface SseService {
    void enable() throws SseConnectorException;

    void disable() throws SseConnectorException;
}
