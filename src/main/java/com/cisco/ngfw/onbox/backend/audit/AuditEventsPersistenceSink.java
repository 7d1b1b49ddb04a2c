package com.cisco.ngfw.onbox.backend.audit;

import com.cisco.ngfw.onbox.backend.services.audit.AuditEventsSink;

/**
 * Represents persistence part of audit events sink
 */
public interface AuditEventsPersistenceSink extends AuditEventsSink {

}
