/*
 * No-op SseService whose enable and disable return normally without doing anything.
 */
package com.cisco.ngfw.onbox.external.sse;

class SuccessNetworkService implements SseService {
    @Override
    public void enable() throws SseConnectorException { }

    @Override
    public void disable() throws SseConnectorException { }
}
