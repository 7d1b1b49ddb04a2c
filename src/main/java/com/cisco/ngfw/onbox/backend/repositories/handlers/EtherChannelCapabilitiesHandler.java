/*
 * Decides EtherChannel feature availability from the JVM's hardware profile system property.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import org.springframework.stereotype.Component;

@Component
public class EtherChannelCapabilitiesHandler extends AbstractNoConstraintsFeatureCapabilitiesHandler {
    @Override
    protected boolean computeAvailability() {
        // EtherChannels are only enabled for SSP platforms
        String hwProfile = System.getProperty("application.hwprofile", "");
        // A missing property falls back to an empty string and yields false; the match is a
        // case-sensitive substring test.
        return hwProfile.contains("ssp-platform");
    }
}
