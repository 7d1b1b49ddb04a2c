/*
 * Holds one named time zone setting: a zone id, the display text derived from it, an optional
 * description, and optional daylight-saving rules given either as a date range or as a yearly day
 * recurrence. Bean validation checks the fields and, through @Valid, the nested rule objects as
 * well. The database event handler clears timeZone before writes and rebuilds it from timeZoneId
 * after writes and reads.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonInclude;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 * Model for {@code Time Zone Object}.
 * A representation of a time zone through a
 * formatted {@code Time Zone ID}.
 */
public class TimeZoneObject extends ConfigEntity implements NotDeployable {

    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /**
     * The zone id has no length or format check in this class; it only has to avoid semicolons and
     * HTML.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String timeZoneId;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String timeZone;

    /**
     * Null or empty rule objects are left out of the JSON, so a client sees only the rule form
     * that is set.
     */
    @Valid
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private DayLightSavingDateRange dstDateRange;

    @Valid
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private DayLightSavingDayRecurrence dstDayRecurrence;

    /**
     * The inherited name is required and at most 128 characters long. It starts with a letter,
     * digit or underscore and may then hold spaces, dots, plus and minus signs, but may not end
     * with a space, so "Office TZ" passes while "Office " and "-UTC" fail.
     */
    @NotNull(message = "VAL.nullValue")
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)", message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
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

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public DayLightSavingDateRange getDstDateRange() {
        return dstDateRange;
    }

    public void setDstDateRange(DayLightSavingDateRange dstDateRange) {
        this.dstDateRange = dstDateRange;
    }

    public DayLightSavingDayRecurrence getDstDayRecurrence() {
        return dstDayRecurrence;
    }

    public void setDstDayRecurrence(DayLightSavingDayRecurrence dstDayRecurrence) {
        this.dstDayRecurrence = dstDayRecurrence;
    }
}
