/*
 * Empty base type for audit event payloads that holds no state.
 */
package com.cisco.ngfw.onbox.models.audit.eventdata;

public class AuditBaseEventData {

    public AuditBaseEventData() {

    }

}
