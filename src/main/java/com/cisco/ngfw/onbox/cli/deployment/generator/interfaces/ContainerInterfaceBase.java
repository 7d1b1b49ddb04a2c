package com.cisco.ngfw.onbox.cli.deployment.generator.interfaces;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.deploy.DegradedDeployObjectsRepository;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.CliHelper;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.FullAndDeltaCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

/**
 * Base for CLI generators of interfaces that contain member interfaces. Each create or update is
 * turned into two command lists, one for a full deploy and one for a delta deploy, keyed by the
 * container's UUID.
 */
@Slf4j
public abstract class ContainerInterfaceBase<T extends AddressableNetworkInterface> extends ConfigEntityCliGenerator<T> implements FullAndDeltaCliGenerator<T> {
    /**
     * Metadata key on a CliCommand. TRUE sends the command only to the delta list and any other
     * value sends it only to the full list. With no key the command goes to both lists.
     */
    protected static final String DELTA_DEPLOYMENT_ONLY_COMMAND = "deltaDeploymentOnlyCommand";

    private final DegradedDeployObjectsRepository degradedDeployObjectsRepository;

    protected ContainerInterfaceBase(DegradedDeployObjectsRepository degradedDeployObjectsRepository) {
        this.degradedDeployObjectsRepository = degradedDeployObjectsRepository;
    }

    @Override
    public CliCommandContainer generateFullAndDeltaCreateCliCommands(T committedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = getFullAndDeltaCreateCliCommands(committedObject, context);
        return splitCliCommandsOnFullAndDelta(committedObject.getUuid(), cliCommands);
    }

    @Override
    public CliCommandContainer generateFullAndDeltaUpdateCliCommands(T committedObject, T deployedObject, DeltaGenContext context) {

        // For update flow, the full deploy is a full 'create' of the entitytype.
        List<CliCommand> fullCliCommands = generateCreateCliCommands(committedObject, context);

        // Update flow for delta.
        List<CliCommand> updateCliCommands = generateUpdateCliCommands(committedObject, deployedObject, context);
        // Only the delta half of the split is used here. The full list is the plain create output,
        // so any update command marked as full-only is dropped.
        List<CliCommand> deltaCliCommands = splitCliCommandsOnFullAndDelta(committedObject.getUuid(), updateCliCommands).getDeltaCliCommands();
        return CliCommandContainer.newUpdateCliCommandContainer(committedObject.getUuid(), fullCliCommands, deltaCliCommands);
    }

    /**
     * Override this to supply a collection of member interfaces for the container derived from T
     */
    protected abstract Collection<InterfaceBase> getInterfacesUsedInContainer(T object);

    /**
     * Implementations append the commands that put iface into the committed container. Members
     * reach this call already resolved against the context.
     */
    protected abstract void addInterfaceToContainer(InterfaceCommands interfaceCommands, T committedObject, InterfaceBase iface, DeltaGenContext context);

    /**
     * Implementations append to interfaceCommands the commands that take iface out of the deployed
     * container.
     */
    protected abstract void removeInterfaceFromContainer(List<CliCommand> interfaceCommands, T deployedObject, InterfaceBase iface, DeltaGenContext context);

    /**
     * Supplies the create commands that generateFullAndDeltaCreateCliCommands splits into full and delta lists.
     */
    protected abstract List<CliCommand> getFullAndDeltaCreateCliCommands(T committedObject, DeltaGenContext context);

    /**
     * Removes from committedObject and from deployedObject any member interfaces that are currently degraded
     * according to the degraded objects repository.
     */
    protected void removeMissingIntfs(T committedObject, T deployedObject) {
        // The degraded set is read once and used for both containers, so both are filtered against
        // the same snapshot.
        Set<String> currentlyDegradedObjectUuids = this.degradedDeployObjectsRepository.getCurrentlyDegradedObjectUuids();
        // Either argument may be null, for example on create, and null ones are skipped.
        // Arrays.asList accepts nulls here because the list is only iterated.
        List<T> containers = Arrays.asList(committedObject, deployedObject);
        for (T container : containers) {
            if (null == container) {
                continue;
            }
            // This mutates the collection that the container returns, so it only takes effect if
            // getInterfacesUsedInContainer returns the live member collection rather than a copy.
            Collection<InterfaceBase> intfs = getInterfacesUsedInContainer(container);
            if (null != intfs && !intfs.isEmpty()) {
                // We need to iterate the interfaces collection and find those which should be dropped, then call intfs.removeAll
                // Removing while walking the interfaces list will lead to a ConcurrentModificationException
                Set<InterfaceBase> intfsToDrop = new HashSet<>();
                for (InterfaceBase intf : intfs) {
                    if (currentlyDegradedObjectUuids.contains(intf.getUuid())) {
                        log.info("intf " + intf.getUuid() + " is degraded, dropping from Port-channel");
                        intfsToDrop.add(intf);
                    }
                }
                // A HashSet is used, so removeAll matches members by the InterfaceBase equals and
                // hashCode.
                intfs.removeAll(intfsToDrop);
            }
        }
    }

