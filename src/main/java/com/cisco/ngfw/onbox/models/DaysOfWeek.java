/*
 * Seven day constants carrying Calendar's day numbers.
 */
package com.cisco.ngfw.onbox.models;

import java.util.Calendar;

/**
 * Enum for representing {@code DaysOfWeek}: the day of the week of a
 * daylight saving rule, with its {@link Calendar#DAY_OF_WEEK} value.
 */
public enum DaysOfWeek {
    SUNDAY(Calendar.SUNDAY),
    MONDAY(Calendar.MONDAY),
    TUESDAY(Calendar.TUESDAY),
    WEDNESDAY(Calendar.WEDNESDAY),
    THURSDAY(Calendar.THURSDAY),
    FRIDAY(Calendar.FRIDAY),
    SATURDAY(Calendar.SATURDAY);

    private int day;

    DaysOfWeek(int day) {
        this.day = day;
    }

    /**
     * Calendar numbers run from 1 for SUNDAY to 7 for SATURDAY, so this is ordinal() plus one; for
     * example, TUESDAY gives 3.
     */
    public int getValue() {
        return day;
    }
}
