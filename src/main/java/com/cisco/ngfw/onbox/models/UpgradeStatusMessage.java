/*
 * Holds one progress entry, a timestamp, message and percent, fixed by the constructor since no
 * setters exist; the no-argument constructor leaves null, null and 0.
 */
package com.cisco.ngfw.onbox.models;

import java.util.Objects;

public class UpgradeStatusMessage {

    private String timestamp = null;

    private String message = null;

    private int progressPercent = 0;

    public UpgradeStatusMessage() {}

    public UpgradeStatusMessage(String ts, String msg, int prog) {
        timestamp = ts;
        message = msg;
        progressPercent = prog;
    }

    public String getTimestamp() {return timestamp;}
    public String getMessage() {return message;}
    public int getProgressPercent() {return progressPercent;}

    /**
     * The hash comes from the same fields that equality compares, so the two
     * must be kept consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(timestamp, message, progressPercent);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without reaching the field
        // checks.
        if (!(obj instanceof UpgradeStatusMessage)) return false;

        UpgradeStatusMessage other = (UpgradeStatusMessage) obj;

        if (!Objects.equals(message, other.message)) return false;
        if (!Objects.equals(timestamp, other.timestamp)) return false;
        // The int is boxed for Objects.equals, which then compares the values just as == would.
        if (!Objects.equals(progressPercent, other.progressPercent)) return false;
        return true;
    }

}
