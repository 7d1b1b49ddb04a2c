/*
 * Immediate job request to unenroll from cloud services, with a job name that can be overridden.
 * The constructor sets the schedule type to immediate, and status is recorded as a
 * CloudUnenrollmentJobHistory.
 */
package com.cisco.ngfw.onbox.models.cloudservices;

import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.commons.lang3.StringUtils;

/**
 * An instance of this class determines if unenrollment to the cloud services portal is immediate.
 */
public class CloudUnenrollmentImmediate extends JobExecutionImmediate<CloudUnenrollmentJobHistory> {

    /**
     * Excluded from JSON, so it can only be set in code through setJobName.
     */
    @JsonIgnore
    private String name;

    public CloudUnenrollmentImmediate() {
        this.setScheduleType(JobExecutionType.IMMEDIATE);
    }

    @Override
    public String getJobName() {
        // A null, empty or whitespace-only name falls back to "Cloud Unenrollment".
        return StringUtils.isBlank(name) ? "Cloud Unenrollment" : name;
    }

    @Override
    public Class getJobHistoryEntityClass() {
        return CloudUnenrollmentJobHistory.class;
    }

    public void setJobName(String name) {
        this.name = name;
    }

}
