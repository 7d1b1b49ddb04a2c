package com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudenrollment;

/**
 * Generic job status tracker
 * It might record successfully started, successfully completed and failed states without any additional details.
 * Concrete subclasses should concentrate on additional details tracking.
 */
abstract class JobStatusTracker {
    /**
     * Volatile so listener callbacks and job threads see the latest status. It stays null until
     * the first record call.
     */
    private volatile JobStatus lastRecordedJobStatus;

    void recordJobStarted() {
        lastRecordedJobStatus = JobStatus.STARTED;
    }

    void recordJobCompletedSuccessfully() {
        lastRecordedJobStatus = JobStatus.SUCCEEDED;
    }

    void recordJobFailed() {
        lastRecordedJobStatus = JobStatus.FAILED;
    }

    /**
     * Returns false when nothing has been recorded yet, and while a job is STARTED or SUCCEEDED.
     */
    boolean isLastJobFailed() {
        return lastRecordedJobStatus == JobStatus.FAILED;
    }

    private enum JobStatus {
        STARTED,
        SUCCEEDED,
        FAILED;
    }
}
