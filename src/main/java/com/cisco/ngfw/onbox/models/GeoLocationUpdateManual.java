/*
 * Job model for a geolocation database update that runs at once. It carries a validated name,
 * description and package name, ties its runs to JobHistoryGeolocation records, and builds its
 * display name from the name.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;

/**
 * The Manual Update GeoLocation Job class that represents the manually
 * triggered GeoLocation job.
 */
public class GeoLocationUpdateManual
        extends
            JobExecutionImmediate<JobHistoryGeolocation> {

    /**
     * Must start with a letter or digit, followed only by letters, digits, underscore, plus or
     * minus, up to 128 characters; spaces are rejected, so "geo-1" passes and "geo 1" fails.
     */
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9_+-]*$", message = "VAL.scheduleInvalidName")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    /** The description. */
    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /* Package Name */
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^([a-zA-Z0-9][a-zA-Z0-9_+-]*)?$", message = "VAL.scheduleInvalidName")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String packageName = "";

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    @Override
    public String toString() {
        // A null name is printed literally, giving "GeoDB Update-null" followed by the parent's
        // text.
        return "GeoDB Update-" + this.name + " " + super.toString();
    }

    /**
     * Tells the job framework which history entity records this job's runs.
     */
    @Override
    public Class<JobHistoryGeolocation> getJobHistoryEntityClass() {
       return JobHistoryGeolocation.class;
    }

    @Override
    public String getJobName() {
        // Null, empty or whitespace-only names give "GeoDB Update"; a name of "nightly" gives
        // "GeoDB Update : nightly".
        return StringUtils.isBlank(name) ? "GeoDB Update" : "GeoDB Update : " + name;
    }

}
