/*
 * Recurring VDB update job driven by JobExecutionCron and recorded as JobHistoryVDBUpdate. It
 * carries an optional name and description under the same rules as the one-off requests, and a
 * deploy-after-update flag that starts false.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;

public class VDBUpdateSchedule extends JobExecutionCron<JobHistoryVDBUpdate> {

    /**
     * Limited to 128 characters. The name begins with a letter or digit, may continue with
     * letters, digits, underscore, plus or hyphen, and must not contain HTML.
     */
    @Length(max = 128,
            message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9_+-]*$",
            message = "VAL.scheduleInvalidName")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    private boolean deployAfterUpdate = false;

    public boolean isDeployAfterUpdate() {
        return deployAfterUpdate;
    }

    public void setDeployAfterUpdate(boolean deployAfterUpdate) {
        this.deployAfterUpdate = deployAfterUpdate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Unlike the one-off variants, uses "VDB Update : " as the prefix before the name and the
        // parent text.
        return "VDB Update : " + this.name + " " + super.toString();
    }

    public Class<JobHistoryVDBUpdate> getJobHistoryEntityClass() {
        return JobHistoryVDBUpdate.class;
    }

    public String getJobName() {
        // Falls back to "VDB Update" for a blank name. Otherwise, "daily" gives "VDB Update :
        // daily".
        return StringUtils.isBlank(name) ? "VDB Update" : "VDB Update : " + name;
    }
}
