/*
 * Describes a rule update that runs on a cron schedule, carrying a validated name, description and
 * a deploy-after flag that defaults to false. Runs are recorded as `JobHistorySruUpdate`. The
 * display name comes from the name field.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;

import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;

public class SRUUpdateSchedule extends JobExecutionCron<JobHistorySruUpdate> {

    /**
     * Null is allowed; otherwise the name is up to 128 characters, starts with a letter or digit,
     * and then uses only letters, digits, '_', '+' or '-'.
     */
    @Length(max=128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9_+-]*$", message = "VAL.scheduleInvalidName")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    /**
     * Limited to 200 characters with no HTML, but, unlike some descriptions elsewhere, ';' is not
     * rejected.
     */
    @Length(max=200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /**
     * defaults to false
     */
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
        // The prefix here is "Rule Update Operation: ", unlike the "Rule Update-" used by the
        // immediate and manual jobs.
        return "Rule Update Operation: " + this.name + " " + super.toString();
    }

    public Class<JobHistorySruUpdate> getJobHistoryEntityClass() {
        return JobHistorySruUpdate.class;
    }

    /**
     * For example, a null or whitespace name gives "Rule Update", and "weekly" gives "Rule Update
     * : weekly".
     */
    public String getJobName() {
        return StringUtils.isBlank(name) ? "Rule Update" : "Rule Update : " + name;
    }
}
