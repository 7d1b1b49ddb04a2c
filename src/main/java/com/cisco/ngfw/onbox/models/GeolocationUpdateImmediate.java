/*
 * Immediate geolocation database update job, holding a validated name and description and
 * recording its runs as JobHistoryGeolocation entries. Its job name falls back to a fixed label
 * when no name is set.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;

/**
 * The Immediate GeoLocationUpdate Job class.
 */
public class GeolocationUpdateImmediate
        extends
            JobExecutionImmediate<JobHistoryGeolocation> {

    /**
     * Letter or digit first, then letters, digits, underscore, plus or minus, up to 128
     * characters; no spaces.
     */
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9_+-]*$", message = "VAL.scheduleInvalidName")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    /** The description. */
    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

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

    @Override
    public String toString() {
        // Spaces surround the hyphen here, so name "n1" gives "GeoDB Update - n1" and then the
        // parent's text.
        return "GeoDB Update - " + this.name + " " + super.toString();
    }

    @Override
    public String getJobName() {
        // A blank name gives "GeoDB Update"; "n1" gives "GeoDB Update : n1".
        return StringUtils.isBlank(name) ? "GeoDB Update" : "GeoDB Update : " + name;
    }

    @Override
    public Class<JobHistoryGeolocation> getJobHistoryEntityClass() {
        return JobHistoryGeolocation.class;
    }
}