    protected void generateRemoveAllMembersCommands(T deployedContainer, DeltaGenContext context, List<CliCommand> commands) {
        // extract the interfaces from deployed object
        Collection<InterfaceBase> memberInterfaces = getInterfacesUsedInContainer(deployedContainer);
        if (memberInterfaces != null && memberInterfaces.size() > 0) {
            for (InterfaceBase intf : memberInterfaces) {
                // The false flag resolves members without the mode used for committed members in
                // generateFullCliForMembers, because these come from the deployed object.
                intf = resolveEntity(InterfaceBase.class, intf, context, false);
                removeInterfaceFromContainer(commands, deployedContainer, intf, context);
            }
        }
    }

    /**
     * The metadata is cleared on commands whose routing key has been read, so it does not go out
     * with the command. Unmarked commands are the same instance in both lists.
     */
    private static CliCommandContainer splitCliCommandsOnFullAndDelta(String uuid, List<CliCommand> cliCommands) {
        List<CliCommand> fullCliCommand = new ArrayList<>();
        List<CliCommand> deltaCliCommand = new ArrayList<>();

        for (CliCommand cliCommand : cliCommands) {
            Map<String, Object> metadata = cliCommand.getMetadata();
            if (Objects.nonNull(metadata) && metadata.containsKey(DELTA_DEPLOYMENT_ONLY_COMMAND)) {
                // For delta command add it to deltaCommands
                if (Boolean.TRUE.equals(metadata.get((DELTA_DEPLOYMENT_ONLY_COMMAND)))) {
                    deltaCliCommand.add(cliCommand);
                } else {
                    // To fullCliCommands
                    fullCliCommand.add(cliCommand);
                }
                cliCommand.setMetadata(null);
            } else {
                // Add for both
                fullCliCommand.add(cliCommand);
                deltaCliCommand.add(cliCommand);
            }
        }
        return CliCommandContainer.newUpdateCliCommandContainer(uuid, fullCliCommand, deltaCliCommand);
    }

    /**
     * Generate the member interface commands for the container.
     */
    protected void generateFullCliForMembers(InterfaceCommands interfaceCommands, T committedObject, DeltaGenContext context) {
        // Get all the interfaces used in the Portchannel
        Iterable<InterfaceBase> memberInterfaces = getInterfacesUsedInContainer(committedObject);

        if (memberInterfaces != null) {
            for (InterfaceBase selectedInterface : memberInterfaces) {
                // The resolved entity replaces the member reference before it is handed to
                // addInterfaceToContainer.
                selectedInterface = resolveEntity(InterfaceBase.class, selectedInterface, context, true);
                addInterfaceToContainer(interfaceCommands, committedObject, selectedInterface, context);
            }
        }
    }

    /**
     * Simple way to generate a block of interface commands pertaining to a container.
     *
     * @param containerEntity The committed container entity
     * @param commandType Command type of the header command
     * @param subCommands A list of the various sub-commands in the block
     * @return A list of CliCommand which contains interface command and all of it's subcommands
     */
    protected List<CliCommand> generateCliCommandBlock(T containerEntity, CommandType commandType, List<String> subCommands) {
        List<CliCommand> cliCommands = new ArrayList<>();
        CliCommand headerCommand = createHeaderCommand(containerEntity, commandType);
        cliCommands.add(headerCommand);
        // Every sub-command is created from the header, so they stay grouped under the one
        // "interface <hardwareName>" line, in the order of subCommands.
        cliCommands.addAll(subCommands.stream()
                .map(headerCommand::newSubCommand)
                .collect(Collectors.toList()));
        return cliCommands;
    }

    protected CliCommand createHeaderCommand(T containerEntity, CommandType commandType) {
        // this is the interface command (ex: interface GigabitEthernet0/0)
        String commandText = "interface " + containerEntity.getHardwareName();
        return CliCommand.newCommand(containerEntity.getUuid(), commandType, commandText);
    }

    protected void generateCliForName(T committedObject, T deployedObject, List<CliCommand> ordinaryCliCommands) {
        // StringUtils.equals treats two nulls as equal, so null-to-null emits nothing.
        // deployedObject must be non-null.
        if (StringUtils.equals(committedObject.getName(), deployedObject.getName())) {
            return;
        }
        String headerLine = "interface " + committedObject.getHardwareName();
        // If a name is to be set, the transient name is set first, then the actual name
        if (StringUtils.isNoneEmpty(committedObject.getName())) {
            CliCommand renameTransientCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.RENAME_INTERFACE_TRANSIENT, headerLine);

            // Header for rename transient
            ordinaryCliCommands.add(renameTransientCommand);

            // nameif for rename transient
            ordinaryCliCommands.add(renameTransientCommand.newSubCommand("nameif " + getTransientName(committedObject)));

            CliCommand renameCliCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.RENAME_INTERFACE, headerLine);

