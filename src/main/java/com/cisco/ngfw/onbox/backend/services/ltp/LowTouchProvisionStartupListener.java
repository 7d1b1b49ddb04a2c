/*
 * Startup hook that sets the cloud LED from the current enrollment state. Only when the
 * easy-setup-done file is absent does it start the background auto-enrollment flow; otherwise
 * enrollment is left alone.
 */
package com.cisco.ngfw.onbox.backend.services.ltp;

import com.cisco.ngfw.onbox.NgfwApplicationStartupListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * LTP Startup Listener, which is responsible to starting the Auto Enrollment process to CDO
 */
public class LowTouchProvisionStartupListener implements NgfwApplicationStartupListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    @Autowired
    LowTouchProvisionService lowTouchProvisionService;

    @Override
    public void onSystemStartup(ContextRefreshedEvent contextRefreshedEvent) {
        LOGGER.info("FDM AutoEnrollment to CDO Startup Listener Invoked");
        // The LED is set first, before any enrollment thread starts, so it reflects the state
        // found at startup.
        lowTouchProvisionService.setCloudLEDStatusOnStartup();
        if (!lowTouchProvisionService.isEasySetupDone()) {
            LOGGER.info("LTP: Fresh install device, starting LTP flow");
            lowTouchProvisionService.ltpCloudEnrollDuringTomcat();
        } else {
            LOGGER.info("LTP: Skipping Onboarding LTP flow since it is not a fresh install device");
        }
    }
}
