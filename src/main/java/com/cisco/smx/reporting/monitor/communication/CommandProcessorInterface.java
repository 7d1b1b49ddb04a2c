/*
 * Callback of a device request, called with either the response or the failure; the processor also
 * says whether its responses are cached, and in which cache.
 */
package com.cisco.smx.reporting.monitor.communication;

import model.Model.Device;

/**
 * Receives the outcome of a request sent to a device: the response text or the failure.
 */
public interface CommandProcessorInterface {

    void processResponse(Device device, String command, String response);

    void processException(Device device, String command, Throwable ex);

    boolean shouldResponseBeCached();

    CommunicationCacheInterface getCacheReference();
}
