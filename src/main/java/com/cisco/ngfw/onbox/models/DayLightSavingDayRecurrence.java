/*
 * Describes a daylight-saving rule that recurs each year. It has a start point and an end point,
 * each given by a month, a week of the month, a weekday and a time string, plus an optional
 * offset. Bean validation requires all six enum fields and both times, and the times must also
 * hold no semicolon or HTML. A null offset is left out of the JSON.
 */
package com.cisco.ngfw.onbox.models;

import static com.cisco.ngfw.onbox.exceptions.messages.TimeZoneObjectMessageTemplateNames.TIMEZONE_INVALID_DST_DAY_RECURRENCE;
import static com.cisco.ngfw.onbox.exceptions.messages.TimeZoneObjectMessageTemplateNames.TIMEZONE_INVALID_TIME;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonInclude;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotBlank;

public class DayLightSavingDayRecurrence extends NestedEntity {

    /**
     * All six enum fields share one message key, so a missing start or end month, week or weekday
     * each report the same error.
     */
    @NotNull(message = TIMEZONE_INVALID_DST_DAY_RECURRENCE)
    private Months startMonth;

    @NotNull(message = TIMEZONE_INVALID_DST_DAY_RECURRENCE)
    private WeekPreference startWeek;

    @NotNull(message = TIMEZONE_INVALID_DST_DAY_RECURRENCE)
    private DaysOfWeek startDayOfWeek;

    /**
     * NotBlank also rejects whitespace-only text. The pattern allows any character except a
     * semicolon, and since the dot does not match a line break, multi-line text fails too. The
     * layout of the time itself is not checked in this class.
     */
    @NotBlank(message = TIMEZONE_INVALID_TIME)
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String startTime;

    @NotNull(message = TIMEZONE_INVALID_DST_DAY_RECURRENCE)
    private Months endMonth;

    @NotNull(message = TIMEZONE_INVALID_DST_DAY_RECURRENCE)
    private WeekPreference endWeek;

    @NotNull(message = TIMEZONE_INVALID_DST_DAY_RECURRENCE)
    private DaysOfWeek endDayOfWeek;

    @NotBlank(message = TIMEZONE_INVALID_TIME)
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String endTime;

    /**
     * Unlike the other fields the offset has no constraint, so it may be null or any integer.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer offset;


    public Months getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(Months startMonth) {
        this.startMonth = startMonth;
    }

    public DaysOfWeek getStartDayOfWeek() {
        return startDayOfWeek;
    }

    public void setStartDayOfWeek(DaysOfWeek startDayOfWeek) {
        this.startDayOfWeek = startDayOfWeek;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public Months getEndMonth() {
        return endMonth;
    }

    public void setEndMonth(Months endMonth) {
        this.endMonth = endMonth;
    }

    public DaysOfWeek getEndDayOfWeek() {
        return endDayOfWeek;
    }

    public void setEndDayOfWeek(DaysOfWeek endDayOfWeek) {
        this.endDayOfWeek = endDayOfWeek;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public WeekPreference getStartWeek() {
        return startWeek;
    }

    public void setStartWeek(WeekPreference startWeek) {
        this.startWeek = startWeek;
    }

    public WeekPreference getEndWeek() {
        return endWeek;
    }

    public void setEndWeek(WeekPreference endWeek) {
        this.endWeek = endWeek;
    }
}