            // Header for rename
            ordinaryCliCommands.add(renameCliCommand);

            // nameif for rename
            ordinaryCliCommands.add(renameCliCommand.newSubCommand("nameif " + committedObject.getName()));
        } else { // committedObject name null or empty
            // Header for no nameif
            CliCommand baseCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.INTERFACE_NO_SUBCMD, headerLine);
            ordinaryCliCommands.add(baseCommand);
            // no nameif
            ordinaryCliCommands.add(baseCommand.newSubCommand("no nameif"));
        }
    }

    /**
     * Generates the monitor-interface cli line when the committed interface has a name and either:
     * <ul>
     *     <li> there is no deployed object (full deployment), or </li>
     *     <li> the deployed object had no name, or the monitor-interface value changed (update flow)</li>
     * </ul>
     */
    protected List<CliCommand> generateMonitorInterfaceDelta(T committedObject, T deployedObject) {
        List<CliCommand> monitorInterfaceCliLines = new ArrayList<>();
        if (null == deployedObject) {
            // full deploy.
            if (!isInterfaceNameEmpty(committedObject)) {
                CliCommand line = generateMonitorInterfaceCliLine(committedObject, committedObject.getMonitorInterface());
                monitorInterfaceCliLines.add(line);
            }
        } else {
            // update flow
            boolean nameChangedFromNull = isInterfaceNameEmpty(deployedObject) && !isInterfaceNameEmpty(committedObject);
            // This is a reference comparison on what the Boolean isNull-safe check uses via !=.
            // Boxed values like Boolean.TRUE are cached, so equal values normally compare equal.
            boolean valueChanged = committedObject.getMonitorInterface() != deployedObject.getMonitorInterface()
                    && !isInterfaceNameEmpty(committedObject);
            // When the name has just been set, the line is re-sent even if the flag is unchanged,
            // because there was no name to monitor before.
            if (nameChangedFromNull || valueChanged) {
                CliCommand line = generateMonitorInterfaceCliLine(committedObject, committedObject.getMonitorInterface());
                monitorInterfaceCliLines.add(line);
            }
        }
        return monitorInterfaceCliLines;
    }

    protected void generateCliForDesc(InterfaceCommands interfaceCommands, T committedObject, T deployedObject) {
        if (StringUtils.equals(committedObject.getDescription(), deployedObject.getDescription())) {
            return;
        }
        if (committedObject.getDescription() != null && !committedObject.getDescription().isEmpty()) {
            interfaceCommands.addGeneralSubCommand("description " + committedObject.getDescription());
        } else {
            interfaceCommands.addGeneralSubCommand("no description");
        }
    }

    /**
     * During the update flows a check is performed to see if an 'ip client' or 'ipv6 address autoconfig'
     * command should be restored. It should not when the committed interface's predecessor was deleted,
     * when the committed interface has no name, or when its name differs from the deployed interface's name.
     */
    protected static boolean shouldRestoreIpClient(InterfaceBase deployedInterface, InterfaceBase committedInterface) {
        boolean shouldRestoreIpClient = true;
        if (committedInterface != null) {
            // A predecessor marked DEL or DEL_CONTAINED means the interface was removed and
            // recreated, so there is no prior ip client state to restore.
            if (committedInterface.getPredecessor() != null &&
                    (committedInterface.getPredecessor().getAction() == ActionType.DEL
                            || committedInterface.getPredecessor().getAction() == ActionType.DEL_CONTAINED)) {
                shouldRestoreIpClient = false;
            } else if (CliHelper.isNullOrEmpty(committedInterface.getName())) {
                shouldRestoreIpClient = false;
            } else {
                // deployedInterface is dereferenced only on this branch. A null deployed interface
                // with a named committed one throws here.
                if (!committedInterface.getName().equals(deployedInterface.getName())) {
                    shouldRestoreIpClient = false;
                }
            }
        }
        return shouldRestoreIpClient;
    }

    private CliCommand generateMonitorInterfaceCliLine(T containerEntity, Boolean enabled) {
        StringBuilder line = new StringBuilder();
        // A null enabled value unboxes and throws NullPointerException.
        if (!enabled) {
            line.append("no ");
        }
        line.append("monitor-interface ");
        // The command is keyed by nameif, not hardware name, which is why callers only emit it
        // when the name is non-empty.
        line.append(containerEntity.getName());
        return CliCommand.newCommand(containerEntity.getUuid(), CommandType.ADD_INTERFACE_REFS , line.toString());
    }

    private boolean isInterfaceNameEmpty(T entity) {
        return org.springframework.util.StringUtils.isEmpty(entity.getName());
    }

}
