/*
 * Audit event payload for an HA configuration sync, pairing a process status with an import type
 * (FULL or DELTA); the fields are filled by the constructor or the setters.
 */
package com.cisco.ngfw.onbox.models.audit.eventdata;

public class AuditHAConfigSyncData extends AuditBaseEventData {
    private AuditProcessStatus status;
    private AuditHAImportType importType;

    public AuditHAConfigSyncData(AuditProcessStatus status, AuditHAImportType importType) {
        this.status = status;
        this.importType = importType;
    }

    /**
     * Leaves both fields null until the setters run.
     */
    public AuditHAConfigSyncData() {
    }

    public AuditProcessStatus getStatus() {
        return status;
    }

    public void setStatus(AuditProcessStatus status) {
        this.status = status;
    }

    public AuditHAImportType getImportType() {
        return importType;
    }

    public void setImportType(AuditHAImportType importType) {
        this.importType = importType;
    }
}
