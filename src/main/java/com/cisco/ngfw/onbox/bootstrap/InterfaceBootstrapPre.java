/*
 * Passes the delta flag to InterfacesBootstrap.preBootstrap so the pre phase can be scheduled as
 * its own step; its annotation lists LinaReadyBootstrapDelegate as required, tying interface
 * preparation to the sensor readiness check.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs the pre phase of the interfaces bootstrap.
 */
@BootstrapComponent(
        name = "InterfaceBootstrapPre",
        description = "Preparing to setup interfaces for this sensor",
        timeUnit = 10,
        requires = {"LinaReadyBootstrapDelegate"}
)
@SuppressWarnings("unused")
public class InterfaceBootstrapPre extends EntityBootstrap {
    @Autowired
    InterfacesBootstrap interfacesBootstrap;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        interfacesBootstrap.preBootstrap(deltaBootstrap);
    }
}
