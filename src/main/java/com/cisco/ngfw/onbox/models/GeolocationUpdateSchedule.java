/*
 * Cron-driven geolocation database update job, with the same name and description rules and the
 * same history entity as the immediate form. Only the base class, which supplies the schedule,
 * differs.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;

/**
 * The Scheduled GeoLocationUpdate Job class.
 */
public class GeolocationUpdateSchedule
        extends
            JobExecutionCron<JobHistoryGeolocation> {

    /**
     * Letter or digit first, then only letters, digits, underscore, plus or minus; at most 128
     * characters.
     */
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9_+-]*$", message = "VAL.scheduleInvalidName")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    /** The description. */
    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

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
        // Name "weekly" gives "GeoDB Update Operation: weekly" followed by the parent's text.
        return "GeoDB Update Operation: " + this.name + " " + super.toString();
    }

    @Override
    public String getJobName() {
        // Blank or null names fall back to "GeoDB Update".
        return StringUtils.isBlank(name) ? "GeoDB Update" : "GeoDB Update : " + name;
    }

    @Override
    public Class<JobHistoryGeolocation> getJobHistoryEntityClass() {
        return JobHistoryGeolocation.class;
    }
}
