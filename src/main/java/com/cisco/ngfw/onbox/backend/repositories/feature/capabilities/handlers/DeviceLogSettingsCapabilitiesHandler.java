/*
 * Decides whether device log settings are offered by looking up the model number in the stored
 * FTDSystemInformation and mapping it to a Platform. Only the KILBURN_PARK, WESTMINSTER and
 * WESTMINSTER_DESKTOP platforms make it available; a missing record, empty model number or unknown
 * model makes it unavailable. Separately, it reports one platform applicability capability, set to
 * true, for the platform log level attribute.
 */
package com.cisco.ngfw.onbox.backend.repositories.feature.capabilities.handlers;

import com.cisco.ngfw.onbox.Platform;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.handlers.AbstractNoConstraintsFeatureCapabilitiesHandler;
import com.cisco.ngfw.onbox.models.AttributeCapability;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.PlatformApplicabilityAttributeCapability;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeviceLogSettingsCapabilitiesHandler extends AbstractNoConstraintsFeatureCapabilitiesHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceLogSettingsCapabilitiesHandler.class);

    private static final String ATTR_CAPABILITY_NAME = "syslogServerLogFilter.dataLogging.platformLogLevel";

    @Autowired
    private SystemInformationRepository systemInformationRepository;

    @Override
    protected boolean computeAvailability() {
        boolean available;
        Optional<FTDSystemInformation> ftdSystemInfo = systemInformationRepository.getObjectForClass(FTDSystemInformation.class);
        // StringUtils.isEmpty treats null and "" alike, so either counts as missing; the get()
        // calls below are reached only when the record is present.
        if (!ftdSystemInfo.isPresent() || StringUtils.isEmpty(ftdSystemInfo.get().getModelNumber())) {
            LOGGER.warn("Missing platform info from repository");
            available = false;
        } else {
            Platform platform = Platform.findByModelNumber(ftdSystemInfo.get().getModelNumber());
            // A null from findByModelNumber means the model number matched no known platform; the
            // same warning is logged as for a missing record.
            if (platform == null) {
                LOGGER.warn("Missing platform info from repository");
                available = false;
            } else {
                switch (platform) {
                    case KILBURN_PARK:
                    case WESTMINSTER:
                    case WESTMINSTER_DESKTOP:
                        LOGGER.info("{} platform detected, deviceLogSettings is enabled", platform);
                        available = true;
                        break;
                    // Any other platform is logged at info level and left unavailable.
                    default:
                        LOGGER.info("{} platform detected, deviceLogSettings is disabled", platform);
                        available = false;
                }
            }
        }
        return available;
    }

    @Override
    protected Map<String, List<AttributeCapability>> computeAttributeCapabilities() {
        return Collections.singletonMap(ATTR_CAPABILITY_NAME, Collections.singletonList(new PlatformApplicabilityAttributeCapability(true)));
    }
}
