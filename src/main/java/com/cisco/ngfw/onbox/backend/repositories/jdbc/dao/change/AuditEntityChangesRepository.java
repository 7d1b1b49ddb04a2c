/*
 * Declares storage operations for audit entity change records: batch insertion, paged lookup by
 * owning audit event, and deletion either for a list of event ids or for every record.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.change;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.Repository;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;

import java.util.List;

public interface AuditEntityChangesRepository extends Repository<AuditEntityChange> {
    void batchCreate(List<AuditEntityChange> entityChanges);
    EntityList<AuditEntityChange> getAllByEventId(String eventId, long skip, long limit);
    void removeAllByEventIds(List<String> eventIds);
    void removeAll();
}
