/*
 * Audit event for a failed login, identified by source IP, user name and an optional explicit
 * timestamp; the argument-taking constructors pass no event data.
 */
package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.audit.eventdata.AuditBaseEventData;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class AuditFailedLoginEvent extends AuditEvent {

    public AuditFailedLoginEvent(String sourceIp, String userName) {
        super(sourceIp, userName, null);
    }

    public AuditFailedLoginEvent(String sourceIp, String userName, long timeStamp) {
        super(sourceIp, userName, timeStamp, null);
    }

    public AuditFailedLoginEvent() {
    }

    /**
     * Jackson skips the event data, which these constructors leave null.
     */
    @Override
    @JsonIgnore
    public AuditBaseEventData getEventData() {
        return super.getEventData();
    }
}
