/*
 * Decides whether bridge-group (BVI) interfaces are offered on this device, and sets their
 * attribute and API limits. A hardware profile containing virtual-platform turns the feature off
 * before the repository is read. Otherwise the stored FTDSystemInformation model number is mapped
 * to a Platform. The feature is on for any recognised platform except KILBURN_PARK. It is off when
 * no information is stored, the model number is empty or no platform matches.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import com.cisco.ngfw.onbox.Platform;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.models.AttributeCapability;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.RangeAttributeCapability;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BridgeGroupInterfaceCapabilitiesHandler extends AbstractFeatureCapabilitiesHandler {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(BridgeGroupInterfaceCapabilitiesHandler.class);
    @Autowired
    private SystemInformationRepository systemInformationRepository;

    @Override
    protected boolean computeAvailability() {
        // A missing application.hwprofile is read as an empty profile.
        final String property = System.getProperty("application.hwprofile", "");
        if (property.contains("virtual-platform")) {
            LOGGER.info("BVI is not available on vFTDs");
            return false;
        }

        // The property check above runs first, so on a virtual profile the repository is never
        // read.
        Optional<FTDSystemInformation> info = this.systemInformationRepository.getObjectForClass(FTDSystemInformation.class);
        boolean isKilburn = false;

        if (info.isPresent() && !info.get().getModelNumber().isEmpty()) {
            // A null result means the model number matched no known platform, and the null check
            // below treats that as unavailable.
            Platform platform = Platform.findByModelNumber(info.get().getModelNumber());

            if (platform == null) {
                LOGGER.warn("Missing platform info from repository");
                return false;
            }

            // The flag is only set and read inside this block, so it only matters when a platform
            // was found.
            if (platform.equals(Platform.KILBURN_PARK)) {
                isKilburn = true;
            }

            if (isKilburn) {
                LOGGER.info("{} platform detected, BVI is NOT enabled", platform);
                return false;
            }

            LOGGER.info("{} platform detected, BVI is enabled", platform);
            return true;
        }
        // Reached when no system information is stored or its model number is empty.
        LOGGER.warn("Missing platform info from repository");
        return false;
    }

    @Override
    protected Map<String, List<AttributeCapability>> computeAttributeCapabilities() {
        // Limits bridgeGroupId to the range 1 to 250, given as a single range entry under that
        // key.
        return Collections.singletonMap("bridgeGroupId", Collections.singletonList(new RangeAttributeCapability(1L, 250L)));
    }

    @Override
    protected List<AttributeCapability> computeApiConstraints() {
        // A single range constraint of 0 to 1 is the whole API constraint list.
        return Collections.singletonList(new RangeAttributeCapability(0L, 1L));
    }
}
