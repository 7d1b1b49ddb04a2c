package com.cisco.ngfw.onbox.models.devicemetric;

/**
 * The type Numeric device metric value.
 *
 */
public class NumericDeviceMetricValue extends DeviceMetricValue<Double> {

    /**
     * The value is a Double, so fractional readings such as 42.5 percent fit here.
     */
    public NumericDeviceMetricValue() {
    }

}
