package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.audit.eventdata.AuditBaseEventData;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Audit event that will be used for Updating of an entity object.
 * Audit event data is not set, the event data is hidden from serialization.
 */

public class AuditEntityUpdateEvent extends AuditBaseEntityEvent<AuditBaseEventData> {

    public AuditEntityUpdateEvent(String sourceIp, String userName, String entityKind,
            String entityId, String entityName) {
        // Event data is always null for an update event.
        super(sourceIp, userName, entityKind, entityId, entityName, null);
    }


    public AuditEntityUpdateEvent(String sourceIp, String userName, long timeStamp, String entityKind,
            String entityId, String entityName) {
        super(sourceIp, userName, timeStamp, entityKind, entityId, entityName, null);
    }
    
    /**
     * No-argument constructor for deserialization.
     */
    public AuditEntityUpdateEvent() {
    }
    
    /**
     * Overridden only to add JsonIgnore, so the event data is left out of serialized output.
     */
    @Override
    @JsonIgnore
    public AuditBaseEventData getEventData() {
        return super.getEventData();
    }

}
