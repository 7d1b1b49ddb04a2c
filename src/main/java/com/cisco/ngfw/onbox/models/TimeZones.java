/*
 * An operational entity holding one list of zone strings, passed by reference and null until
 * setTimeZones is called.
 */
package com.cisco.ngfw.onbox.models;

import java.util.List;

/**
 * The time zones the device offers, each as "(UTC+hh:mm) id", in display order.
 */
public class TimeZones extends OperationalEntity {

    private List<String> timeZones;

    public List<String> getTimeZones() {
        return timeZones;
    }

    public void setTimeZones(List<String> timeZones) {
        this.timeZones = timeZones;
    }
}
