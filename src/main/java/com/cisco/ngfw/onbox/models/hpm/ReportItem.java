/*
 * Subclasses must pass the timestamp to the only constructor; the package-private field lets
 * classes of this package read it directly, and @NotNull rejects null on validation.
 */
package com.cisco.ngfw.onbox.models.hpm;

import javax.validation.constraints.NotNull;

/**
 * One point of a trending report: the time (epoch milliseconds) the values of the subclass were
 * taken at.
 */
public abstract class ReportItem {

    @NotNull
    Long timestamp;

    public ReportItem(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
