/*
 * Holds the device id, poll time and value object key common to every poll value object. Ordering
 * compares poll times only, so two objects of different devices or keys polled at the same time
 * compare as equal.
 */
package com.cisco.smx.reporting.monitor.shared.data;

/**
 * Base value object of a device poll.
 */
public class HPMData implements HPMDataIf {

    private static final long serialVersionUID = 1L;

    private long deviceID;
    private long pollTimeStamp;
    private HPMValueObjectKeys key;

    public HPMData(long deviceID, long pollTimeStamp, HPMValueObjectKeys key) {
        this.deviceID = deviceID;
        this.pollTimeStamp = pollTimeStamp;
        this.key = key;
    }

    @Override
    public long getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(long deviceID) {
        this.deviceID = deviceID;
    }

    @Override
    public long getPollTimeStamp() {
        return pollTimeStamp;
    }

    @Override
    public HPMValueObjectKeys getKey() {
        return key;
    }

    @Override
    public int compareTo(HPMDataIf other) {
        // Long.compare avoids the overflow that subtracting two timestamps could hit.
        return Long.compare(pollTimeStamp, other.getPollTimeStamp());
    }

    @Override
    public String toString() {
        return "Value Object: [ Key = " + key + " , Device = " + deviceID + " , Poll time = " + pollTimeStamp + " ]";
    }
}
