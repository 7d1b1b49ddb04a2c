/*
 * Maps the numeric codes 0 to 5 of the analytics connection status to constants.
 */
package com.cisco.ngfw.onbox.models.facregistration.enums;

import java.util.Arrays;
import java.util.Optional;

public enum FirepowerAnalyticsStatus {
    PENDING(0), FAILED(1), CONNECTED(2), NOT_CONNECTED(3), DELETING(4), DELETED(5);

    private int code;

    FirepowerAnalyticsStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Looks up by the stored code rather than the ordinal, and gives an empty Optional for unknown
     * codes such as 6 or -1.
     */
    public static Optional<FirepowerAnalyticsStatus> getValue(int code) {
        return Arrays.stream(values()).filter(val -> val.code == code).findFirst();
    }
}
