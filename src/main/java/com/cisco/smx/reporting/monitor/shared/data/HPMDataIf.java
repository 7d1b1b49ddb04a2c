/*
 * Contract of a poll value object: serializable so it can be transferred, and comparable so that
 * collections of them sort by poll time.
 */
package com.cisco.smx.reporting.monitor.shared.data;

import java.io.Serializable;

/**
 * A value object produced by one poll of a device: the device, the poll time and the key saying
 * which value object it is. Value objects order by poll time.
 */
public interface HPMDataIf extends Serializable, Comparable<HPMDataIf> {

    long getDeviceID();

    long getPollTimeStamp();

    HPMValueObjectKeys getKey();
}
