package com.cisco.ngfw.onbox.backend.platform;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.EntitlementStateListener;
import com.cisco.ngfw.onbox.backend.services.EntitlementStateManager;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sync state of Smart Licenses to the perl based onbox for feature enablement.
 */
@Component
public class LicenseStateSync implements EntitlementStateListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private static final String ENABLE_LICENSE_FUNCTION_LICENSE_CAPS = "SF::LicenseCaps::enableCapabilitiesForNGFWOnbox";
    private static final String DISABLE_LICENSE_FUNCTION_LICENSE_CAPS = "SF::LicenseCaps::disableCapabilitiesForNGFWOnbox";
    private static final int TIMEOUT = 30 * 1000; // milliseconds

    private ProcessTaskHelper processTaskHelper;
    private ManagementEntityRepository managementEntityRepository;
    private EntitlementStateManager entitlementStateManager;

    /**
     * Create an instance of LicenseStateSync. LicenseStateSync only triggers when
     * {@link #onRequestSuccess(License)} or {@link #onReleaseSuccess(License)} is
     * called.
     *
     * @param processTaskHelper         The {@link ProcessTaskHelper} object to call perl method.
     * @param managementEntityRepository The {@link ManagementEntityRepository} for accessing data.
     * @param entitlementStateManager   The {@link EntitlementStateManager} to observe licensing changes.
     */
    @Autowired
    public LicenseStateSync(ProcessTaskHelper processTaskHelper,
            ManagementEntityRepository managementEntityRepository,
            EntitlementStateManager entitlementStateManager) {
        this.processTaskHelper = processTaskHelper;
        this.managementEntityRepository = managementEntityRepository;
        this.entitlementStateManager = entitlementStateManager;
        // Registers with the entitlement manager at index 0, so this listener is added before any
        // others at higher positions.
        entitlementStateManager.addListener(0, this);
    }

    @Override
    public void onRequestSuccess(License license) {
        // Enables the capability for the granted license type, carrying the current registration
        // flag along with it.
        updatePerlDeviceCap(ENABLE_LICENSE_FUNCTION_LICENSE_CAPS, license.getType());
    }

    @Override
    public void onReleaseSuccess(License license) {
        // Disables the capability for the released license type. The registration flag is still
        // sent, as it is for enable.
        updatePerlDeviceCap(DISABLE_LICENSE_FUNCTION_LICENSE_CAPS, license.getType());
    }

    /**
     * Executes a function call to sync license states in perl based onbox.
     *
     * @param functionName The name of the function to call.
     * @param licenseType  The {@link LicenseType} to update.
     */
    private void updatePerlDeviceCap(String functionName, LicenseType licenseType) {
        // Takes the first SmartAgentStatus, if any, and reduces it to 1 for REGISTERED and 0 for
        // every other state; with no status stored the value is 0.
        int registrationStatus = managementEntityRepository.getAllObjects(SmartAgentStatus.class, RepositoryParam.internal()).stream().findFirst().
                map(s -> s.getRegistrationStatus() == RegistrationStatus.REGISTERED ? 1 : 0).orElse(0);
        switch (licenseType) {
            case BASE:
            case THREAT:
            case MALWARE:
            case URLFILTERING:
                // URLFILTERING is passed to the perl side as "URLFilter", while BASE, THREAT and
                // MALWARE are passed under their enum names.
                String functionParameters = licenseType == LicenseType.URLFILTERING ? "URLFilter" : licenseType.name();
                LOGGER.info("Registration status to be updated : " + registrationStatus);
                // Builds a perl -e expression such as enable...('THREAT','1'). The += also changes
                // the local functionName, which only this branch reads.
                String[] perCmd = {"perl", "-MFlyLoader", "-e", functionName += "('" + functionParameters + "','" + registrationStatus + "')"};
                // Runs the perl call with a 30 second limit. A nonzero exit code is only logged,
                // so the listener never throws when the perl side fails.
                ProcessResponse response = processTaskHelper.executeWithTimeout(perCmd, TIMEOUT, true);
                if (response.getExitCode() != 0) {
                    LOGGER.error("Licenses update not successful.");
                } else {
                    LOGGER.info("License update successful.");
                }
                break;
            // Any other license type leaves the perl capabilities untouched.
            default:
                LOGGER.info("Need not call the perl api for the function: " + functionName + " with parameter: " + licenseType);
        }
    }
}
