/*
 * Pairs a status with its description, both rejected with NullPointerException when null, and
 * derives three checks from the status alone: enrolled, not found, or in between.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.google.common.base.Preconditions;

public class CloudEnrollmentState {
    private final CloudEnrollmentStatus status;
    private final String description;

    public CloudEnrollmentState(CloudEnrollmentStatus status, String description) {
        this.status = Preconditions.checkNotNull(status);
        this.description = Preconditions.checkNotNull(description);
    }

    public CloudEnrollmentStatus status() {
        return status;
    }

    public String description() {
        return description;
    }

    public boolean isEnrolled() {
        return status == CloudEnrollmentStatus.ENROLLED;
    }

    /**
     * True for every status except ENROLLED and NOT_FOUND, so FAILED, UNKNOWN and INIT also count
     * as in progress.
     */
    public boolean isContextActivationInProgress() {
        boolean contextExists = !isNotFound();
        boolean contextNotEnrolled = !isEnrolled();
        return contextExists && contextNotEnrolled;
    }

    public boolean isNotFound() {
        return status == CloudEnrollmentStatus.NOT_FOUND;
    }
}
