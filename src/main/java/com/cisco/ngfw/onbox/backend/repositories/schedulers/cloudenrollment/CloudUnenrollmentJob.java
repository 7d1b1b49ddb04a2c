/*
 * Runs as a scheduled job that unenrolls the device from the cloud and then deletes the stored
 * cloud enrollment. Progress goes to the job history as a localized message at three points:
 * start, success and failure. On success the job also sets the platform LED to the
 * no-cloud-app-online state and removes the cached tenant state entry. On a caught failure it logs
 * the exception, writes a failure message and returns false.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudenrollment;

import com.cisco.ngfw.onbox.backend.jobs.NgfwJob;
import com.cisco.ngfw.onbox.backend.services.CloudEnrollmentService;
import com.cisco.ngfw.onbox.backend.services.led.CloudEnrollmentLEDStatus;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.sse.SseConnectorException;
import com.cisco.ngfw.onbox.models.cloudservices.CloudUnenrollmentImmediate;
import com.cisco.ngfw.onbox.models.cloudservices.CloudUnenrollmentJobHistory;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloudUnenrollmentJob extends NgfwJob<CloudUnenrollmentImmediate, CloudUnenrollmentJobHistory> {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    @Autowired
    private CloudEnrollmentService enrollmentService;

    @Autowired
    private CloudEnrollmentLEDStatus cloudEnrollmentLEDStatus;

    @Autowired
    private NGFWCache ngfwCache;

    @Override
    public boolean run(CloudUnenrollmentImmediate scheduledJob, CloudUnenrollmentJobHistory history, JobExecutionContext jobExecutionContext) {
        // Starts true and becomes false only in the catch blocks, so run reports success whenever
        // neither call throws one of the caught types.
        boolean success = true;
        markJobAsStarted();
        try {
            // If unenroll throws, deleteCloudEnrollment is skipped and the local enrollment record
            // is kept.
            enrollmentService.unenroll();
            enrollmentService.deleteCloudEnrollment();

            // Reached only after both calls return, so the LED and cache changes happen only on
            // full success.
            markJobAsFinished();
        } catch (SseConnectorException sseException) {
            // The connector exception's own message is passed on as the message key, unlike the
            // fixed key used in the branch below.
            onUnenrollmentFailed(sseException, sseException.getMessage());
            success = false;
        } catch (NGFWApplicationException | IllegalStateException exception) {
            onUnenrollmentFailed(exception, "GENERAL.ciscoSseUnregistrationFailed");
            success = false;
        }
        return success;
    }

    private void markJobAsStarted() {
        String message = getLocalizedMessage("GENERAL.ciscoSseUnregistrationInProgress");
        updateJobHistoryMessage(message);
    }

    private void markJobAsFailed(String failureMessageKey) {
        String message = getLocalizedMessage(failureMessageKey);
        updateJobHistoryMessage(message);
    }

    private void markJobAsFinished() {
        String message = getLocalizedMessage("GENERAL.ciscoSseUnregistrationSuccessful");
        updateJobHistoryMessage(message);
        cloudEnrollmentLEDStatus.setPlatformLEDCloudEnrollmentStatus(CloudEnrollmentLEDStatus.CloudEnrollmentLEDState.NO_CLOUD_APP_ONLINE);
        removeTenancyInfoFromCache();
    }

    private void onUnenrollmentFailed(Exception ex, String failureMessage) {
        // SLF4J fills the placeholder with failureMessage and treats the trailing exception as the
        // throwable, so the stack trace is logged.
        LOGGER.error("Cloud unenrollment failed. Reason: {}", failureMessage, ex);
        markJobAsFailed(failureMessage);
    }

    private String getLocalizedMessage(String messageKey) {
        // The empty array supplies no substitution arguments, so the key's text is used as it is.
        return new MessageData(messageKey, new String[] {}).getMessage();
    }

    private void removeTenancyInfoFromCache() {
        ngfwCache.removeKey("tenantStateObj");
    }
}
