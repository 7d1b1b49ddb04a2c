/*
 * An enum-typed metric value for the AMP Threat Grid connection state. It stores its status apart
 * from the inherited Integer value, and getStatus returns exactly what setStatus last stored.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

public class AmpThreatGridConnectionStatesDeviceMetricValue
        extends EnumDeviceMetricValue<AmpThreatGridConnectionStatesMetricStatus> {

    /**
     * Null until setStatus is called, because the no-arg constructor leaves it unset.
     */
    private AmpThreatGridConnectionStatesMetricStatus status;

    public AmpThreatGridConnectionStatesDeviceMetricValue() {
    }

    @Override
    public AmpThreatGridConnectionStatesMetricStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(AmpThreatGridConnectionStatesMetricStatus status) {
        this.status = status;
    }

}
