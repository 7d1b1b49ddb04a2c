/*
 * An enum-typed metric value for chassis status. The status is held apart from the inherited
 * Integer value and is null until setStatus is called.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

public class ChassisStatsStatusDeviceMetricValue extends EnumDeviceMetricValue<ChassisStatsMetricStatus> {

    private ChassisStatsMetricStatus status;

    public ChassisStatsStatusDeviceMetricValue() {
    }

    @Override
    public ChassisStatsMetricStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(ChassisStatsMetricStatus status) {
        this.status = status;
    }
}
