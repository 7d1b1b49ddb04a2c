package com.cisco.ngfw.onbox.backend.services.audit;

import com.cisco.ngfw.onbox.models.audit.AuditEvent;

import javax.validation.constraints.NotNull;

/**
 * Audit services should implement this interface.
 */
public interface AuditService {
    /**
     * Logs a new event.
     */
    void log(@NotNull AuditEvent event);

    /**
     * Registers a new sink. All events will be sent to the sink after
     * registration.
     */
    void register(@NotNull AuditEventsSink sink);

    /**
     * Unregisters a sink.
     */
    void unregister(@NotNull AuditEventsSink sink);

    /**
     * Enables the service, all logs will be recorded.
     */
    void enable();

    /**
     * Disables the service, no logs will be recorded.
     */
    void disable();

    /**
     * True when log calls are forwarded to sinks; says nothing about whether any sink is
     * registered.
     */
    boolean isEnabled();

    /**
     * Reports whether the given sink is currently registered, so callers can check before register
     * or unregister.
     */
    boolean contains(AuditEventsSink sink);
}
