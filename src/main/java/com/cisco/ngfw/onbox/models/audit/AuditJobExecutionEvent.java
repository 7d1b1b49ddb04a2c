/*
 * Audit event for a job execution, carrying AuditJobExecutionData and tied to an entity type and
 * id. The job name goes into the parent's entity-name position, and the timestamp is either
 * omitted or supplied.
 */
package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.audit.eventdata.AuditJobExecutionData;

public class AuditJobExecutionEvent extends AuditBaseEntityEvent<AuditJobExecutionData> {

    public AuditJobExecutionEvent(String ipAddress, String userName, String entityType, String entityId, String jobName,
            AuditJobExecutionData data) {
        super(ipAddress, userName, entityType, entityId, jobName, data);
    }

    public AuditJobExecutionEvent(String sourceIp, String userName, long timeStamp, String entityType, String entityId,
            String jobName, AuditJobExecutionData data) {
        super(sourceIp, userName, timeStamp, entityType, entityId, jobName, data);
    }

    public AuditJobExecutionEvent() {
    }
}
