/*
 * Feature toggle handler that always reports its feature as disabled.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import org.springframework.stereotype.Component;

@Component
public class DisableHandler implements FeatureToggleHandler {

    public boolean handle() {
        return false;
    }
}
