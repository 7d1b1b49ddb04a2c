/*
 * Always reports available with empty constraints and attribute capabilities, so a feature mapped
 * to this bean is always included.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import org.springframework.stereotype.Component;

/**
 * Placeholder for Default Always Enable Capability.
 *
 **/

@Component
public class DefaultEnableCapabilitiesHandler extends AbstractNoConstraintsFeatureCapabilitiesHandler {
    @Override
    protected boolean computeAvailability() {
        return true;
    }
}
