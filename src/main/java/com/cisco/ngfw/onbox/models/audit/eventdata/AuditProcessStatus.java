/*
 * Three process states used as the status field by these audit payloads.
 */
package com.cisco.ngfw.onbox.models.audit.eventdata;

public enum AuditProcessStatus {

    STARTED, COMPLETED, FAILED;
}
