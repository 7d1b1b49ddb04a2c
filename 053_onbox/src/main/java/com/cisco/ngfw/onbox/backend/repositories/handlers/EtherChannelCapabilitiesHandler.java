package com.cisco.ngfw.onbox.backend.repositories.handlers;

import com.cisco.ngfw.onbox.backend.util.HyperliteUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EtherChannelCapabilitiesHandler extends AbstractNoConstraintsFeatureCapabilitiesHandler {
    @Autowired
    private HyperliteUtils hyperliteUtils;

    /**
     * Available on Hyperlite or on an SSP hardware profile; if the property
     * "application.hwprofile" is unset, it is read as an empty profile.
     */
    @Override
    protected boolean computeAvailability() {
        return (null != hyperliteUtils && hyperliteUtils.isHyperlite())
                || System.getProperty("application.hwprofile", "").contains("ssp-platform");
    }
}
