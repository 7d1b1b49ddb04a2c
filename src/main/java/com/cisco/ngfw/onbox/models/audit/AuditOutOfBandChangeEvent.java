/*
 * Audit event for an out-of-band change to an entity type. Its constructors pass no event data and
 * no entity name.
 */
package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.audit.eventdata.AuditBaseEventData;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class AuditOutOfBandChangeEvent
extends AuditBaseEntityEvent<AuditBaseEventData> {
    
    /**
     * Records SYSTEM as source IP and user, with null id, name and data.
     */
    public AuditOutOfBandChangeEvent(String entityType) {
        super("SYSTEM", "SYSTEM", entityType, null, null, null);
    }
    
    public AuditOutOfBandChangeEvent(String sourceIp, String userName,
            long timeStamp, String entityType, String entityId) {
        super(sourceIp, userName, timeStamp, entityType, entityId, null, null);
    }

    public AuditOutOfBandChangeEvent() {
    }
    
    @Override
    @JsonIgnore
    public AuditBaseEventData getEventData() {
        return super.getEventData();
    }
    
}
