/*
 * Adapts the post phase of the shared InterfacesBootstrap bean to the EntityBootstrap contract by
 * passing the delta flag through unchanged; all real work is in InterfacesBootstrap.postBootstrap,
 * and the pre phase is wired the same way in a separate component.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs the post phase of the interfaces bootstrap.
 */
@BootstrapComponent(
        name = "InterfaceBootstrapPost",
        description = "Synchronizing interfaces configuration with the sensor",
        timeUnit = 4,
        optionallyRequires = {"WriteLinaConfigDelegate"}
)
@SuppressWarnings("unused")
public class InterfaceBootstrapPost extends EntityBootstrap {
    @Autowired
    InterfacesBootstrap interfacesBootstrap;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        interfacesBootstrap.postBootstrap(deltaBootstrap);
    }
}
