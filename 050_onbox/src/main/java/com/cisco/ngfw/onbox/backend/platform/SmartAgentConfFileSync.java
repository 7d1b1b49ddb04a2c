/*
 * Rewrites a properties file at the configured smart agent conf location whenever a smart agent or
 * evaluation license lifecycle event arrives, so that the file mirrors the stored
 * SmartAgentStatus. The constructor registers this instance with the SmartAgentManager and the
 * EvalLicenseManager, so events start flowing as soon as the bean is built. Every callback leads
 * into updateSmartAgentPropertyFile. That method reads the first stored status, collapses the
 * detailed registration and authorization states into a few coarse labels, and writes exactly
 * three keys. Each event replaces the whole file, so the last event handled decides its contents.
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
 * Responsible for writing smart agent status to a properties file
 *
 */
@Component
public class SmartAgentConfFileSync implements SmartAgentLifecycleListener,
        EvalLicenseManagerLifecycleListener, PLRSmartAgentLifecycleListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Keys written to the file, always all three, whether or not a status exists.
     */
    private static final String VIRTUAL_ACCT = "virtual_acct";
    private static final String REGISTRATION = "registration";
    private static final String AUTHORIZATION = "authorization";


    private final ManagementEntityRepository managementEntityRepository;

    @Value("${smartAgent.conf.location}")
    private String smartAgentConfFileLocation;

    @Autowired
    public SmartAgentConfFileSync(ManagementEntityRepository managementEntityRepository,
                                  SmartAgentManager agentManager, EvalLicenseManager evalManager) {
        this.managementEntityRepository = managementEntityRepository;
        // Registration happens here rather than through annotations, so the listener only becomes
        // active once its dependencies are injected.
        agentManager.addListener(2, this);
        evalManager.addListener(100,this);
    }

    @Override
    public void onRegistrationSuccess(SmartAgentConnection connection, SmartAgentDelegate delegate) {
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
    public void onSyncSuccess(SmartAgentConnection connection, SmartAgentDelegate delegate, SmartAgentSyncNotification successNotification) {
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
        // A failed deregistration is handled exactly like a successful one, so the file is
        // rewritten whatever the outcome.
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

    private void updateSmartAgentPropertyFile() {
        // Opening a FileOutputStream truncates any existing file before the status is even read.
        // An IOException from opening or storing is logged and swallowed, never passed back to the
        // event source.
        try (OutputStream outputStream =
                new FileOutputStream(smartAgentConfFileLocation)) {
            Properties properties = new Properties();
            // Only the first SmartAgentStatus returned is used, and an empty result takes the else
            // branch, which writes blank values.
            SmartAgentStatus status = managementEntityRepository
                    .getAllObjects(SmartAgentStatus.class, RepositoryParam.internal()).stream()
                    .findFirst().orElse(null);
            if (null != status) {
                // Unmatched enum values fall to the default branches and keep the empty label,
                // giving a value such as ",<timestamp>".
                String registrationStatus = "";
                String authorizationStatus = "";
                switch (status.getRegistrationStatus()) {
                // All three states are reported as REGISTERED, so a failed certificate renewal
                // still reads as registered in the file.
                case REGISTERED:
                case UNIVERSAL_PLR:
                case RENEW_CERT_FAILED:
                    registrationStatus = "REGISTERED";
                    break;
                case EVAL:
                    registrationStatus = "EVALUATION";
                    break;
                case UNREGISTERED:
                // PLR transitions still in progress are reported as UNREGISTERED until they
                // complete.
                case PLR_ACTIVATION_IN_PROGRESS:
                case PLR_DEACTIVATION_IN_PROGRESS:
                    registrationStatus = "UNREGISTERED";
                    break;
                default:
                    break;
                }
                switch (status.getAuthorizationStatus()) {
                // Expired, failed-renewal and out-of-compliance authorizations are all written as
                // AUTHORIZED.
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
                LOGGER.info(" RegistrationStatus : " + registrationStatus +
                     " AuthorizationStatus : " + authorizationStatus);
                // Properties rejects null values, so a missing virtual account is stored as an
                // empty string.
                properties.setProperty(VIRTUAL_ACCT, Optional.ofNullable(status.getVirtualAccount()).orElse(""));
                // The label and timestamp are joined with a comma; REGISTERED with timestamp
                // 1700000000 gives "REGISTERED,1700000000", and a null timestamp appears as the
                // text null.
                properties.setProperty(REGISTRATION, registrationStatus + "," + status.getRegistrationTimeStamp());
                properties.setProperty(AUTHORIZATION, authorizationStatus + "," + status.getAuthorizationTimeStamp());
            } else {
                LOGGER.info("Status object is not present");
                // Writing empty values keeps all three keys present, so readers of the file still
                // find them.
                properties.setProperty(VIRTUAL_ACCT, "");
                properties.setProperty(REGISTRATION, "");
                properties.setProperty(AUTHORIZATION,"");
            }
            // With a null comment, Properties.store writes only its date comment line and then the
            // entries.
            properties.store(outputStream, null);
            LOGGER.info("updated the smart Agent File with the status");
        } catch (IOException ioEx) {
            LOGGER.error("Error writing to Smart Agent File:" + ioEx.getMessage());
        }
    }

}
