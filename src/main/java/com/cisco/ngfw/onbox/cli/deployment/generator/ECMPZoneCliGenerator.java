/*
 * Turns ECMP zone create, update and delete requests into device CLI lines: a zone line, and
 * interface-mode pairs that set or clear zone membership. Create and update share one path, and
 * create is simply an update with no deployed version. A zone rename is a full delete and
 * recreate, while an update that keeps the name only adds or removes the interfaces that differ.
 * Removing an interface, or deleting the zone, is refused with an IllegalStateException while some
 * route on that interface has the same network value and metric as a route on another interface of
 * the zone's VRF. Interface changes trigger regeneration through the same interface line text used
 * in the commands.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.changedetector.CommandTextChanged;
import com.cisco.ngfw.onbox.backend.changedetector.InterfacePresenceChanged;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ECMPZone;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

public class ECMPZoneCliGenerator extends ConfigEntityCliGenerator<ECMPZone> {
    @Override
    public List<CliCommand> generateCreateCliCommands(ECMPZone committedObject, DeltaGenContext context) {
        return generateCreateUpdateCliLines(committedObject, null, context);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(ECMPZone committedObject, ECMPZone deployedObject,
                                                      DeltaGenContext context) {
        return generateCreateUpdateCliLines(committedObject, deployedObject, context);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(ECMPZone deployedObject, DeltaGenContext context){
        return generateDeleteCliLines(deployedObject, context);
    }

    /**
     * Builds the full command list in memory and returns it only at the end, so an exception part
     * way through leaves the caller with no commands.
     */
    private List<CliCommand> generateCreateUpdateCliLines(ECMPZone committedObject, ECMPZone deployedObject,
                                                         DeltaGenContext context) {
        List<CliCommand> cliCommandList = new ArrayList<>();
        boolean needDeleteZone = false;
        boolean needCreateZone = false;

        // No deployed object means create; a changed name means delete then create; the same name
        // means an incremental interface update, even when the VRF id changed.
        if (deployedObject == null)
            needCreateZone = true;
        else if (!committedObject.getName().equals(deployedObject.getName()))
            needDeleteZone = true;
        needCreateZone = needDeleteZone || needCreateZone;

        SortedSet<InterfaceBase> committedObjectInterfaces = committedObject.getInterfaces();
        SortedSet<InterfaceBase> deployedObjectInterfaces = deployedObject != null ?
                deployedObject.getInterfaces() : new TreeSet<>();

        // Set views over the two sorted interface sets; for example, deployed {g0,g1} and
        // committed {g1,g2} give removed {g0} and added {g2}.
        Sets.SetView<InterfaceBase> removedInterfaces = Sets.difference(deployedObjectInterfaces, committedObjectInterfaces);
        Sets.SetView<InterfaceBase> addedInterfaces = Sets.difference(committedObjectInterfaces, deployedObjectInterfaces);

        // On create or recreate, every committed interface is added, without the presence filter
        // the incremental path applies.
        if (needCreateZone) {
            if (needDeleteZone)
                cliCommandList.addAll(generateDeleteZoneCliLines(deployedObject, context));
            cliCommandList.addAll(generateCreateZoneCliLines(committedObject, context));
            committedObjectInterfaces.forEach(i -> {
                InterfaceBase presentInterface = resolveEntity(InterfaceBase.class, i, context, true);
                cliCommandList.addAll(generateAddInterfaceZoneCli(committedObject, presentInterface));
            });
        } else {
            // Each removed interface is checked against the committed zone's VRF before its
            // removal lines are emitted, and the removal lines name the deployed zone.
            removedInterfaces.forEach(i -> {
                InterfaceBase presentInterface = resolveEntity(InterfaceBase.class, i, context, false);
                if (hasEqualCostStaticRouteEntry(presentInterface, committedObject.getVrfId(), context))
                    throw new IllegalStateException("Static Route Entries needs to be deleted before " +
                            "removing the interface from ECMP zone");
                cliCommandList.addAll(generateRemoveInterfaceZoneCli(deployedObject, presentInterface));
            });

            // Only added interfaces for which isPresentInterface is true get membership lines.
            addedInterfaces.stream()
                    .filter(InterfaceBase::isPresentInterface)
                    .forEach(i -> {
                        InterfaceBase presentInterface = resolveEntity(InterfaceBase.class, i, context, true);
                        cliCommandList.addAll(generateAddInterfaceZoneCli(committedObject, presentInterface));
                    });
        }
        return cliCommandList;
    }

    /**
     * Refuses the delete if any deployed interface still carries an equal-cost route, otherwise
     * emits a single zone removal line.
     */
    private List<CliCommand> generateDeleteCliLines(ECMPZone deployedObject, DeltaGenContext context) {
        List<CliCommand> cliCommandList = new ArrayList<>();
        final List<CliCommand> afterCliCommandList = new ArrayList<>();

        deployedObject.getInterfaces().forEach(i -> {
            InterfaceBase presentInterface = resolveEntity(InterfaceBase.class, i, context, false);
            /* Check if the static route entry exists for delete */
            if (hasEqualCostStaticRouteEntry(presentInterface, deployedObject.getVrfId(), context))
                try {
                    // The inner exception is caught at once and only its stack trace is printed,
                    // so the caller receives the exception with the delete-specific message.
                    throw new IllegalStateException("Static Route Entries needs to be deleted before " +
                            "removing the interface from ECMP zone");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    throw new IllegalStateException("Static Route Entries needs to be deleted before deleting an ECMP zone");
                }
        });

        // The zone removal line is produced only after every interface has passed the check.
        cliCommandList.addAll(generateDeleteZoneCliLines(deployedObject, context));
        cliCommandList.addAll(afterCliCommandList);

        return cliCommandList;
    }

    private List<CliCommand> generateCreateZoneCliLines(@NotNull ECMPZone object, DeltaGenContext context) {
        // A null zone yields an empty list instead of a command.
        return object != null ? Collections.singletonList(CliCommand.newCommand(
                object.getUuid(),
                CommandType.NEW_ECMP_ZONE,
                "zone " + object.getName() + " ecmp")) : new ArrayList<>();
    }

    private List<CliCommand> generateDeleteZoneCliLines(@NotNull ECMPZone object, DeltaGenContext context) {
        return object != null ? Collections.singletonList(CliCommand.newCommand(
                object.getUuid(),
                CommandType.DELETE_ECMP_ZONE,
                "no zone " + object.getName())) : new ArrayList<>();
    }

    /**
     * Emits a two-line pair, an interface line tied to the zone UUID and a sub-command that sets
     * membership under it, or an empty list if either argument is null.
     */
    private List<CliCommand> generateAddInterfaceZoneCli(@NotNull ECMPZone object,
                                                        @NotNull InterfaceBase presentInterface) {
        List<CliCommand> cliCommandList = new ArrayList<>();
        if (object != null && presentInterface != null) {
            CliCommand cliCommand = CliCommand.newCommand(
                    object.getUuid(),
                    CommandType.ADD_ECMP_ZONE_INTERFACE,
                    interfaceCommand(presentInterface));
            cliCommandList.add(cliCommand);
            cliCommandList.add(cliCommand.newSubCommand("zone-member " + object.getName()));
        }
        return cliCommandList;
    }

    private List<CliCommand> generateRemoveInterfaceZoneCli(@NotNull ECMPZone object,
                                                            @NotNull InterfaceBase presentInterface) {
        List<CliCommand> cliCommandList = new ArrayList<>();
        if (object != null && presentInterface != null) {
            CliCommand cliCommand = CliCommand.newCommand(
                    object.getUuid(),
                    CommandType.REMOVE_ECMP_ZONE_INTERFACE,
                    interfaceCommand(presentInterface));
            cliCommandList.add(cliCommand);
            // Clearing membership does not name the zone, unlike the add sub-command.
            cliCommandList.add(cliCommand.newSubCommand("no zone-member"));
        }
        return cliCommandList;
    }

    /**
     * True when a route on this interface shares a network value and metric with a route on a
     * different interface of the zone's VRF.
     */
    private boolean hasEqualCostStaticRouteEntry(InterfaceBase checkInterface, String vrfUuid,
                                                 DeltaGenContext context) {
        // The interface is resolved again, so callers may pass an unresolved reference; a missing
        // VRF aborts with an IllegalStateException.
        InterfaceBase resolvedInterface = resolveEntity(InterfaceBase.class, checkInterface, context, false);
        VirtualRouter vrf = context.getConfigurationEntityRepository().getObjectByUuid(VirtualRouter.class,
                vrfUuid, context.getParam());
        if (vrf == null)
            throw new IllegalStateException(String.format("Virtual Router (%s) is not found", vrfUuid));
        // The routes considered come from fetchAllEntitiesOfType on the context, and the compared
        // routes must sit on VRF interfaces, while the checked interface itself is not required to
        // be in that VRF.
        Set<String> vrfInterfaceUuids = vrf.getInterfaces().stream().map(IdEntity::getUuid).collect(Collectors.toSet());
        Collection<StaticRouteEntry> allStaticRouteEntries =
                context.fetchAllEntitiesOfType(StaticRouteEntry.class).getEntities();
        List<StaticRouteEntry> intfStaticRouteEntryList = allStaticRouteEntries.stream()
                .filter(staticRouteEntry -> staticRouteEntry.getIface().getUuid().equals(resolvedInterface.getUuid()))
                .collect(Collectors.toList());

        for (StaticRouteEntry intfStaticRouteEntry : intfStaticRouteEntryList)
            for (StaticRouteEntry staticRouteEntry : allStaticRouteEntries) {
                // Skips the same route, routes on the same interface and routes on interfaces outside
                // the zone's VRF; only routes across interfaces of that VRF count.
                if (staticRouteEntry.getUuid().equals(intfStaticRouteEntry.getUuid()) ||
                        staticRouteEntry.getIface().getUuid().equals(intfStaticRouteEntry.getIface().getUuid()) ||
                        !vrfInterfaceUuids.contains(staticRouteEntry.getIface().getUuid()))
                    continue;
                if (isEqualCostStaticRouteEntry(intfStaticRouteEntry, staticRouteEntry))
                    return true;
            }
        return false;
    }

    private boolean isEqualCostStaticRouteEntry(StaticRouteEntry first,
                                                StaticRouteEntry second) {
        boolean isNetworkOverlap = false;
        // The break only leaves the inner loop, so the outer loop keeps scanning; this changes
        // nothing, because once set the flag stays true.
        for (NetworkObject firstNetworkObject : first.getNetworks())
            for (NetworkObject secondNetworkObject : second.getNetworks())
                if (firstNetworkObject.getValue().equals(secondNetworkObject.getValue())) {
                    isNetworkOverlap = true;
                    break;
                }

        // Example: route R1 with networks {net-a} and metric 1, and route R2 with networks {net-b,
        // net-a} and metric 1, give true; with metric 2 on R2 the result is false.
        return !first.getUuid().equals(second.getUuid()) &&
                first.getMetricValue().equals(second.getMetricValue()) &&
                isNetworkOverlap;
    }

    @Override
    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(
            IncomingEntityMetadata affectedMetadata, V updatedChild, V deployedChild, DeltaGenContext context) {
        // For an interface dependency, the zone is regenerated when the InterfacePresenceChanged
        // or the CommandTextChanged matcher built on interfaceCommand matches the updated and
        // deployed interface; any other dependency type falls back to the superclass rule.
        if (updatedChild instanceof InterfaceBase) {
            return new InterfacePresenceChanged()
                    .or(new CommandTextChanged<>(ECMPZoneCliGenerator::interfaceCommand))
                    .matches((InterfaceBase)updatedChild, (InterfaceBase)deployedChild);
        }
        return super.shouldGenerateOnDependencyChange(affectedMetadata, updatedChild, deployedChild, context);
    }

    /**
     * Shared by the membership commands and the change check, so a new hardware name both changes
     * the emitted line and triggers regeneration.
     */
    private static String interfaceCommand(InterfaceBase selectedInterface) {
        return "interface " + selectedInterface.getHardwareName();
    }
}
