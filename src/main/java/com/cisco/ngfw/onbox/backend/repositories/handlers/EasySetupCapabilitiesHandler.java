package com.cisco.ngfw.onbox.backend.repositories.handlers;

import org.springframework.stereotype.Component;

@Component
public class EasySetupCapabilitiesHandler extends AbstractNoConstraintsFeatureCapabilitiesHandler {

    @Override
    protected boolean computeAvailability() {
        // Returns false if the application.hwprofile system property is unset.
        return System.getProperty("application.hwprofile", "").contains("mio-platform");
    }
}
