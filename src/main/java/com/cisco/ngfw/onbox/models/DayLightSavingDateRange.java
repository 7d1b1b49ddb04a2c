/*
 * A nested entity holding two date-time strings and an optional offset; each string is checked by
 * the same three annotations.
 */
package com.cisco.ngfw.onbox.models;

import static com.cisco.ngfw.onbox.exceptions.messages.TimeZoneObjectMessageTemplateNames.TIMEZONE_INVALID_TIME;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonInclude;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotBlank;

/**
 * A daylight saving period given by its start and end date and time, in the form yyyy-MM-dd'T'HH:mm.
 */
public class DayLightSavingDateRange extends NestedEntity {

    /**
     * NotBlank rejects null, empty or whitespace-only text with TIMEZONE_INVALID_TIME, the pattern
     * rejects any semicolon with VAL.containsInvalidChar, and NgfwSafeHtml with whitelist NONE
     * reports VAL.shouldNotContainHTML.
     */
    @NotBlank(message = TIMEZONE_INVALID_TIME)
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String startDateTime;

    /**
     * The same three rules as the start.
     */
    @NotBlank(message = TIMEZONE_INVALID_TIME)
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String endDateTime;

    /**
     * An Integer, so it stays null unless set, and NON_NULL then leaves it out of the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer offset;

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }
}
