/*
 * Holds system-wide totals for a recent window whose length in minutes is fixed at construction:
 * events received, events dropped and unknown-device drops, each overwritten by its setter.
 */
package com.cisco.smx.eventing.engine.stats;

public class EvSystemLastNMinutesStatistics extends EvStatistics {

    int lastNMinute = 5;
    long eventsReceived;
    long eventDropCount;
    long unknownDeviceEventDropCount;

    /**
     * There is no no-argument constructor, so a window length must always be given.
     */
    public EvSystemLastNMinutesStatistics(final int lastNMinute) {
        this.lastNMinute = lastNMinute;
    }

    public int getLastNMinute() {
        return lastNMinute;
    }

    public long getEventsReceived() {
        return eventsReceived;
    }

    public long getEventDropCount() {
        return eventDropCount;
    }

    public long getUnknownDeviceEventDropCount() {
        return unknownDeviceEventDropCount;
    }

    public void setEventsReceived(long eventsReceived) {
        this.eventsReceived = eventsReceived;
    }

    public void setEventsDropped(long eventsDropped) {
        this.eventDropCount = eventsDropped;
    }

    public void setUnknownDeviceEventsDropped(long unknownDeviceEventsDropped) {
        this.unknownDeviceEventDropCount = unknownDeviceEventsDropped;
    }

    public String getDisplayString() {
        // Shows the raw numbers without the inherited formatter and leaves out the unknown-device
        // count.
        return "EvIn=" + eventsReceived + " Drop=" + eventDropCount;
    }

}
