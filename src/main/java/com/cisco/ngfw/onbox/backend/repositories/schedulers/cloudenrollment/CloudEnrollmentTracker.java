/*
 * Listens to all job lifecycle events and passes only those from cloud enrollment executions on to
 * the status bookkeeping inherited from JobStatusTracker. Start, completion and failure each map
 * to one inherited record call.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudenrollment;

import com.cisco.ngfw.onbox.backend.services.JobExecutionListener;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollmentImmediate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

// Records start, completion and failure of cloud enrollment jobs.
@Component
class CloudEnrollmentTracker extends JobStatusTracker implements JobExecutionListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    @Override
    public <T extends JobExecution<S>, S extends JobHistoryEntity> void onJobStarted(T jobExecution, S jobHistory) {
        if (isCloudEnrollmentImmediate(jobExecution)) {
            LOGGER.info("CloudEnrollment job start was recorded");
            recordJobStarted();
        }
    }

    @Override
    public <T extends JobExecution<S>, S extends JobHistoryEntity> void onJobCompleted(T jobExecution, S jobHistory) {
        if (isCloudEnrollmentImmediate(jobExecution)) {
            LOGGER.info("CloudEnrollment job completion was recorded");
            recordJobCompletedSuccessfully();
        }
    }

    @Override
    public <T extends JobExecution<S>, S extends JobHistoryEntity> void onJobFailed(T jobExecution, S jobHistory) {
        if (isCloudEnrollmentImmediate(jobExecution)) {
            LOGGER.info("CloudEnrollment job failure was recorded");
            recordJobFailed();
        }
    }

    private <T extends JobExecution<S>, S extends JobHistoryEntity> boolean isCloudEnrollmentImmediate(T jobExecution) {
        // The test compares exact classes rather than using instanceof, so subclasses or proxies
        // of CloudEnrollmentImmediate are not tracked.
        return CloudEnrollmentImmediate.class.equals(jobExecution.getClass());
    }
}
