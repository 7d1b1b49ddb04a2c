/*
 * Marks the feature unavailable when the application.hwprofile system property names a virtual
 * platform.
 */
package com.cisco.ngfw.onbox.backend.repositories.feature.capabilities.handlers;

import com.cisco.ngfw.onbox.backend.repositories.handlers.AbstractNoConstraintsFeatureCapabilitiesHandler;

import org.springframework.stereotype.Component;

@Component
public class ManagementDataGatewayCapabilitiesHandler extends AbstractNoConstraintsFeatureCapabilitiesHandler {
    @Override
    protected boolean computeAvailability() {
        // Not available on virtual platforms
        return !System.getProperty("application.hwprofile").contains("virtual-platform");
    }
}
