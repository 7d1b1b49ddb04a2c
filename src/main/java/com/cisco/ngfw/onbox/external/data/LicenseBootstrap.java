package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Production bootstrap that creates no licenses, because the user must register or start
 * evaluation.
 */
public class LicenseBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Ignores deltaBootstrap and only logs.
     */
    @Transactional
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        /*
        The smart license is enabled by the user by either registering with a token
        or starting evaluation mode at the time of device setup.
         */
        LOGGER.info("Licenses cannot be bootstrapped. They are enabled by the user by either " +
                "registering with a token or starting evaluation mode at the time of Device Setup.");
    }

}
