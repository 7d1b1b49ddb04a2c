/*
 * Audit event for discarding pending changes, recorded by source IP, user name and an optional
 * timestamp; both argument-taking constructors pass null event data.
 */
package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.audit.eventdata.AuditBaseEventData;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class AuditDiscardPendingChangesEvent extends AuditEvent {

    public AuditDiscardPendingChangesEvent(String sourceIp, String userName) {
        super(sourceIp, userName, null);
    }

    public AuditDiscardPendingChangesEvent(String sourceIp, String userName, long timeStamp) {
        super(sourceIp, userName, timeStamp, null);
    }

    public AuditDiscardPendingChangesEvent() {
    }

    @Override
    @JsonIgnore
    public AuditBaseEventData getEventData() {
        return super.getEventData();
    }
}
