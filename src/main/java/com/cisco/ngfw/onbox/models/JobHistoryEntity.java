package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;
import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;
import java.util.MissingResourceException;

import org.neo4j.ogm.annotation.Index;
import org.neo4j.ogm.annotation.NodeEntity;

/**
 * This object is used to store a log of the jobs run by JobExecutions.
 */
@NodeEntity
@ApiViewerModel
@ApiHttpFilterKeys({JobHistoryEntity.STATUS_FIELD_NAME})
public abstract class JobHistoryEntity extends ManagementEntity {
    // Field name exposed as an API filter key; it must match the status field name below.
    public static final String STATUS_FIELD_NAME = "status";

    private String jobName;
    private String jobDescription;
    private String user;
    private String startDateTime;
    private String endDateTime;
    // Indexed because history is queried by status and by schedule.
    @Index
    private JobHistoryStatus status;

    // Resolved against the locale resources when read, see getStatusMessage()
    protected String statusMessage;

    @Index
    private String scheduleUuid;

    // Seconds since epoch, hidden from JSON; zero means no uuid has been assigned yet.
    @JsonIgnore
    private long createdEpoch;

    /**
     * Possible statuses that a Job History Entity can be in.
     */
    public enum JobHistoryStatus {
        /**
         * Only FAILED and SUCCESS are terminal; QUEUED and IN_PROGRESS are not.
         */
        QUEUED, // The job execution is currently scheduled
        IN_PROGRESS, // The job execution triggered and still running
        FAILED, // The job execution has completed, but failed
        SUCCESS, // The job execution has completed, and succeeded
        ;

        /**
         * Check if the status reflects the job has finished, be it successfully
         * or not.
         */
        public boolean isCompleted() {
            return (this == FAILED || this == SUCCESS);
        }
    }

    /**
     * @return the jobName
     */
    public String getJobName() {
        return jobName;
    }

    /**
     * @param jobName the jobName to set
     */
    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    /**
     * @return the job description
     */
    public String getJobDescription() {
        return jobDescription;
    }

    /**
     * @param jobDescription the job description to set
     */
    public void setJobDescription(String jobDescription) {
        this.jobDescription = jobDescription;
    }

    /**
     * @return the statusMessage
     */
    public String getStatusMessage() {
        // A null message is returned as is, without attempting locale lookup.
        if (statusMessage == null) {
            return null;
        }
        // The stored value may be a resource key; on MissingResourceException the raw text is
        // returned, so plain messages such as the STATUS_MSG constants still display.
        try {
            // Attempt to resolve the message against our locale resources. If it
            // fails, we can assume that we can't resolve locale because of no
            // constants defined in the locale properties files and return the
            // original object message
            MessageData messageData = new MessageData(this.statusMessage);
            String localeStatusMessage = messageData.getMessage();
            return localeStatusMessage;
        } catch (MissingResourceException e) {
            return this.statusMessage;
        }
    }

    /**
     * @param statusMessage the statusMessage to set
     */
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * @return the startDateTime
     */
    public String getStartDateTime() {
        return startDateTime;
    }

    /**
     * @param startDateTime the startDateTime to set
     */
    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    /**
     * @return the endDateTime
     */
    public String getEndDateTime() {
        return endDateTime;
    }

    /**
     * @param endDateTime the endDateTime to set
     */
    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    /**
     * @return the status
     */
    public JobHistoryStatus getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(JobHistoryStatus status) {
        this.status = status;
    }

    /**
     * @return the scheduleUuid
     */
    public String getScheduleUuid() {
        return scheduleUuid;
    }

    /**
     * @param scheduleUuid the uuid of the schedule
     */
    public void setScheduleUuid(String scheduleUuid) {
        this.scheduleUuid = scheduleUuid;
    }

    /**
     * @return the createdEpoch of the job
     */
    public long getCreatedEpoch() {
        return createdEpoch;
    }

    // createdEpoch is set only on the first uuid assignment, so reassigning the uuid keeps the
    // original creation time. A clock reading of exactly zero would be overwritten on the next
    // call.
    @Override
    public void setUuid(String uuid) {
        // record the creation time the first time a uuid is assigned
        if (createdEpoch == 0L)
            createdEpoch = Instant.now().getEpochSecond();
        super.setUuid(uuid);
    }
}
