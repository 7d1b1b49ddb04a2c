/*
 * Swaps the DHCP import for a no-op that only logs completion, so no dispatcher command runs and
 * nothing is stored, whatever deltaBootstrap is.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DHCPServerMockBootstrap extends DHCPServerBootstrap {

    private static Logger logger = LoggerFactory.getLogger(DHCPServerMockBootstrap.class);

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        logger.info("DHCPServerMockBootstrap completed");
    }
}
