/*
 * Reports whether virtual routers are available on this device and, if so, the allowed VRF count
 * range. Availability depends only on the hardware profile system property. The constraints check
 * isAvailable before reading the limit from VirtualRouterUtils.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import com.cisco.ngfw.onbox.backend.util.VirtualRouterUtils;
import com.cisco.ngfw.onbox.models.AttributeCapability;
import com.cisco.ngfw.onbox.models.RangeAttributeCapability;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handler to compute the availability of VRF.
 * Virtual router is not supported when the hardware profile property
 * contains westminster-desktop-platform.
 */
@Component
public class VirtualRouterCapabilitiesHandler extends AbstractNoConstraintsFeatureCapabilitiesHandler {
    private static Logger logger = LoggerFactory.getLogger(VirtualRouterCapabilitiesHandler.class);
    @Autowired
    private VirtualRouterUtils virtualRouterUtils;

    @Override
    protected boolean computeAvailability() {
        // An unset application.hwprofile property is read as an empty profile.
        return !System.getProperty("application.hwprofile", "").contains("westminster-desktop-platform");
    }

    @Override
    protected List<AttributeCapability> computeApiConstraints() {
        // Stays an empty list when the feature is unavailable or no limit is set.
        List<AttributeCapability> attributeCapabilities = Collections.emptyList();
        if (isAvailable()) {
            logger.info("Virtual router is available for this device");
            String maxVRF = virtualRouterUtils.getMaximumVrfLimit();
            // Blank covers null, empty and whitespace-only limits.
            if (StringUtils.isBlank(maxVRF)) {
                logger.info("Virtual router has no api constraints");
            } else {
                logger.info("Maximum vrf for this platform is {}", maxVRF);
                // A limit of "8" gives a single range from 0 to 8; a non-numeric value makes
                // Integer.valueOf throw NumberFormatException.
                attributeCapabilities = Collections.singletonList(new RangeAttributeCapability(0L, Integer.valueOf(maxVRF)));
            }
        } else {
            logger.info("Virtual router is not available for this device");
        }

        return attributeCapabilities;
    }
}
