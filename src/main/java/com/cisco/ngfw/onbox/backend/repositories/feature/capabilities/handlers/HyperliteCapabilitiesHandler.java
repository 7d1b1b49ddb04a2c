/*
 * Makes the feature available only when HyperliteUtils reports that the device is a Hyperlite.
 */
package com.cisco.ngfw.onbox.backend.repositories.feature.capabilities.handlers;

import com.cisco.ngfw.onbox.backend.repositories.handlers.AbstractNoConstraintsFeatureCapabilitiesHandler;
import com.cisco.ngfw.onbox.backend.util.HyperliteUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HyperliteCapabilitiesHandler extends AbstractNoConstraintsFeatureCapabilitiesHandler {
    @Autowired
    private HyperliteUtils hyperliteUtils;

    @Override
    protected boolean computeAvailability() {
        // Delegates to HyperliteUtils on each call, so no result is stored in this handler.
        return hyperliteUtils.isHyperlite();
    }
}
