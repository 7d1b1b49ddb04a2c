/*
 * Maps six risk ranks to numbers 0 to 5 and display labels, and fromInt turns a number back into
 * its rank.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Risk ranks with their numeric value and display label.
 */
public enum RiskRank
{
    UNKNOWN(0, "Unknown"),
    VERY_LOW(1, "Very Low"),
    LOW(2, "Low"),
    MEDIUM(3, "Medium"),
    HIGH(4, "High"),
    CRITICAL(5, "Critical");

    private static Logger logger = LoggerFactory.getLogger(RiskRank.class);

    private final Integer risk;

    private final String label;

    private RiskRank(Integer risk, String label)
    {
        this.risk = risk;
        this.label = label;
    }

    public Integer getRisk()
    {
        return risk;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * Switching on an Integer unboxes it, so null throws NullPointerException before reaching
     * default. A value outside 0 to 5, such as 7, is logged and raises ApplicationException with a
     * generic error key.
     */
    public static RiskRank fromInt(Integer risk)
    {
        switch (risk) {
            case 0:
                return RiskRank.UNKNOWN;
            case 1:
                return RiskRank.VERY_LOW;
            case 2:
                return RiskRank.LOW;
            case 3:
                return RiskRank.MEDIUM;
            case 4:
                return RiskRank.HIGH;
            case 5:
                return RiskRank.CRITICAL;
            default:
                logger.error("Unexpected invalid risk value: " + risk);
                throw new ApplicationException("GENERAL.unknownError");
        }
    }
}
