/*
 * One sample of a named device metric: a value object, a timestamp, a date-time string and, for
 * some metrics, a process or mount point. The timestamp and the date-time string are set
 * separately, so nothing here keeps them in step.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One sample of a device metric: its value and when it was taken.
 *
 */
public class DeviceMetricData extends DeviceMetricBase {

    private DeviceMetricValue metric;

    /**
     * Epoch seconds of the sample.
     */
    private Long timestamp;

    private String dateTime;

    /**
     * Left out of the JSON when null, so a sample with no process has no process key at all rather
     * than a null one; mountedOn below behaves the same.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String process;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String mountedOn;

    public DeviceMetricValue getMetric() {
        return metric;
    }

    public void setMetric(DeviceMetricValue metric) {
        this.metric = metric;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public String getMountedOn() {
        return mountedOn;
    }

    public void setMountedOn(String mountedOn) {
        this.mountedOn = mountedOn;
    }
}
