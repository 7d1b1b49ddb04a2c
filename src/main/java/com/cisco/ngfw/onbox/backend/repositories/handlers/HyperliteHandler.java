/*
 * Feature toggle handler whose answer comes from HyperliteUtils.isHyperlite when the system
 * information repository is present.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.util.HyperliteUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HyperliteHandler implements FeatureToggleHandler {

    @Autowired
    SystemInformationRepository systemInformationRepository;
    @Autowired
    HyperliteUtils hyperliteUtils;

    public HyperliteHandler() {
    }

    public boolean handle() {
        // When the system information repository was not injected, the feature counts as on and
        // HyperliteUtils is not consulted.
        if (systemInformationRepository != null) {
            return hyperliteUtils.isHyperlite();
        } else
            return true;
    }
}
