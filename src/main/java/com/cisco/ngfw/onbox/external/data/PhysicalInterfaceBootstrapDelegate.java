/*
 * Registers a bootstrap step that hands physical-interface setup, full or delta, to an injected
 * PhysicalInterfaceBootstrap.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Declares LinaReadyBootstrapDelegate as required and VlanInterfaceBootstrap as optionally
 * required.
 */
@BootstrapComponent(name = "PhysicalInterfaceBootstrapDelegate",
        description = "Identifying and Configuring Physical Interfaces",
        requires = "LinaReadyBootstrapDelegate",timeUnit=20,optionallyRequires = "VlanInterfaceBootstrap" )
public class PhysicalInterfaceBootstrapDelegate extends EntityBootstrap {
    /**
     * Spring fills this field, so the class must run as a container-managed bean.
     */
    @Autowired
    private PhysicalInterfaceBootstrap physicalInterfaceBootstrap;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Passes deltaBootstrap through unchanged; NGFWApplicationException propagates.
        physicalInterfaceBootstrap.bootstrapEntities(deltaBootstrap);
    }
}
