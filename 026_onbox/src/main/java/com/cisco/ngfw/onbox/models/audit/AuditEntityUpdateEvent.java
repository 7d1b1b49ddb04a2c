/*
 * Audit record for an entity update, holding only the entity's identity with null event data, the
 * same as the create and delete events. One constructor timestamps with the current time and the
 * other keeps a given timestamp. Any field-level detail would have to go into the base event's
 * change list, which is not serialized.
 */
package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditBaseEventData;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class AuditEntityUpdateEvent extends AuditBaseEntityEvent<AuditBaseEventData> {

    public AuditEntityUpdateEvent(String sourceIp,
                                  String userName,
                                  Class<? extends Entity> entityClass,
                                  String entityType,
                                  String entityId,
                                  String entityName) {
        super(sourceIp, userName, entityClass, entityType, entityId, entityName, null);
    }

    public AuditEntityUpdateEvent(String sourceIp,
                                  String userName,
                                  long timeStamp,
                                  Class<? extends Entity> entityClass,
                                  String entityType,
                                  String entityId,
                                  String entityName) {
        super(sourceIp, userName, timeStamp, entityClass, entityType, entityId, entityName, null);
    }

    public AuditEntityUpdateEvent() {
    }

    /**
     * Ignored by Jackson so the empty data slot does not show up in the serialized update record.
     */
    @Override
    @JsonIgnore
    public AuditBaseEventData getEventData() {
        return super.getEventData();
    }
}
