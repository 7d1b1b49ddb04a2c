/*
 * Builds ASA CLI command lists for an EtherChannel interface: full creation, a delta update
 * against the deployed copy, and deletion. Create and update both fill an InterfaceCommands
 * accumulator through the mode, IPv6, IPv4/shutdown and MAC helpers. They then flush its buckets
 * as command blocks in a fixed order, with MTU, member and monitor-interface commands placed
 * around them. Member add and remove go through the base-class hooks overridden here. Their output
 * depends on whether the "application.hwprofile" system property contains "ssp-platform". Each
 * public entry point first calls removeMissingIntfs, passing null for whichever side does not
 * exist.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.interfaces;

import com.cisco.ngfw.onbox.backend.changedetector.CommandTextChanged;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.deploy.DegradedDeployObjectsRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliHelper;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.hibernate.internal.util.collections.CollectionHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose generic base, ContainerInterfaceBase, drives the member-container flow and
 * calls back into the overridden hooks below.
 */
@Component
public class EtherChannelInterfaceCliGenerator extends ContainerInterfaceBase<EtherChannelInterface> {

    /**
     * Constructor injection; the repository is only handed to the base class.
     */
    @Autowired
    public EtherChannelInterfaceCliGenerator(DegradedDeployObjectsRepository degradedDeployObjectsRepository) {
        super(degradedDeployObjectsRepository);
    }

    /**
     * This method decides which of the children changes can impact the CLI generation process for a given parent marker
     * and should be fed into the DeltaGen flow.
     * <br/>
     * <br/>
     * For a physical member interface, only a change of the generated "no interface" command text (i.e. its
     * hardware name) needs to be processed. Other children are handled by the base class.
     */
    @Override
    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(IncomingEntityMetadata affectedMetadata,
                                                                             V updatedChild, V originalChild,
                                                                             DeltaGenContext context) {
        // For a physical member, the comparison is on the text "no interface <hardwareName>", so
        // it returns true only when the hardware name differs between the updated and original
        // child. A name, IP or enable change on a member is ignored here.
        if (updatedChild instanceof PhysicalInterface) {
            return new CommandTextChanged<>(EtherChannelInterfaceCliGenerator::negateInterfaceCommand)
                    .matches((InterfaceBase) updatedChild, (InterfaceBase) originalChild);
        } else {
            // Every non-physical child falls back to the base-class decision.
            return super.shouldGenerateOnDependencyChange(affectedMetadata, updatedChild, originalChild, context);
        }
    }

    /**
     * generates CLI commands to create a new EtherChannel interface..
     *
     * @param committedEtherChannel new etherchannel interface read from the database.
     *
     * @return CLI commands to create a new EtherChannel interface.
     */
    @Override
    public List<CliCommand> generateCreateCliCommands(EtherChannelInterface committedEtherChannel, DeltaGenContext context) {
        // Only the full command list is returned; the delta list produced by the same base helper
        // is dropped.
        return generateFullAndDeltaCreateCliCommands(committedEtherChannel, context).getFullCliCommands();
    }

    /**
     * This method of EtherChannelInterfaceCLIGenerator is responsible for Interface Container like EtherChannel,
     * Subinterface specific CLI generation. It invokes Ipv4CLIGenerator and Ipv6CLIGenerator methods in order to
     * generate corresponding CLI commands.
     *
     * @param committedObject latest object fetched from configdb
     * @param deployedObject  deployed object from deployedconfigdb
     *
     * @return list of cliCommands.
     */

