/*
 * Base for scheduled jobs that switch on one cloud service once the device has a cloud enrollment.
 * run writes an in-progress message and polls for a stored CloudEnrollment singleton. After that
 * it loads the subclass's service entity, sets its enable flag and saves it, then writes a success
 * message. A failed enrollment wait or service update ends with a failure message and false.
 * Subclasses supply only the service name, which is substituted into every message, and the
 * service class.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudenrollment;

import com.cisco.ngfw.onbox.backend.jobs.NgfwJob;
import com.cisco.ngfw.onbox.backend.repositories.CloudServiceProvider;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollment;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;
import com.cisco.ngfw.onbox.utils.Entities;
import com.cisco.ngfw.onbox.utils.NgfwPoller;
import com.cisco.ngfw.onbox.utils.Retries;

import java.time.Duration;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class OnEnrollmentCloudServiceEnablingJob<C extends CloudService,
        T extends JobExecution<S>, S extends JobHistoryEntity> extends NgfwJob<T, S> {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Shared by every subclass; it bounds the enrollment polling in
     * waitForCloudEnrollmentToFinish.
     */
    private static final Retries CLOUD_ENROLLMENT_CHECK_RETRIES = new Retries(3, Duration.ofSeconds(5));

    @Autowired
    private ManagementEntityRepository managementEntityRepository;
    @Autowired
    private ManagementEntityService managementEntityService;
    /**
     * Its isLastJobFailed result is checked on each poll so the wait can end early.
     */
    @Autowired
    private CloudEnrollmentTracker cloudEnrollmentTracker;

    public boolean run(T scheduledJob, S history, JobExecutionContext jobExecutionContext) {
        boolean isJobSuccess = true;
        try {
            // Written before the wait, so the history shows progress while polling runs.
            markJobAsInProgress();
            waitForCloudEnrollmentToFinish();

            // Reached only after polling found an enrollment.
            enableCloudService();

            markJobAsSuccess();
        } catch (CloudEnrollmentRequiredException ex) {
            LOGGER.error("'{}' enabling job failed due to enrollment wait timeout", getCloudServiceClass().getSimpleName(), ex);
            markJobAsFailed(ex.getMessage());
            isJobSuccess = false;
        } catch (NGFWApplicationException ex) {
            LOGGER.error("{} enabling job failed", getCloudServiceClass().getSimpleName(), ex);
            markJobAsFailed();
            isJobSuccess = false;
        }
        return isJobSuccess;
    }

    abstract String getCloudServiceName();
    abstract Class<C> getCloudServiceClass();

    private void waitForCloudEnrollmentToFinish() {
        // If execute yields no value after the retries, orElseThrow raises the enrollment-required
        // exception, which run catches.
        NgfwPoller.pollUntil(this::isDeviceEnrolled)
                .retryFor(CLOUD_ENROLLMENT_CHECK_RETRIES)
                .execute()
                .orElseThrow(this::newEnrollmentRequiredException);
    }

    private boolean isDeviceEnrolled() {
        // A recorded enrollment failure throws at once instead of returning false, so the poll
        // stops without using its remaining retries.
        if (cloudEnrollmentTracker.isLastJobFailed()) {
            throw newEnrollmentRequiredException();
        }
        // True as soon as a CloudEnrollment singleton exists in the repository.
        return Entities.getSingleton(managementEntityRepository, CloudEnrollment.class) != null;
    }

    private void enableCloudService() throws NGFWApplicationException {
        Class<C> serviceClass = getCloudServiceClass();
        // The same ServiceParam is used for both the fetch and the update.
        ServiceParam param = new ServiceParam();

        C storedService = CloudServiceProvider.getCloudService(managementEntityService, serviceClass, param);
        // Only the enable flag changes; the other fields are saved as they were loaded.
        storedService.setEnableService(true);
        managementEntityService.update(serviceClass, storedService, param);
    }

    private void markJobAsInProgress() {
        MessageData message = messageForKey("GENERAL.cloudServiceEnablingInProgress");
        updateJobHistoryMessage(message.getMessage());
    }

    private void markJobAsSuccess() {
        String serviceClassName = getCloudServiceClass().getSimpleName();
        // The simple class name fills both placeholders, e.g. "SuccessNetwork job finished
        // successfully. SuccessNetwork was enabled."
        LOGGER.info("{} job finished successfully. {} was enabled.", serviceClassName, serviceClassName);

        MessageData message = messageForKey("GENERAL.cloudServiceEnablingSuccess");
        updateJobHistoryMessage(message.getMessage());
    }

    private void markJobAsFailed() {
        MessageData message = messageForKey("GENERAL.cloudServiceEnablingFailure");
        updateJobHistoryMessage(message.getMessage());
    }

    private void markJobAsFailed(String messageTemplate) {
        MessageData message = messageForKey(messageTemplate);
        updateJobHistoryMessage(message.getMessage());
    }

    private CloudEnrollmentRequiredException newEnrollmentRequiredException() {
        MessageData messageData = messageForKey("GENERAL.cloudServiceEnablingNeedsCloudEnrollment");
        return new CloudEnrollmentRequiredException(messageData.getMessage());
    }

    private MessageData messageForKey(String key) {
        // Each key gets the subclass's service name as its single expression variable.
        return MessageData.forKeyWithExpressionVariables(key, new String[] {getCloudServiceName()});
    }

    /**
     * Unchecked, so isDeviceEnrolled can throw it from inside the poll without a throws clause.
     */
    private static class CloudEnrollmentRequiredException extends RuntimeException {

        private CloudEnrollmentRequiredException(String message) {
            super(message);
        }
    }
}
