/*
 * Adds to the generic Repository for audit events: removing all events, counting them, and
 * deleting a batch from the end.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.audit;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.Repository;
import com.cisco.ngfw.onbox.models.audit.AuditEvent;

public interface AuditEntityRepository extends Repository<AuditEvent> {
    void removeAll();

    long getTotalAuditEventsCount();

    int removeAuditEventsFromEnd(long batchSize);
}