    @Override
    public List<CliCommand> generateUpdateCliCommands(EtherChannelInterface committedObject,
                                                      EtherChannelInterface deployedObject,
                                                      DeltaGenContext context) {

        // Runs before any member set is read, so every later step sees the member collections as
        // this call leaves them.
        removeMissingIntfs(committedObject, deployedObject);

        List<CliCommand> result = new ArrayList<>();

        //1. interface name change
        generateCliForName(committedObject, deployedObject, result);

        // Collects sub-commands into separate positive and negative buckets; nothing reaches the
        // result until the flush below.
        InterfaceCommands interfaceCommands = new InterfaceCommands();

        //2. Interface mode delta
        boolean isCommittedPassiveMode = generateModeCli(interfaceCommands, committedObject, deployedObject);

        // Addressing and MAC deltas are skipped only in the update where the interface switches
        // into passive mode. An interface that stays passive still gets them, because
        // generateModeCli returns true only when a change occurs.
        if (!isCommittedPassiveMode) {
            //3. IPv6 changes
            InterfaceIPv6CliGenerator.generateCliCommands(interfaceCommands, committedObject, deployedObject, false,
                    false);

            //4. IPv4 changes - also shutdown
            generateIPv4Delta(interfaceCommands, committedObject, deployedObject, context);

            //5. MAC address
            generateMacAddressDelta(interfaceCommands, committedObject, deployedObject);
        } else {
            // shutdown
            generateShutdownDelta(interfaceCommands, committedObject, deployedObject);
        }

        //6. MTU changes
        generateMTU(committedObject, deployedObject, result);

        //7. Member interfaces delta
        generateDeltaCliForMembers(interfaceCommands, committedObject, deployedObject, context);

        // Each non-empty bucket becomes one block under this interface with its own CommandType.
        // Empty buckets are skipped, so no block without sub-commands is emitted. In each pair the
        // positive block comes before its negation. Because generateMTU ran earlier, any MTU line
        // already sits in front of these blocks.
        if (CollectionHelper.isNotEmpty(interfaceCommands.getGeneralSubCommands())) {
            result.addAll(generateCliCommandBlock(committedObject, CommandType.EDIT_EC,
                    interfaceCommands.getGeneralSubCommands()));
        }

        if (CollectionHelper.isNotEmpty(interfaceCommands.getNegativeGeneralSubCommands())) {
            result.addAll(generateCliCommandBlock(committedObject, CommandType.INTERFACE_NO_SUBCMD,
                    interfaceCommands.getNegativeGeneralSubCommands()));
        }

        if (CollectionHelper.isNotEmpty(interfaceCommands.getStaticIpSubCommands())) {
            result.addAll(generateCliCommandBlock(committedObject, CommandType.INTERFACE_STATIC_IP,
                    interfaceCommands.getStaticIpSubCommands()));
        }

        if (CollectionHelper.isNotEmpty(interfaceCommands.getNegativeStaticIpSubCommands())) {
            result.addAll(generateCliCommandBlock(committedObject, CommandType.INTERFACE_NO_STATIC_IP,
                    interfaceCommands.getNegativeStaticIpSubCommands()));
        }

        if (CollectionHelper.isNotEmpty(interfaceCommands.getDhcpSubCommands())) {
            result.addAll(generateCliCommandBlock(committedObject, CommandType.INTERFACE_DHCP,
                    interfaceCommands.getDhcpSubCommands()));
        }

        if (CollectionHelper.isNotEmpty(interfaceCommands.getNegativeDhcpSubCommands())) {
            result.addAll(generateCliCommandBlock(committedObject, CommandType.INTERFACE_NO_DHCP,
                    interfaceCommands.getNegativeDhcpSubCommands()));
        }

        // VPDN entries are already complete CliCommand objects, so they are appended as-is instead
        // of being wrapped in an interface block.
        if (CollectionHelper.isNotEmpty(interfaceCommands.getPppoeVpdnCommands())) {
            result.addAll(interfaceCommands.getPppoeVpdnCommands());
        }

        if (CollectionHelper.isNotEmpty(interfaceCommands.getNegatePppoeVpdnCommands())) {
            result.addAll(interfaceCommands.getNegatePppoeVpdnCommands());
        }

        if (CollectionHelper.isNotEmpty(interfaceCommands.getPppoeSubCommands())) {
            result.addAll(generateCliCommandBlock(committedObject, CommandType.INTERFACE_PPPOE,
                    interfaceCommands.getPppoeSubCommands()));
        }

        if (CollectionHelper.isNotEmpty(interfaceCommands.getNegatePppoeSubCommands())) {
            result.addAll(generateCliCommandBlock(committedObject, CommandType.INTERFACE_NO_PPPOE,
                    interfaceCommands.getNegatePppoeSubCommands()));
        }

        // Ordinary commands hold the member add/remove lines from step 7, so member changes are
        // emitted after all address blocks of the channel itself.
        result.addAll(interfaceCommands.getOrdinaryCommands());

        //8. monitor-interface [not shutdown-interface]
        result.addAll(generateMonitorInterfaceDelta(committedObject, deployedObject));

        return result;
    }

