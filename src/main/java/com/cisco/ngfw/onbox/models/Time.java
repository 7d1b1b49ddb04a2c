/*
 * A nested entity pairing a boxed length with a java.util.concurrent.TimeUnit; both stay null
 * until set.
 */
package com.cisco.ngfw.onbox.models;

import java.util.concurrent.TimeUnit;

/**
 * A duration: a value and the unit it is given in.
 */
public class Time extends NestedEntity {

    private Long value;

    private TimeUnit timeUnit;

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    @Override
    public String toString() {
        // Example: value 30 with TimeUnit.SECONDS prints '30 SECONDS'; unset fields print 'null
        // null'.
        return value + " " + timeUnit;
    }
}
