/*
 * Turns an interface's committed state, compared with its deployed state, into an ordered list of
 * CLI commands for create, update and delete. Create and update share one delta path. Rename lines
 * come first, then a chain of per-aspect helpers fills a shared InterfaceCommands accumulator, and
 * then the injected feature generators add their lines. Finally each bucket is emitted in a fixed
 * order, wrapped in an "interface <hardware name>" header. Subclasses add type-specific lines
 * through package-private hooks that do nothing here.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.interfaces;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliHelper;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.utils.PlatformFeaturesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.ADD_INTERFACE_REFS;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.DELETE_INTERFACE;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.EDIT_INTERFACE;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.INTERFACE_DHCP;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.INTERFACE_NO_DHCP;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.INTERFACE_NO_PPPOE;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.INTERFACE_NO_STATIC_IP;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.INTERFACE_NO_SUBCMD;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.INTERFACE_PPPOE;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.INTERFACE_STATIC_IP;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.MTU_INTERFACE;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.REMOVE_INTERFACE_REFS;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.RENAME_INTERFACE;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.RENAME_INTERFACE_TRANSIENT;
import static java.lang.String.format;
import static org.apache.commons.lang.StringUtils.equalsIgnoreCase;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isEmpty;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.isNotEmpty;

/**
 * Base CLI generator for common interface type
 *
 * @param <T> object type of subclass
 */
