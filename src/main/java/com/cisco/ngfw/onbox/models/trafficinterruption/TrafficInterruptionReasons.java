package com.cisco.ngfw.onbox.models.trafficinterruption;

import com.cisco.ngfw.onbox.models.OperationalEntity;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds the reasons as to the cause of interruption to the network on the device
 */
public class TrafficInterruptionReasons extends OperationalEntity {
    /**
     * LinkedHashSet keeps each cause once and preserves insertion order; a duplicate cause is
     * ignored.
     */
    Set<TrafficInterruptionCause> reasons = new LinkedHashSet<>();

    public Set<TrafficInterruptionCause> getReasons() {
        return reasons;
    }

    /**
     * Replaces the set by reference without copying; passing null leaves reasons null for later
     * getReasons callers.
     */
    public void setReasons(Set<TrafficInterruptionCause> reasons) {
        this.reasons = reasons;
    }
}
