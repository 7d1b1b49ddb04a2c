/*
 * Describes a rule update job of the immediate kind that also names a package to install. It
 * shares the name, description, job type and force flag of the immediate update, but has no
 * deploy-after flag. Runs are recorded as `JobHistorySruUpdate`. The display name and `toString`
 * text are built the same way as for the immediate job.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;

import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;

/**
 * SRU update job model to schedule SRU update.
 */
public class SRUUpdateManual extends JobExecutionImmediate<JobHistorySruUpdate> {

    /**
     * Same naming rule as the other rule-update jobs: null allowed, otherwise up to 128
     * characters, starting with a letter or digit and then letters, digits, '_', '+' or '-'.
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
     * Name of the SRU package.
     */
    @Pattern(regexp="^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType=WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String packageName = "";

    /**
     * Used when installing a lower level package.
     */
    private boolean forceUpdate = false;

    public SRUImmediateJobType getSruImmediateJobType() {
        return sruImmediateJobType;
    }

    public void setSruImmediateJobType(SRUImmediateJobType sruImmediateJobType) {
        this.sruImmediateJobType = sruImmediateJobType;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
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
     * Returns the package name as stored; it starts non-null, but the setter can make it null.
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * The value is checked only when validation runs. The rules forbid ';' and HTML but set no
     * length limit.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Ties this job to `JobHistorySruUpdate`, the same history type as the immediate and scheduled
     * rule updates.
     */
    public Class<JobHistorySruUpdate> getJobHistoryEntityClass() {
        return JobHistorySruUpdate.class;
    }

    /**
     * For example, name "pkg1" gives "Rule Update-pkg1 " followed by the superclass text.
     */
    @Override
    public String toString() {
        return "Rule Update-" + this.name + " " + super.toString();
    }

    /**
     * A blank name falls back to "Rule Update"; any other name is appended after " : ".
     */
    public String getJobName() {
        return StringUtils.isBlank(name) ? "Rule Update" : "Rule Update : " + name;
    }
}
