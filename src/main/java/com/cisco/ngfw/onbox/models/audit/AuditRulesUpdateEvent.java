/*
 * Audit event for a rules update on an entity, carrying AuditRulesUpdateData. One constructor
 * omits the timestamp, one supplies it, and the no-argument one relies on the parent's no-argument
 * constructor.
 */
package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.audit.eventdata.AuditRulesUpdateData;

public class AuditRulesUpdateEvent extends AuditBaseEntityEvent<AuditRulesUpdateData> {

    public AuditRulesUpdateEvent(String sourceIp, String username, String entityKind, String entityId,
            String entityName, AuditRulesUpdateData data) {
        super(sourceIp, username, entityKind, entityId, entityName, data);
    }

    public AuditRulesUpdateEvent(String sourceIp, String userName, long timeStamp, String entityKind, String entityId,
            String entityName, AuditRulesUpdateData data) {
        super(sourceIp, userName, timeStamp, entityKind, entityId, entityName, data);
    }

    public AuditRulesUpdateEvent() {
    }
}
