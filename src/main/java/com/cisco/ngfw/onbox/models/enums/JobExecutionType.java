/*
 * Lists the schedule trigger kinds, each pairing a numeric code with a lowercase label, and maps
 * stored codes back to constants through fromInt.
 */
package com.cisco.ngfw.onbox.models.enums;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *   This enum defines the different scheduling trigger types for a scheduled job
 */
public enum JobExecutionType {
    NONE(0, "none"),
    IMMEDIATE(1, "immediate"),
    DAILY(2, "daily"),
    WEEKLY(3, "weekly"),
    MONTHLY(4, "monthly"),
    SINGLE(5, "single"),
    CRON(6, "cron"),
    HOURLY(7, "hourly");

    private static Logger logger = LoggerFactory.getLogger(JobExecutionType.class);

    private final Integer type;
    private final String label;

    JobExecutionType(Integer type, String label) {
        this.type = type;
        this.label = label;
    }

    public Integer getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Maps a code to its constant through an explicit switch, so any new constant needs a matching
     * case here; for example, 3 gives WEEKLY. Codes outside 0 to 7 are logged and raised as an
     * ApplicationException with the generic error key. A null argument throws NullPointerException
     * when the switch unboxes it.
     */
    public static final JobExecutionType fromInt(Integer type) {
        switch (type) {
            case 0:
                return NONE;
            case 1:
                return IMMEDIATE;
            case 2:
                return DAILY;
            case 3:
                return WEEKLY;
            case 4:
                return MONTHLY;
            case 5:
                return SINGLE;
            case 6:
                return CRON;
            case 7:
                return HOURLY;
            default:
                logger.error("Unexpected invalid Schedule Trigger Type value: " + type);
                throw new ApplicationException("GENERAL.unknownError");
        }

    }
}
