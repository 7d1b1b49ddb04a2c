/*
 * Delegates creation of audit entity changes, and paged reads of them by event id, straight to the
 * changes repository with no logic of its own.
 */
package com.cisco.ngfw.onbox.backend.services.audit.impl;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.change.AuditEntityChangesRepository;
import com.cisco.ngfw.onbox.backend.services.audit.AuditEntityChangesReader;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link AuditEntityChangesReader} interface.
 */
@Component
public class AuditEntityChangesReaderImpl implements AuditEntityChangesReader {

    @Autowired
    private AuditEntityChangesRepository changesRepository;

    public AuditEntityChange create(AuditEntityChange auditEntityChange) {
        return changesRepository.create(auditEntityChange);
    }

    @Override
    public EntityList<AuditEntityChange> getAll(String auditEventId, long skip, long limit) {
        // Skip and limit pass through unchanged, so how zero or negative values behave is decided
        // by the repository's getAllByEventId.
        return changesRepository.getAllByEventId(auditEventId, skip, limit);
    }
}
