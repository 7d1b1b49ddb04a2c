/*
 * Serves audit event reads by uuid, and paged, sorted listings, by passing them to the audit
 * entity repository.
 */
package com.cisco.ngfw.onbox.backend.services.audit.impl;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.audit.AuditEntityRepository;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.audit.AuditEventReader;
import com.cisco.ngfw.onbox.models.audit.AuditEvent;

import java.util.Collection;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link AuditEventReader} interface.
 */
@Component
public class AuditEventReaderImpl implements AuditEventReader {

    @Autowired
    private AuditEntityRepository auditEntityRepository;

    @Nullable
    public AuditEvent getObjectByUuid(@NotNull String uuid, @NotNull ServiceParam serviceParam) {
        // The cast requires the given ServiceParam to be a RepositoryParam at runtime; otherwise a
        // ClassCastException is thrown before the repository is reached. Callers must allow for a
        // null result.
        return auditEntityRepository.get(uuid, (RepositoryParam) serviceParam);
    }

    public EntityList<AuditEvent> getAll(Collection<String> sort,
                                         long skip,
                                         long limit,
                                         @NotNull ServiceParam serviceParam) {
        // Sort field names, skip and limit reach the repository unchanged, with the same
        // RepositoryParam cast requirement as above.
        return auditEntityRepository.getAll(sort, skip, limit, (RepositoryParam) serviceParam);
    }
}
