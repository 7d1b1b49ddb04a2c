/*
 * Keeps a properties file at a configured path in step with the stored smart agent status. Each
 * lifecycle callback rewrites the whole file from the first SmartAgentStatus in the repository,
 * mapping its registration and authorization states to coarse labels paired with their timestamps.
 * The callbacks ignore their arguments and keep no state, so the file depends only on the status
 * stored when the event fires. The constructor registers this object with the smart agent and eval
 * license managers. Write errors are logged and not passed on to the caller.
 */
package com.cisco.ngfw.onbox.backend.platform;

import com.cisco.ngfw.onbox.backend.adapters.PLRSmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentSyncNotification;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.EvalLicenseManager;
import com.cisco.ngfw.onbox.backend.services.EvalLicenseManagerLifecycleListener;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Utility to sync the smart agent status to a conf property file.
 * The file is updated based on lifecycle events from {@link SmartAgentManager} and {@link EvalLicenseManager}.
 */
@Component
public class SmartAgentConfFileSync implements SmartAgentLifecycleListener, EvalLicenseManagerLifecycleListener, PLRSmartAgentLifecycleListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    // Keys in the property file
    private static final String VIRTUAL_ACCT = "virtual_acct";
    /**
     * The values under the registration and authorization keys are written as a label, a comma and
     * the matching timestamp.
     */
    private static final String REGISTRATION = "registration";
    private static final String AUTHORIZATION = "authorization";

    private final ManagementEntityRepository managementEntityRepository;

    /**
     * Path of the target file; FileOutputStream opens it without append, so every update replaces
     * the earlier contents entirely.
     */
    @Value("${smartAgent.conf.location}")
    private String smartAgentConfFileLocation;

    /**
     * Create a SmartAgentConfFileSync listening to {@link SmartAgentManager} and {@link EvalLicenseManager} lifecycle events.
     *
     * @param managementEntityRepository The {@link ManagementEntityRepository} for accessing data.
     * @param agentManager               The {@link SmartAgentManager} to listen from.
     * @param evalManager                The {@link EvalLicenseManager} to listen from.
     */
    @Autowired
    public SmartAgentConfFileSync(ManagementEntityRepository managementEntityRepository, SmartAgentManager agentManager, EvalLicenseManager evalManager) {
        this.managementEntityRepository = managementEntityRepository;

        // The first argument is passed as given to each manager's addListener; how it orders
        // listeners is decided by the managers.
        agentManager.addListener(2, this);
        evalManager.addListener(100, this);
    }

    @Override
    public void onRegistrationSuccess(SmartAgentDelegate delegate) {
        updateSmartAgentPropertyFile();
    }

    @Override
    public void onStartEvalMode(ServiceParam serviceParam) {
        updateSmartAgentPropertyFile();
    }

    @Override
    public void onEvalExpire(ServiceParam serviceParam) {
        updateSmartAgentPropertyFile();
    }

    @Override
    public void onStopEvalMode(ServiceParam serviceParam) {
        updateSmartAgentPropertyFile();
    }

    @Override
    public void onSyncSuccess(SmartAgentDelegate delegate, SmartAgentSyncNotification successNotification) {
        updateSmartAgentPropertyFile();
    }

    @Override
    public void onReservationRequestSuccess(SmartAgentDelegate delegate) {
        updateSmartAgentPropertyFile();
    }

    @Override
    public void onDeregistrationSuccess(SmartAgentDelegate delegate) {
        updateSmartAgentPropertyFile();
    }

    @Override
    public void onDeregistrationFail(SmartAgentDelegate delegate, String failureReason) {
        // A failed deregistration rewrites the file just as a successful one does, so the file
        // shows whatever status the repository holds after the attempt.
        onDeregistrationSuccess(delegate);
    }

    @Override
    public void onDisable(SmartAgentConnection connection, boolean forceCleaned) {
        updateSmartAgentPropertyFile();
    }

    @Override
    public void onReservationInstallSuccess(SmartAgentDelegate delegate) {
        updateSmartAgentPropertyFile();
    }

    @Override
    public void onEnable(SmartAgentConnection smartAgentConnection, SmartAgentDelegate delegate) {
        updateSmartAgentPropertyFile();
    }

    @Override
    public void onReservationReleaseSuccess(SmartAgentDelegate delegate) {
        updateSmartAgentPropertyFile();
    }

    /**
     * Update the smart agent property file with the latest status from {@link SmartAgentStatus}
     */
    private void updateSmartAgentPropertyFile() {
        // Opening the stream truncates the file before the status is read; only IOException is
        // caught below.
        try (OutputStream outputStream = new FileOutputStream(smartAgentConfFileLocation)) {
            Properties properties = new Properties();
            // Only the first status object is used; when there is none, all three keys are written
            // as empty strings.
            SmartAgentStatus status = managementEntityRepository.getAllObjects(SmartAgentStatus.class, RepositoryParam.internal()).stream().findFirst().orElse(null);
            if (null != status) {
                String registrationStatus = "";
                String authorizationStatus = "";

                // Several states share one label, for example UNIVERSAL_PLR and RENEW_CERT_FAILED
                // both write REGISTERED; a state not listed leaves the label empty, so the value
                // is just a comma and the timestamp.
                switch (status.getRegistrationStatus()) {
                    case REGISTERED:
                    case UNIVERSAL_PLR:
                    case RENEW_CERT_FAILED:
                        registrationStatus = "REGISTERED";
                        break;
                    case EVAL:
                        registrationStatus = "EVALUATION";
                        break;
                    case UNREGISTERED:
                    case PLR_ACTIVATION_IN_PROGRESS:
                    case PLR_DEACTIVATION_IN_PROGRESS:
                        registrationStatus = "UNREGISTERED";
                        break;
                    default:
                        break;
                }

                // AUTH_EXPIRED, RENEW_AUTH_FAILED and OUT_OF_COMPLIANCE still write AUTHORIZED;
                // unlisted states leave the label empty.
                switch (status.getAuthorizationStatus()) {
                    case AUTHORIZED:
                    case AUTH_EXPIRED:
                    case RENEW_AUTH_FAILED:
                    case OUT_OF_COMPLIANCE:
                        authorizationStatus = "AUTHORIZED";
                        break;
                    case EVAL:
                        authorizationStatus = "EVALUATION";
                        break;
                    case UNREGISTERED:
                    case NOT_AUTHORIZED:
                        authorizationStatus = "NOTAUTHORIZED";
                        break;
                    default:
                        break;
                }
                LOGGER.info(" RegistrationStatus : " + registrationStatus + " AuthorizationStatus : " + authorizationStatus);
                // A null virtual account becomes an empty string, because Properties.setProperty
                // throws on a null value.
                properties.setProperty(VIRTUAL_ACCT, Optional.ofNullable(status.getVirtualAccount()).orElse(""));
                // The timestamp is joined by string concatenation, so a null timestamp gives a
                // value such as "REGISTERED,null".
                properties.setProperty(REGISTRATION, registrationStatus + "," + status.getRegistrationTimeStamp());
                properties.setProperty(AUTHORIZATION, authorizationStatus + "," + status.getAuthorizationTimeStamp());
            } else {
                LOGGER.info("Status object is not present");
                properties.setProperty(VIRTUAL_ACCT, "");
                properties.setProperty(REGISTRATION, "");
                properties.setProperty(AUTHORIZATION, "");
            }
            // Properties.store escapes keys and values and writes a date line; the null argument
            // only leaves out the header comment.
            properties.store(outputStream, null);
            LOGGER.info("updated the smart Agent File with the status");
        } catch (IOException ioEx) {
            // The error is logged and not rethrown, so the lifecycle event that triggered the
            // write carries on even when the file cannot be written.
            LOGGER.error("Error writing to Smart Agent File:" + ioEx.getMessage());
        }
    }
}
