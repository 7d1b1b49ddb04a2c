/*
 * Holds a ComponentStatus plus a free-text message for display.
 */
package com.cisco.smx.eventing.engine.stats;

import com.cisco.smx.eventing.engine.component.ComponentStatus;

/**
 * Status of a runnable component and the message that goes with it.
 */
public class EvStatusInfoStatistics extends EvStatistics {

    private static final long serialVersionUID = 1L;

    /**
     * UNKNOWN until setStatus is called.
     */
    private ComponentStatus status = ComponentStatus.UNKNOWN;

    private String statusMsg = "";

    public void setStatus(ComponentStatus status) {
        this.status = status;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    /**
     * Status is not reset here, so after a reset the display still shows the last status.
     */
    public void resetStats() {
        super.resetStats();
        statusMsg = "";
    }

    public String getDisplayString() {
        // Gives "Status=UNKNOWN " with a trailing space when the message is empty.
        return "Status=" + status.name() + " " + statusMsg;
    }
}
