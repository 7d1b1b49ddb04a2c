/*
 * Audit event for an HA action carrying AuditHAActionData and not tied to an entity. It has no
 * no-argument constructor, so it is only built with explicit data.
 */
package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.audit.eventdata.AuditBaseEventData;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditHAActionData;

public class AuditHaActionEvent extends AuditEvent {

    public AuditHaActionEvent(String sourceIp, String userName, AuditHAActionData data) {
        super(sourceIp, userName, data);
    }

    public AuditHaActionEvent(String sourceIp, String username, long timeStamp, AuditHAActionData data) {
        super(sourceIp, username, timeStamp, data);
    }

    @Override
    public AuditBaseEventData getEventData() {
        return super.getEventData();
    }
}
