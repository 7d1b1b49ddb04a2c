package com.cisco.ngfw.onbox.backend.services.audit;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;

import org.springframework.transaction.annotation.Transactional;

/**
 * The Service for read operations with Audit Entity Changes objects.
 */
public interface AuditEntityChangesReader {

    /**
     * Create {@link AuditEntityChange} object.
     *
     * @param auditEntityChange - audit entity changes
     * @return created audit entity
     */
    @Transactional
    AuditEntityChange create(AuditEntityChange auditEntityChange);

    /**
     * Get the {@link AuditEntityChange} object list.
     */
    @Transactional(readOnly = true)
    EntityList<AuditEntityChange> getAll(String auditEventId, long skip, long limit);
}
