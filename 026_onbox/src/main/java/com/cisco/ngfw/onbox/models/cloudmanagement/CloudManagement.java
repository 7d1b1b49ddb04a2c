/*
 * Carries a cloud-services request, an action and an optional auth token, as a job that always
 * runs immediately under the fixed name "Cloud Services". The bean validator checks the token
 * before the request is accepted.
 */
package com.cisco.ngfw.onbox.models.cloudmanagement;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 * Model used for the Cloud Management Pane.
 */
public class CloudManagement extends JobExecutionImmediate
{
    private CloudActionType action;

    /**
     * The token may be null or empty. Otherwise it must be at most 32 characters, with no
     * semicolon and no HTML. For example, "ab;cd" fails the pattern.
     */
    @Length(max = 32, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String authToken;

    public CloudActionType getAction()
    {
        return action;
    }

    public void setAction(CloudActionType action)
    {
        this.action = action;
    }

    public String getAuthToken()
    {
        return authToken;
    }

    public void setAuthToken(String authToken)
    {
        this.authToken = authToken;
    }

    /**
     * The schedule type is fixed whatever action is set, so there is no way to defer this job.
     */
    @Override
    public JobExecutionType getScheduleType() {
        return JobExecutionType.IMMEDIATE;
    }

    @Override
    public String getJobName() {
        return "Cloud Services";
    }

}
