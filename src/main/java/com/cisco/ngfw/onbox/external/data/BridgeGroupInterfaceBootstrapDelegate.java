/*
 * Passes bridge group interface bootstrapping to the injected BridgeGroupInterfaceBootstrap,
 * forwarding the delta flag unchanged.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Declares dependencies by name on BridgeGroupInterfaceIdInfoBootstrap and
 * PhysicalInterfaceBootstrapDelegate. The names are plain strings, so they must match the names
 * those components declare.
 */
@BootstrapComponent(name = "BridgeGroupInterfaceBootstrapDelegate",
        description = "Configuring Bridge Virtual Interface (BVI)",
        requires = {"BridgeGroupInterfaceIdInfoBootstrap", "PhysicalInterfaceBootstrapDelegate"})
public class BridgeGroupInterfaceBootstrapDelegate extends EntityBootstrap {

    @Autowired
    private BridgeGroupInterfaceBootstrap bridgeGroupInterfaceBootstrap;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        bridgeGroupInterfaceBootstrap.bootstrapEntities(deltaBootstrap);
    }
}
