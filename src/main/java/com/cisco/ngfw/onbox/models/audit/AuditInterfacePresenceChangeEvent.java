/*
 * Audit event for an interface presence change that records source IP, user name and an optional
 * timestamp, passing null event data.
 */
package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.audit.eventdata.AuditBaseEventData;

public class AuditInterfacePresenceChangeEvent extends AuditEvent {

    public AuditInterfacePresenceChangeEvent(String sourceIp, String userName) {
        super(sourceIp, userName, null);
    }

    public AuditInterfacePresenceChangeEvent(String sourceIp, String username, long timeStamp) {
        super(sourceIp, username, timeStamp, null);
    }

    @Override
    public AuditBaseEventData getEventData() {
        return super.getEventData();
    }
}
