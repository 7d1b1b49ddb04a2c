/*
 * Keeps an ordered set of audit sinks and, while enabled, forwards each logged event to every
 * registered sink. Register and unregister throw ApplicationException for an already-registered or
 * unknown sink. Enable and disable flip a flag that log checks on each call.
 */
package com.cisco.ngfw.onbox.backend.services.audit;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.audit.AuditEvent;

import java.util.LinkedHashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Service for collecting, handling, and sending audit log events to audit event
 * sinks.
 */
@Component ("DefaultAuditService")
public class AuditServiceImpl implements AuditService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuditServiceImpl.class);

    // LinkedHashSet keeps registration order, so dispatch reaches sinks in the order they were
    // added; duplicates are judged by the sink's equals and hashCode.
    private final LinkedHashSet<AuditEventsSink> sinks = new LinkedHashSet<>();

    // Starts true, so events are dispatched before any call to enable.
    private boolean enabled = true;

    @Override
    public void log(AuditEvent event) {
        if (isEnabled()) {
            dispatch(event);
        }
    }

    @Override
    public void register(AuditEventsSink sink) {
        if (sinks.contains(sink)) {
            LOGGER.error(String.format("%s is already registered for AuditService events.", sink.toString()));
            throw new ApplicationException("GENERAL.unknownError");
        }
        sinks.add(sink);
    }

    @Override
    public void unregister(AuditEventsSink sink) {
        if (!sinks.contains(sink)) {
            LOGGER.error(String.format("%s is not registered yet for AuditService events.", sink.toString()));
            throw new ApplicationException("GENERAL.unknownError");
        }
        sinks.remove(sink);
    }

    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean contains(AuditEventsSink sink) {
        return sinks.contains(sink);
    }

    /**
     * Sends an event to all registered sinks.
     *
     * @param event Audit log event
     */
    private void dispatch(AuditEvent event) {
        // If a sink throws, the exception leaves log and sinks later in the set do not receive the
        // event.
        for (AuditEventsSink sink : sinks) {
            sink.handle(event);
        }
    }
}
