package com.cisco.ngfw.onbox.backend.services.audit;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.audit.AuditEvent;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.springframework.transaction.annotation.Transactional;

/**
 * The Service for read operations with Audit {@link AuditEvent} objects.
 */
public interface AuditEventReader {

    /**
     * Get the {@link AuditEvent} object by uuid.
     *
     * @param uuid          entity uuid
     * @param serviceParam  service params
     * @return {@link AuditEvent}
     */
    @Transactional(readOnly = true)
    AuditEvent getObjectByUuid(@NotNull String uuid, @NotNull ServiceParam serviceParam);

    /**
     * Get the {@link AuditEvent} object list.
     *
     * @param sort          sorted fields
     * @param skip          number of objects to skip
     * @param limit         max number of objects to read
     * @param serviceParam  service params
     * @return entity list
     */
    @Transactional(readOnly = true)
    EntityList<AuditEvent> getAll(Collection<String> sort,
                                  long skip,
                                  long limit,
                                  @NotNull ServiceParam serviceParam);
}
