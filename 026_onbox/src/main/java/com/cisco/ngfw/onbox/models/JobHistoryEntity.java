/*
 * Graph entity recording one job run. It holds the run's name, description and requesting user,
 * plus start and end times kept as plain strings. It also holds one of four statuses and a status
 * message. scheduleUuid links the record to the cron schedule behind it, when there is one. Every
 * text field rejects semicolons and HTML. The status message is treated as a localisation key when
 * it is read.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import java.util.MissingResourceException;

import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.Index;
import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public class JobHistoryEntity extends ManagementEntity {

    public enum JobHistoryStatus {
        QUEUED, IN_PROGRESS, FAILED, SUCCESS
    };

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String jobName;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String jobDescription;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String user;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String startDateTime;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String endDateTime;

    /**
     * Indexed so stored histories can be looked up by status directly; it stays null until
     * setStatus is called.
     */
    @Index
    private JobHistoryStatus status;
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String statusMessage;

    //the uuid of the JobExecutionCron if any
    @Index
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String scheduleUuid;

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public void setJobDescription(String jobDescription) {
        this.jobDescription = jobDescription;
    }

    /**
     * Treats the stored text as a message key that MessageData resolves, with no arguments, into
     * the localised string. When no resource matches, MissingResourceException is caught and the
     * raw stored text is returned, so free-form messages read back unchanged. Null returns null
     * without any lookup.
     */
    public String getStatusMessage() {
        if(statusMessage == null) {
            return null;
        }
        String localeStatusMessage = null;
        try {
            MessageData messageData = new MessageData(statusMessage, new String[] {});
            localeStatusMessage = messageData.getMessage();
            return localeStatusMessage;
        }catch(MissingResourceException e) {
            return statusMessage;
        }
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Kept as a string, so no date format is enforced here beyond the semicolon and HTML checks.
     */
    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }


    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public JobHistoryStatus getStatus() {
        return status;
    }

    public void setStatus(JobHistoryStatus status) {
        this.status = status;
    }

    public String getScheduleUuid() {
        return scheduleUuid;
    }

    public void setScheduleUuid(String scheduleUuid) {
        this.scheduleUuid = scheduleUuid;
    }
}