public abstract class InterfaceBaseCliGenerator<T extends InterfaceBase>
        extends ConfigEntityCliGenerator<T> {

    private final static Logger LOGGER = LoggerFactory.getLogger(InterfaceBaseCliGenerator.class);
    /**
     * Each generator is called once per create or update. Its lines are ordered by featureCliIndex
     * and its negations by featureNoCliIndex, so two generators with the same index share one map
     * key and the later one's lines replace the earlier one's.
     */
    private final List<InterfaceFeatureCliGenerator> interfaceFeatureCliGenerators;
    /**
     * Read only by getPlatformModel.
     */
    private final SystemInformationRepository systemInformationRepository;

    /**
     * Consulted by mode generation to decide whether a new physical interface needs an explicit
     * "no switchport".
     */
    private final PlatformFeaturesUtils platformFeaturesUtils;

    public InterfaceBaseCliGenerator(List<InterfaceFeatureCliGenerator> interfaceFeatureCliGenerators,
                                     SystemInformationRepository systemInformationRepository,
                                     PlatformFeaturesUtils platformFeaturesUtils) {
        this.interfaceFeatureCliGenerators = interfaceFeatureCliGenerators;
        this.systemInformationRepository = systemInformationRepository;
        this.platformFeaturesUtils = platformFeaturesUtils;
    }

    @Override
    public List<CliCommand> generateCreateCliCommands(T committedEntity,
                                                      DeltaGenContext context) {
        // A null deployed entity makes every comparison in the delta path treat each committed
        // value as new.
        return generateDeltaCliCommands(committedEntity, null, context);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(T committedEntity,
                                                      T deployedEntity,
                                                      DeltaGenContext context) {
        return generateDeltaCliCommands(committedEntity, deployedEntity, context);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(T deployedEntity,
                                                      DeltaGenContext context) {
        // Nothing was deployed, so there is nothing to remove.
        if (deployedEntity == null) {
            return Collections.emptyList();
        }

        List<CliCommand> cliCommands = new ArrayList<>();
        // The interface removal comes first, followed by the ip-client reference removals for its
        // logical name.
        cliCommands.addAll(generateMainDeleteCommands(deployedEntity));
        cliCommands.addAll(generateNoIpClientCommands(deployedEntity));

        InterfaceCommands interfaceCommands = new InterfaceCommands();
        // PPPoE negation is reused from the IPv4 generator with no committed state, and only its
        // VPDN negations are kept; any other lines it records in the accumulator are discarded.
        InterfaceIPv4CliGenerator.generateNoPPPOECliLines(interfaceCommands, deployedEntity);
        cliCommands.addAll(interfaceCommands.getNegatePppoeVpdnCommands());
        return cliCommands;
    }

    /**
     * Protected so subclasses can replace the removal line; by default this is "no interface
     * <hardware name>".
     */
    protected List<CliCommand> generateMainDeleteCommands(T deployedEntity) {
        CliCommand deleteCmd = CliCommand.newCommand(deployedEntity.getUuid(),
                DELETE_INTERFACE, "no interface " + deployedEntity.getHardwareName());

        return Collections.singletonList(deleteCmd);
    }

    protected List<CliCommand> generateIpClientCliCommands(T committedObject) {
        // ip-client refers to the logical name, so an unnamed interface gets no IPv4 or IPv6
        // ip-client line.
        if ((committedObject == null) || isBlank(committedObject.getName())) {
            return Collections.emptyList();
        }

        return Arrays.asList(
                CliCommand.newCommand(committedObject.getUuid(), ADD_INTERFACE_REFS,
                        format("ip-client %s", committedObject.getName())),
                CliCommand.newCommand(committedObject.getUuid(), ADD_INTERFACE_REFS,
                        format("ip-client %s ipv6", committedObject.getName())));
    }

    protected List<CliCommand> generateNoIpClientCommands(T deployedObject) {
        // Mirrors generateIpClientCliCommands for the deployed name, giving both IPv4 and IPv6
        // removals.
        if ((deployedObject == null) || isBlank(deployedObject.getName())) {
            return Collections.emptyList();
        }

        return Arrays.asList(
                CliCommand.newCommand(deployedObject.getUuid(), REMOVE_INTERFACE_REFS,
                        "no ip-client " + deployedObject.getName()),
                CliCommand.newCommand(deployedObject.getUuid(), REMOVE_INTERFACE_REFS,
                        format("no ip-client %s ipv6", deployedObject.getName())));
    }

    /**
     * Hook for subclasses to generate interface type related commands
     */
    void generateTypeDelta(InterfaceCommands interfaceCommands,
                           T committedEntity,
                           T deployedEntity) {
    }

    /**
     * Subclass hook, empty here; generateDelta calls it after generateForwardInterfaceCliCommands
     * and before the PoE hook.
     */
    void generateSwitchPortCliCommands(InterfaceCommands interfaceCommands,
                                       T committedEntity,
                                       T deployedEntity) {
    }

    /**
     * Subclass hook, empty here; generateDelta calls it right after generateTypeDelta.
     */
    void generateForwardInterfaceCliCommands(InterfaceCommands interfaceCommands,
                                             T committedEntity,
                                             T deployedEntity) {
    }

    /**
     * Subclass hook, empty here; generateDelta calls it just before mode generation.
     */
    void generatePowerOverEthernetCliCommands(InterfaceCommands interfaceCommands,
                                              T committedEntity,
                                              T deployedEntity) {
    }

    /**
     * A new interface gets ip-client lines for its name. A rename adds the new name's lines and
     * then removes the old one's. For example, renaming "inside" to "dmz" gives "ip-client dmz",
     * "ip-client dmz ipv6", "no ip-client inside" and "no ip-client inside ipv6". Clearing a name
     * only removes the old lines, because the blank new name yields none.
     */
    List<CliCommand> generateRequiredIpClientCliCommands(T latestEntity, T deployedEntity) {
        List<CliCommand> cliCommands = new ArrayList<>();
        if (deployedEntity == null) {
            cliCommands.addAll(generateIpClientCliCommands(latestEntity));
        }
        if (hasNameChanged(latestEntity, deployedEntity)) {
            cliCommands.addAll(generateIpClientCliCommands(latestEntity));
            cliCommands.addAll(generateNoIpClientCommands(deployedEntity));
        }
        return cliCommands;
    }

    private List<CliCommand> generateDeltaCliCommands(T committedEntity,
                                                      T deployedEntity,
                                                      DeltaGenContext context) {
        // committedEntity is dereferenced here, so it must not be null.
        LOGGER.info("generating CLI for interface {}", committedEntity.toString());
        InterfaceCommands interfaceCommands = new InterfaceCommands();

        // Rename lines go into the ordinary list before any helper runs, so nameif is set ahead of
        // the name-keyed commands that follow.
        generateRenameCliCommands(interfaceCommands, committedEntity, deployedEntity);
        generateDelta(interfaceCommands, committedEntity, deployedEntity, context);
        CommandType cmdType = null != deployedEntity ? EDIT_INTERFACE : CommandType.NEW_INTERFACE;
        // Use tree map to keep cli line is aligned in sorted way
        Map<InterfaceFeatureCliGenerator, List<String>>
                interfaceFeaturesCliListMap = new TreeMap<>(Comparator.comparingInt(InterfaceFeatureCliGenerator::featureCliIndex));
        Map<InterfaceFeatureCliGenerator, List<String>>
                interfaceFeatureNoCliListMap = new TreeMap<>(Comparator.comparingInt(InterfaceFeatureCliGenerator::featureNoCliIndex));

        for (InterfaceFeatureCliGenerator interfaceFeatureCliGenerator : interfaceFeatureCliGenerators) {
            List<String> cliLines = new ArrayList<>();
            List<String> noCliLines = new ArrayList<>();
            // The deployed entity is passed first and the committed entity second, the reverse of
            // this class's own helpers.
            interfaceFeatureCliGenerator.generateDeltaCli(
                    deployedEntity,
                    committedEntity,
                    cliLines,
                    noCliLines);
            interfaceFeaturesCliListMap.put(interfaceFeatureCliGenerator, cliLines);
            interfaceFeatureNoCliListMap.put(interfaceFeatureCliGenerator, noCliLines);
        }

        // Output order is ordinary commands, then every negation block, then every positive block,
        // then the IP, DHCP and PPPoE blocks, and finally the ip-client references.
        List<CliCommand> allCliCommands = new ArrayList<>(interfaceCommands.getOrdinaryCommands());
        // Feature negations are emitted ahead of the general negations, each in featureNoCliIndex
        // order.
        interfaceFeatureNoCliListMap.values().
                forEach(cliCommands -> allCliCommands.addAll(generateCliCommandBlock(committedEntity, INTERFACE_NO_SUBCMD, cliCommands)));
        allCliCommands.addAll(generateCliCommandBlock(committedEntity, INTERFACE_NO_SUBCMD, interfaceCommands.getNegativeGeneralSubCommands()));
        allCliCommands.addAll(generateCliCommandBlock(committedEntity, cmdType, interfaceCommands.getGeneralSubCommands()));
        // Feature lines follow the general sub-commands in featureCliIndex order, under the same
        // NEW or EDIT header type.
        interfaceFeaturesCliListMap.values().
                forEach(cliCommands -> allCliCommands.addAll(generateCliCommandBlock(committedEntity, cmdType, cliCommands)));

        allCliCommands.addAll(generateCliCommandBlock(committedEntity, INTERFACE_STATIC_IP, interfaceCommands.getStaticIpSubCommands()));
        allCliCommands.addAll(generateCliCommandBlock(committedEntity, INTERFACE_NO_STATIC_IP, interfaceCommands.getNegativeStaticIpSubCommands()));
        allCliCommands.addAll(generateCliCommandBlock(committedEntity, INTERFACE_DHCP, interfaceCommands.getDhcpSubCommands()));
        allCliCommands.addAll(generateCliCommandBlock(committedEntity, INTERFACE_NO_DHCP, interfaceCommands.getNegativeDhcpSubCommands()));

        // The VPDN commands are already complete CliCommand objects, so they are appended without
        // an interface header.
        allCliCommands.addAll(interfaceCommands.getPppoeVpdnCommands());
        allCliCommands.addAll(interfaceCommands.getNegatePppoeVpdnCommands());

        allCliCommands.addAll(generateCliCommandBlock(committedEntity, INTERFACE_PPPOE, interfaceCommands.getPppoeSubCommands()));
        allCliCommands.addAll(generateCliCommandBlock(committedEntity, INTERFACE_NO_PPPOE, interfaceCommands.getNegatePppoeSubCommands()));
        // ip-client lines come last, after nameif and any rename have been emitted.
        allCliCommands.addAll(generateRequiredIpClientCliCommands(committedEntity, deployedEntity));
        LOGGER.info("Finish generating CLI for interface {}", committedEntity.toString());
        return allCliCommands;
    }

    /**
     * Handles three cases. A first name, or one given to a previously unnamed interface, is set
     * directly. A rename passes through getTransientName's value under RENAME_INTERFACE_TRANSIENT
     * before the final nameif. A cleared name yields "no nameif". For example, deployed "inside"
     * and committed "outside" give a transient header and nameif, then a RENAME_INTERFACE header
     * with "nameif outside".
     */
    void generateRenameCliCommands(InterfaceCommands interfaceCommands,
                                   T committedEntity,
                                   T deployedEntity) {
        if (isNotEmpty(committedEntity.getName())) {
            if ((deployedEntity == null) || isEmpty(deployedEntity.getName())) {
                interfaceCommands.addOrdinaryCommands(generateRenameCliCommands(
                        RENAME_INTERFACE, committedEntity, committedEntity.getName()));
            } else if (!StringUtils.equals(deployedEntity.getName(), committedEntity.getName())) {
                interfaceCommands.addOrdinaryCommands(generateRenameCliCommands(
                        RENAME_INTERFACE_TRANSIENT, committedEntity, getTransientName(committedEntity)));

                interfaceCommands.addOrdinaryCommands(generateRenameCliCommands(
                        RENAME_INTERFACE, committedEntity, committedEntity.getName()));
            }
        } else if ((deployedEntity != null) && isNotEmpty(deployedEntity.getName())) {
            // name was unassigned
            interfaceCommands.addNegativeGeneralSubCommand("no nameif");
        }
    }

    private List<CliCommand> generateRenameCliCommands(CommandType commandType,
                                                       T committedEntity,
                                                       String interfaceName) {

        List<CliCommand> cliCommands = new ArrayList<>();
        CliCommand headerCommand = generateHeaderCommand(committedEntity, commandType);
        // An empty target name, including an empty transient name, yields no lines at all; the
        // header is built but dropped.
        if (isNotEmpty(interfaceName)) {
            cliCommands.add(headerCommand);
            cliCommands.add(headerCommand.newSubCommand("nameif " + interfaceName));
        }
        return cliCommands;
    }

    /**
     * Helpers run in a fixed order, and each adds to its own bucket, so output order comes from
     * generateDeltaCliCommands rather than from this order.
     */
    protected void generateDelta(InterfaceCommands interfaceCommands,
                                 T committedEntity,
                                 T deployedEntity,
                                 DeltaGenContext context) {
        generateManagementOnlyCliCommands(interfaceCommands, committedEntity, deployedEntity);
        generateTypeDelta(interfaceCommands, committedEntity, deployedEntity);
        generateForwardInterfaceCliCommands(interfaceCommands, committedEntity, deployedEntity);
        generateSwitchPortCliCommands(interfaceCommands, committedEntity, deployedEntity);
        generatePowerOverEthernetCliCommands(interfaceCommands, committedEntity, deployedEntity);
        generateModeCliCommands(interfaceCommands, committedEntity, deployedEntity);
        generateMacAddressCliCommands(interfaceCommands, committedEntity, deployedEntity);

        // Membership is taken from the mode only. IPv6 receives both the old and new membership,
        // while IPv4 receives only the new one.
        boolean isBridgeGroupMember = isBridgeGroupMember(committedEntity);
        boolean wasBridgeGroupMember = wasBridgeGroupMember(deployedEntity);
        InterfaceIPv6CliGenerator.generateCliCommands(interfaceCommands,
                committedEntity,
                deployedEntity,
                isBridgeGroupMember,
                wasBridgeGroupMember);
        InterfaceIPv4CliGenerator.generateCliCommands(interfaceCommands,
                committedEntity,
                deployedEntity,
                isBridgeGroupMember);
        generateShutdownCliCommands(interfaceCommands, committedEntity, deployedEntity);
        generateMtuCliCommands(interfaceCommands, committedEntity, deployedEntity);
        generateMonitorInterfaceCliCommands(interfaceCommands, committedEntity, deployedEntity);
    }

    public String getPlatformModel() {
        // Falls back to an empty string when no system information object is stored.
        return systemInformationRepository.getObjectForClass(FTDSystemInformation.class).map(FTDSystemInformation::getPlatformModel).orElse("");
    }

    /**
     * For example, deployed PASSIVE with committed ROUTED gives "no mode passive" and no positive
     * line, because ROUTED is never set explicitly. Deployed modes other than PASSIVE and
     * SWITCHPORT get no negation here.
     */
    private void generateModeCliCommands(InterfaceCommands interfaceCommands,
                                         T committedEntity,
                                         T deployedEntity) {
        LOGGER.debug("generating mode commands for {}", committedEntity);
        InterfaceModeType deployedMode = (null == deployedEntity) ? null : deployedEntity.getMode();
        InterfaceModeType latestMode = (null == committedEntity) ? null : committedEntity.getMode();

        // Unset the deployed mode
        if (!Objects.equals(deployedMode, latestMode) && null != deployedMode) {
            LOGGER.debug("setting no mode passive for {}", committedEntity.toString());
            if (deployedMode == InterfaceModeType.PASSIVE) {
                interfaceCommands.addNegativeGeneralSubCommand("no mode passive");
            } else if (deployedMode == InterfaceModeType.SWITCHPORT) {
                LOGGER.debug("setting no switchport for {}", committedEntity.toString());
                // The negation is built from the mode's own keyword rather than a literal.
                interfaceCommands.addNegativeGeneralSubCommand("no " + deployedMode.getMode());
            }
        } else if (!Objects.equals(deployedMode, latestMode) && null == deployedMode &&
                latestMode != InterfaceModeType.SWITCHPORT
                && committedEntity instanceof PhysicalInterface
                && platformFeaturesUtils.isL2SwitchSupported()
                && !committedEntity.isManagementInterface()) {
            LOGGER.debug("setting no switchport for {}", committedEntity.toString());
            interfaceCommands.addNegativeGeneralSubCommand("no " + InterfaceModeType.SWITCHPORT.getMode());
        }

        // Set the latest mode
        if (!Objects.equals(latestMode, deployedMode) && null != latestMode &&
                latestMode != InterfaceModeType.ROUTED) {
            if (latestMode == InterfaceModeType.PASSIVE) {
                LOGGER.debug("setting mode passive");
                interfaceCommands.addGeneralSubCommand("mode passive");
            } else if (latestMode == InterfaceModeType.SWITCHPORT) {
                LOGGER.debug("setting switchport for {}", committedEntity.toString());
                interfaceCommands.addGeneralSubCommand(latestMode.getMode());
            }
        }
    }

    private void generateMtuCliCommands(InterfaceCommands interfaceCommands,
                                        T committedEntity,
                                        T deployedEntity) {
        // no interface name, no generate data
        if (isEmpty(committedEntity.getName())) {
            return;
        }

        // No interface existed in deploy config
        int oldMTU = 1500;
        if (deployedEntity != null && CliHelper.emptyOrTrim(deployedEntity.getName()).equals(committedEntity.getName())) {
            oldMTU = deployedEntity.getMtu();
        }

        if (oldMTU != committedEntity.getMtu()) {
            // This is an ordinary command, not a sub-command, because it names the interface by
            // its logical name rather than entering an interface header.
            interfaceCommands.addOrdinaryCommand(CliCommand.newCommand(committedEntity.getUuid(), MTU_INTERFACE,
                    "mtu " + committedEntity.getName() + " " + committedEntity.getMtu()));
        }
    }

    private void generateMacAddressCliCommands(InterfaceCommands interfaceCommands,
                                               T committedEntity,
                                               T deployedEntity) {
        boolean add = false;
        // A new entity, or any case-insensitive change to the primary or standby address, triggers
        // output.
        if ((null == deployedEntity) ||
                !equalsIgnoreCase(committedEntity.getMacAddress(), deployedEntity.getMacAddress()) ||
                !equalsIgnoreCase(committedEntity.getStandbyMacAddress(), deployedEntity.getStandbyMacAddress())) {
            add = true;
        }
        if (add) {
            // Clearing the primary gives "no mac-address". Otherwise the full line is rewritten,
            // so clearing only the standby re-emits "mac-address X" without a standby part. A new
            // entity with no address gives nothing.
            if ((isBlank(committedEntity.getMacAddress())) && (null != deployedEntity) &&
                    isNotBlank(deployedEntity.getMacAddress())) {
                interfaceCommands.addNegativeGeneralSubCommand("no mac-address");
            } else if (isNotBlank(committedEntity.getMacAddress())) {
                String line = "mac-address " + committedEntity.getMacAddress();
                if (isNotBlank(committedEntity.getStandbyMacAddress())) {
                    line += " standby " + committedEntity.getStandbyMacAddress();
                }
                interfaceCommands.addGeneralSubCommand(line);
            }
        }
    }

    private void generateManagementOnlyCliCommands(InterfaceCommands interfaceCommands,
                                                   T committedEntity,
                                                   T deployedEntity) {
        boolean deployedMgmtOnly = (deployedEntity != null && deployedEntity.isManagementOnly());
        boolean latestMgmtOnly = committedEntity.isManagementOnly();
        // A new entity is treated as not management-only, so only a committed true produces a
        // line.
        if (deployedMgmtOnly != latestMgmtOnly) {
            if (latestMgmtOnly) {
                interfaceCommands.addGeneralSubCommand("management-only");
            } else {
                interfaceCommands.addNegativeGeneralSubCommand("no management-only");
            }
        }
    }

    private void generateShutdownCliCommands(InterfaceCommands interfaceCommands,
                                             T committedEntity,
                                             T deployedEntity) {
        // The management interface is never shut down
        if (committedEntity.isManagementInterface()) {
            return;
        }

        // Enabled is compared on the raw getEnabled values, so a deployed null against a committed
        // value counts as a change.
        boolean enabledChanged = !Objects.equals(
                Optional.ofNullable(deployedEntity).map(InterfaceBase::getEnabled).orElse(null),
                committedEntity.getEnabled());
        boolean modeChanged = !Objects.equals(
                Optional.ofNullable(deployedEntity).map(InterfaceBase::getMode).orElse(null),
                committedEntity.getMode());
        // A mode change re-issues the shutdown state even when enabled is unchanged, since mode
        // commands emitted earlier may alter it.
        if (enabledChanged || modeChanged) {
            interfaceCommands.addGeneralSubCommand(
                    committedEntity.isEnabled() ? "no shutdown" : "shutdown");
        }
    }

    private void generateMonitorInterfaceCliCommands(InterfaceCommands interfaceCommands,
                                                     T committedEntity,
                                                     T deployedEntity) {
        // A new named interface always gets a monitor line, positive or negated.
        if (null == deployedEntity) {
            if (isNotEmpty(committedEntity.getName())) {
                interfaceCommands.addOrdinaryCommand(generateMonitorInterfaceCliCommand(committedEntity));
            }
        } else {
            // On update, a line is emitted only when the name goes from empty to set, or the
            // monitor flag differs while the interface is named; a rename between two non-empty
            // names emits nothing.
            boolean nameChangedFromNull = isEmpty(deployedEntity.getName()) && isNotEmpty(committedEntity.getName());
            boolean valueChanged = (committedEntity.getMonitorInterface() != deployedEntity.getMonitorInterface()) &&
                    isNotEmpty(committedEntity.getName());
            if (nameChangedFromNull || valueChanged) {
                interfaceCommands.addOrdinaryCommand(generateMonitorInterfaceCliCommand(committedEntity));
            }
        }
    }

    private CliCommand generateMonitorInterfaceCliCommand(AddressableNetworkInterface networkInterface) {
        // A false flag yields "no monitor-interface <name>", so the same builder both sets and
        // clears monitoring.
        String negatePrefix = networkInterface.getMonitorInterface() ? "" : "no ";
        return CliCommand.newCommand(networkInterface.getUuid(), ADD_INTERFACE_REFS,
                 negatePrefix + "monitor-interface " + networkInterface.getName());
    }

    CliCommand generateHeaderCommand(T entity, CommandType commandType) {
        // The header keys on the hardware name, so it stays valid across nameif renames.
        return CliCommand.newCommand(entity.getUuid(), commandType, "interface " + entity.getHardwareName());
    }

    private List<CliCommand> generateCliCommandBlock(T entity, CommandType commandType,
                                                     List<String> subCommands) {
        // An empty bucket yields nothing, so no bare interface header is emitted.
        if (CollectionUtils.isEmpty(subCommands)) {
            return Collections.emptyList();
        }

        List<CliCommand> cliCommands = new ArrayList<>();
        CliCommand headerCommand = generateHeaderCommand(entity, commandType);
        cliCommands.add(headerCommand);
        cliCommands.addAll(subCommands.stream()
                .map(headerCommand::newSubCommand).collect(Collectors.toList()));
        return cliCommands;
    }

    private boolean hasNameChanged(InterfaceBase committedEntity, InterfaceBase deployedEntity) {
        // A new entity never counts as renamed. StringUtils.equals treats null and "" as
        // different, so a name going from null to empty counts as a change.
        return deployedEntity != null &&
                !StringUtils.equals(committedEntity.getName(), deployedEntity.getName());
    }

    /**
     * Check if bridge group member.
     */
    private boolean isBridgeGroupMember(InterfaceBase committedEntity) {
        // Only the committed mode decides membership; the entity must not be null.
        return committedEntity.getMode() == InterfaceModeType.BRIDGEGROUPMEMBER;
    }

    /**
     * Check if was bridge group member.
     */
    private boolean wasBridgeGroupMember(InterfaceBase deployedEntity) {
        // A missing deployed entity counts as not a member.
        return deployedEntity != null &&
                deployedEntity.getMode() == InterfaceModeType.BRIDGEGROUPMEMBER;
    }
}
