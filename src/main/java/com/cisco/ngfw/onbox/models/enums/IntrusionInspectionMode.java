/*
 * Lists the two intrusion inspection modes with integer codes 0 and 1.
 */
package com.cisco.ngfw.onbox.models.enums;

public enum IntrusionInspectionMode {
    DETECTION (0),
    PREVENTION (1);

    private int mode;

    IntrusionInspectionMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
