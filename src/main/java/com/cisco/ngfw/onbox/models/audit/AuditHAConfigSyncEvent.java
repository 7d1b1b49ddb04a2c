/*
 * Audit event for an HA configuration sync, tied to an entity kind, id and name and carrying
 * AuditHAConfigSyncData. Its constructors either omit or supply the timestamp, and the no-argument
 * one delegates to the parent's no-argument constructor.
 */
package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.audit.eventdata.AuditHAConfigSyncData;

public class AuditHAConfigSyncEvent extends AuditBaseEntityEvent<AuditHAConfigSyncData> {

    public AuditHAConfigSyncEvent(String sourceIp, String username, String entityKind, String entityId,
            String entityName, AuditHAConfigSyncData data) {
        super(sourceIp, username, entityKind, entityId, entityName, data);
    }

    public AuditHAConfigSyncEvent(String sourceIp, String userName, long timeStamp, String entityKind, String entityId,
            String entityName, AuditHAConfigSyncData data) {
        super(sourceIp, userName, timeStamp, entityKind, entityId, entityName, data);
    }

    public AuditHAConfigSyncEvent() {
    }
}
