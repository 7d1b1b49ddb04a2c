/*
 * Listens to smart agent lifecycle events and keeps the inherited last job status in step with
 * them. Pre-registration records started, success records succeeded and failure records failed.
 * The tracker adds itself to the manager when Spring builds it, so events are tracked from then
 * on.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudenrollment;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SmartLicenseRegistrationTracker extends JobStatusTracker implements SmartAgentLifecycleListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    @Autowired
    SmartLicenseRegistrationTracker(SmartAgentManager smartAgentManager) {
        // Adds itself during construction with 100 as the first argument, so no separate setup
        // call is needed.
        smartAgentManager.addListener(100, this);
    }

    @Override
    public void preRegister(SmartAgentDelegate smartAgentDelegate) {
        LOGGER.info("SmartLicense job start was recorded");
        recordJobStarted();
    }

    @Override
    public void onRegistrationSuccess(SmartAgentDelegate smartAgentDelegate) {
        LOGGER.info("SmartLicense job completion was recorded");
        recordJobCompletedSuccessfully();
    }

    @Override
    public void onRegistrationFail(SmartAgentDelegate smartAgentDelegate, String message) {
        LOGGER.info("SmartLicense job failure was recorded");
        // The failure message argument is not kept; only the failed status is recorded.
        recordJobFailed();
     }
}
