/*
 * Holds the timer and threshold settings for failover monitoring as a configuration entity. It
 * applies bean validation bounds to each timer and a not-null check to every field. The class
 * annotation lists CREATE and DELETE as blocked user actions. The threshold is read together with
 * InterfaceFailureUnits to tell whether it is a count or a percentage.
 */
package com.cisco.ngfw.onbox.models.ha;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.annotations.TimeRange;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Time;

import javax.validation.constraints.NotNull;

@ActionInfo(blockedUserActions = {ActionInfo.ModelAction.CREATE, ActionInfo.ModelAction.DELETE})
public class HAFailoverConfiguration extends ConfigEntity {

    // Each range is checked on its own field, and no annotation in this class relates a hold time
    // to its poll time. For example, peerPollTime 15000 with peerHoldTime 800 passes both checks.
    @NotNull
    @TimeRange(min=200, max=15000, message = "VAL.invalidHAFailoverPeerPollTime")
    private Time peerPollTime;          // 200-15000 ms

    @NotNull
    @TimeRange(min=800, max=45000, message = "VAL.invalidHAFailoverPeerHoldTime")
    private Time peerHoldTime;          // 800-45000 ms

    @NotNull
    @TimeRange(min=500, max=15000, message = "VAL.invalidHAFailoverInterfacePollTime")
    private Time interfacePollTime;     // 500-15000 ms

    @NotNull
    @TimeRange(min=5000, max=75000, message = "VAL.invalidHAFailoverInterfaceHoldTime")
    private Time interfaceHoldTime;     // 5-75 seconds

    // There is no range annotation, so any non-null Integer passes, including 0 and negatives, and
    // a value above 100 is accepted even when the unit is PERCENTAGE.
    @NotNull
    private Integer interfaceFailureThreshold;
    @NotNull
    private InterfaceFailureUnits interfaceFailureUnit;  // Unit is "number" or "percentage"

    public Time getPeerPollTime() {
        return peerPollTime;
    }

    public void setPeerPollTime(Time peerPollTime) {
        this.peerPollTime = peerPollTime;
    }

    public Time getPeerHoldTime() {
        return peerHoldTime;
    }

    public void setPeerHoldTime(Time peerHoldTime) {
        this.peerHoldTime = peerHoldTime;
    }

    public Time getInterfacePollTime() {
        return interfacePollTime;
    }

    public void setInterfacePollTime(Time interfacePollTime) {
        this.interfacePollTime = interfacePollTime;
    }

    public Time getInterfaceHoldTime() {
        return interfaceHoldTime;
    }

    public void setInterfaceHoldTime(Time interfaceHoldTime) {
        this.interfaceHoldTime = interfaceHoldTime;
    }

    public Integer getInterfaceFailureThreshold() {
        return interfaceFailureThreshold;
    }

    public void setInterfaceFailureThreshold(Integer interfaceFailureThreshold) {
        this.interfaceFailureThreshold = interfaceFailureThreshold;
    }

    public InterfaceFailureUnits getInterfaceFailureUnit() {
        return interfaceFailureUnit;
    }

    public void setInterfaceFailureUnit(InterfaceFailureUnits interfaceFailureUnit) {
        this.interfaceFailureUnit = interfaceFailureUnit;
    }

    // Each constant carries a lowercase label that getUnit returns, while name() still gives
    // NUMBER or PERCENTAGE.
    public enum InterfaceFailureUnits {
        NUMBER("number"),
        PERCENTAGE("percentage");

        private String unit;

        InterfaceFailureUnits(String unit) {
            this.unit = unit;
        }

        public String getUnit() {
            return this.unit;
        }
    }
}
