/*
 * An enum-typed metric value for critical-process status. The status is kept separately from the
 * inherited Integer value and stays null until setStatus assigns it.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

public class CriticalProcessStatusDeviceMetricValue extends EnumDeviceMetricValue<CriticalProcessMetricStatus> {

    private CriticalProcessMetricStatus status;

    public CriticalProcessStatusDeviceMetricValue() {
    }

    @Override
    public CriticalProcessMetricStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(CriticalProcessMetricStatus status) {
        this.status = status;
    }

}
