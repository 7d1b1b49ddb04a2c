/*
 * Audit event payload describing one job run: job version, job history UUID, schedule type and
 * status, set only through the four-argument constructor and exposed read-only.
 */
package com.cisco.ngfw.onbox.models.audit.eventdata;

import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

public class AuditJobExecutionData extends AuditBaseEventData {

    private String jobHistoryUuid;
    private JobExecutionType scheduleType;
    private String jobVersion;
    private AuditProcessStatus status;

    /**
     * Parameter order differs from field order: jobVersion comes before jobHistoryUuid, and both
     * are Strings, so swapping them still compiles.
     */
    public AuditJobExecutionData(String jobVersion, String jobHistoryUuid, JobExecutionType scheduleType, AuditProcessStatus status) {
        this.jobVersion = jobVersion;
        this.jobHistoryUuid = jobHistoryUuid;
        this.scheduleType = scheduleType;
        this.status = status;
    }

    /**
     * All fields stay null here, since no setters exist to fill them later.
     */
    public AuditJobExecutionData() {

    }

    public String getJobHistoryUuid() {
        return jobHistoryUuid;
    }

    public JobExecutionType getScheduleType() {
        return scheduleType;
    }

    public String getJobVersion() {
        return jobVersion;
    }

    public AuditProcessStatus getStatus() {
        return status;
    }
}
