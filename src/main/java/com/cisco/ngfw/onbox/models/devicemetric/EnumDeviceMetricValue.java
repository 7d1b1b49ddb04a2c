/*
 * The base for status-style metrics. It fixes the inherited value type to Integer and requires
 * each subclass to store a typed enum status.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The type Enum device metric value.
 *
 */
@ApiViewerIgnore
public abstract class EnumDeviceMetricValue<T extends Enum<T>> extends DeviceMetricValue<Integer> {

    public abstract T getStatus();
    public abstract void setStatus(T status);

    @JsonIgnore
    @Override
    public DeviceMetricUnit getUnit() {
        return super.getUnit();
    }

}
