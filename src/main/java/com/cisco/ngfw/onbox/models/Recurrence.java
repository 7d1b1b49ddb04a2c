/*
 * Holds one schedule entry of a time range object, carried in its recurrenceList. A recurrenceType
 * of DAILY_INTERVAL or RANGE sits beside two groups of fields: a list of days with daily start and
 * end times, and start and end days with times for a range. Within this class the time strings are
 * free text, checked only by annotations. Null fields and an empty days list are left out of JSON
 * output.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Pattern;

/**
 * Model for recurrence object defined in TimeRangeObject entity
 *
 */
public class Recurrence extends NestedEntity {

    /**
     * on which day which are allowed for recurrence for weekly side
     */
    @JsonInclude(Include.NON_EMPTY)
    List<DaysOfRecurrence> days = new ArrayList<>();

    /**
     * recurrence type possible values: DAILY_INTERVAL, RANGE
     */
    private RecurrenceType recurrenceType;

    /**
     * The pattern accepts any string without a semicolon, so 08:00 passes and 08:00;x fails. Since
     * dot does not match a line break, a multi-line value also fails. The same two checks guard
     * every time string in this class.
     */
    @JsonInclude(Include.NON_NULL)
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String dailyStartTime;

    @JsonInclude(Include.NON_NULL)
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String dailyEndTime;

    /**
     * Paired with rangeStartTime. Day values carry no text checks, unlike the time strings.
     */
    @JsonInclude(Include.NON_NULL)
    private DaysOfRecurrence rangeStartDay;

    @JsonInclude(Include.NON_NULL)
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String rangeStartTime;

    @JsonInclude(Include.NON_NULL)
    private DaysOfRecurrence rangeEndDay;

    @JsonInclude(Include.NON_NULL)
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String rangeEndTime;

    public Recurrence() {
    }

    public RecurrenceType getRecurrenceType() {
        return recurrenceType;
    }

    public void setRecurrenceType(RecurrenceType recurrenceType) {
        this.recurrenceType = recurrenceType;
    }

    public List<DaysOfRecurrence> getDays() {
        return days;
    }

    /**
     * Stores the given list itself, so later changes by the caller show up here. Passing null
     * replaces the default empty list.
     */
    public void setDays(List<DaysOfRecurrence> days) {
        this.days = days;
    }

    public String getDailyStartTime() {
        return dailyStartTime;
    }

    public void setDailyStartTime(String dailyStartTime) {
        this.dailyStartTime = dailyStartTime;
    }

    public String getDailyEndTime() {
        return dailyEndTime;
    }

    public void setDailyEndTime(String dailyEndTime) {
        this.dailyEndTime = dailyEndTime;
    }

    public DaysOfRecurrence getRangeStartDay() {
        return rangeStartDay;
    }

    public void setRangeStartDay(
            DaysOfRecurrence rangeStartDay) {
        this.rangeStartDay = rangeStartDay;
    }

    public String getRangeStartTime() {
        return rangeStartTime;
    }

    public void setRangeStartTime(String rangeStartTime) {
        this.rangeStartTime = rangeStartTime;
    }

    public DaysOfRecurrence getRangeEndDay() {
        return rangeEndDay;
    }

    public void setRangeEndDay(
            DaysOfRecurrence rangeEndDay) {
        this.rangeEndDay = rangeEndDay;
    }

    public String getRangeEndTime() {
        return rangeEndTime;
    }

    public void setRangeEndTime(String rangeEndTime) {
        this.rangeEndTime = rangeEndTime;
    }
}
