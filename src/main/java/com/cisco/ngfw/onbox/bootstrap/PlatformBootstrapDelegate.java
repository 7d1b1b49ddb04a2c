/*
 * A bootstrap step that only forwards to PlatformBootstrap, passing the delta flag through
 * unchanged; its annotation names LinaReadyBootstrapDelegate as an optional prerequisite and sets
 * a time unit of 5.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "PlatformBootstrapDelegate", description = "Configuring Network Time Protocol (NTP) servers",
timeUnit = 5, optionallyRequires = "LinaReadyBootstrapDelegate")
public class PlatformBootstrapDelegate extends EntityBootstrap {
    @Autowired
    private PlatformBootstrap platformBootstrap;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        platformBootstrap.bootstrapEntities(deltaBootstrap);
    }
}
