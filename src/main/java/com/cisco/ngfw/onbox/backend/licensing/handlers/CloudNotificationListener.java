/*
 * Mirrors the smart agent's registration, authorization and entitlement state into the stored
 * status, connection and license records whenever the agent sends a global notification. onNotify
 * queues each notification while the cached agent-enabled flag is false or absent, drops ready,
 * enabled and disabled notifications, and hands every other type to handleNotification.
 * handleNotification routes by the stored connection type: a UNIVERSAL_PLR connection goes to
 * handleNotificationsPLR, which writes fixed status values for each reservation event. Any other
 * or missing connection is either wiped, when the agent reports the product instance as invalid,
 * or passed to updateDeviceRegistration, which closes the pending registration job and then
 * refreshes status, connection and license compliance in that order. After a deregistration
 * success, SSL ciphers are reset to the settings used when export control is off.
 */
package com.cisco.ngfw.onbox.backend.licensing.handlers;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.ISmartAgentNotificationListener;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.ngfw.onbox.backend.URLFiltering.URLFilteringManager;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.LicenseRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentConnectionRepository;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerUtils;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.utils.SSLCipherUtils;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.AuthorizationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseRegistrationJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

/**
 * Handles Smart Licensing notifications and keeps the stored status, connection and licenses in sync
 */

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CloudNotificationListener implements ISmartAgentNotificationListener {
    /**
     * Source of the agent's live state (registration and authorization status, timestamps, account
     * names, export control, entitlements) that every handler copies into the repositories;
     * setSmartAgentManager can swap it.
     */
    @Autowired
    SmartAgentManager smartAgentManager;

    @Autowired
    SmartAgentConnectionRepository smartAgentConnectionRepository;

    @Autowired
    SmartAgentStatusRepository smartAgentStatusRepository;

    @Autowired
    LicenseRepository licenseRepository;

    @Autowired
    CloudManagementManagerUtils cloudManagementManagerUtils;

    @Autowired
    SSLCipherUtils sslCipherUtils;

    @Autowired
    NgfwTemplate template;

    @Autowired
    NGFWCache cache;

    @Autowired
    URLFilteringManager urlFilteringManager;

    /**
     * Cache key read by onNotify; a missing entry counts as disabled.
     */
    private static final String AGENT_ENABLED = "AGENTENABLED";

    /**
     * Filled with the agent's product instance ID by isDeviceRemovedFromCSSM, which then searches
     * for the formatted text inside the failure message.
     */
    static final String INVALID_PID_FORMAT = "ProductInstance '%s' is not valid";

    /**
     * Registration job records; only the first IN_PROGRESS entry returned is closed when a
     * notification arrives.
     */
    @Autowired
    @Qualifier("defaultJobHistoryEntityRepository")
    JobHistoryEntityRepository registrationJobHistoryRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudNotificationListener.class);

    /**
     * Produces the job end time; the X pattern letter appends the zone offset, for example Z for
     * UTC.
     */
    private final DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");

    /*
     * Currently SmartAgent is expected to send us one of the following
     * enforce modes.
     *
     */
    Set<Entitlement.EntitlementEnforceMode> interestedEnforceModes = new HashSet<Entitlement.EntitlementEnforceMode>() {{
        // handleLicenses syncs compliance only for entitlements whose enforce mode is in this set;
        // entitlements in any other mode leave their stored license unchanged.
        add(Entitlement.EntitlementEnforceMode.AuthorizedPeriodExpired); //token or entitlement expiration
        add(Entitlement.EntitlementEnforceMode.InCompliance);
        add(Entitlement.EntitlementEnforceMode.OutOfCompliance);
        add(Entitlement.EntitlementEnforceMode.Overage);
    }};

    @Override
    public synchronized void onNotify(GlobalNotification notification) {
        // A notification with a null type is dropped without being logged or queued.
        if (notification.getNotificationType() != null) {
            LOGGER.info("Notification received from Smart Licensing server - {}", notification.getNotificationType().toString());
            if (null != notification.getFailReasonCode()) {
                // The fail reason and message are logged only when a reason code is present.
                LOGGER.info("Notification Reason code : " + notification.getFailReasonCode().toString() + " Reason message : " + notification.getFailMessage());
            }
            // The cached value is cast to boolean and defaults to false when absent, so
            // notifications that arrive before the agent is enabled go to the manager's queue
            // instead of being processed against incomplete state.
            boolean agentEnabled = (boolean) Optional.ofNullable(this.cache.getKey(AGENT_ENABLED)).orElse(false);
            if (!agentEnabled) {
                LOGGER.info("Agent is not enabled in listener. So setting the notifications in a queue");
                this.smartAgentManager.queueNotification(notification);
                return;
            }
            SmartAgentNotification.NotificationType notificationType = notification.getNotificationType();

            // Ready, enabled and disabled notifications end in the empty branch and change nothing
            // stored; every other type is processed.
            if (notificationType.equals(SmartAgentNotification.NotificationType.NotifyReady) ||
                    notificationType.equals(SmartAgentNotification.NotificationType.NotifyEnabled) ||
                    notificationType.equals(SmartAgentNotification.NotificationType.NotifyDisabled)) {

            } else {
                this.handleNotification(notification);
            }
        }
    }

    /**
     * Runs only when the stored connection is UNIVERSAL_PLR. Each reservation event overwrites the
     * stored status with a fixed registration and authorization pair, then rewrites the agent
     * property file so it matches. The stored status is fetched first and updated in place.
     */
    private void handleNotificationsPLR(GlobalNotification notification) {
        LOGGER.debug("handleNotificationPLR --start");
        SmartAgentNotification.NotificationType receivedNotificationType = notification.getNotificationType();

        SmartAgentStatus status = smartAgentStatusRepository.getStatus();
        SmartAgentConnection connection = smartAgentConnectionRepository.getConnection();

        RepositoryParam repositoryParam = new RepositoryParam();

        LOGGER.info("Received notification type:" + receivedNotificationType);

        switch (receivedNotificationType) {
            // Activation started: not yet authorized.
            case NotifyReservationInProgress:
                status.setAuthorizationStatus(AuthorizationStatus.NOT_AUTHORIZED);
                status.setRegistrationStatus(RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS);
                status.setVirtualAccount(this.smartAgentManager.getVirtualAccountName());
                smartAgentStatusRepository.update(SmartAgentStatus.class, status, new RepositoryParam());
                smartAgentManager.updateSmartAgentPropertyFile();
                break;

            case NotifyReservationInstalled:
                // Authorized, PLR Reserved
                status.setAuthorizationStatus(AuthorizationStatus.AUTHORIZED);
                status.setRegistrationStatus(RegistrationStatus.UNIVERSAL_PLR);
                // Evaluation days are zeroed, and export control is copied from the agent, because
                // a reservation replaces evaluation.
                status.setEvaluationRemainingDays(0);
                status.setRegistrationTimeStamp(smartAgentManager.getRegisteredTimestamp());
                // The virtual account field receives the smart account name here, while the
                // in-progress case stores the virtual account name.
                status.setVirtualAccount(this.smartAgentManager.getSmartAccountName());
                status.setExportControl(smartAgentManager.isExportControlled());

                smartAgentStatusRepository.update(SmartAgentStatus.class, status, new RepositoryParam());

                // Set the baseLicense
                if (!licenseRepository.hasBaseLicense()) {
                    License license = new License();
                    license.setType(LicenseType.BASE);
                    license.setCompliant(true);
                    license.setCount(1);
                    license.setCompliant(true);
                    licenseRepository.createLicenseInDB(license, new RepositoryParam());

                }
                smartAgentManager.updateSmartAgentPropertyFile();
                break;

            // Cancel and return both leave PLR_DEACTIVATION_IN_PROGRESS and clear export control;
            // only the return case also clears the virtual account.
            case NotifyReservationCanceled:
                //PLR Removal Initiated
                status.setAuthorizationStatus(AuthorizationStatus.NOT_AUTHORIZED);
                status.setRegistrationStatus(RegistrationStatus.PLR_DEACTIVATION_IN_PROGRESS);
                status.setExportControl(false); // reset the export controlled to false
                smartAgentStatusRepository.update(SmartAgentStatus.class, status, new RepositoryParam());
                smartAgentManager.updateSmartAgentPropertyFile();
                break;

            case NotifyReservationReturned:
                //PLR Removal completed
                status.setAuthorizationStatus(AuthorizationStatus.NOT_AUTHORIZED);
                status.setRegistrationStatus(RegistrationStatus.PLR_DEACTIVATION_IN_PROGRESS);
                status.setVirtualAccount(null); //reset the Virtual account info
                status.setExportControl(false); // reset the export controlled to false
                smartAgentStatusRepository.update(SmartAgentStatus.class, status, new RepositoryParam());
                smartAgentManager.updateSmartAgentPropertyFile();
                break;

            // An authorization failure is only logged; the stored status keeps its previous
            // values.
            case NotifyReservationAuthFailed:
                LOGGER.error("Error authorizing reservation");
                break;

            default:
                LOGGER.info(receivedNotificationType.toString());
                break;
        }
        LOGGER.debug("handleNotificationPLR --end");
    }

    /**
     * Throws NullPointerException on a null notification or type. Because it is not synchronized,
     * calls made outside onNotify are not serialized with notification handling.
     */
    public void handleNotification(GlobalNotification notification) {
        LOGGER.info("In handle notification");
        Objects.requireNonNull(notification, "Expecting a non-null Notification.");
        Objects.requireNonNull(notification.getNotificationType(), "Expecting a non-null Notification type.");

        SmartAgentConnection connection = smartAgentConnectionRepository.getConnection();
        // True when there is no connection or its type is anything other than UNIVERSAL_PLR.
        if ((connection != null && connection.getConnectionType() != ConnectionType.UNIVERSAL_PLR)
                || connection == null) {
            // A full reset happens only for an ID certificate renewal failure whose reason is
            // ErrorCommResponse and whose message names this device's product instance as invalid;
            // every other notification takes the normal registration path.
            if (notification.getNotificationType().equals(SmartAgentNotification.NotificationType.NotifyIdCertRenewFail) && isDeviceRemovedFromCSSM(notification)) {
                //Delete the connection and licenses and reset the status
                LOGGER.info("Resetting connection, status and licenses");
                // Connection and licenses are removed before the status is reset, so the status is
                // the last record updated in the reset.
                smartAgentConnectionRepository.deleteConnectionObject(connection);
                licenseRepository.deleteAllLicensesFromDB(new RepositoryParam());

                SmartAgentStatus status = smartAgentStatusRepository.getStatus();

                // When no status is stored, only the connection and licenses are removed.
                if (status != null) {
                    status.setRegistrationStatus(RegistrationStatus.UNREGISTERED);
                    status.setAuthorizationStatus(AuthorizationStatus.UNREGISTERED);
                    status.setRegistrationTimeStamp(null);
                    status.setAuthorizationTimeStamp(null);
                    status.setEvaluationRemainingDays(0);
                    status.setExportControl(false); // reset the export controlled to false
                    status.setVirtualAccount(null); //reset the Virtual account info
                    smartAgentStatusRepository.update(SmartAgentStatus.class, status, new RepositoryParam());
                }
            } else {
                // Registration sync runs before the cipher reset, so on deregistration the reset
                // to non-export-controlled ciphers is applied last.
                updateDeviceRegistration(notification);
                resetSSLCipherSettings(notification);
            }
        } else if (connection != null && connection.getConnectionType() == ConnectionType.UNIVERSAL_PLR) {
            handleNotificationsPLR(notification);
        }

        LOGGER.info("Completed handling notification from Smart Licensing server");
    }

    /**
     * Status, connection and licenses are synced only when the job step did not report failure and
     * handleStatus accepted the agent state. handleConnection runs before handleLicenses, so a
     * BASE license it creates is already stored when compliance is checked.
     */
    private void updateDeviceRegistration(GlobalNotification notification) {
        /* Update JobHistory table
         */
        boolean hasRegistrationSucceeded = updateRegistrationJobHistoryAndAutoEnrollForTelemetry(notification);

        if (hasRegistrationSucceeded && handleStatus()) {
            handleConnection();
            handleLicenses();
        }
    }


    /**
     * Returns true when no registration job is in progress, for example on a renewal that the
     * agent starts by itself. Returns false for an export-controlled notification, and returns
     * false when the job was marked FAILED or still reads IN_PROGRESS. For example,
     * NotifyRegisterSuccess lowercases to a string containing "registersuccess", so the job is
     * saved as SUCCESS and the method returns true.
     */
    private boolean updateRegistrationJobHistoryAndAutoEnrollForTelemetry(GlobalNotification notification) {

        List<LicenseRegistrationJobHistory> registrationJobHistory =
                registrationJobHistoryRepository.findJobHistoryByStatus(LicenseRegistrationJobHistory.class, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS, new RepositoryParam<>());

        if (!registrationJobHistory.isEmpty()) {
            // The end time is set on the in-memory job before the outcome is known. The
            // export-controlled branch returns before the repository update, so neither the end
            // time nor any status change is saved on that path.
            registrationJobHistory.get(0).setEndDateTime(this.dateTimeFormatter.format(System.currentTimeMillis()));

            //Set Job Status and Status Message in Job History
            SmartAgentNotification.NotificationType receivedNotificationType = notification.getNotificationType();

            // "fail" is checked first, so a type such as NotifyIdCertRenewFail marks the job
            // FAILED even if its name also matched a later test.
            if (receivedNotificationType.toString().toLowerCase().contains("fail")) {
                registrationJobHistory.get(0).setStatus(JobHistoryEntity.JobHistoryStatus.FAILED);

            } else if (receivedNotificationType.toString().toLowerCase().contains("registersuccess")) {
                registrationJobHistory.get(0).setStatus(JobHistoryEntity.JobHistoryStatus.SUCCESS);
                // The discovery result is only logged and does not change the returned value.
                if (cloudManagementManagerUtils.discoverDeviceForSSE()) {
                    LOGGER.info("Successfully discovered device for SSE");
                } else {
                    LOGGER.error("Device discovery was not successful");
                }

            } else if (receivedNotificationType.toString().toLowerCase().contains("exportcontrolled")) {
                LOGGER.info("Received Export controlled message. Returning false.");
                return false;
            }
            else {
                // For any other type the job is saved with its end time while still IN_PROGRESS,
                // so the comparison below returns false.
                LOGGER.info("Received a different message : " + receivedNotificationType.toString());
            }
            //get the registration status message and set in the registrationJobHistory
            registrationJobHistory.get(0).setStatusMessage(getStatusMessage(this.smartAgentManager.getRegistrationStatus()));

            registrationJobHistoryRepository.update(LicenseRegistrationJobHistory.class, registrationJobHistory.get(0), new RepositoryParam());

            return JobHistoryEntity.JobHistoryStatus.SUCCESS.equals(registrationJobHistory.get(0).getStatus());
        }
        return true;
    }

    /**
     * Reconciles the stored connection with the agent's current registration status. When no
     * connection exists and the agent is registered, it creates a REGISTER connection and a
     * compliant BASE license with count 1. When a connection exists and the agent is unregistered,
     * it deletes the connection and all licenses. An EVALUATION connection is promoted to REGISTER
     * when the agent is registered. All other combinations leave records unchanged.
     */
    private void handleConnection() {
        SmartAgentConnection connection = smartAgentConnectionRepository.getConnection();
        RegistrationStatus registrationStatus = smartAgentManager.getCurrentRegistrationStatus();
        if (connection == null) {
            if (RegistrationStatus.REGISTERED.equals(registrationStatus)) {
                LOGGER.info("Connection is null so creating it. This flow is invoked when user does a registration in ezsetup.");
                connection = new SmartAgentConnection();
                connection.setConnectionType(ConnectionType.REGISTER);
                smartAgentConnectionRepository.createConnectionObject(connection);

                License license = new License();
                license.setType(LicenseType.BASE);
                license.setCount(1);
                license.setCompliant(true);
                licenseRepository.create(License.class, license, new RepositoryParam());
            }
        } else {
            if (RegistrationStatus.UNREGISTERED.equals(registrationStatus)) {
                LOGGER.info("Delete connection object and licenses.");
                smartAgentConnectionRepository.deleteConnectionObject(connection);
                licenseRepository.deleteAllLicensesFromDB(new RepositoryParam());
                // Resets the URL filtering registration info, because the device registration it
                // depended on is gone.
                urlFilteringManager.resetTalosRegistrationInfo();
            } else if (RegistrationStatus.REGISTERED.equals(registrationStatus) &&
                    ConnectionType.EVALUATION.equals(connection.getConnectionType())) {
                LOGGER.info("Moving from Evaluation to Registered Mode.");
                connection.setConnectionType(ConnectionType.REGISTER);
                this.smartAgentConnectionRepository.updateConnectionObject(connection);
                List<License> licenses = this.licenseRepository.getAllLicenses();
                // Each stored license re-requests its entitlement, so licenses chosen during
                // evaluation are claimed under the new registration.
                for (License license : licenses) {
                    LOGGER.info("Licenses requesting for entitlement " + license.getType());
                    this.licenseRepository.requestEntitlement(new RepositoryParam<>(), license);
                }
                urlFilteringManager.resetTalosRegistrationInfo();
            }
        }
    }

    /**
     * Updates license compliance from the agent's entitlements. Each entitlement tag is mapped to
     * a LicenseType and the stored license of that type is loaded. For example, a stored license
     * marked compliant whose entitlement is reported as not in compliance is set to false and
     * saved.
     */
    private void handleLicenses() {
        for (Entitlement entitlement : this.smartAgentManager.getEntitlements()) {
            if (interestedEnforceModes.contains(entitlement.getEnforceMode())) {
                LicenseType licenseType = this.smartAgentManager.getLicenseTypeFor(entitlement.getEntitlementTag());
                License license = licenseRepository.getLicenseByType(licenseType);
                RepositoryParam repositoryParam = new RepositoryParam();
                // Licenses with no stored record are skipped instead of being created here.
                if (license == null) {
                    LOGGER.debug("License could have been deleted by a subsequent delete request", licenseType);
                    continue;
                } else {
                    //Now make sure that the compliance state is updated.
                    if (license.getCompliant() != this.smartAgentManager.isInCompliance(entitlement)) {
                        license.setCompliant(this.smartAgentManager.isInCompliance(entitlement));
                        this.licenseRepository.updateLicense(license, repositoryParam);
                    }
                }
            }
        }
    }

    /**
     * Builds the expected text from the agent's product instance ID, for example "ProductInstance
     * 'ABC' is not valid" for ID ABC. Returns true only when the fail code is ErrorCommResponse
     * and the fail message contains that text.
     */
    private boolean isDeviceRemovedFromCSSM(GlobalNotification notification) {
        String pid = this.smartAgentManager.getAgent().getTechSupportInfo().getTestInfo().getProductInstanceID();
        String invalidPidMessage = String.format(INVALID_PID_FORMAT, pid);
        LOGGER.info("Checking whether the device has been removed from CSSM.");
        return (notification.getFailReasonCode()==SmartAgentStatusCode.ErrorCommResponse) && (notification.getFailMessage().contains(invalidPidMessage));
    }

    /**
     * Copies the agent's current status into the stored SmartAgentStatus and reports whether the
     * caller should go on to sync the connection and licenses. It returns false without writing
     * when no status is stored and the agent is unregistered, or when the agent reports an
     * unregistered authorization while the stored status is EVAL. In every other case it
     * overwrites all fields, saves them and returns true.
     */
    synchronized private boolean handleStatus() {
        /* First we handle status---
         * Ensure that Status is up2date.
         * */
        SmartAgentStatus status = smartAgentStatusRepository.getStatus();

        if (status == null) {
            if (RegistrationStatus.UNREGISTERED.equals(smartAgentManager.getCurrentRegistrationStatus())) {
                return false;
            }
            LOGGER.info("Smart Agent Status is null. Creating a new object.");
            // A new object has no uuid, which later selects create instead of update.
            status = new SmartAgentStatus();
        } else if (AuthorizationStatus.UNREGISTERED.equals(smartAgentManager.getCurrentAuthorizationStatus())
                && AuthorizationStatus.EVAL.equals(status.getAuthorizationStatus())) {
            return false;
        }

        // A null stored value counts as false, so the first sync with an export-controlled agent
        // triggers the cipher change.
        boolean previousExportControl = status.isExportControl() != null ? status.isExportControl() : false;
        boolean currentExportControl = smartAgentManager.isExportControlled();

        if (previousExportControl != currentExportControl) {
            LOGGER.info("Previous export control is different form current export control. ");
            LOGGER.info("Setting the export control to " + currentExportControl);
            // Ciphers are reconfigured only on a change, and before the new export control value
            // is saved.
            updateSSLCipherSettings(currentExportControl);
        }

        status.setAuthorizationStatus(smartAgentManager.getCurrentAuthorizationStatus());
        status.setAuthorizationTimeStamp(smartAgentManager.getAuthorizedTimestamp());
        status.setRegistrationStatus(smartAgentManager.getCurrentRegistrationStatus());
        status.setRegistrationTimeStamp(smartAgentManager.getRegisteredTimestamp());
        status.setVirtualAccount(smartAgentManager.getVirtualAccountName());
        status.setExportControl(currentExportControl);
        status.setSyncTimeStamp(System.currentTimeMillis());
        // Evaluation days are always reset to 0 here, whatever the agent state.
        status.setEvaluationRemainingDays(0);

        if (status.getUuid() == null) {
            smartAgentStatusRepository.create(SmartAgentStatus.class, status, new RepositoryParam());
            LOGGER.info("Creating smartAgent Status object.");
        } else {
            smartAgentStatusRepository.update(SmartAgentStatus.class, status, new RepositoryParam());
            LOGGER.info("Updating the smartAgent Status object.");
        }
        // The property file is rewritten after each successful save, so it matches the stored
        // status.
        smartAgentManager.updateSmartAgentPropertyFile();

        return true;
    }

    /**
     * gets the status message from the registration status JSON
     * @param jsonString registration status as JSON
     * @return the concatenated field values, or the input itself if it cannot be parsed
     */
    private String getStatusMessage (String jsonString) {
        String statusMessage = "";
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(jsonString);

            Iterator<Map.Entry<String, JsonNode>> iterator = jsonNode.fields();

            while (iterator.hasNext()) {
                JsonNode nextValue = iterator.next().getValue();
                if (nextValue.isArray()) {
                    for (JsonNode arrayNode: nextValue) {
                        statusMessage = statusMessage + arrayNode.asText();
                    }
                } else {
                    statusMessage = statusMessage + nextValue.asText();
                }
            }
            if (statusMessage.equals("")) {
                statusMessage = jsonNode.asText();
            }
        } catch (Exception e) {
            // Any parse error falls back to returning the raw input unchanged.
            statusMessage = jsonString;
        }
        return statusMessage;
    }

    /**
     * Lets a different SmartAgentManager be supplied without field injection.
     */
    protected void setSmartAgentManager(SmartAgentManager smartAgentManager) {
        this.smartAgentManager = smartAgentManager;
    }

    /*
    * The below method updates the SSL cipher configurations according to license state.
    * */
    private void updateSSLCipherSettings(boolean currentExportControlEnabled) {
        this.sslCipherUtils.configureDefaultDataSSLCipherSettings(currentExportControlEnabled);
        LOGGER.info("Completed updating SSL cipher settings due to license state change." +
                " currentExportControlEnabled status is " + currentExportControlEnabled);
    }

    /**
     * Only NotifyDeRegisterSuccess resets the data SSL ciphers to the non-export-controlled
     * defaults; other types are ignored.
     */
    private void resetSSLCipherSettings(GlobalNotification notification) {
        if (notification.getNotificationType().equals(SmartAgentNotification.NotificationType.NotifyDeRegisterSuccess)) {
            this.sslCipherUtils.configureDefaultDataSSLCipherSettings(false);
            LOGGER.info("Completed resetting SSL cipher settings due to license state change." +
                    " currentExportControlEnabled status is false");
        }
    }

}
