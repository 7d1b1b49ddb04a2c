/*
 * Makes NTP available unless the application.hwprofile system property contains mio-platform.
 */
package com.cisco.ngfw.onbox.backend.repositories.feature.capabilities.handlers;

import com.cisco.ngfw.onbox.backend.repositories.handlers.AbstractNoConstraintsFeatureCapabilitiesHandler;

import org.springframework.stereotype.Component;

@Component("nTPCapabilitiesHandler")
public class NTPCapabilitiesHandler extends AbstractNoConstraintsFeatureCapabilitiesHandler {
    @Override
    protected boolean computeAvailability() {
        // An unset application.hwprofile makes getProperty return null, and contains then throws
        // NullPointerException.
        return !System.getProperty("application.hwprofile").contains("mio-platform");
    }
}
