/*
 * An enum-typed metric value for SSE connector state. The status is held apart from the inherited
 * Integer value and is null until setStatus assigns it.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

public class SseConnectorStatesDeviceMetricValue extends EnumDeviceMetricValue<SseConnectorStatesMetricStatus> {

    private SseConnectorStatesMetricStatus status;

    public SseConnectorStatesDeviceMetricValue() {
    }

    @Override
    public SseConnectorStatesMetricStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(SseConnectorStatesMetricStatus status) {
        this.status = status;
    }

}
