/*
 * Turns a bridge virtual interface (BVI) entity into device CLI command lists for create, update
 * and delete deployments. Create and update collect description, IPv4, IPv6 and member output in
 * an InterfaceCommands collector, then wrap each non-empty group in a block headed by the BVI and
 * tagged with a CommandType. Update emits all positive blocks before all negative ("no") blocks.
 * Member changes come from comparing committed and deployed selected-interface sets keyed by UUID:
 * added members get "bridge-group", removed ones get "no bridge-group", and a named member is
 * unnamed, moved, then renamed. Delete detaches every member before removing the BVI.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.interfaces;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.deploy.DegradedDeployObjectsRepository;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * CLI generator for {@link BridgeGroupInterface Bridge Virtual Interfaces (BVIs)} and the
 * membership of their interfaces.
 * <p>
 * Some highlights include:
 * <ul>
 * <li>Name, description, IPv4 and IPv6 settings of the BVI itself.
 * <li>Adding and removing member interfaces with the {@code bridge-group} command.
 * </ul>
 */
@Component
public class BridgeGroupInterfaceCliGenerator extends ContainerInterfaceBase<BridgeGroupInterface> {

    /**
     * The injected dependencies are managed by the spring framework.
     */
    @Autowired
    public BridgeGroupInterfaceCliGenerator(DegradedDeployObjectsRepository degradedDeployObjectsRepository) {
        // The repository goes to the container base class; this class declares no fields of its
        // own, so each call works only on its arguments.
        super(degradedDeployObjectsRepository);
    } // BridgeGroupInterfaceCliGenerator

    @Override
    public List<CliCommand> generateCreateCliCommands(BridgeGroupInterface committedObject, DeltaGenContext context) {
        // Runs before any command is built; null stands for the deployed BVI, which does not exist
        // on create.
        removeMissingIntfs(committedObject, null);

        // Only the full list is returned here; any delta-only list the helper also builds is not
        // used on this path.
        return generateFullAndDeltaCreateCliCommands(committedObject, context).getFullCliCommands();
    } // generateCreateCliCommands

    @Override
    public List<CliCommand> generateUpdateCliCommands(BridgeGroupInterface committedObject,
                                                      BridgeGroupInterface     deployedObject,
                                                      DeltaGenContext          context)
    {
        // Same step as in create, but with the deployed BVI, so both sides are passed to
        // removeMissingIntfs before comparison.
        removeMissingIntfs(committedObject, deployedObject);

        // Positive and negative commands are kept apart so that every "no" block can be appended
        // after every positive one.
        List<CliCommand> ordinaryCliCommands = new ArrayList<>();
        List<CliCommand> negativeCliCommands = new ArrayList<>();

        // Rename commands go straight into the positive list, ahead of every block built below.
        generateCliForName(committedObject, deployedObject, ordinaryCliCommands);

        // The collector holds sub-command groups (general, static IP, DHCP and their negatives)
        // plus standalone ordinary commands; each group is later wrapped under a single header.
        InterfaceCommands interfaceCommands = new InterfaceCommands();
        generateCliForDesc(interfaceCommands, committedObject, deployedObject);
        InterfaceIPv6CliGenerator.generateCliCommands(interfaceCommands, committedObject, deployedObject, false, false);
        InterfaceIPv4CliGenerator.generateCliCommands(interfaceCommands, committedObject, deployedObject, false);
        // Member adds and removes carry their own "interface <member>" headers, so they go to the
        // standalone list rather than into a BVI block.
        generateDeltaCliForMembers(interfaceCommands.getOrdinaryCommands(), committedObject, deployedObject, context);

        // Empty groups are skipped so that only groups with content produce a block; the
        // CommandType marks what kind of edit the block is.
        if (!interfaceCommands.getGeneralSubCommands().isEmpty()) {
            ordinaryCliCommands.addAll(generateCliCommandBlock(committedObject, CommandType.EDIT_BVI,
                                                               interfaceCommands.getGeneralSubCommands()));
        }

        if (!interfaceCommands.getNegativeGeneralSubCommands().isEmpty()) {
            // Negative general sub-commands land in the negative list and therefore run after all
            // positive commands.
            negativeCliCommands.addAll(generateCliCommandBlock(committedObject, CommandType.INTERFACE_NO_SUBCMD,
                                                               interfaceCommands.getNegativeGeneralSubCommands()));
        }

        if (!interfaceCommands.getStaticIpSubCommands().isEmpty()) {
            ordinaryCliCommands.addAll(generateCliCommandBlock(committedObject, CommandType.INTERFACE_STATIC_IP,
                    interfaceCommands.getStaticIpSubCommands()));
        }

        if (!interfaceCommands.getNegativeStaticIpSubCommands().isEmpty()) {
            negativeCliCommands.addAll(generateCliCommandBlock(committedObject, CommandType.INTERFACE_NO_STATIC_IP,
                    interfaceCommands.getNegativeStaticIpSubCommands()));
        }

        if (!interfaceCommands.getDhcpSubCommands().isEmpty()) {
            ordinaryCliCommands.addAll(generateCliCommandBlock(committedObject, CommandType.INTERFACE_DHCP,
                                                               interfaceCommands.getDhcpSubCommands()));
        }

        if (!interfaceCommands.getNegativeDhcpSubCommands().isEmpty()) {
            negativeCliCommands.addAll(generateCliCommandBlock(committedObject, CommandType.INTERFACE_NO_DHCP,
                    interfaceCommands.getNegativeDhcpSubCommands()));
        }

        // Standalone commands, including member changes, follow the grouped BVI blocks.
        ordinaryCliCommands.addAll(interfaceCommands.getOrdinaryCommands());

        // Monitor-interface changes are the last positive commands.
        ordinaryCliCommands.addAll(generateMonitorInterfaceDelta(committedObject, deployedObject));

        // Final order is all positives then all negatives; for example a new description plus
        // dropped DHCP gives the EDIT_BVI block first, then the INTERFACE_NO_DHCP block.
        List<CliCommand> result = new ArrayList<>();
        result.addAll(ordinaryCliCommands);
        result.addAll(negativeCliCommands);

        return result;
    } // generateUpdateCliCommands

