/*
 * Exposes LinaReadyBootstrap as a phase 2 bootstrap component under the name that
 * InterfaceBootstrapPre lists as required, passing the delta flag straight through; readiness
 * detection itself happens in LinaReadyBootstrap.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(
        phase = 2,
        name = "LinaReadyBootstrapDelegate",
        description = "Identifying the readiness of the sensor"
)
@SuppressWarnings("unused")
public class LinaReadyBootstrapDelegate extends EntityBootstrap {

    @Autowired private LinaReadyBootstrap linaReadyBootstrap;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        linaReadyBootstrap.bootstrapEntities(deltaBootstrap);
    }
}
