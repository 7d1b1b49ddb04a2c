/*
 * Twelve month constants carrying Calendar's month numbers.
 */
package com.cisco.ngfw.onbox.models;

import java.util.Calendar;

/**
 * Enum for representing {@code Months}: the month of a daylight saving
 * rule, with its {@link Calendar#MONTH} value.
 */
public enum Months {
    JANUARY(Calendar.JANUARY),
    FEBRUARY(Calendar.FEBRUARY),
    MARCH(Calendar.MARCH),
    APRIL(Calendar.APRIL),
    MAY(Calendar.MAY),
    JUNE(Calendar.JUNE),
    JULY(Calendar.JULY),
    AUGUST(Calendar.AUGUST),
    SEPTEMBER(Calendar.SEPTEMBER),
    OCTOBER(Calendar.OCTOBER),
    NOVEMBER(Calendar.NOVEMBER),
    DECEMBER(Calendar.DECEMBER);

    private int month;

    Months(int month) {
        this.month = month;
    }

    /**
     * Calendar months start at 0, so the value equals ordinal() and is one below the usual month
     * number; for example, MARCH gives 2 and DECEMBER gives 11.
     */
    public int getValue() {
        return month;
    }
}
