/*
 * Reports the maximum number of VRFs for the running platform and recognises the Global router by
 * its fixed uuid. The limit is resolved lazily: the first call to getMaximumVrfLimit loads
 * vrf-limit.properties from the classpath, builds a key from the platform's model number and model
 * id read through SystemInformationRepository, and caches the matching value. Because the cache is
 * the null check itself, a platform with no matching key repeats the load and lookup on each call.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.IOException;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Component;

/**
 * Utilities to handle vrf limits.
 *
 */
@Component
public class VirtualRouterUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualRouterUtils.class.getSimpleName());

    private static final String PLATFORM_KEY_PREFIX = "max.vrf.limit.on.";

    /**
     * Properties loaded from vrf-limit.properties; it is set only by loadMaxVRFLimits.
     */
    private Properties platformToVRFLimitMappings;

    /**
     * Cached limit as text; null means not yet resolved or not found.
     */
    private String maxVrfLimit = null;

    @Autowired
    private SystemInformationRepository systemInformationRepository;

    /**
     * Method to get the maximum vrf limit.
     *
     * @return max vrf limit
     */
    public String getMaximumVrfLimit() {
        // Loading must come before the lookup, since the lookup reads the mappings.
        if (maxVrfLimit == null) {
            loadMaxVRFLimits();
            findMaximumVrfLimitForPlatform();
        }

        return maxVrfLimit;
    }

    /**
     * To check for global vrf
     *
     * @param virtualRouter
     *            virtual router object.
     * @return true of false
     */
    public static boolean isGlobalVirtualRouter(VirtualRouter virtualRouter) {
        // Matches on uuid only, not on the router's name.
        return virtualRouter.getUuid().equals("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6");
    }

    /**
     * Gets maximum vrf limit.
     */
    private void findMaximumVrfLimitForPlatform() {

        final Optional<FTDSystemInformation> ftdSystemInformation =
                systemInformationRepository.getObjectForClass(FTDSystemInformation.class );

        final StringBuilder platformKey = new StringBuilder(PLATFORM_KEY_PREFIX);

        // Concatenates model number and model id with no separator, so number "X" and id "Y" give
        // the key "max.vrf.limit.on.XY"; if the system information is absent or either part is
        // null, the key is just the prefix.
        String platform = ftdSystemInformation
                .filter(s -> Utils.allNotNull(s.getModelNumber(), s.getModelId()))
                .map(s -> String.format("%s%s", s.getModelNumber(), s.getModelId())).orElse("");

        // The value is kept as text, unparsed; a missing key leaves the limit null.
        maxVrfLimit = (String) platformToVRFLimitMappings.get(platformKey.append(platform).toString());
        LOGGER.info("Max vfr limit is {} for platform {}", maxVrfLimit, platform);
    }

    /**
     * Reads max vrf limits from properties file.
     */
    private void loadMaxVRFLimits() {

        try {
            final Resource resource = new ClassPathResource("/vrf-limit.properties");
            platformToVRFLimitMappings = PropertiesLoaderUtils.loadProperties(resource);
        } catch (IOException e) {
            // A read failure is only logged, so the mappings stay as they were.
            LOGGER.error("Unable to read the vrf Limits from file vrf-limits.properties", e);
        }
    }
}