    @Override
    public List<CliCommand> generateDeleteCliCommands(BridgeGroupInterface deployedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();

        // Member removal is emitted before the "no interface" line so the bridge group is emptied
        // first.
        generateRemoveAllMembersCommands(deployedObject, context, cliCommands);

        // Finally remove the interface
        String negateBridgeGroupCommand = "no interface " + deployedObject.getHardwareName();

        // A single top-level command with no sub-commands; for a hardware name BVI1 it reads "no
        // interface BVI1".
        cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(), CommandType.REMOVE_EC,
                                              negateBridgeGroupCommand));

        return cliCommands;
    } // generateDeleteCliCommands

    @Override
    protected List<CliCommand> getFullAndDeltaCreateCliCommands(BridgeGroupInterface committedObject,
                                                                DeltaGenContext context)
    {
        // The same header opens both the rename and the description block, each with its own
        // CommandType.
        String headerLine = "interface " + committedObject.getHardwareName();
        List<CliCommand> cliCommands = new ArrayList<>();

        // isEmpty does not trim, so a name of only spaces still yields a "nameif" line here.
        if ((committedObject.getName() != null) && !committedObject.getName().isEmpty()) {
            CliCommand cliCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.RENAME_INTERFACE,
                    headerLine);
            cliCommands.add(cliCommand);
            // The sub-command hangs off the header command it was created from.
            cliCommands.add(cliCommand.newSubCommand("nameif " + committedObject.getName()));
        }

        if ((committedObject.getDescription() != null) && !committedObject.getDescription().isEmpty()) {
            CliCommand cliCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.EDIT_BVI, headerLine);
            cliCommands.add(cliCommand);
            cliCommands.add(cliCommand.newSubCommand("description " + committedObject.getDescription()));
        }

        InterfaceCommands interfaceCommands = new InterfaceCommands();
        // A null deployed object asks the IP generators for the full settings; the negative groups
        // are never read on this path.
        InterfaceIPv6CliGenerator.generateCliCommands(interfaceCommands, committedObject, null, false, false);
        InterfaceIPv4CliGenerator.generateCliCommands(interfaceCommands, committedObject, null, false);

        if (!interfaceCommands.getGeneralSubCommands().isEmpty()) {
            cliCommands.addAll(generateCliCommandBlock(committedObject, CommandType.EDIT_BVI,
                                                       interfaceCommands.getGeneralSubCommands()));
        }

        if (!interfaceCommands.getStaticIpSubCommands().isEmpty()) {
            cliCommands.addAll(generateCliCommandBlock(committedObject, CommandType.INTERFACE_STATIC_IP,
                                                       interfaceCommands.getStaticIpSubCommands()));
        }

        if (!interfaceCommands.getDhcpSubCommands().isEmpty()) {
            cliCommands.addAll(generateCliCommandBlock(committedObject, CommandType.INTERFACE_DHCP,
                                                       interfaceCommands.getDhcpSubCommands()));
        }

        // Member commands are written to the standalone list, which is appended after the IP
        // blocks below.
        generateFullCliForMembers(interfaceCommands, committedObject, context);

        cliCommands.addAll(interfaceCommands.getOrdinaryCommands());
        // Null deployed object again, so monitor settings are produced in full.
        cliCommands.addAll(generateMonitorInterfaceDelta(committedObject, null));

        return cliCommands;
    } // getFullAndDeltaCreateCliCommands

    @Override
    protected SortedSet<InterfaceBase> getInterfacesUsedInContainer(BridgeGroupInterface interfaceContainer) {
        // May be null; generateDeltaCliForMembers treats null as an empty set for its own use.
        return interfaceContainer.getSelectedInterfaces();
    } // getInterfacesUsedInContainer

    @Override
    protected void addInterfaceToContainer(InterfaceCommands interfaceCommands,
                                           BridgeGroupInterface committedObject,
                                           InterfaceBase committedInterface,
                                           DeltaGenContext context)
    {
        // Two versions are built per member: the delta one uses the name deployed on the device,
        // the full one never does because isDelta false makes the name lookup return null.
        List<CliCommand> addInterfaceCliCommandsForDelta =
                getAddInterfaceCliCommands(committedObject, committedInterface, context, true);

        List<CliCommand> addInterfaceCliCommandsForFull  =
                getAddInterfaceCliCommands(committedObject, committedInterface, context, false);

        // Tagging each list lets a deployer keep only the set that fits its deployment mode.
        setDeltaDeploymentOnlyMetadata(addInterfaceCliCommandsForDelta, true);
        setDeltaDeploymentOnlyMetadata(addInterfaceCliCommandsForFull, false);

        List<CliCommand> ordinaryCommands = interfaceCommands.getOrdinaryCommands();
        // Full commands precede delta ones; for a member deployed as "inside" in group 1, full
        // gives the header plus "bridge-group 1", while delta gives header, "no nameif",
        // "bridge-group 1", "nameif inside" and, if the names match, two ip-client lines.
        ordinaryCommands.addAll(addInterfaceCliCommandsForFull);
        ordinaryCommands.addAll(addInterfaceCliCommandsForDelta);
    } // addInterfaceToContainer

    @Override
    protected void removeInterfaceFromContainer(List<CliCommand> cliCommands,
                                                BridgeGroupInterface containerEntity,
                                                InterfaceBase removedMember,
                                                DeltaGenContext context) {
        // The header targets the member's hardware name but carries the BVI's UUID, so the command
        // belongs to the BVI.
        CliCommand baseCommand = CliCommand.newCommand(containerEntity.getUuid(),
                                                       CommandType.REMOVE_BVI_MEMBER_INTF,
                                                       "interface " + removedMember.getHardwareName());
        cliCommands.add(baseCommand);

        // Here the name is trimmed, so a whitespace-only name counts as no name, unlike the
        // isEmpty check used on create.
        boolean deployedInterfaceHasName = (removedMember.getName() != null) &&
                                                   (removedMember.getName().trim().length() > 0);

        if (deployedInterfaceHasName) {
            // The name is dropped before the membership change and put back after it, in that
            // order.
            cliCommands.add(baseCommand.newSubCommand("no nameif"));
            cliCommands.add(baseCommand.newSubCommand(negateBridgeGroupCommand(containerEntity)));
            cliCommands.add(baseCommand.newSubCommand("nameif " + removedMember.getName()));

            // The latest committed version of the member is fetched so shouldRestoreIpClient can
            // compare it with the deployed one.
            InterfaceBase committedIntf = context.fetchLatestEntity(InterfaceBase.class, removedMember.getUuid());
            if (shouldRestoreIpClient(removedMember, committedIntf)) {
                // The ip-client lines are top-level commands, not sub-commands of the member
                // header, one for IPv4 and one with the ipv6 keyword.
                cliCommands.add(CliCommand.newCommand(containerEntity.getUuid(),
                                                      CommandType.REMOVE_BVI_MEMBER_INTF,
                                                      "ip-client " + removedMember.getName()));

                cliCommands.add(CliCommand.newCommand(containerEntity.getUuid(),
                                                      CommandType.REMOVE_BVI_MEMBER_INTF,
                                                      "ip-client " + removedMember.getName() + " ipv6"));
            }
        } else {
            // An unnamed member only leaves the group; no nameif handling is needed.
            cliCommands.add(baseCommand.newSubCommand(negateBridgeGroupCommand(containerEntity)));
        } // if .. else
    } // removeInterfaceFromContainer

    /**
     * Adds {@code deltaDeploymentOnlyCommand} metadata to the cli commands
     *
     * @param cliCommands CLI commands to update
     * @param isDelta if set to true, {@code deltaDeploymentOnlyCommand} metadata is set to true, {@code false} otherwise.
     */
    private void setDeltaDeploymentOnlyMetadata(List<CliCommand> cliCommands, boolean isDelta) {
        // Each command gets its own immutable one-entry map holding the flag.
        cliCommands.forEach(cliCommand ->
                cliCommand.setMetadata(Collections.singletonMap("deltaDeploymentOnlyCommand", isDelta)));
    }

    /**
     * This function generates the CLI commands for adding bridge members..
     *
     * @param committedgBvi BVI to which an interface is being added.
     * @param committedInterface The interface being added to the given BVI.
     * @param context Delta generation context.
     * @param isDelta Whether the commands are generated for a delta deployment.
     *
     * @return List of CLI commands for adding the interface to the BVI.
     */
    private List<CliCommand> getAddInterfaceCliCommands(BridgeGroupInterface committedgBvi,
                                                        InterfaceBase        committedInterface,
                                                        DeltaGenContext      context,
                                                        boolean              isDelta) {
        List<CliCommand> cliCommands = new ArrayList<>();

        // The header names the member interface but uses the BVI's UUID, as in removal.
        CliCommand baseCommand = CliCommand.newCommand(committedgBvi.getUuid(), CommandType.EDIT_BVI,
                                                       "interface " + committedInterface.getHardwareName());
        cliCommands.add(baseCommand);

        // Null whenever isDelta is false, so full generation always takes the plain "bridge-group"
        // branch below.
        String deployedIntfName = getDeployedInterfaceName(committedInterface, context, isDelta);
        if (deployedIntfName != null && deployedIntfName.trim().length() > 0) {
            cliCommands.add(baseCommand.newSubCommand("no nameif"));
            cliCommands.add(baseCommand.newSubCommand("bridge-group " + committedgBvi.getBridgeGroupId()));
            cliCommands.add(baseCommand.newSubCommand("nameif " + deployedIntfName));
            // ip-client lines are added only when the deployed name equals the committed name; for
            // example deployed "inside" and committed "inside" adds them, committed "lan" does
            // not.
            if (deployedIntfName.equals(committedInterface.getName())) {
                cliCommands.add(CliCommand.newCommand(committedgBvi.getUuid(), CommandType.EDIT_BVI,
                                                      "ip-client " + deployedIntfName));

                cliCommands.add(CliCommand.newCommand(committedgBvi.getUuid(), CommandType.EDIT_BVI,
                                                      "ip-client " + deployedIntfName + " ipv6"));
            }
        } else {
            cliCommands.add(baseCommand.newSubCommand("bridge-group " + committedgBvi.getBridgeGroupId()));
        }

        return cliCommands;
    }

    /** Gets the deployed name of the interface from the context. Returns null if not generating a delta
     * or if the deployed interface doesn't exist; an interface that is not yet committed gives its own name.
     * @param committedInterface The committed interface.
     * @param context Delta generation context.
     * @param isDelta Whether the name is needed for a delta deployment.
     * @return deployed interface name from context.
     */
    @Nullable
    private static String getDeployedInterfaceName(InterfaceBase committedInterface,
                                                 DeltaGenContext context,
                                                 boolean isDelta) {
        // Full deployments never need the deployed name.
        if (isDelta == false) {
            return null;
        }

        String deployedIntfName = null;
        // The deployed version is looked up by UUID among the context's original entities.
        ConfigEntity deployedIntf = context.fetchOriginalEntity(InterfaceBase.class,
                                                                committedInterface.getUuid());
        // A committed interface reports its deployed name, or null if it was never deployed; any
        // other state uses the interface's own name, which then always matches the committed name
        // in the caller.
        if (committedInterface.getObjectState() == ObjectState.COMMITTED) {
            if (deployedIntf != null) {
                deployedIntfName = deployedIntf.getName();
            }
        } else {
            deployedIntfName = committedInterface.getName();
        }

        return deployedIntfName;
    }

    /**
     * When generating a delta, only interfaces being added or dropped from a BVI need to be taken
     * into account.  The BVI's ordinary fields (other than interface selection) are already handled
     * elsewhere.
     *
     * @param cliCommands Generated CLI commands are added to this list.
     * @param committedObject The BVI under CLI generation.
     * @param deployedObject The currently deployed BVI.
     * @param context Delta generation context.
     *
     * Committed interfaces that are not deployed will have CLI generated to add them to the BVI.
     * Deployed interfaces that are no longer committed will have CLI generated to remove them from
     * the BVI.
     */
    private void generateDeltaCliForMembers(List<CliCommand> cliCommands, BridgeGroupInterface committedObject,
                                            BridgeGroupInterface deployedObject,
                                            DeltaGenContext context) {
        // A null selection is treated as an empty set, so a BVI with no members on either side
        // produces no member commands.
        Iterable<InterfaceBase> committedSelectedInterfaces =
                (committedObject.getSelectedInterfaces() == null) ? new TreeSet<>() :
                    committedObject.getSelectedInterfaces();

        Iterable<InterfaceBase> deployedSelectedInterfaces =
                (deployedObject.getSelectedInterfaces() == null) ? new TreeSet<>() :
                    deployedObject.getSelectedInterfaces();


        // Keyed by UUID so the two sides can be compared by identity; the linked maps keep the set
        // order, and a repeated UUID keeps the last resolved entity.
        Map<String, InterfaceBase> commitedSelectedInterfacesMap = new LinkedHashMap<>();
        Map<String, InterfaceBase> deployedSelectedInterfacesMap = new LinkedHashMap<>();

        for (InterfaceBase committedSelectedInterface : committedSelectedInterfaces) {
            // Committed members are resolved with true and deployed ones with false, so each side
            // is compared in its own version.
            committedSelectedInterface = resolveEntity(InterfaceBase.class, committedSelectedInterface, context, true);
            commitedSelectedInterfacesMap.put(committedSelectedInterface.getUuid(), committedSelectedInterface);
        }

        for (InterfaceBase deployedSelectedInterface : deployedSelectedInterfaces) {
            deployedSelectedInterface = resolveEntity(InterfaceBase.class, deployedSelectedInterface, context, false);
            deployedSelectedInterfacesMap.put(deployedSelectedInterface.getUuid(), deployedSelectedInterface);
        }

        // Adds are emitted before removes; committed {A, B} and deployed {B, C} give an add for A,
        // a remove for C and nothing for B.
        for (InterfaceBase committedSelectedInterface : commitedSelectedInterfacesMap.values()) {
            String committedSelectedInterfaceUuid = committedSelectedInterface.getUuid();
            if (deployedSelectedInterfacesMap.containsKey(committedSelectedInterfaceUuid) == false) {
                cliCommands.addAll(getAddInterfaceCliCommands(committedObject, committedSelectedInterface,
                                                              context, true));
            }
        }

        for (InterfaceBase deployedSelectedInterface : deployedSelectedInterfacesMap.values()) {
            String deployedSelectedInterfaceUuid = deployedSelectedInterface.getUuid();
            if (commitedSelectedInterfacesMap.containsKey(deployedSelectedInterfaceUuid) == false) {
                // The deployed BVI is passed, so "no bridge-group" names the group id the member
                // actually left.
                removeInterfaceFromContainer(cliCommands, deployedObject, deployedSelectedInterface, context);
            }
        }
    } // generateDeltaCliForMembers

    /** Generates CLI to remove an interface from the bridge group */
    private static String negateBridgeGroupCommand(BridgeGroupInterface bridgeGroup) {
        // For group id 1 this yields "no bridge-group 1".
        return "no bridge-group " + bridgeGroup.getBridgeGroupId();
    } // negateBridgeGroupCommand
} // class BridgeGroupInterfaceCliGenerator
