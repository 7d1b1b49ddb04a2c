/*
 * Converts a Recurrence model into the flat string fields written out as JSON: a daily flag, an
 * optional comma-joined day list, start and end times, and for ranges a start and end day. All the
 * work happens in the constructor, which picks one of two layouts by recurrence type; the
 * accessors only read and write the fields.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.DaysOfRecurrence;
import com.cisco.ngfw.onbox.models.Recurrence;
import com.cisco.ngfw.onbox.models.RecurrenceType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RecurrenceEOData {

    private static final String COMMA = ",";

    @JsonProperty
    private String daily;

    /**
     * Left null unless the daily-interval branch finds days; NON_EMPTY then drops it from the
     * JSON, as it would an empty string.
     */
    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String daysOfWeek;

    @JsonProperty
    private String periodicStartTime;

    @JsonProperty
    private String periodicEndTime;

    /**
     * Set only for RANGE recurrences, so NON_NULL keeps it out of the JSON for daily intervals.
     */
    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String startDay;

    /**
     * Like startDay, filled only in the RANGE branch and otherwise omitted.
     */
    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String endDay;

    @JsonCreator
    public RecurrenceEOData(Recurrence recurrence) {
        // A type that is neither RANGE nor DAILY_INTERVAL matches no branch and leaves every field
        // null.
        if (RecurrenceType.RANGE.equals(recurrence.getRecurrenceType())) {
            this.setDaily("0");
            this.setPeriodicStartTime(recurrence.getRangeStartTime());
            this.setPeriodicEndTime(recurrence.getRangeEndTime());
            this.setStartDay(recurrence.getRangeStartDay().getValue());
            this.setEndDay(recurrence.getRangeEndDay().getValue());
        } else if (RecurrenceType.DAILY_INTERVAL.equals(recurrence.getRecurrenceType())) {
            this.setDaily("1");
            StringBuilder stringBuilderForDays = new StringBuilder();
            List<DaysOfRecurrence> daysOfRecurrenceSet = new ArrayList<>(recurrence.getDays());
            // Each day value is followed by a comma, so values X and Y build "X,Y,", and the trim
            // below cuts the last character to give "X,Y".
            daysOfRecurrenceSet.forEach(drs -> stringBuilderForDays.append(drs.getValue()).append(COMMA));
            // With no days the builder is empty, the trim is skipped and daysOfWeek stays null;
            // without this check substring(0, -1) would throw.
            if (StringUtils.isNotBlank(stringBuilderForDays)) {
                this.setDaysOfWeek(stringBuilderForDays.toString().substring(0, stringBuilderForDays.toString().length() - 1));
            }
            this.setPeriodicStartTime(recurrence.getDailyStartTime());
            this.setPeriodicEndTime(recurrence.getDailyEndTime());
        }
    }

    public String getDaily() {
        return daily;
    }

    public void setDaily(String daily) {
        this.daily = daily;
    }

    public String getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(String daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public String getPeriodicStartTime() {
        return periodicStartTime;
    }

    public void setPeriodicStartTime(String periodicStartTime) {
        this.periodicStartTime = periodicStartTime;
    }

    public String getPeriodicEndTime() {
        return periodicEndTime;
    }

    public void setPeriodicEndTime(String periodicEndTime) {
        this.periodicEndTime = periodicEndTime;
    }

    public String getStartDay() {
        return startDay;
    }

    public void setStartDay(String startDay) {
        this.startDay = startDay;
    }

    public String getEndDay() {
        return endDay;
    }

    public void setEndDay(String endDay) {
        this.endDay = endDay;
    }
}
