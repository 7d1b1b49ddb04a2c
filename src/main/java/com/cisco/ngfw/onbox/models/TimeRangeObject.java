/*
 * Models a named time range object: a description, effective start and end date-time strings, a
 * list of recurrence entries and an internal numeric id. Its setters replace a blank start or end
 * with the Started or Never End marker. The db event handler later assigns the id and normalises
 * any other dates. Validation annotations check the text fields for semicolons, HTML and length.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;
import com.cisco.ngfw.onbox.constants.TimeRangeObjectConstants;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;

@EOTypeInfo(eoType = "TimeRangeObject")
public class TimeRangeObject extends ConfigEntity implements ExportToSqlite {

    /**
     * Description of time range object as a whole.
     */
    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /**
     * Effective start date time
     */
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String effectiveStartDateTime;

    /**
     * Effective end date time
     */
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String effectiveEndDateTime;

    /**
     * The model to represent schedule.
     */
    @Valid
    @JsonInclude(Include.NON_EMPTY)
    private List<Recurrence> recurrenceList = new ArrayList<>();

    /**
     * The internal id must be assigned before the db write from a valid range.
     */
    private long timeRangeObjectId;

    /**
     * Checked on the getter's value: at most 128 characters. The name is either one letter, digit
     * or underscore, or a string that starts with one of those, may end in one of those or in a
     * dot, plus or hyphen, and may have spaces only in between. Office hours passes, while x with
     * a trailing space fails.
     */
    @NotNull(message = "VAL.nullValue")
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)",
            message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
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

    public String getEffectiveStartDateTime() {
        return effectiveStartDateTime;
    }

    public void setEffectiveStartDateTime(String effectiveStartDateTime) {
        // A null, empty or whitespace-only value becomes Started, so after this setter the field
        // is never blank. For example, setting three spaces stores Started.
        this.effectiveStartDateTime = StringUtils.isNotBlank(effectiveStartDateTime)
                ? effectiveStartDateTime : TimeRangeObjectConstants.STARTED;
    }

    public String getEffectiveEndDateTime() {
        return effectiveEndDateTime;
    }

    public void setEffectiveEndDateTime(String effectiveEndDateTime) {
        // Same rule as the start setter, with Never End as the replacement.
        this.effectiveEndDateTime = StringUtils.isNotBlank(effectiveEndDateTime)
                ? effectiveEndDateTime : TimeRangeObjectConstants.NEVER_END;
    }

    public List<Recurrence> getRecurrenceList() {
        return recurrenceList;
    }

    public void setRecurrenceList(List<Recurrence> recurrenceList) {
        this.recurrenceList = recurrenceList;
    }

    public long getTimeRangeObjectId() {
        return timeRangeObjectId;
    }

    /**
     * Stays at the primitive default 0 until the create handler sets it, and 0 lies below that
     * handler's minimum of 1.
     */
    public void setTimeRangeObjectId(long timeRangeObjectId) {
        this.timeRangeObjectId = timeRangeObjectId;
    }
}
