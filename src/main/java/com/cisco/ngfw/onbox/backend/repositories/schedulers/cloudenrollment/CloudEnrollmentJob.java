/*
 * Runs one cloud enrollment request, picking the flow from the requested account type and writing
 * each stage as a localized job history message. Cloud auto-enrollment is handed to the low-touch
 * provisioning service. A security account enrolls through the SSE connector with the request's
 * token. A smart virtual account first polls until smart licensing is registered, then enrolls
 * with a key from the smart agent. For those two flows, a CloudEnrollment entity is created
 * afterwards. Success is confirmed by re-reading the enrollment state, and any exception becomes a
 * false result with a message.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudenrollment;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.jobs.NgfwJob;
import com.cisco.ngfw.onbox.backend.repositories.CloudRegionRepository;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.led.CloudEnrollmentLEDStatus;
import com.cisco.ngfw.onbox.backend.services.ltp.LowTouchProvisionService;
import com.cisco.ngfw.onbox.exceptions.LowTouchProvisionException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.sse.CloudEnrollmentState;
import com.cisco.ngfw.onbox.external.sse.SseConnector;
import com.cisco.ngfw.onbox.external.sse.SseConnectorException;
import com.cisco.ngfw.onbox.models.CloudRegion;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollment;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollmentImmediate;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollmentJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.NgfwPoller;
import com.cisco.ngfw.onbox.utils.Retries;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.time.Duration;
import java.util.Optional;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloudEnrollmentJob extends
        NgfwJob<CloudEnrollmentImmediate, CloudEnrollmentJobHistory> {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Delay before the first smart license registration check.
     */
    private static final Duration INITIAL_DELAY = Duration.ofMillis(10000);
    /**
     * Retry policy for the smart license wait; once it is used up, the wait fails with the
     * registration-required message.
     */
    private static final Retries SMART_LICENSE_REGISTRATION_RETRIES = new Retries(30, Duration.ofMillis(5000));

    @Autowired
    private SseConnector sseConnector;
    @Autowired
    private ManagementEntityService managementEntityService;
    @Autowired
    private CloudRegionRepository cloudRegionRepository;
    @Autowired
    private SmartAgentManager smartAgentManager;
    @Autowired
    public LowTouchProvisionService lowTouchProvisionService;
    /**
     * Consulted on every poll, so a failed smart license registration job ends the wait at once
     * instead of after all retries.
     */
    @Autowired
    private SmartLicenseRegistrationTracker smartLicenseTracker;
    /**
     * Set to cloud connected only after enrollment is confirmed; the failure path leaves the LED
     * state untouched.
     */
    @Autowired
    private CloudEnrollmentLEDStatus cloudEnrollmentLEDStatus;

    /**
     * Returns true only when every step, including the final enrollment-state check, finishes
     * without an exception. The history therefore ends with either the success text or the failure
     * reason.
     */
    @Override
    public boolean run(CloudEnrollmentImmediate jobExecution,
                       CloudEnrollmentJobHistory jobHistory,
                       JobExecutionContext jobExecutionContext) {
        boolean runSuccessful = true;
        try {
            // Written first, so the history shows the job began even if the first enrollment step
            // fails.
            markAsEnrollmentStarted();
            if (jobExecution.getAccountType() == CloudEnrollment.AccountType.CLOUD_AUTO_ENROLLMENT) {
                // Auto-enrollment goes straight to in progress: there is no smart license wait,
                // and no CloudEnrollment entity is created on this path.
                markDeviceEnrollmentInProgress();
                enrollViaCloudAutoEnrollment(jobExecution);
            } else {
                enrollUsingSmartOrSecurityAccount(jobExecution);
                // Runs only after the connector call has returned, so a failed enrollment leaves
                // no CloudEnrollment record.
                createCloudEnrollment(jobExecution);
            }
            // Also runs after auto-enrollment, so the request's region must name an existing cloud
            // region on that path too; otherwise this step throws and the run fails.
            markAsSuccessfulEnrollment(jobExecution);
        } catch (CloudEnrollmentException | LowTouchProvisionException | SseConnectorException e) {
            // The job's own exception already carries localized text; other known failures carry
            // a message used as a key for localization. Any other exception gets the generic
            // enrollment-failed message.
            final String localizedMessage = e instanceof CloudEnrollmentException
                    ? e.getMessage()
                    : getLocalizedMessage(e.getMessage());
            onEnrollmentFailed(e, localizedMessage);
            runSuccessful = false;
        } catch(Exception e) {
            final String localizedMessage = getLocalizedMessage("GENERAL.deviceFailedToEnrollInCloudService");
            onEnrollmentFailed(e, localizedMessage);
            runSuccessful = false;
        }
        return runSuccessful;
    }

    private void enrollUsingSmartOrSecurityAccount(CloudEnrollmentImmediate job) throws SseConnectorException {
        // The region is resolved first, so an unknown name fails before the status ever changes to
        // in progress.
        CloudRegion region = findCloudRegionWithName(job.getRegion());
        CloudEnrollment.AccountType accountType = job.getAccountType();
        switch (accountType) {
            case SECURITY_ACCOUNT:
                enroll(region, job.getToken());
                break;
            case SMART_VIRTUAL_ACCOUNT:
                enrollViaSmartLicense(region);
                break;
            default:
                // Reached only for a type other than the two above, which also means it is not
                // auto-enrollment, since run routes that flow elsewhere.
                final String errMsg = String.format("Unexpected AccountType %s is encountered.", accountType);
                throw new IllegalStateException(errMsg);
        }
    }

    private void enrollViaCloudAutoEnrollment(CloudEnrollmentImmediate job) throws SseConnectorException, NGFWApplicationException {
        LOGGER.info("Going to enroll in a cloud using Auto Enrollment flow.");
        lowTouchProvisionService.ltpCloudEnroll(job);
    }

    private void enrollViaSmartLicense(CloudRegion region) throws SseConnectorException {
        LOGGER.info("Going to enroll in a cloud using Smart Licensing account.");

        // The history shows the waiting message during polling and switches to in progress only
        // after registration is confirmed, before the key is requested.
        this.markWaitingForSmartLicenseRegistration();
        waitForLicenseRegistrationTask();

        this.markDeviceEnrollmentInProgress();
        String smartLicenseKey = requestSmartLicenseKey();
        sseConnector.enrollWithSmartLicenseKey(region, smartLicenseKey);
    }

    private void enroll(CloudRegion region, String token) throws SseConnectorException {
        LOGGER.info("Going to enroll in a cloud using a CDO token.");

        this.markDeviceEnrollmentInProgress();
        sseConnector.enroll(region, token);
    }

    /**
     * NGFWApplicationException is replaced by the application exception it wraps, which must be
     * unchecked because this method declares no checked exceptions.
     */
    private String requestSmartLicenseKey() {
        try {
            final SmartAgentDelegate smartAgentDelegate = smartAgentManager.getCurrentSmartAgentDelegate();
            final Optional<String> key =
                    java.util.Optional.ofNullable(smartAgentDelegate.getThirdPartyKeysValueForSSE());
            // A null key from the delegate becomes an empty Optional, so the job fails with the
            // token-generation message instead of enrolling without a key.
            return key.orElseThrow(()->CloudEnrollmentException.withLocalization("GENERAL.failedToGenerateTokenViaSmartLicense"));
        } catch (NGFWApplicationException e) {
            throw e.getApplicationException();
        }
    }

    private void waitForLicenseRegistrationTask() {
        // Repeatedly evaluates isSmartLicenseRegistered after the initial delay; an empty result
        // from the poller throws the registration-required message.
        NgfwPoller.pollUntil(this::isSmartLicenseRegistered)
                .withInitialDelay(INITIAL_DELAY)
                .retryFor(SMART_LICENSE_REGISTRATION_RETRIES)
                .execute()
                .orElseThrow(() -> CloudEnrollmentException.withLocalization("GENERAL.smartLicenseRegistrationRequired"));
    }

    private boolean isSmartLicenseRegistered() {
        // Checked before the connection lookup, so a failed registration job surfaces its own
        // message rather than showing up as an unregistered poll.
        if (smartLicenseTracker.isLastJobFailed()) {
            throw CloudEnrollmentException.withLocalization("GENERAL.cloudEnrollmentNotStartedDueToFailedSmartLicense");
        }

        try {
            // Registered means a single connection exists and its type is REGISTER; with no
            // connections the value is null, so the result is false.
            return Optional.ofNullable(getOnlySmartAgentConnection())
                           .filter(smartAgentConnection ->
                                               smartAgentConnection.getConnectionType() == ConnectionType.REGISTER)
                           .isPresent();
        } catch (NGFWApplicationException e) {
            LOGGER.error("Failed to get SmartAgentConnection", e);
            return false;
        }
    }

    private SmartAgentConnection getOnlySmartAgentConnection() throws NGFWApplicationException {
        // Guava returns the null default when the list is empty, but throws
        // IllegalArgumentException when it holds more than one connection, and that exception is
        // not caught by the poll method.
        return Iterables.getOnlyElement(
                managementEntityService.getAll(SmartAgentConnection.class, new ServiceParam()).getEntities(),
                null);
    }

    private void createCloudEnrollment(CloudEnrollmentImmediate job) throws NGFWApplicationException {
        CloudEnrollment cloudEnrollment = new CloudEnrollment();
        cloudEnrollment.setRegion(job.getRegion());
        cloudEnrollment.setAccountType(job.getAccountType());
        managementEntityService.create(CloudEnrollment.class, cloudEnrollment, new ServiceParam());
    }
    /**
     * An unknown name throws the localized does-not-exist message with the name filled in, and run
     * passes that text through unchanged.
     */
    private CloudRegion findCloudRegionWithName(String regionName) {
        Optional<CloudRegion> cloudRegion = cloudRegionRepository.getCloudRegionWithName(regionName);
        return cloudRegion.orElseThrow(() ->
                CloudEnrollmentException.withMessage(new MessageData("VAL.cloudRegionWithRegionDoesNotExist",
                                                                     regionName)));
    }

    private void markAsEnrollmentStarted() {
        String localizedMessage = new MessageData("GENERAL.deviceEnrollmentInitialized").getMessage();
        updateJobStatus(localizedMessage);
    }

    private void markAsSuccessfulEnrollment(CloudEnrollmentImmediate jobExecution) throws SseConnectorException {
        // Double-check that cloud enrollment was, indeed, successful
        CloudEnrollmentState enrollmentState = sseConnector.getEnrollmentState();
        // Catches a connector call that returned without error while the device is still not
        // enrolled; the resulting IllegalStateException ends in run's generic failure handler.
        Preconditions.checkState(enrollmentState.isEnrolled(), "Calling enrollment state should have returned enrolled status after successful enrollment");

        CloudRegion cloudRegion = findCloudRegionWithName(jobExecution.getRegion());
        // The success text names the region by its description, not by the name given in the
        // request.
        MessageData messageData = new MessageData("GENERAL.deviceSuccessfullyEnrolledInCloud", cloudRegion.getDescription());
        updateJobStatus(messageData.getMessage());

        cloudEnrollmentLEDStatus.setPlatformLEDCloudEnrollmentStatus(CloudEnrollmentLEDStatus.CloudEnrollmentLEDState.CLOUD_CONNECTED);
    }

    private void onEnrollmentFailed(Exception ex, String localizedMessage) {
        // The exception is passed after the placeholder argument, so SLF4J treats it as the
        // throwable and logs its stack trace.
        LOGGER.error("Cloud enrollment failed. Reason: {}", localizedMessage, ex);

        updateJobStatus(localizedMessage);
    }

    private void markWaitingForSmartLicenseRegistration() {
        MessageData messageData = new MessageData("GENERAL.waitingForSmartLicenseRegistration");
        updateJobStatus(messageData.getMessage());
    }

    private void markDeviceEnrollmentInProgress() {
        MessageData messageData = new MessageData("GENERAL.deviceEnrollmentInProgress");
        updateJobStatus(messageData.getMessage());
    }

    /**
     * Every stage message goes to both the cloud services log and the job history.
     */
    private void updateJobStatus(String message) {
        LOGGER.info(message);
        updateJobHistoryMessage(message);
    }

    private String getLocalizedMessage(String messageKey) {
        MessageData messageData = new MessageData(messageKey);
        return messageData.getMessage();
    }

    @SuppressWarnings("serial")
    private static class CloudEnrollmentException extends RuntimeException {
        private CloudEnrollmentException(String message) {
            super(message);
        }
        private static CloudEnrollmentException withLocalization(String messageTemplateName) {
            MessageData messageData = new MessageData(messageTemplateName);
            return withMessage(messageData);
        }
        private static CloudEnrollmentException withMessage(MessageData message) {
            return new CloudEnrollmentException(message.getMessage());
        }
    }
}
