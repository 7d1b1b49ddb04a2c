/*
 * Phase 0 bootstrap step that creates the virtual router interface table by delegating to the
 * schema manager, logging before and after. The injected manager is whichever bean the active
 * profile provides, so under the test profile the subclass runs here too.
 */
package com.cisco.ngfw.onbox.deployment.sqlite;

import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BootstrapComponent(name = "VirtualRouterInterfaceTableBootstrap", description = "Setting up Virtual Router interface table for Deployment", phase = 0)
public class VirtualRouterInterfaceTableBootstrap extends EntityBootstrap{

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualRouterInterfaceTableBootstrap.class);
    private VirtualRouterDbSchemaManager populator;

    public VirtualRouterInterfaceTableBootstrap(final VirtualRouterDbSchemaManager populator) {
        this.populator = populator;
    }

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        LOGGER.info("Initializing a VRF Interface table in SQLite Snort DB");
        populator.initializeTablesAndIndices();
        LOGGER.info("Successfully initialized the VRF Interface table in SQLite Snort DB");
    }
}
