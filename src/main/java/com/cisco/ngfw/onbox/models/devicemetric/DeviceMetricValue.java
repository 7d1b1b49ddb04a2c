/*
 * The generic base for a metric reading: a typed value plus an optional unit.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The type Device metric value.
 *
 */
@ApiViewerModel(formatType = ApiViewerModel.FormatType.EMPTY)
public abstract class DeviceMetricValue<T> extends NestedEntity {

    /**
     * NON_NULL means JSON output omits value and unit while they are null. For example, a reading
     * with value 42.0 and no unit serializes without a unit key.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private T value;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private DeviceMetricUnit unit;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public DeviceMetricUnit getUnit() {
        return unit;
    }

    public void setUnit(DeviceMetricUnit unit) {
        this.unit = unit;
    }
}
