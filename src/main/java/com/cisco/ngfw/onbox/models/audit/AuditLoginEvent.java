/*
 * Audit event for a login, keyed by source IP and user name with an optional timestamp; the
 * argument-taking constructors pass no event data.
 */
package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.audit.eventdata.AuditBaseEventData;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class AuditLoginEvent extends AuditEvent {

    public AuditLoginEvent(String sourceIp, String userName) {
        super(sourceIp, userName, null);
    }

    public AuditLoginEvent(String sourceIp, String userName, long timeStamp) {
        super(sourceIp, userName, timeStamp, null);
    }

    public AuditLoginEvent() {
    }

    @Override
    @JsonIgnore
    public AuditBaseEventData getEventData() {
        return super.getEventData();
    }
}
