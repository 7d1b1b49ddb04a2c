/*
 * Feature toggle handler that always reports its feature as enabled.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import org.springframework.stereotype.Component;

@Component
public class EnableHandler implements FeatureToggleHandler {

    public boolean handle() {
        return true;
    }
}
