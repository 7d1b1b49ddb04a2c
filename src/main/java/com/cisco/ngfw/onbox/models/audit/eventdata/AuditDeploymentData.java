/*
 * Payload of a deployment audit event, filled in one step by the full constructor. With no setters
 * in this class, that constructor is the only place its fields are assigned, so the data is fixed
 * once built.
 */
package com.cisco.ngfw.onbox.models.audit.eventdata;

/**
 * Payload of a deployment audit event: when the deployment started and ended, how it ended, its
 * status messages and the uuid of its deployment status.
 */
public class AuditDeploymentData extends AuditBaseEventData {

    /**
     * Primitive longs, so a payload built by the empty constructor reports 0 for both times rather
     * than null.
     */
    private long startTime;
    private long endTime;
    private AuditProcessStatus status;
    /**
     * All status messages travel as one string, not a list.
     */
    private String statusMessages;
    private String deploymentStatusUuid;

    public AuditDeploymentData(long startTime, long endTime, AuditProcessStatus status, String statusMessages,
            String deploymentStatusUuid) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = status;
        this.statusMessages = statusMessages;
        this.deploymentStatusUuid = deploymentStatusUuid;
    }

    /**
     * The no-argument constructor leaves every field unset, for reading the payload back.
     */
    public AuditDeploymentData() {
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public AuditProcessStatus getStatus() {
        return status;
    }

    public String getStatusMessages() {
        return statusMessages;
    }

    public String getDeploymentStatusUuid() {
        return deploymentStatusUuid;
    }
}
