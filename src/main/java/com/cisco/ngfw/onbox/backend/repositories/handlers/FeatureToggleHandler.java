/*
 * Single-method contract that returns true when a feature is on, false otherwise.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import org.springframework.stereotype.Component;

@Component
public interface FeatureToggleHandler {
    boolean handle();
}
