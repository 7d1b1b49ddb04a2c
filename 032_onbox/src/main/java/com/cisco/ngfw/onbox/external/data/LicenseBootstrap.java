/*
 * Satisfies the entity bootstrap step for licenses without creating or changing any stored data,
 * since the override only writes an informational log message.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Licenses are not bootstrapped; this only logs that they are enabled by the user.
 *
 */
public class LicenseBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseBootstrap.class);

    @Transactional
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // The deltaBootstrap flag is not read, so full and delta runs log the same message.
        LOGGER.info("Licenses cannot be bootstrapped. They are enabled by the user by either registering "
                + "with a token or starting evaluation mode at the time of Device Setup.");
    }
}
