/*
 * A bootstrap step that only forwards to ResetLinaConfig with the delta flag unchanged; its
 * annotation makes LinaReadyBootstrapDelegate a required prerequisite and sets a time unit of 40.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "ResetLinaConfigDelegate", description = "Synchronizing configuration from the sensor", timeUnit = 40,
requires = "LinaReadyBootstrapDelegate")
public class ResetLinaConfigDelegate extends EntityBootstrap {
    @Autowired
    private ResetLinaConfig resetLinaConfig;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        resetLinaConfig.bootstrapEntities(deltaBootstrap);
    }
}
