package com.cisco.ngfw.onbox.models;

/**
 * All possible values for recurrence type
  */
public enum RecurrenceType {
    /**
     * Names must match TimeRangeObjectConstants.DAILY_INTERVAL and RANGE.
     */
    DAILY_INTERVAL, RANGE;
}
