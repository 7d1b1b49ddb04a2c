/*
 * Drives automatic cloud enrollment of the device at startup and tears it down when the admin runs
 * easy setup. On supported platforms a background thread first tries a one-off enrollment. It then
 * loops: it polls for the easy-setup-done file and, while that file is absent and no admin easy
 * setup has been seen, rechecks enrollment and re-registration state and re-enrolls, un-enrolls or
 * waits as needed. ltpCloudEnroll and onEasySetupDone share one lock, so an admin-triggered
 * un-enrollment cannot interleave with an enrollment in progress. The
 * easySetupTriggeredByAdminUser flag tells the background loop to stop, and progress is shown
 * through the platform LED and two cache keys.
 */
package com.cisco.ngfw.onbox.backend.services.ltp;

import com.cisco.ngfw.onbox.backend.repositories.adapters.EasySetupLifecycleListener;
import com.cisco.ngfw.onbox.backend.services.led.CloudEnrollmentLEDStatus;
import com.cisco.ngfw.onbox.backend.services.led.CloudEnrollmentLEDStatus.CloudEnrollmentLEDState;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.LowTouchProvisionException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.sse.CloudEnrollmentStatus;
import com.cisco.ngfw.onbox.external.sse.CloudReRegistrationState;
import com.cisco.ngfw.onbox.external.sse.TenantStatus;
import com.cisco.ngfw.onbox.models.CloudServicesInfo;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollmentImmediate;
import com.cisco.ngfw.onbox.utils.NgfwPoller;
import com.cisco.ngfw.onbox.utils.Retries;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LowTouchProvisionService implements EasySetupLifecycleListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    /**
     * Monitor shared by ltpCloudEnroll and onEasySetupDone, so enrollment and admin-triggered
     * un-enrollment run one at a time whichever thread calls them.
     */
    private static final Object ENROLLMENT_IN_PROGRESS = new Object();

    /**
     * Set to true by onEasySetupDone and never reset here; once true, the background loop stops
     * and the re-enrollment branches of reRegisterCloudOnTomcatFlow are skipped.
     */
    private boolean easySetupTriggeredByAdminUser;
    private CloudEnrollmentLEDStatus cloudEnrollmentLEDStatus;
    private LowTouchProvisionHelper lowTouchProvisionHelper;
    private NGFWCache ngfwCache;

    /**
     * Cache flag written by each ltpCloudEnroll call: true when the enrollment came from the
     * startup flow (null job), false when it came from an API job.
     */
    public static final String LTP_FIRSTBOOT_FLOW_CACHE_KEY = "isLtpFirstbootFlow";
    /**
     * Cache flag that is set for the duration of the retry loop in handleEnrollmentAndRetries and
     * removed when the loop ends.
     */
    public static final String IS_LTP_RETRIES_HAPPENING = "isLtpRetriesHappening";

    /**
     * Path of the marker file whose existence means easy setup has completed; it is resolved
     * through Utils.relocateFile before the check.
     */
    @Value("${easySetupDone.file}")
    private String firstBootFile;

    @Autowired
    public LowTouchProvisionService(CloudEnrollmentLEDStatus cloudEnrollmentLEDStatus, LowTouchProvisionHelper lowTouchProvisionHelper,
                                    NGFWCache cache) {
        this.cloudEnrollmentLEDStatus = cloudEnrollmentLEDStatus;
        this.lowTouchProvisionHelper = lowTouchProvisionHelper;
        this.easySetupTriggeredByAdminUser = false;
        this.ngfwCache = cache;
    }

    /**
     * Returns at once; on supported platforms the enrollment and retry work runs on a new thread,
     * so the caller does not wait for it.
     */
    public void ltpCloudEnrollDuringTomcat() {
        LOGGER.info("LTP : Orchestrating onboarding of FDM onto CDO using Auto Enrollment flow begins.");
        if (!lowTouchProvisionHelper.isAutoEnrollmentSupportedByCurrentPlatform()) {
            LOGGER.info("LTP : LTP onboarding process only applicable for 1000 / 2000 platform, and not for this device. Skipping LTP onboarding");
            return;
        }
        new Thread(this::handleEnrollmentAndRetries).start();
    }

    /**
     * A null job marks the startup (first boot) path, and a non-null job is an API request. The
     * steps run in order and stop at the first failure: network check, token and region from the
     * SUDI tool, cloudEnroll, then enableCDO. The two paths differ in their error keys and in the
     * final step: the API job receives the region, while the startup path sets the LED to
     * CLOUD_CONNECTED.
     */
    public void ltpCloudEnroll(CloudEnrollmentImmediate job) throws NGFWApplicationException {

        //Synchronized job execution
        synchronized (ENROLLMENT_IN_PROGRESS) {

            boolean isInitiatorFirstBoot = false;
            if (job == null) {
                isInitiatorFirstBoot = true;
            }

            // Written before any check, so the flag reflects the latest attempt even when a check
            // below throws.
            ngfwCache.setKey(LTP_FIRSTBOOT_FLOW_CACHE_KEY, isInitiatorFirstBoot);
            if (!lowTouchProvisionHelper.isNetworkConfigSetup()) {
                LOGGER.error("Failed to resolve cloud service FQDN. Check network connectivity or DNS configuration and retry.");
                throw LowTouchProvisionException.withLocalization("GENERAL.cloudEnrollmentConnectionFqdn");
            }

            LowTouchProvisionTokenAndRegion lowTouchProvisionTokenAndRegion = lowTouchProvisionHelper.getTokenAndDomainFromSudiTool(
                    isInitiatorFirstBoot);
            // Any missing piece (a null result, token or region) aborts before anything is
            // enrolled.
            if (null == lowTouchProvisionTokenAndRegion || lowTouchProvisionTokenAndRegion.getToken() == null
                    || lowTouchProvisionTokenAndRegion.getRegion() == null) {

                if (!isInitiatorFirstBoot) {
                    // For an API job, the helper's SUDI error message, when present, becomes the
                    // localization key of the exception; otherwise a generic key is used.
                    String sudiErrorMessage = (lowTouchProvisionTokenAndRegion != null) ? lowTouchProvisionTokenAndRegion.getSudiErrorMessage() : null;
                    LOGGER.error("SSE Token / Region is NULL for AccountType CLOUD_AUTO_ENROLLMENT. Make sure to claim the device on CDO using Serial Number onboarding method and trigger Cloud Auto Enrollment process again. ErrorType: {}", sudiErrorMessage);
                    throw sudiErrorMessage != null ? LowTouchProvisionException.withLocalization(sudiErrorMessage)
                            : LowTouchProvisionException.withLocalization("VAL.cannotTriggerAutoEnrollmentApi");
                } else {
                    LOGGER.error("SSE Token / Region is NULL for AccountType CLOUD_AUTO_ENROLLMENT");
                    throw LowTouchProvisionException.withLocalization("VAL.sseGetTokenAndRegionFailed");
                }

            }

            // enableCDO runs only after cloudEnroll returns, so if cloudEnroll throws, CDO is not
            // enabled.
            lowTouchProvisionHelper.cloudEnroll(lowTouchProvisionTokenAndRegion);

            if (!lowTouchProvisionHelper.enableCDO()) {
                throw LowTouchProvisionException.withLocalization("VAL.errorInEnablingCDO");
            }


            if (!isInitiatorFirstBoot) {
                // job is non-null here, because isInitiatorFirstBoot is false only when a job was
                // passed in.
                job.setRegion(lowTouchProvisionTokenAndRegion.getRegion().getRegion());
            } else {
                cloudEnrollmentLEDStatus.setPlatformLEDCloudEnrollmentStatus(CloudEnrollmentLEDState.CLOUD_CONNECTED);
            }

        }
    }

    /**
     * The LED moves to NO_CLOUD_APP_ONLINE only if cloudUnEnroll returns without throwing.
     */
    public void ltpCloudUnEnroll() throws NGFWApplicationException {
        LOGGER.info("LTP: UnEnroll Cloud Service and disable CDO. User is targeting to manage FDM locally or we need to unenroll due to network connectivity issues.");
        lowTouchProvisionHelper.cloudUnEnroll();
        cloudEnrollmentLEDStatus.setPlatformLEDCloudEnrollmentStatus(CloudEnrollmentLEDState.NO_CLOUD_APP_ONLINE);
    }


    /**
     * Checks whether the configured easy setup done file exists.
     */
    public boolean isEasySetupDone() {
        File easySetupDoneFile = new File(Utils.relocateFile(firstBootFile));
        return easySetupDoneFile.exists();
    }

    /**
     * Sets the admin flag before taking the lock, so the background loop sees it on its next check
     * even while this call waits for an enrollment in progress. If un-enrollment fails, the
     * connector context is force-deleted and un-enrollment is tried once more. A failure of that
     * second try, or any other exception, is logged and the LED is set to NO_CLOUD_APP_ONLINE.
     */
    public void onEasySetupDone() {

        try {
            LOGGER.info("LTP: User accessed FDM and triggered EasySetup. UnEnroll cloud services");
            easySetupTriggeredByAdminUser = true;
            //Synchronized code execution with the enrollment flow
            synchronized (ENROLLMENT_IN_PROGRESS) {
                if (!lowTouchProvisionHelper.isCloudEnrollmentExists()) {
                    LOGGER.info("LTP: Cloud Enrollment is not present, Skip UnEnrollment process.");
                    cloudEnrollmentLEDStatus.setPlatformLEDCloudEnrollmentStatus(CloudEnrollmentLEDState.NO_CLOUD_APP_ONLINE);
                } else {
                    try {
                        ltpCloudUnEnroll();
                    } catch (NGFWApplicationException e) {
                        LOGGER.error("LTP : Error in un-enrolling device due to network connectivity issues:  {}", e.getMessage());
                        LOGGER.info("LTP: Cloud Enrollment is still present, force Unenrollment");
                        lowTouchProvisionHelper.callForceDeleteConnectorContext();
                        ltpCloudUnEnroll();
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("LTP : Error in Cloud UnEnrollment process {}", e.getMessage());
            cloudEnrollmentLEDStatus.setPlatformLEDCloudEnrollmentStatus(CloudEnrollmentLEDState.NO_CLOUD_APP_ONLINE);
        }
    }

    /**
     * Fetch Cloud Enrollment Status on Tomcat Startup and set LED Status accordingly
     */
    public void setCloudLEDStatusOnStartup() {
        // The LED is CLOUD_CONNECTED only when the status query succeeds and reports enrolled; a
        // false result or an exception both fall through to NO_CLOUD_APP_ONLINE.
        try {
            if (lowTouchProvisionHelper.isStatusEnrolled()) {
                cloudEnrollmentLEDStatus.setPlatformLEDCloudEnrollmentStatus(CloudEnrollmentLEDState.CLOUD_CONNECTED);
                return;
            }
        } catch (NGFWApplicationException e) {
            LOGGER.error("LTP: Error getting cloud enrollment status on application startup {}", e.getMessage());
        }
        cloudEnrollmentLEDStatus.setPlatformLEDCloudEnrollmentStatus(CloudEnrollmentLEDState.NO_CLOUD_APP_ONLINE);

    }

    /**
     * Checks cloud enrollment status and re-registration state and retriggers enrollment or un-enrollment when needed.
     *
     * @return false once the device is enrolled without re-registration error and claimed by a tenant, true otherwise
     */

    public boolean reRegisterCloudOnTomcatFlow() {
        // Branches are checked in order, and only the first matching one runs. Example: the device
        // is not enrolled, re-registration reported an error and the admin flag is false. The
        // second branch un-enrolls, force-deletes the context and enrolls again, then true is
        // returned so the caller loops again. Every path except the first branch returns true,
        // including any exception.
        try {
            CloudServicesInfo cloudServicesInfo = lowTouchProvisionHelper.getCloudServicesInfo();
            String tenancyName = cloudServicesInfo.getRegisteredTenantName();
            String tenancyStatus = cloudServicesInfo.getRegisteredTenantStatus();
            String enrollmentStatus = cloudServicesInfo.getStatus();
            LOGGER.debug("LTP ReRegistration:  Tenancy Status:  {},  Tenancy Name: {},  Domain: {}", tenancyStatus, tenancyName, lowTouchProvisionHelper.getConnectorDomain());
            boolean isEnrolled = lowTouchProvisionHelper.isStatusEnrolled();
            Optional<CloudReRegistrationState> reRegistrationState = lowTouchProvisionHelper.getReRegistrationState();
            boolean reRegistrationThrewError = lowTouchProvisionHelper.didReRegistrationThrowError(reRegistrationState);
            // Only this branch ends the retry loop; being enrolled is not enough while no tenant
            // has claimed the device.
            if (isEnrolled && !reRegistrationThrewError && lowTouchProvisionHelper.getIsDeviceClaimedByTenant()) {
                LOGGER.debug("LTP : Connector is successfully enrolled in cloud");
                return false;
            } else if (reRegistrationThrewError && !easySetupTriggeredByAdminUser) {
                LOGGER.info("LTP : Received an error message from SSE re-registration. Retrigger LTP logic... ");
                ltpCloudUnEnroll();
                lowTouchProvisionHelper.callForceDeleteConnectorContext();
                ltpCloudEnroll(null);
            } else if (!isEnrolled && reRegistrationState.isPresent() && reRegistrationState.get().isReRegistrationInProgress()) {
                LOGGER.info("LTP : Re-registration is kicked off. Poll until we get a success or failure from connector... ");
                // The poll result only affects logging; true is still returned, so the next loop
                // iteration re-evaluates the state.
                boolean wasReRegistrationSuccessful = lowTouchProvisionHelper.pollUntilReRegistrationSuccessfulResponse();
                if (wasReRegistrationSuccessful) {
                    LOGGER.info("Successfully re-registered to tenant");
                }
            } else if (!isEnrolled && !lowTouchProvisionHelper.isCloudEnrollmentExists() && !easySetupTriggeredByAdminUser) {
                LOGGER.info("LTP : Device is not enrolled in cloud. Retrigger LTP logic... ");
                ltpCloudEnroll(null);
            } else if (enrollmentStatus.equals(CloudEnrollmentStatus.NOT_FOUND.toString()) && tenancyStatus.equals(TenantStatus.NOT_ENROLLED.toString())) {
                LOGGER.info("LTP : Enrollment is unreachable and context has been deleted (tenancy {}, status {})", tenancyStatus, enrollmentStatus);
                try {
                    ltpCloudUnEnroll();
                } catch (Exception e) {
                    LOGGER.error("LTP : Failure un-enrolling from cloud. There may be network connectivity issues. Force Unenrollment:  {}", e.getMessage());
                    lowTouchProvisionHelper.callForceDeleteConnectorContext();
                    ltpCloudUnEnroll();
                }
            } else {
                LOGGER.debug("LTP : Connector in PARKED state and no re-registration response received from SSE, or easy setup was kicked off during this time.");
            }

        } catch (Exception e) {
            LOGGER.error("LTP : Exception in retrying LTP registration");

            // The LED is set to CLOUD_CONNECTION_FAILURE when the device is not enrolled or its
            // status cannot be read; an enrolled device keeps its LED.
            try {
                if (!lowTouchProvisionHelper.isStatusEnrolled()) {
                    LOGGER.info("LTP : Set LED status to FAILED after failed retry attempt ");
                    cloudEnrollmentLEDStatus.setPlatformLEDCloudEnrollmentStatus(CloudEnrollmentLEDState.CLOUD_CONNECTION_FAILURE);
                }
            } catch (NGFWApplicationException ngfwException) {
                LOGGER.error("LTP : Exception in getting cloud status while trying to set LED status. Set LED status to failed ", ngfwException);
                cloudEnrollmentLEDStatus.setPlatformLEDCloudEnrollmentStatus(CloudEnrollmentLEDState.CLOUD_CONNECTION_FAILURE);
            }
        }
        return true;
    }

    private boolean pollForEasySetupIsDone() {
        LOGGER.debug("Poll for Easy Setup status");
        // Delegates the file check to NgfwPoller with Retries(2, 60 seconds); how long a call
        // takes depends on that retry policy, and the result gates each pass of the retry loop.
        return NgfwPoller.pollUntil(new Retries(2, Duration.ofMillis(60000)), this::isEasySetupDone);
    }

    /**
     * This is a helper method used to handle easy setup & retries logic. Exits when easy setup is initiated by admin user
     */
    private void handleEnrollmentAndRetries() {
        LOGGER.info("LTP : Cloud Auto Enrollment flow supported for this platform.");
        // When the tenant status is NOT_FOUND or LTP, or the enrollment status is NOT_FOUND, the
        // one-off enrollment is skipped and control goes straight to the retry loop. An existing
        // enrollment ends the flow without entering the loop. A successful enrollment claimed by a
        // tenant, with no admin easy setup, also ends it. Failures set the LED to
        // CLOUD_CONNECTION_FAILURE and fall through to the loop.
        if (!skipToReRegistration()) {
            try {
                if (lowTouchProvisionHelper.isCloudEnrollmentExists()) {
                    LOGGER.info("LTP : Cloud Enrollment already exists. Skipping LTP flow !!!");
                    return;
                }
                //CDO Enroll API call to post to ONBOX and setting LED status CLOUD Status
                ltpCloudEnroll(null);
                if (!easySetupTriggeredByAdminUser && lowTouchProvisionHelper.getIsDeviceClaimedByTenant()) {
                    logTenancyInformation();
                    return;
                }
            } catch (Exception e) {
                LOGGER.error("LTP : Exception in onboarding FDM onto CDO enrollment", e);
                cloudEnrollmentLEDStatus.setPlatformLEDCloudEnrollmentStatus(CloudEnrollmentLEDState.CLOUD_CONNECTION_FAILURE);
            }
        }

        LOGGER.info("LTP : Proceed further for handling cloud enrollment retries due to network failures or connector re-registration to move tenant from Default Parked to CDO");

        try {
            ngfwCache.setKey(IS_LTP_RETRIES_HAPPENING, true);
            // Cloud Enroll -> poll for easy setup -> retry logic
            boolean keepReRegistering = true;
            // The loop stops when the easy-setup file appears, when reRegisterCloudOnTomcatFlow
            // reports enrolled and claimed, or when the admin flag is set. The poll runs first, so
            // a file that is present ends the loop before any further re-registration.
            while (!pollForEasySetupIsDone() && keepReRegistering && !easySetupTriggeredByAdminUser) {
                LOGGER.debug("LTP : Easy Setup is still not done. Check registration and retries....");
                keepReRegistering = reRegisterCloudOnTomcatFlow();
            }
            if (!easySetupTriggeredByAdminUser) {
                logTenancyInformation();
            }
        } catch (Exception ex) {
            LOGGER.error("LTP : Exception when retrying auto-enrollment ", ex);
            // The first-boot cache flag is cleared only on this exception path; on normal exit it
            // keeps the value set by the last ltpCloudEnroll.
            ngfwCache.removeKey(LTP_FIRSTBOOT_FLOW_CACHE_KEY);
        }

        // Runs after both a normal exit and a caught exception, so the retries flag does not
        // outlive the loop.
        ngfwCache.removeKey(IS_LTP_RETRIES_HAPPENING);

        LOGGER.info("LTP : Getting out of Orchestration of cloud auto-enrollment onboarding process");
    }

    /**
     * Logs tenant status, tenant name and domain of the cloud connection, if a tenant is registered
     */
    private void logTenancyInformation() {
        CloudServicesInfo cloudServicesInfo = lowTouchProvisionHelper.getCloudServicesInfo();
        // Logging is skipped when there is no info or no registered tenant name.
        if (cloudServicesInfo != null && cloudServicesInfo.getRegisteredTenantName() != null) {
            LOGGER.info("LTP: Device connected to Cloud with TenantType: {}, TenantName: {}, Domain: {}",
                    cloudServicesInfo.getRegisteredTenantStatus(), cloudServicesInfo.getRegisteredTenantName(),
                    cloudServicesInfo.getCloudRegion().getDomain());
        }
    }

    /**
     * @return true if the tenant status is NOT_FOUND or LTP, or the cloud enrollment status is NOT_FOUND
     */

    private boolean skipToReRegistration() {
        CloudServicesInfo cloudServicesInfo = lowTouchProvisionHelper.getCloudServicesInfo();
        String initTenancy = cloudServicesInfo.getRegisteredTenantStatus();
        return (initTenancy.equals(TenantStatus.NOT_FOUND.toString()) || initTenancy.equals(TenantStatus.LTP.toString()) || cloudServicesInfo.getStatus().equals(CloudEnrollmentStatus.NOT_FOUND.toString()));
    }


}
