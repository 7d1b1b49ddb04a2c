/*
 * Audit event for a logout, keyed by source IP and user name with an optional timestamp; the
 * argument-taking constructors pass no event data.
 */
package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.audit.eventdata.AuditBaseEventData;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class AuditLogoutEvent extends AuditEvent {

    public AuditLogoutEvent(String sourceIp, String userName) {
        super(sourceIp, userName, null);
    }

    public AuditLogoutEvent(String sourceIp, String userName, long timeStamp) {
        super(sourceIp, userName, timeStamp, null);
    }

    public AuditLogoutEvent() {
    }

    @Override
    @JsonIgnore
    public AuditBaseEventData getEventData() {
        return super.getEventData();
    }
}
