/*
 * An enum-typed metric value for AMP connection state. Its status is kept in its own field, apart
 * from the inherited Integer value, and getStatus returns only what setStatus stored.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

public class AmpConnectionStatesDeviceMetricValue extends EnumDeviceMetricValue<AmpConnectionStatesMetricStatus> {

    /**
     * Null until setStatus is called, because the no-arg constructor sets nothing.
     */
    private AmpConnectionStatesMetricStatus status;

    public AmpConnectionStatesDeviceMetricValue() {
    }

    @Override
    public AmpConnectionStatesMetricStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(AmpConnectionStatesMetricStatus status) {
        this.status = status;
    }

}
