/*
 * Seven day constants whose value strings equal their names.
 */
package com.cisco.ngfw.onbox.models;

/**
 * Enum for representing {@code DaysOfRecurrence}: a day on which a
 * time range recurs. The value is the short day name written to the
 * device configuration and the deployed policy data.
 */
public enum DaysOfRecurrence {
    MON("MON"),
    TUE("TUE"),
    WED("WED"),
    THU("THU"),
    FRI("FRI"),
    SAT("SAT"),
    SUN("SUN");

    private String day;

    DaysOfRecurrence(String day) {
        this.day = day;
    }

    /**
     * Since value and name match, valueOf on the value gives the constant back; for example,
     * valueOf("WED") is WED.
     */
    public String getValue() {
        return day;
    }
}
