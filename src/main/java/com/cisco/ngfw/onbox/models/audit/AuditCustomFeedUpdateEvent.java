/*
 * Audit event for a custom feed update carrying AuditCustomFeedUpdateData. One constructor records
 * SYSTEM as the source and user, and the other takes every field, including an explicit timestamp.
 */
package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.audit.eventdata.AuditCustomFeedUpdateData;

public class AuditCustomFeedUpdateEvent
extends AuditBaseEntityEvent<AuditCustomFeedUpdateData> {
    
    public AuditCustomFeedUpdateEvent(String entityType, String entityId,
            String entityName, AuditCustomFeedUpdateData eventData) {
        // Passes SYSTEM as both source IP and user name, and passes no timestamp.
        super("SYSTEM", "SYSTEM", entityType, entityId, entityName,
                eventData);
    }
    
    public AuditCustomFeedUpdateEvent(String sourceIp, String userName, long timeStamp,
            String entityType, String entityId, String entityName, AuditCustomFeedUpdateData eventData) {
        super(sourceIp, userName, timeStamp, entityType, entityId, entityName, eventData);
    }
    
}
