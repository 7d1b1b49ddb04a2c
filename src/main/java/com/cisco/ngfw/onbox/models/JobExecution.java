package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * This class is meant to be sub-classed and maps to the JobExecution label.
 *
 * @param <S> A concrete subclass of JobHistoryEntity that JobExecution has a
 *            relationship with
 */
@NodeEntity
public abstract class JobExecution<S extends JobHistoryEntity> extends ManagementEntity {

    /**
     * Length limits shared with subclasses for their validation annotations.
     */
    protected static final int MAX_NAME_LENGTH = 128;
    protected static final int MAX_DESCRIPTION_LENGTH = 200;
    protected static final int MAX_REMOTE_LENGTH = 200;
    protected static final int MAX_EMAIL_LENGTH = 200;

    /**
     * How this job execution is scheduled.
     */
    private JobExecutionType scheduleType;

    /**
     * This field holds the username of the user who scheduled this job.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String user;

    /**
     * User flag to specify if the job execution should be forced.
     */
    private boolean forceOperation = false;

    /**
     * Job History Uuid associated with current Job Execution. Used for back-reference
     * to the JobHistoryEntity that holds the status of the run.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String jobHistoryUuid;

    /**
     * Whether the job should be executed when the application starts.
     */
    @JsonIgnore
    private boolean executeOnAppStartup = false;

    /**
     * Whether to delete a non-recurring job schedule after its final execution
     * is complete. Default is true.
     */
    @JsonIgnore
    private boolean deleteJobExecutionAfterScheduleComplete = true;

    /**
     * Kept out of JSON in both directions so API clients cannot read or set startup execution.
     */
    @JsonIgnore
    public boolean isExecuteOnAppStartup() {
        return executeOnAppStartup;
    }

    @JsonIgnore
    public void setExecuteOnAppStartup(boolean executeOnAppStartup) {
        this.executeOnAppStartup = executeOnAppStartup;
    }

    public boolean isDeleteJobExecutionAfterScheduleComplete() {
        return deleteJobExecutionAfterScheduleComplete;
    }

    public void setDeleteJobExecutionAfterScheduleComplete(boolean deleteJobExecution) {
        this.deleteJobExecutionAfterScheduleComplete = deleteJobExecution;
    }

    public abstract String getJobName();

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public JobExecutionType getScheduleType() {
        return this.scheduleType;
    }

    public void setScheduleType(final JobExecutionType type) {
        this.scheduleType = type;
    }

    public boolean getForceOperation() {
        return forceOperation;
    }

    public void setForceOperation(boolean forceOperation) {
        this.forceOperation = forceOperation;
    }

    /**
     * Obtain the JobHistoryUuid of the current running instance of this
     * JobExecution object.
     */
    public String getJobHistoryUuid() {
        return this.jobHistoryUuid;
    }

    /**
     * Sets the JobHistoryUuid of the current running instance of this
     * JobExecution object.
     */
    public void setJobHistoryUuid(String jobHistoryUuid) {
        this.jobHistoryUuid = jobHistoryUuid;
    }

    /**
     * Renders this JobExecution as a string with its uuid, user and schedule type.
     */
    @Override
    public String toString() {
        // Falls back to "N/A" so toString never fails on a missing schedule type.
        String type = null != scheduleType ? scheduleType.getLabel() : "N/A";
        return getUuid() + "/User: " + user + " type: " + type;
    }

    /**
     * Equality compares only scheduleType and user; uuid and the other flags are ignored, so two
     * distinct executions with the same user and type are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JobExecution)) {
            return false;
        }
        if (o == this) {
            return true;
        }

        // The raw type is used because the generic history parameter plays no part in comparison.
        JobExecution rhs = (JobExecution) o;
        if (this.scheduleType != rhs.getScheduleType()) {
            return false;
        }
        // Null user equals only null user.
        if (null != this.user) {
            return (this.user.equals(rhs.getUser()));
        } else {
            if (null != rhs.getUser()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like equals, this uses only scheduleType and user, so equal objects hash the same.
     */
    @Override
    public int hashCode() {
        int result = 0;
        result = 17 * result + (scheduleType != null ? scheduleType.hashCode() : 0);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        return result;
    }

    /**
     * Job History Entity class associated with current Job Execution. This is
     * used when creating an instance of JobHistoryEntity associated with this
     * JobExecution.
     */
    @JsonIgnore
    public abstract Class<S> getJobHistoryEntityClass();

    /**
     * This flag states whether multiple jobs of this type are allowed to run at
     * the same time.
     *
     * @return true if multiple jobs of this type and uuid can run at same time.
     */
    @JsonIgnore
    public boolean allowMultipleJobs() {
        // Default is single-instance; subclasses override to permit concurrent runs.
        return false;
    }

    /**
     * By default the stored state is re-read before running so edits made after scheduling take
     * effect.
     */
    @JsonIgnore
    public boolean reloadJobExecutionFromDbBeforeRun() {
        return true;
    }

}
