/*
 * Describes a rule update that runs immediately, with an optional validated name and description.
 * It also carries a job type (`SRU_UPDATE` by default), a force flag and a deploy-after flag.
 * `getJobHistoryEntityClass` links runs to `JobHistorySruUpdate` records. `getJobName` and
 * `toString` build display text from the name.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;

import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;

/**
 * The SRU update job model class for an immediate SRU update
 */
public class SRUUpdateImmediate extends JobExecutionImmediate<JobHistorySruUpdate> {

    /**
     * Null is allowed, but otherwise the name must begin with a letter or digit. The rest may be
     * letters, digits, '_', '+' or '-', up to 128 characters. For example, "nightly-1" passes,
     * while "_x" and the empty string fail.
     */
    @Length(max=128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9_+-]*$", message = "VAL.scheduleInvalidName")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    /**
     * Optional job description.
     */
    @Length(max=200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /**
     * SRU update job type.
     */
    private SRUImmediateJobType sruImmediateJobType = SRUImmediateJobType.SRU_UPDATE;

    /**
     * Used when installing a lower level package.
     */
    private boolean forceUpdate = false;

    /**
     * Whether to deploy after the update; defaults to false.
     */
    private boolean deployAfterUpdate = false;

    public boolean isDeployAfterUpdate() {
        return deployAfterUpdate;
    }

    public void setDeployAfterUpdate(boolean deployAfterUpdate) {
        this.deployAfterUpdate = deployAfterUpdate;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public SRUImmediateJobType getSruImmediateJobType() {
        return sruImmediateJobType;
    }

    public void setSruImmediateJobType(SRUImmediateJobType sruImmediateJobType) {
        this.sruImmediateJobType = sruImmediateJobType;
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

    /**
     * Puts "Rule Update-" and the name in front of the superclass text. With a null name this
     * gives "Rule Update-null ...".
     */
    @Override
    public String toString() {
        return "Rule Update-" + this.name + " " + super.toString();
    }

    /**
     * Returns the class that matches the generic parameter, so history records for this job are of
     * type `JobHistorySruUpdate`.
     */
    public Class<JobHistorySruUpdate> getJobHistoryEntityClass() {
        return JobHistorySruUpdate.class;
    }

    /**
     * `StringUtils.isBlank` counts null, empty and whitespace-only names as missing, so those give
     * "Rule Update". The name "nightly" gives "Rule Update : nightly".
     */
    public String getJobName() {
        return StringUtils.isBlank(name) ? "Rule Update" : "Rule Update : " + name;
    }
}
