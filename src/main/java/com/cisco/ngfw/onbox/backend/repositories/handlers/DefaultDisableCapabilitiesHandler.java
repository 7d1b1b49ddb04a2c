/*
 * Always reports unavailable, so a feature whose url maps to this bean is left out and gets no
 * constraints.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import org.springframework.stereotype.Component;

/**
 * Placeholder for Default Always Disable Capability.
 *
 **/

@Component
public class DefaultDisableCapabilitiesHandler extends AbstractNoConstraintsFeatureCapabilitiesHandler {
    @Override
    protected boolean computeAvailability() {
        return false;
    }
}
