/*
 * Holds a neighbor's maximum-prefix settings: a required limit and warning threshold, plus an
 * optional restart interval and action option. Validation is purely declarative, and no method
 * here relates one field to another.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class NeighborMaximumPrefix extends NestedEntity {

    /**
     * A Long whose upper bound equals Integer.MAX_VALUE, so any valid limit also fits in an int;
     * null or 0 fails.
     */
    @NotNull(message = "VAL.nullValue")
    @Range(min = 1, max = 2147483647, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Represents maximum number of prefixes allowed from this neighbor. Valid range is 1 to 2147483647.")
    private Long maxPrefixLimit;


    @NotNull(message = "VAL.nullValue")
    @Range(min = 1, max = 100, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Specifies at what percentage of maximum the router starts to generate a warning message. Valid range is 1 to 100. Default value is 75.")
    private Integer thresholdValue = 75;

    @Range(min = 1, max = 65535, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Specifies the time interval after which the BGP neighbor restarts. Valid range is 1 to 65535.")
    private Integer restartInterval;

    /**
     * Optional, so a null option passes validation; when set, getEnumValue yields "warning-only"
     * or "restart".
     */
    @JsonPropertyDescription("Represents configuration to control the number of prefixes that can be received from a neighbor. WARNING_ONLY specifies the time interval after which the BGP neighbor restarts." +
            "RESTART allows the router to generate a log message when the maximum number of prefixes is exceeded, instead of terminating the peering.")
    private NeighborMaximumPrefixOption neighborMaximumPrefixOption;

    public NeighborMaximumPrefixOption getNeighborMaximumPrefixOption() {
        return neighborMaximumPrefixOption;
    }

    public void setNeighborMaximumPrefixOption(NeighborMaximumPrefixOption neighborMaximumPrefixOption) {
        this.neighborMaximumPrefixOption = neighborMaximumPrefixOption;
    }

    public Long getMaxPrefixLimit() {
        return maxPrefixLimit;
    }

    public void setMaxPrefixLimit(Long maxPrefixLimit) {
        this.maxPrefixLimit = maxPrefixLimit;
    }

    public Integer getThresholdValue() {
        return thresholdValue;
    }

    public void setThresholdValue(Integer thresholdValue) {
        this.thresholdValue = thresholdValue;
    }

    public Integer getRestartInterval() {
        return restartInterval;
    }

    public void setRestartInterval(Integer restartInterval) {
        this.restartInterval = restartInterval;
    }
}
