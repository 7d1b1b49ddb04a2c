/*
 * Deprecated immediate job request that carries a cloud action, an auth token and a region name.
 * Bean Validation annotations limit the token and region to 32 characters, with no HTML and no
 * semicolons. A null value passes these constraints under the standard rules. maskCdoToken hides
 * the token, but only for CDO token enrollment.
 */
package com.cisco.ngfw.onbox.models.cloudmanagement;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

@Deprecated
public class CloudManagement extends JobExecutionImmediate<JobHistoryCloudManagement> {

    /**
     * Shared by the token's length constraint; the region uses the literal 32 with a generic
     * message.
     */
    private static final int MAX_TOKEN_LENGTH = 32;

    /**
     * The regex checks that no position is followed by ";". Because "." does not match line
     * terminators by default, a value that contains a newline also fails.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Length(max = MAX_TOKEN_LENGTH, message = "VAL.cdoTokenTooLong")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String authToken;

    private CloudActionType action;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Length(max = 32, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String cloudRegion;

    public String getCloudRegion() {
        return cloudRegion;
    }

    public void setCloudRegion(String cloudRegion) {
        this.cloudRegion = cloudRegion;
    }

    public CloudActionType getAction() {
        return this.action;
    }

    public void setAction(CloudActionType action) {
        this.action = action;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public JobExecutionType getScheduleType() {
        return JobExecutionType.IMMEDIATE;
    }

    @Override
    public String getJobName() {
        return "Cloud Services";
    }

    @Override
    public Class<JobHistoryCloudManagement> getJobHistoryEntityClass() {
        return JobHistoryCloudManagement.class;
    }

    /**
     * Overwrites the token with "****" only when the action is TOKEN_ENROLL_CDO; other actions, or
     * a null action, keep the real token.
     */
    public void maskCdoToken() {
        if (this.action == CloudActionType.TOKEN_ENROLL_CDO) this.setAuthToken("****");
    }

}
