/*
 * Abstract graph entity describing one requested run of a job: who asked for it, how it is
 * scheduled, whether it is forced, and which job history record it ties to. Subclasses supply the
 * job name. The text fields share a rule set that rejects semicolons and any HTML. Equality and
 * hashing rest only on schedule type and user, so two runs with different uuids, force flags or
 * history links still compare equal.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public abstract class JobExecution extends ManagementEntity {
    protected static final int MAX_NAME_LENGTH = 32;
    protected static final int MAX_DESCRIPTION_LENGTH = 200;
    protected static final int MAX_REMOTE_LENGTH = 200;
    protected static final int MAX_EMAIL_LENGTH = 200;

    private JobExecutionType scheduleType;
    /**
     * The negative lookahead rejects any value holding a semicolon, and since the dot does not
     * match line breaks, a multi-line value fails too.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String user;
    private boolean forceOperation = false;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String jobHistoryUuid;

    /**
     * Ignored by JSON on the field and on both accessors, so a request body cannot set it; it
     * stays false unless server code calls the setter.
     */
    @JsonIgnore
    private boolean executeOnAppStartup = false;

    @JsonIgnore
    public boolean isExecuteOnAppStartup() {
        return executeOnAppStartup;
    }

    @JsonIgnore
    public void setExecuteOnAppStartup(boolean executeOnAppStartup) {
        this.executeOnAppStartup = executeOnAppStartup;
    }

    public abstract String getJobName();

    public String getUser() {
        return user;
    }

    public void setUser(String user){
        this.user = user;
    }

    public JobExecutionType getScheduleType(){
        return this.scheduleType;
    }

    public void setScheduleType(JobExecutionType scheduleType){
        this.scheduleType = scheduleType;
    }

    public boolean getForceOperation() {
        return forceOperation;
    }

    public void setForceOperation(boolean forceOperation) {
        this.forceOperation = forceOperation;
    }

    public String getJobHistoryUuid() {
        return jobHistoryUuid;
    }

    public void setJobHistoryUuid(String jobHistoryUuid) {
        this.jobHistoryUuid = jobHistoryUuid;
    }

    @Override
    public String toString() {
        // A missing schedule type prints as N/A, e.g. uuid u1 with user admin gives "u1/User:
        // admin type: N/A".
        String typeLabel = null != this.scheduleType ? this.scheduleType.getLabel() : "N/A";
        return getUuid() + "/User: " + this.user + " type: " + typeLabel;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also turns away null before the identity check is reached.
        if (!(obj instanceof JobExecution)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        JobExecution rhs = (JobExecution) obj;

        if (this.scheduleType != rhs.getScheduleType()) {
            return false;
        }

        // Null-safe comparison: two null users count as equal, but a null user never equals a
        // non-null one.
        if (null != this.user) {
            return this.user.equals(rhs.getUser());
        } else {
            if (null != rhs.getUser()) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // Only the fields that equals compares are mixed in. Together
        // with the 17 and 31 multipliers, each field changes the result.
        int result = 0;
        result = 17 * result + (scheduleType != null ? scheduleType.hashCode() : 0);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        return result;
    }
}
