/*
 * Reports the performance tier feature as available only when PlatformUtils says the device is a
 * virtual platform.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import com.cisco.ngfw.onbox.utils.PlatformUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("performanceTierCapabilitiesHandler")
public class PerformanceTierCapabilitiesHandler extends AbstractNoConstraintsFeatureCapabilitiesHandler{
    private final PlatformUtils platformUtils;

    @Autowired
    public PerformanceTierCapabilitiesHandler(PlatformUtils platformUtils) {
        this.platformUtils = platformUtils;
    }

    /**
     * The platform check is repeated on every call, and this class does not cache the result.
     */
    @Override
    protected boolean computeAvailability() {
        return platformUtils.isVirtualPlatform();
    }
}
