/*
 * Gives each productivity rank a number from 0 to 5 and a label, and turns a number back into a
 * rank through fromInt. A number outside the range is logged before fromInt throws, so the log
 * holds the value that the exception's message key leaves out.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Productivity ranks with their numeric value and display label.
 */
public enum ProductivityRank
{
    UNKNOWN(0, "Unknown"),
    VERY_LOW(1, "Very Low"),
    LOW(2, "Low"),
    MEDIUM(3, "Medium"),
    HIGH(4, "High"),
    VERY_HIGH(5, "Very High");

    private static Logger logger = LoggerFactory.getLogger(ProductivityRank.class);

    private final Integer productivity;

    private final String label;

    private ProductivityRank(Integer productivity, String label)
    {
        this.productivity = productivity;
        this.label = label;
    }

    public Integer getProductivity()
    {
        return productivity;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * This maps 0 to 5 onto the ranks in order. Any other value is logged and raises
     * ApplicationException. A null argument throws NullPointerException when the switch unboxes
     * it.
     */
    public static ProductivityRank fromInt(Integer productivity)
    {
        // The cases repeat the numbers given to the constants instead of reading getProductivity,
        // so a new or renumbered constant needs its case changed as well; as written,
        // fromInt(MEDIUM.getProductivity()) returns MEDIUM, and fromInt(6) falls to the default.
        switch (productivity) {
            case 0:
                return ProductivityRank.UNKNOWN;
            case 1:
                return ProductivityRank.VERY_LOW;
            case 2:
                return ProductivityRank.LOW;
            case 3:
                return ProductivityRank.MEDIUM;
            case 4:
                return ProductivityRank.HIGH;
            case 5:
                return ProductivityRank.VERY_HIGH;
            default:
                logger.error("Unexpected invalid productivity value: " + productivity);
                throw new ApplicationException("GENERAL.unknownError");
        }
    }
}
