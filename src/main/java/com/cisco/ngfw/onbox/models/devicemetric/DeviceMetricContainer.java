/*
 * An operational wrapper that carries a list of device metric data records.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

import com.cisco.ngfw.onbox.models.OperationalEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The type DeviceMetric Native_model container.
 */

public class DeviceMetricContainer extends OperationalEntity {

    /**
     * Starts as an empty list rather than null. setData replaces the reference outright instead of
     * copying the elements.
     */
    private List<DeviceMetricData> data = new ArrayList<>();

    public List<DeviceMetricData> getData() {
        return data;
    }

    public void setData(List<DeviceMetricData> innerValues) {
        this.data = innerValues;
    }

}
