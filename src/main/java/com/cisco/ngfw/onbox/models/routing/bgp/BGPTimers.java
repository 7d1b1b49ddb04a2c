/*
 * Holds the three BGP timer values as a validated nested model, each an Integer with a default set
 * at construction and checked only when bean validation runs against the constraints on its field.
 */
package com.cisco.ngfw.onbox.models.routing.bgp;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

/**
 * BGPTimers Class
 *
 * Use the command router bgp timers bgp keepalive holdtime holdtime min-holdtime under router configuration mode.
 */
public class BGPTimers extends NestedEntity {

    /**
     * Defaults to 60, so an instance built with no value, such as JSON that omits the field, keeps
     * 60; an explicit null is stored and then reported under VAL.nullValue, and 65536 fails the
     * range check.
     */
    @JsonPropertyDescription("Frequency (in seconds) with which the device sends keepalive messages to its peer. Ranges from 0 to 65535 The default value is 60 seconds.")
    @NotNull(message = "VAL.nullValue")
    @Range(min = 0, max = 65535, message = "VAL.notInRange|{min}|{max}")
    private Integer keepAlive = 60;

    @JsonPropertyDescription("Interval (in seconds) after not receiving a keepalive message that the device declares a peer dead. Ranges from 0 to 65535 The default value is 180 seconds.")
    @NotNull(message = "VAL.nullValue")
    @Range(min = 0, max = 65535, message = "VAL.notInRange|{min}|{max}")
    private Integer holdTime = 180;

    /**
     * No check here compares the three timers with each other, so for example keepAlive 200 with
     * holdTime 180 satisfies every annotation in this class.
     */
    @JsonPropertyDescription("Interval (in seconds) after not receiving a keepalive message from a neighbor, that the device declares a neighbor dead. Ranges from 0 to 65535 The default value is 0 seconds.")
    @NotNull(message = "VAL.nullValue")
    @Range(min = 0, max = 65535, message = "VAL.notInRange|{min}|{max}")
    private Integer minHoldTime = 0;


    public Integer getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(Integer keepAlive) {
        this.keepAlive = keepAlive;
    }

    public Integer getHoldTime() {
        return holdTime;
    }

    public void setHoldTime(Integer holdTime) {
        this.holdTime = holdTime;
    }

    public Integer getMinHoldTime() {
        return minHoldTime;
    }

    public void setMinHoldTime(Integer minHoldTime) {
        this.minHoldTime = minHoldTime;
    }

}
