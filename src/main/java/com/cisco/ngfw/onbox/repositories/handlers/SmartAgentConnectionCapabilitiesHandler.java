/*
 * Spring component that reports attribute capabilities for smart agent connections, marking the
 * performanceTier attribute as applicable according to whether the platform is virtual.
 */
package com.cisco.ngfw.onbox.repositories.handlers;

import com.cisco.ngfw.onbox.backend.repositories.handlers.DefaultEnableCapabilitiesHandler;
import com.cisco.ngfw.onbox.models.AttributeCapability;
import com.cisco.ngfw.onbox.models.PlatformApplicabilityAttributeCapability;
import com.cisco.ngfw.onbox.utils.PlatformUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("smartAgentConnectionCapabilitiesHandler")
public class SmartAgentConnectionCapabilitiesHandler extends DefaultEnableCapabilitiesHandler {

    private static final String PERFORMANCE_TIER = "performanceTier";

    private final PlatformUtils platformUtils;

    @Autowired
    public SmartAgentConnectionCapabilitiesHandler(PlatformUtils platformUtils) {
        this.platformUtils = platformUtils;
    }

    /**
     * Returns an immutable one-entry map; the platform check runs on each call, and no attribute
     * other than performanceTier gets a capability from this method.
     */
    @Override
    protected Map<String, List<AttributeCapability>> computeAttributeCapabilities() {
        return Collections.singletonMap(PERFORMANCE_TIER,
                Collections.singletonList(
                        new PlatformApplicabilityAttributeCapability(this.platformUtils.isVirtualPlatform())));
    }

}
