/*
 * Ties five interface model types to VirtualRouter as their dependent entity, so the parent
 * delegate handles a change to any of them using a VirtualRouterCliGenerator. Of the interface
 * lifecycle, only creation is overridden here.
 */
package com.cisco.ngfw.onbox.cli.deployment.postclidelegates;

import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.DependencyChangePostCliDelegate;
import com.cisco.ngfw.onbox.cli.deployment.generator.VirtualRouterCliGenerator;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.models.VlanInterface;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

/**
 * Post CLI delegate which generates CLI commands for the virtual router model when an interface changes;
 * creating an interface produces no commands.
 */

public class InterfacePostCliDelegate extends
        DependencyChangePostCliDelegate<AddressableNetworkInterface, VirtualRouter> {

    /**
     * The generator passed up is what the parent uses to build router commands after an accepted
     * interface changes.
     */
    public InterfacePostCliDelegate() {
        super(new VirtualRouterCliGenerator());
    }

    /**
     * Returns an empty list for every created interface, whatever the context holds.
     */
    @Override
    public List<CliCommandContainer> getPostCreateCommands(AddressableNetworkInterface committedEntity,
            CrudDeltaGenContext context) {
        return Collections.emptyList();
    }

    @Override
    public Class<VirtualRouter> getDependentEntityType() {
        return VirtualRouter.class;
    }

    /**
     * Only these five classes trigger the delegate; the list is immutable, so callers cannot add
     * types to it.
     */
    @Override
    public List<Class<? extends AddressableNetworkInterface>> acceptsEntityTypes() {
        return ImmutableList.of(SubInterface.class, BridgeGroupInterface.class, EtherChannelInterface.class, VlanInterface.class, PhysicalInterface.class);
    }
}
