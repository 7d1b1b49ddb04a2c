/*
 * Reports this feature as available unconditionally by overriding the availability computation of
 * a no-constraints capabilities handler.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ToggleInspectionEngineCapabilitiesHandler
        extends AbstractNoConstraintsFeatureCapabilitiesHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ToggleInspectionEngineCapabilitiesHandler.class);

    @Override
    protected boolean computeAvailability() {
        // Constant result; nothing is checked.
        return true;
    }
}
