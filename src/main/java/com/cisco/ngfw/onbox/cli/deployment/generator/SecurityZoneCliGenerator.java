/*
 * Emits zone CLI only for passive security zones that contain at least one present interface. For
 * such a zone it writes a "zone <name> passive" line, then, for each present interface, an
 * "interface <hardware name>" line with a nested "zone-member <name>" sub-command. Any other zone
 * produces no commands on create, update or delete. An update is a full "no zone <name>" followed
 * by a fresh create, with no field-level diff. A change to a member interface triggers
 * regeneration only when its presence flips or its interface line text differs.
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
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.SecurityZone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

public class SecurityZoneCliGenerator extends ConfigEntityCliGenerator<SecurityZone> {

    @Override
    public List<CliCommand> generateCreateCliCommands(SecurityZone committedObject, DeltaGenContext context) {
        return generateCreateCommand(committedObject, context);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(SecurityZone committedObject,
                                                      SecurityZone deployedObject,
                                                      DeltaGenContext context) {
        // The delete is built from the deployed state and the create from the committed state,
        // each gated separately. A zone that only now qualifies gets just the create, and one that
        // no longer qualifies gets just the delete.
        List<CliCommand> commands = generateDeleteCommands(deployedObject);
        commands = concatCommands(commands, generateCreateCommand(committedObject, context));
        return commands;
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(SecurityZone deployedObject, DeltaGenContext context) {
        List<CliCommand> commands = generateDeleteCommands(deployedObject);
        return commands;
    }

    @Override
    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(IncomingEntityMetadata affectedMetadata,
                                                                             V updatedChild,
                                                                             V originalChild, DeltaGenContext context) {
        // The check reuses interfaceCommand, so a renamed hardware interface counts as a change
        // exactly when the emitted line would differ. Children that are not interfaces defer to
        // the base class rule.
        if (updatedChild instanceof InterfaceBase) {
            return new InterfacePresenceChanged().or(new CommandTextChanged<>(SecurityZoneCliGenerator::interfaceCommand))
                                                 .matches((InterfaceBase) updatedChild, (InterfaceBase) originalChild);
        } else {
            return super.shouldGenerateOnDependencyChange(affectedMetadata, updatedChild, originalChild, context);
        }
    }

    private List<CliCommand> generateCreateCommand(SecurityZone committedObject, DeltaGenContext context) {
        // Returning an empty list here means a non-passive zone, or one with no present interface,
        // leaves the device untouched.
        if (!isPassiveZoneWithPresentInterfaces(committedObject)) {
            return Collections.emptyList();
        }

        List<CliCommand> cliCommands = new ArrayList<>();
        String secZoneName = committedObject.getName();
        cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.NEW_OBJECT,
                "zone " + secZoneName + " passive"));
        // Absent interfaces are dropped. Collecting into a plain set means the emitted interface
        // order is not the zone's sorted order.
        Set<InterfaceBase> presentZoneInterfaces = committedObject.getInterfaces()
                .stream()
                .filter(InterfaceBase::isPresentInterface)
                .collect(Collectors.toSet());
        for (InterfaceBase presentInterface : presentZoneInterfaces) {
            // Each interface is replaced by the entity resolved through the context before its
            // hardware name is read.
            presentInterface = resolveEntity(InterfaceBase.class, presentInterface, context, true);
            cliCommands.addAll(generateInterfaceZoneCli(committedObject, presentInterface));
        }

        return cliCommands;
    }

    private static List<CliCommand> generateDeleteCommands(SecurityZone deployedObject) {
        // Deletion uses the same qualification as creation, so "no zone" is sent only for a zone
        // whose create would have produced commands.
        if (isPassiveZoneWithPresentInterfaces(deployedObject)) {
            return Collections.singletonList(
                    CliCommand.newCommand(deployedObject.getUuid(), CommandType.DELETE_OBJECT, "no zone " + deployedObject.getName()));
        } else {
            return Collections.emptyList();
        }
    }

    private static boolean isPassiveZoneWithPresentInterfaces(SecurityZone committedObject) {
        SortedSet<InterfaceBase> interfaces = committedObject.getInterfaces();
        // Both conditions are required: a passive zone whose interfaces are all absent does not
        // qualify.
        return committedObject.getMode() == InterfaceModeType.PASSIVE && interfaces.stream().anyMatch(InterfaceBase::isPresentInterface);
    }

    private static List<CliCommand> generateInterfaceZoneCli(SecurityZone committedObject,
                                                             InterfaceBase selectedInterface) {
        CliCommand createInterfaceCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.NEW_OBJECT,
                interfaceCommand(selectedInterface));
        // The zone-member line is built as a sub-command of the interface command, so it is issued
        // inside that interface's context.
        return Arrays.asList(
            createInterfaceCommand,
            createInterfaceCommand.newSubCommand("zone-member " + committedObject.getName()));
    }

    private static String interfaceCommand(InterfaceBase selectedInterface) {
        return "interface " + selectedInterface.getHardwareName();
    }
}
