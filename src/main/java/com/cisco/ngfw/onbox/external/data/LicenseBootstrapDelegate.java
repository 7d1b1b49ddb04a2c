/*
 * Registers a bootstrap step named LicenseBootstrapDelegate that does no work of its own. It
 * forwards each bootstrapEntities call, with its deltaBootstrap flag unchanged, to the injected
 * LicenseBootstrap, so any exception from that call reaches the caller.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Delegator class for {@link LicenseBootstrap} bootstraping related tasks.
 */
@BootstrapComponent(
        name = "LicenseBootstrapDelegate",
        description = "Setting up Licensing capability"
)
public class LicenseBootstrapDelegate extends EntityBootstrap {
    /**
     * The field is injected, so it stays null until Spring wires this bean.
     */
    @Autowired
    private LicenseBootstrap licenseBootstrap;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        licenseBootstrap.bootstrapEntities(deltaBootstrap);
    }
}
