package com.cisco.ngfw.onbox.backend.services.audit;

import com.cisco.ngfw.onbox.models.audit.AuditEvent;

/**
 * An interface for receiving audit events.
 */
public interface AuditEventsSink {
    /**
     * Handles a new auditEvent.
     */
    void handle(AuditEvent auditEvent);
}
