package com.cisco.ngfw.onbox.models;

/**
 * Enum for representing {@code WeekPreference}.
 * In this case, that WeekPreference is the week
 * within a month of specified day.
 */
public enum WeekPreference {
    FIRST(1),
    SECOND(2),
    THIRD(3),
    FOURTH(4),
    /**
     * LAST maps to 5 though a month may hold only four of a given weekday.
     */
    LAST (5);

    private int week;

    WeekPreference(int week) {
        this.week = week;
    }

    public int getValue() {
        return week;
    }
}
