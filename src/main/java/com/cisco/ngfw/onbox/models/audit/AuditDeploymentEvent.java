/*
 * Audit event for a deployment carrying AuditDeploymentData and tied to an entity kind, id and
 * name. The six-argument constructor omits the timestamp, the seven-argument one supplies it, and
 * the no-argument one relies on the parent's no-argument constructor.
 */
package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.audit.eventdata.AuditDeploymentData;

public class AuditDeploymentEvent extends AuditBaseEntityEvent<AuditDeploymentData> {

    public AuditDeploymentEvent(String sourceIp, String username, String entityKind, String entityId,
            String entityName, AuditDeploymentData data) {
        super(sourceIp, username, entityKind, entityId, entityName, data);
    }

    public AuditDeploymentEvent(String sourceIp, String userName, long timeStamp, String entityKind, String entityId,
            String entityName, AuditDeploymentData data) {
        super(sourceIp, userName, timeStamp, entityKind, entityId, entityName, data);
    }

    public AuditDeploymentEvent() {
    }
}
