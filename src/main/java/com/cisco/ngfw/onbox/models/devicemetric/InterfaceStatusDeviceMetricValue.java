/*
 * An enum-typed metric value for interface status. Its status field is separate from the inherited
 * Integer value and starts null.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

public class InterfaceStatusDeviceMetricValue extends EnumDeviceMetricValue<InterfaceMetricStatus> {

    private InterfaceMetricStatus status;

    @Override
    public InterfaceMetricStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(InterfaceMetricStatus status) {
        this.status = status;
    }

}
