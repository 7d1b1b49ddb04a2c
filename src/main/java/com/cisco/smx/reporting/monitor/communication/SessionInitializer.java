/*
 * Carries the context of one device request from the place the connection is opened to the session
 * it creates. The constructor captures the values. MINA then calls initializeSession on the new
 * session, which stores each value as a session attribute under a fixed string key.
 */
package com.cisco.smx.reporting.monitor.communication;

import com.cisco.smx.reporting.monitor.communication.http.HttpRequestMessage;

import java.util.Map;

import model.Model.Device;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;

/**
 * Puts on a new device session what the I/O handler reads from it: the device, the command, the
 * request, its processor, cache, trust manager and other parameters.
 */
public class SessionInitializer implements IoSessionInitializer<ConnectFuture> {

    private final Device device;
    private final String command;
    private final CommandProcessorInterface commandProcessor;
    private final HttpRequestMessage request;
    private final boolean isCached;
    private final CommunicationCacheInterface cacheReference;
    private final CommunicationTrustManager trustManager;
    private final Map<String, Object> parameters;

    public SessionInitializer(Device device, String command, CommandProcessorInterface commandProcessor,
            HttpRequestMessage request, boolean isCached, CommunicationCacheInterface cacheReference,
            CommunicationTrustManager trustManager, Map<String, Object> parameters) {
        this.device = device;
        this.command = command;
        this.commandProcessor = commandProcessor;
        this.request = request;
        this.isCached = isCached;
        this.cacheReference = cacheReference;
        this.trustManager = trustManager;
        this.parameters = parameters;
    }

    @Override
    public void initializeSession(IoSession session, ConnectFuture future) {
        // These literal keys are the only link to the code that reads the session, so changing one
        // string leaves that attribute unreadable.
        session.setAttribute("DEVICE", device);
        session.setAttribute("DEVICE_COMMAND_STRING", command);
        session.setAttribute("DEVICE_COMMAND_PROCESSOR", commandProcessor);
        session.setAttribute("DEVICE_COMMAND", request);
        // Stored as a boxed Boolean, so this attribute is always present, either true or false.
        session.setAttribute("DEVICE_RESPONSE_CACHED", isCached);
        // The cache, trust manager and parameters are set only when non-null, so a reader finds
        // the attribute absent rather than null-valued when none was given.
        if (cacheReference != null) {
            session.setAttribute("DEVICE_RESPONSE_CACHE", cacheReference);
        }
        if (trustManager != null) {
            session.setAttribute("COMMUNICATION_TRUSTMANAGER", trustManager);
        }
        if (parameters != null) {
            session.setAttribute("COMMUNICATION_OTHER_PARAMETERS_IN_SESSION", parameters);
        }
    }
}
