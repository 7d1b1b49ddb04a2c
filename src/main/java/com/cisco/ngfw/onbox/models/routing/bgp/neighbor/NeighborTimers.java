/*
 * Holds a neighbor's three BGP timers in seconds, each required and limited to 0 to 65535. The
 * defaults of 60, 180 and 0 all lie inside that range, so a freshly built object validates. Each
 * field is checked alone; nothing here relates keepalive, hold time and minimum hold time to one
 * another.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class NeighborTimers extends NestedEntity {

    /**
     * The range 0 to 65535 fits an unsigned 16-bit value; 65536 or -1 fails.
     */
    @NotNull(message = "VAL.nullValue")
    @Range(min = 0, max = 65535, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Represents the frequency (in seconds) with which the device sends keepalive messages to its peer. Valid values are from 0 to 65535. Default value is 60 seconds.")
    private Integer keepAliveInterval = 60;

    @NotNull(message = "VAL.nullValue")
    @Range(min = 0, max = 65535, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Represents the interval (in seconds) after not receiving a keepalive message that the device declares a peer dead. Valid values are from 0 to 65535. Default value is 180 seconds.")
    private Integer holdTime = 180;

    /**
     * 0 is both the default and the lowest accepted value.
     */
    @NotNull(message = "VAL.nullValue")
    @Range(min = 0, max = 65535, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Represents the minimum interval (in seconds) after not receiving a keepalive message that the device declares a peer dead. Valid values are from 0 to 65535. Default value is 0 seconds.")
    private Integer minimumHoldTime = 0;

    public Integer getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public void setKeepAliveInterval(Integer keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public Integer getHoldTime() {
        return holdTime;
    }

    public void setHoldTime(Integer holdTime) {
        this.holdTime = holdTime;
    }

    public Integer getMinimumHoldTime() {
        return minimumHoldTime;
    }

    public void setMinimumHoldTime(Integer minimumHoldTime) {
        this.minimumHoldTime = minimumHoldTime;
    }
}