    /**
     * This method is responsible to generate the CLI commands to delete Etherchannel interface from ASA and also
     * for the member interfaces that were associated to it.
     *
     * @param deployedObject etherChannel interface in deployed DB
     *
     * @return list of cliCommands.
     */
    @Override
    public List<CliCommand> generateDeleteCliCommands(EtherChannelInterface deployedObject, DeltaGenContext context) {
        // Null committed side, because the interface no longer exists in the configuration.
        removeMissingIntfs(null, deployedObject);

        List<CliCommand> cliCommands = new ArrayList<>();

        // Off SSP, the members are detached before the channel is removed. On SSP this is skipped,
        // and removeInterfaceFromContainer also returns early there.
        if (!isSSPPlatform()) {
            //remove members first
            generateRemoveAllMembersCommands(deployedObject, context, cliCommands);
        }

        // PPPoE VPDN negations are emitted before the interface itself is removed.
        cliCommands.addAll(generateNoPPPOECliLines(deployedObject));

        // The final command, REMOVE_EC, is "no interface <hardwareName>" of the channel itself.
        cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(), CommandType.REMOVE_EC,
                negateInterfaceCommand(deployedObject)));
        return cliCommands;
    }

    @Override
    protected SortedSet<InterfaceBase> getInterfacesUsedInContainer(EtherChannelInterface interfaceContainer) {
        // The member set is handed back directly, not as a copy, to the base-class container
        // logic.
        return interfaceContainer.getMemberInterfaces();
    }

    @Override
    protected List<CliCommand> getFullAndDeltaCreateCliCommands(EtherChannelInterface committedEtherChannel, DeltaGenContext context) {
        // Null deployed side: everything below is computed as if nothing exists on the device yet.
        removeMissingIntfs(committedEtherChannel, null);
        List<CliCommand> cliCommands = new ArrayList<>();
        //Step 1: Create the EC itself first; the have to do this.
        final CliCommand headerCommand = createHeaderCommand(committedEtherChannel, CommandType.EDIT_EC);

        // The header and "nameif" are emitted only for a non-null, non-empty name. An unnamed
        // channel gets no explicit header line here.
        if (committedEtherChannel.getName() != null && !committedEtherChannel.getName().isEmpty()) {
            cliCommands.add(headerCommand);
            cliCommands.add(headerCommand.newSubCommand("nameif " + committedEtherChannel.getName()));
        }

        InterfaceCommands interfaceCommands = new InterfaceCommands();
        //2. Interface mode - passive
        boolean isCommittedPassiveMode = generateModeCli(interfaceCommands, committedEtherChannel, null);

        //3. create ipv6
        if (!isCommittedPassiveMode) {
            // Passing null for the deployed side makes the IPv6 generator treat every committed
            // setting as new.
            InterfaceIPv6CliGenerator.generateCliCommands(interfaceCommands, committedEtherChannel, null,
                    false, false);

            //4. create ipv4
            generateIPv4Delta(interfaceCommands, committedEtherChannel, null, context);

            //5. MAC address and standby MAC address
            generateMacAddressDelta(interfaceCommands, committedEtherChannel, null);
        } else {
            //6. shutdown
            generateShutdownDelta(interfaceCommands, committedEtherChannel, null);
        }

        //7. MTU
        generateMTU(committedEtherChannel, null, cliCommands);

        //there is no need for the negative commands for the interface being created
        //5. General sub-commands
        if (CollectionHelper.isNotEmpty(interfaceCommands.getGeneralSubCommands())) {
            cliCommands.addAll(generateCliCommandBlock(committedEtherChannel, CommandType.EDIT_EC,
                    interfaceCommands.getGeneralSubCommands()));
        }

        //6. Static IP sub-commands
        if (CollectionHelper.isNotEmpty(interfaceCommands.getStaticIpSubCommands())) {
            cliCommands.addAll(generateCliCommandBlock(committedEtherChannel, CommandType.INTERFACE_STATIC_IP,
                    interfaceCommands.getStaticIpSubCommands()));
        }

        //7. DHCP sub-commands
        if (CollectionHelper.isNotEmpty(interfaceCommands.getDhcpSubCommands())) {
            cliCommands.addAll(generateCliCommandBlock(committedEtherChannel, CommandType.INTERFACE_DHCP,
                    interfaceCommands.getDhcpSubCommands()));
        }

        //8. PPPoE VPDN commands
        if (CollectionHelper.isNotEmpty(interfaceCommands.getPppoeVpdnCommands())) {
            cliCommands.addAll(interfaceCommands.getPppoeVpdnCommands());
        }

        //9. PPPoE commands
        if (CollectionHelper.isNotEmpty(interfaceCommands.getPppoeSubCommands())) {
            cliCommands.addAll(generateCliCommandBlock(committedEtherChannel, CommandType.INTERFACE_PPPOE,
                    interfaceCommands.getPppoeSubCommands()));
        }

        //10. Member Interfaces - channel group
        generateFullCliForMembers(interfaceCommands, committedEtherChannel, context);

        //11. Add standalone CLI
        cliCommands.addAll(interfaceCommands.getOrdinaryCommands());

        // 12. Monitor Interface
        cliCommands.addAll(generateMonitorInterfaceDelta(committedEtherChannel, null));

        // The order is header/nameif, MTU, the general, static IP, DHCP, VPDN and PPPoE blocks,
        // then member lines, then monitor-interface.
        return cliCommands;
    }

    /**
     * Generate the mode CLI lines
     * ASA CLI mode: no modes results in active state.
     * mode passive
     * no mode passive
     *
     * @param interfaceCommands - add CLI to this
     * @param committedObject   interface to create CLI for
     * @param deployedObject    deployed interface to do delta against
     *
     * @return true if it's committed mode is passive
     */
    private boolean generateModeCli(InterfaceCommands interfaceCommands, EtherChannelInterface committedObject,
                                    EtherChannelInterface deployedObject) {
        // Null objects or null modes are allowed; a missing mode is treated as distinct from
        // PASSIVE.
        InterfaceModeType deployedMode = null == deployedObject ? null : deployedObject.getMode();
        InterfaceModeType committedMode = null == committedObject ? null : committedObject.getMode();
        boolean isCommittedPassiveMode = false;

        // "mode passive" is added on create when committed is PASSIVE, or on update when the mode
        // changed to PASSIVE. Example: deployed ACTIVE and committed PASSIVE gives "mode passive"
        // and true. PASSIVE on both sides gives nothing and false.
        if ((deployedObject == null && committedMode == InterfaceModeType.PASSIVE)
                || (!Objects.equals(committedMode, deployedMode) && null != committedMode
                && committedMode == InterfaceModeType.PASSIVE)) {
            isCommittedPassiveMode = true;
            interfaceCommands.getGeneralSubCommands().add("mode passive");
        }

        // Leaving PASSIVE puts "no mode passive" into the negative bucket. Example: deployed
        // PASSIVE and committed null gives that line and returns false, so addressing is
        // regenerated.
        if (!Objects.equals(deployedMode, committedMode) && null != deployedMode
                && deployedMode == InterfaceModeType.PASSIVE) {
            interfaceCommands.getNegativeGeneralSubCommands().add("no mode passive");
        }

        return isCommittedPassiveMode;
    }

    @Override
    protected void addInterfaceToContainer(InterfaceCommands interfaceCommands, EtherChannelInterface committedObject,
                                           InterfaceBase committedInterface, DeltaGenContext context) {
        // Commands are appended in place to the shared ordinary-commands list that the caller
        // later flushes.
        List<CliCommand> ordinaryCommands = interfaceCommands.getOrdinaryCommands();

        // On SSP, the member is not entered. A single "no interface <member hardwareName>" line of
        // type ADD_EC_MEMBER_INTF is emitted instead, flagged with deltaDeploymentOnlyCommand=true
        // in an immutable singleton map.
        if (isSSPPlatform()) {
            CliCommand cliCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_EC_MEMBER_INTF,
                    negateInterfaceCommand(committedInterface));
            cliCommand.setMetadata(Collections.singletonMap("deltaDeploymentOnlyCommand", true));
            ordinaryCommands.add(cliCommand);
        } else {
            // Off SSP, the member interface is entered and gets a channel-group sub-command.
            // Example: EtherChannel ID 5 gives "channel-group 5 mode " followed by the LACP mode's
            // command token.
            CliCommand memberCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_EC_MEMBER_INTF,
                    "interface " + committedInterface.getHardwareName());

            String channelGroupLine = String.format("channel-group %s mode %s",
                    committedObject.getEtherChannelID(), committedObject.getLacpMode().toCommandToken());

            ordinaryCommands.add(memberCommand);
            ordinaryCommands.add(memberCommand.newSubCommand(channelGroupLine));
        }
    }

    /**
     * the flow here is the same for a real and a degraded member interface.
     */
    @Override
    protected void removeInterfaceFromContainer(List<CliCommand> cliCommands,
                                                EtherChannelInterface containerEntity,
                                                InterfaceBase removedMember,
                                                DeltaGenContext context) {
        // Nothing is added to cliCommands on SSP.
        if (isSSPPlatform()) {
            // no need to generate remove cli while running on ssp case.
            return;
        }

        // All removal lines use the container's UUID and type REMOVE_EC_MEMBER_INTF, and start by
        // entering the member by hardware name.
        CliCommand baseCommand = CliCommand.newCommand(containerEntity.getUuid(), CommandType.REMOVE_EC_MEMBER_INTF,
                "interface " + removedMember.getHardwareName());
        cliCommands.add(baseCommand);
        // A name made only of whitespace counts as no name.
        final boolean deployedInterfaceHasName = removedMember.getName() != null
                && removedMember.getName().trim().length() > 0;
        // For a named member, nameif is cleared, the channel-group is negated, and then the same
        // name is set again, in that order inside one interface block.
        if (deployedInterfaceHasName) {
            cliCommands.add(baseCommand.newSubCommand("no nameif"));
            cliCommands.add(baseCommand.newSubCommand(negateChannelGroupCommand(containerEntity)));
            cliCommands.add(baseCommand.newSubCommand("nameif " + removedMember.getName()));

            // The latest committed version of the member is compared with the deployed one to
            // decide whether ip-client settings must be re-issued.
            final InterfaceBase committedIntf = context.fetchLatestEntity(InterfaceBase.class, removedMember.getUuid());
            if (shouldRestoreIpClient(removedMember, committedIntf)) {
                // The two ip-client lines, IPv4 and then IPv6, are standalone commands rather than
                // sub-commands of the member's interface block.
                cliCommands.add(CliCommand.newCommand(containerEntity.getUuid(), CommandType.REMOVE_EC_MEMBER_INTF,
                        "ip-client " + removedMember.getName()));
                cliCommands.add(CliCommand.newCommand(containerEntity.getUuid(), CommandType.REMOVE_EC_MEMBER_INTF,
                        "ip-client " + removedMember.getName() + " ipv6"));
            }
        } else {
            // An unnamed member only needs its channel-group negated.
            cliCommands.add(baseCommand.newSubCommand(negateChannelGroupCommand(containerEntity)));
        }
    }

    private boolean isSSPPlatform() {
        // The property is read on every call and must be set to a String; a value such as
        // "ssp-platform-x" also matches, since this is a substring test.
        return ((String) System.getProperties().get("application.hwprofile")).contains("ssp-platform");
    }

    /**
     * Do delta for member interfaces.
     *
     * @param interfaceCommands   to add the CLI for this member
     * @param committedObject     interface to create CLI for
     * @param deployedObject      deployed interface to do delta against
     * @param context             context used to resolve the member entities
     */
    private void generateDeltaCliForMembers(InterfaceCommands interfaceCommands, EtherChannelInterface committedObject,
                                            EtherChannelInterface deployedObject, DeltaGenContext context) {

        // A null member set is treated as empty, so an update from or to no members still produces
        // the adds or removes.
        Iterable<InterfaceBase> committedMemberInterfaces = committedObject.getMemberInterfaces() == null
                ? new TreeSet<>() : committedObject.getMemberInterfaces();
        Iterable<InterfaceBase> deployedmemberInterfaces = deployedObject.getMemberInterfaces() == null
                ? new TreeSet<>() : deployedObject.getMemberInterfaces();

        Map<String, InterfaceBase> committedMemberInterfacesMap = new LinkedHashMap<>();
        Map<String, InterfaceBase> deployedmemberInterfacesMap = new LinkedHashMap<>();

        // Committed members are resolved with true and deployed members with false. The maps are
        // keyed by UUID and keep the set's iteration order; duplicate UUIDs collapse to the last
        // entry.
        for (InterfaceBase committedSelectedInterface : committedMemberInterfaces) {
            committedSelectedInterface = resolveEntity(
                    InterfaceBase.class, committedSelectedInterface, context, true);
            committedMemberInterfacesMap.put(committedSelectedInterface.getUuid(), committedSelectedInterface);
        }

        for (InterfaceBase deployedSelectedInterface : deployedmemberInterfaces) {
            deployedSelectedInterface = resolveEntity(
                    InterfaceBase.class, deployedSelectedInterface, context, false);
            deployedmemberInterfacesMap.put(deployedSelectedInterface.getUuid(), deployedSelectedInterface);
        }


        // Additions are emitted first, then removals. Example: committed {A,B} and deployed {B,C}
        // adds A and removes C, leaving B untouched.
        for (InterfaceBase committedSelectedInterface : committedMemberInterfacesMap.values()) {
            String committedSelectedInterfaceUuid = committedSelectedInterface.getUuid();

            if (!deployedmemberInterfacesMap.containsKey(committedSelectedInterfaceUuid)) {
                addInterfaceToContainer(interfaceCommands, committedObject, committedSelectedInterface, context);
            }
        }

        for (InterfaceBase deployedSelectedInterface : deployedmemberInterfacesMap.values()) {
            String deployedSelectedInterfaceUuid = deployedSelectedInterface.getUuid();

            if (!committedMemberInterfacesMap.containsKey(deployedSelectedInterfaceUuid)) {
                // Removals use deployedObject as the container, so "no channel-group" carries the
                // deployed EtherChannel ID.
                removeInterfaceFromContainer(interfaceCommands.getOrdinaryCommands(), deployedObject, deployedSelectedInterface, context);
            }
        }
    }

    private void generateIPv4Delta(InterfaceCommands interfaceCommands, EtherChannelInterface committedObject,
                                   EtherChannelInterface deployedObject, DeltaGenContext context) {
        // IPv4 lines are generated first, so any shutdown line follows them in the general bucket.
        InterfaceIPv4CliGenerator.generateCliCommands(interfaceCommands, committedObject, deployedObject, false);

        generateShutdownDelta(interfaceCommands, committedObject, deployedObject);
    }

    private void generateShutdownDelta(InterfaceCommands interfaceCommands, EtherChannelInterface committedObject,
                                       EtherChannelInterface deployedObject) {
        // Consider enable/disable, but skip management interface
        if (!committedObject.isManagementInterface() && (deployedObject == null ||
                deployedObject.isEnabled() != committedObject.isEnabled())) {

            interfaceCommands.addGeneralSubCommand(committedObject.isEnabled() ? "no shutdown" : "shutdown");
        }
    }

    private void generateMacAddressDelta(InterfaceCommands interfaceCommands, EtherChannelInterface committedObject,
                                         EtherChannelInterface deployedObject) {
        // Runs on create or when either address differs, ignoring case, so "AAAA.bbbb.cccc" and
        // "aaaa.bbbb.cccc" count as equal.
        if (null == deployedObject ||
                !StringUtils.equalsIgnoreCase(committedObject.getMacAddress(), deployedObject.getMacAddress()) ||
                !StringUtils.equalsIgnoreCase(committedObject.getStandbyMacAddress(),
                        deployedObject.getStandbyMacAddress())) {
            // "no mac-address" is emitted only when the committed MAC is blank and a deployed MAC
            // exists. A blank committed MAC with a blank deployed one emits nothing, even if only
            // the standby changed.
            if (StringUtils.isBlank(committedObject.getMacAddress())
                    && null != deployedObject
                    && StringUtils.isNotBlank(deployedObject.getMacAddress())) {
                String line = "no mac-address";
                interfaceCommands.addNegativeGeneralSubCommand(line);
            } else if (StringUtils.isNotBlank(committedObject.getMacAddress())) {
                StringBuilder sb = new StringBuilder("mac-address ");
                sb.append(committedObject.getMacAddress());

                // The standby address is only appended after a non-blank primary, e.g.
                // "mac-address aaaa.bbbb.cccc standby aaaa.bbbb.cccd"; it is never emitted alone.
                if (StringUtils.isNotBlank(committedObject.getStandbyMacAddress())) {
                    sb.append(" standby ").append(committedObject.getStandbyMacAddress());
                }

                interfaceCommands.addGeneralSubCommand(sb.toString());
            }
        }
    }

    private void generateMTU(EtherChannelInterface committedObject, EtherChannelInterface deployedObject,
                             List<CliCommand> cliLines) {
        String newName = committedObject.getName();
        // An interface without a name gets no MTU line, since the command is addressed by name.
        if (!CliHelper.isNullOrEmpty(newName)) {
            // Baseline 1500 is used unless the deployed name, trimmed, equals the new name.
            // Example: renaming to "outside" with MTU 9000 gives "mtu outside 9000", while a
            // rename with MTU 1500 gives nothing.
            int oldMTU = 1500;
            if (deployedObject != null && CliHelper.emptyOrTrim(deployedObject.getName()).equals(newName)) {
                oldMTU = deployedObject.getMtu();
            }
            if (oldMTU != committedObject.getMtu()) {
                // A standalone line of type ADD_EC_MEMBER_INTF, appended directly to the caller's
                // list rather than to an interface block.
                cliLines.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_EC_MEMBER_INTF,
                        "mtu " + newName + " " + committedObject.getMtu()));
            }
        }
    }

    /**
     * A throwaway accumulator is used, and only its VPDN negation bucket is returned; all other
     * buckets it fills are discarded.
     */
    private static List<CliCommand> generateNoPPPOECliLines(EtherChannelInterface etherChannel) {
        InterfaceCommands interfaceCommands = new InterfaceCommands();
        InterfaceIPv4CliGenerator.generateNoPPPOECliLines(interfaceCommands, etherChannel);
        return interfaceCommands.getNegatePppoeVpdnCommands();
    }

    /**
     * Shared by deletion, SSP member addition and the dependency-change detector, so a change in
     * the hardware name alters all three.
     */
    private static String negateInterfaceCommand(InterfaceBase interfaceBase) {
        return "no interface " + interfaceBase.getHardwareName();
    }

    /**
     * Only the channel ID is included; the LACP mode is not part of the negation.
     */
    private static String negateChannelGroupCommand(EtherChannelInterface etherChannel) {
        return "no channel-group " + etherChannel.getEtherChannelID();
    }

}
