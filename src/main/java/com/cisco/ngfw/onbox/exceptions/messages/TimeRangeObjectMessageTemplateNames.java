/*
 * Message template keys for time range validation errors, each in the VAL. key form used for
 * validation messages.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

/**
 * This interface defines Message Template labels only for TimeRangeObject.
 */
public interface TimeRangeObjectMessageTemplateNames {

    // TimeRangeObject Message Template Names
    String TIMERANGE_INVALID_DATE = "VAL.timeRangeInvalidDate";
    String TIMERANGE_INVALID_ISO_DATE = "VAL.timeRangeInvalidISODate";
    String TIMERANGE_INVALID_ISO_TIME = "VAL.timeRangeInvalidISOTime";
    String TIMERANGE_INVALID_DAILY_INTERVAL = "VAL.timeRangeInvalidDailyInterval";
    String TIMERANGE_INVALID_DAILY_INTERVAL_TIME = "VAL.timeRangeInvalidDailyIntervalTime";
    String TIMERANGE_INVALID_RANGE = "VAL.timeRangeInvalidRange";
    String TIMERANGE_INVALID_RANGE_TIME = "VAL.timeRangeInvalidRangeTime";

    /**
     * Unlike the keys above, this one is not in the VAL.timeRange family.
     */
    String VAL_ACCESS_RULE_TIME_RANGE_OBJECT_INVALID_SIZE = "VAL.acRuleTimeRangeObjectInvalidSize";

}
