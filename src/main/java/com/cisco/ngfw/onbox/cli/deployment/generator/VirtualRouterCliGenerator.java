/*
 * Turns a virtual router's (VRF's) create, update and delete deltas into ordered device CLI
 * commands: the "vrf {name}" block with its description, and "vrf forwarding {name}" lines inside
 * each member interface, including the member interfaces of any bridge group interface (BVI) in
 * the VRF. Each block is a header CliCommand with sub commands ending in "exit", tagged with the
 * owner UUID and a CommandType. Entities come from the DeltaGenContext, where the original entity
 * is the deployed state and the latest is the committed one. When an already deployed interface
 * joins or leaves the VRF, IPv4 and IPv6 settings that stay equal are issued again under a
 * separate RESTORE_IP_CONFIG_VRF header. Interfaces deleted in the same deployment get their own
 * command type.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.generator.interfaces.InterfaceIPv4CliGenerator;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.HAIPv4Address;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.IPv4Address;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.IPv6Address;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Cli generation for {@link com.cisco.ngfw.onbox.models.routing.VirtualRouter}
 *
 * Generates
 * <pre>
 * [no] vrf {name}
 *  {description}
 * </pre>
 */
public class VirtualRouterCliGenerator extends ConfigEntityCliGenerator<VirtualRouter>{

    /**
     * Keyword tokens that the builders below join with single spaces; for example VRF_CMD,
     * VRF_FORWARDING and the name "red" give "vrf forwarding red", and NEGATE_COMMAND plus a space
     * in front gives "no vrf forwarding red".
     */
    private static final String NEGATE_COMMAND = "no";
    private static final String EXIT = "exit";
    private static final String VRF_CMD = "vrf";
    private static final String VRF_DESCP_CMD = "description";
    private static final String VRF_FORWARDING = "forwarding";
    private static final String INTERFACE_CMD = "interface";
    /**
     * COMMA only joins an IPv6 address and its standby address into a map key in
     * resetIPv6AddressIfRequired; DOT tells a dotted IPv4 mask from a prefix length in
     * getIpAddressAndComponentsAsString.
     */
    private static final String COMMA = ",";
    private static final String DOT = ".";
    private static final String INTERFACE_IP_ADDRESS = "ip address"; //$NON-NLS-1$
    private static final String INTERFACE_IPV6_ADDRESS = "ipv6 address"; //$NON-NLS-1$
    private static final String ENABLE_INTERFACE_IPV6 = "ipv6 enable";
    private static final String ENABLE_INTERFACE_IPV6_AUTO = "ipv6 address autoconfig";
    private static final String INTERFACE_IP_DHCP = "ip address dhcp"; // $NON-NLS-1$
    private static final String DHCP_ROUTE = "setroute"; // $NON-NLS-1$
    private static final String STANDBY = "standby"; //$NON-NLS-1$
    private static final String LINK_LOCAL = "link-local"; // $NON-NLS-1$

    /**
     * Emits an ADD_EDIT_VRF header "vrf {name}", an optional "description {text}" and "exit", then
     * the member interface commands. A VRF named "Global" in any letter case gets no vrf block,
     * and generateInterfaceCreateCommands skips it too, so that name produces no commands of its
     * own. Example: name "red" with description "Lab" gives "vrf red", "description Lab", "exit",
     * followed by the forwarding blocks of its interfaces.
     */
    @Override
    public List<CliCommand> generateCreateCliCommands(VirtualRouter committedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new LinkedList<>();
        String vrfName = committedObject.getName();
        String ownerUuid = committedObject.getUuid();
        if(!"Global".equalsIgnoreCase(vrfName)) {
            //generate add new vrf cli commands
            String headerLine = generateVRFHeaderLine(vrfName);
            // ADD_EDIT_VRF is the same type used for the description edit on update.
            CliCommand header = CliCommand.newCommand(ownerUuid, CommandType.ADD_EDIT_VRF, headerLine);
            cliCommands.add(header);
            String description = committedObject.getDescription();

            //generate vrf description commands
            String vrfDescriptionCliStr = generateDescriptionStr(description);
            // An empty string means the description was null or empty, so the vrf block then holds
            // only the header and "exit".
            if (!vrfDescriptionCliStr.isEmpty()) {
                cliCommands.add(header.newSubCommand(vrfDescriptionCliStr));
            }
            cliCommands.add(header.newSubCommand(EXIT));
        }
        //Generate memeber interface cli commands
        List<CliCommand> interfacesCommands = generateInterfaceCreateCommands(committedObject, context);
        // The vrf block is passed first and the interface commands second, so the forwarding lines
        // follow the vrf definition they name.
        return concatCommands(cliCommands, interfacesCommands);
    }

    /**
     * Reads the name and owner UUID from the deployed object, so every header and forwarding line
     * uses the deployed VRF name; the committed object only supplies the new description and
     * member interfaces. When the description, the interface set and the BVI member sets are all
     * unchanged, both parts are empty.
     */
    @Override
    public List<CliCommand> generateUpdateCliCommands(VirtualRouter committedObject, VirtualRouter deployedObject, DeltaGenContext context) {
        String deployedVRFName = deployedObject.getName();
        String ownerUuid = deployedObject.getUuid();
        String deployedDescription = deployedObject.getDescription();
        String deployingDescription = committedObject.getDescription();

        //Generates description related commands
        List<CliCommand> descriptionCommands = generateEditVRFDescriptionCommand(ownerUuid, deployedVRFName, deployedDescription, deployingDescription);
        //Generate updates of member interfaces of VRF
        List<CliCommand> interfacesCommands = generateInterfaceUpdateCommands(committedObject,deployedObject, context);
        // Description commands go before the interface commands.
        return concatCommands(descriptionCommands, interfacesCommands);
    }

    /**
     * Emits a REMOVE_VRF header "no vrf {name}", for example "no vrf red", followed by commands
     * that take every deployed member interface, and every member of a deployed BVI, out of the
     * VRF. No "Global" check is made here, unlike on create.
     */
    @Override
    public List<CliCommand> generateDeleteCliCommands(VirtualRouter deployedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new LinkedList<>();
        String vrfName = deployedObject.getName();
        String ownerUuid = deployedObject.getUuid();

        //The deletion of vrf involves removal of referencing interfaces. which are generated by generateInterfaceDeleteCommands()
        String headerLine = generateVRFHeaderLine(vrfName);
        CliCommand header = CliCommand.newCommand(ownerUuid, CommandType.REMOVE_VRF, NEGATE_COMMAND + " "+headerLine);//no vrf {name}
        cliCommands.add(header);
        //generate in member interface delete cli commands that reference vrf
        List<CliCommand> interfacesCommands = generateInterfaceDeleteCommands(deployedObject, context);
        return concatCommands(cliCommands, interfacesCommands);
    }

    /**
     * Ignores both child entities and the context; the answer rests only on whether the affected
     * metadata is a first-level dependency, as decided by isFirstLevelDependency.
     */
    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(IncomingEntityMetadata affectedMetadata, V updatedChild,
                                                                             V originalChild, DeltaGenContext context) {
        return isFirstLevelDependency(affectedMetadata);
    }

    /**
     * Gives "vrf red" for "red"; used as the create and edit header and, with "no " in front, as
     * the delete header.
     */
    private String generateVRFHeaderLine(String vrfName) {
        return VRF_CMD+" "+vrfName;
    }

    /**
     * Returns "" for a null or empty description and "description {text}" otherwise, so callers
     * test isEmpty rather than null.
     */
    private String generateDescriptionStr(String descp) {
        StringBuilder sb = new StringBuilder();
        if (descp != null && !descp.isEmpty()) {
            sb.append(VRF_DESCP_CMD).append(" ").append(descp);
        }
        return sb.toString();
    }

    /**
     * Generate editing description for VRF
     *
     * @param ownerUuid
     * @param deployedVRFName
     * @param deployedDescription
     * @param deployingDescription
     * @return
     */
    private List<CliCommand> generateEditVRFDescriptionCommand(String ownerUuid, String deployedVRFName, String deployedDescription, String deployingDescription) {
        List<CliCommand> cliCommands = new ArrayList<>();
        String headerLine = generateVRFHeaderLine(deployedVRFName);
        // The header is built before the branches but added to the list only when a command
        // follows it.
        CliCommand header = CliCommand.newCommand(ownerUuid, CommandType.ADD_EDIT_VRF, headerLine);//vrf {name}
        // Cases: new text equal to the deployed text gives no commands; new non-null text that
        // differs gives "vrf red", "description {new}", "exit"; a null new text with a deployed
        // text gives "vrf red", "no description", "exit"; both null fall through to the empty
        // list.
        if (Objects.nonNull(deployingDescription)) {
            if (deployingDescription.equals(deployedDescription)) {//there is no change,so return empty
                return Collections.emptyList();
            }
            cliCommands.add(header);
            String vrfDescriptionCliStr = generateDescriptionStr(deployingDescription);
            cliCommands.add(header.newSubCommand(vrfDescriptionCliStr));
            cliCommands.add(header.newSubCommand(EXIT));
        } else if (Objects.nonNull(deployedDescription)) {
            cliCommands.add(header);
            cliCommands.add(header.newSubCommand(NEGATE_COMMAND + " " + VRF_DESCP_CMD));
            cliCommands.add(header.newSubCommand(EXIT));
        }
        return cliCommands;
    }
    /**
     * Generates the commands that map the member interfaces of a newly created VRF,
     * including the member interfaces of any BVI in it.
     *
     * @param committedObject
     * @param context
     * @return
     */
    public List<CliCommand> generateInterfaceCreateCommands(VirtualRouter committedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        String vrfName = committedObject.getName();
        String ownerUuid = committedObject.getUuid();
        // Mirrors the check in generateCreateCliCommands, so a Global VRF never gets forwarding
        // lines on create.
        if (!"Global".equalsIgnoreCase(vrfName)) {
            SortedSet<AddressableNetworkInterface> committedInterfacesWithVRF = committedObject.getInterfaces();
            if (committedInterfacesWithVRF != null && !committedInterfacesWithVRF.isEmpty()) {
                //Generate interface vrf forwarding commands
                List<CliCommand> interfaceInVRFCommands = generateAddOrRemoveInterfaceInVRFCommand(ownerUuid, context, vrfName,committedInterfacesWithVRF,false);
                cliCommands.addAll(interfaceInVRFCommands);
                //Special case of BVI
                for (AddressableNetworkInterface intf : committedInterfacesWithVRF) {
                    if (intf instanceof BridgeGroupInterface) {
                        // The BVI's members are read from the latest (committed) BVI entity, and
                        // their forwarding blocks come after all of the VRF's own interface
                        // blocks, in the set's iteration order.
                        BridgeGroupInterface bviIntf = context.fetchLatestEntity(BridgeGroupInterface.class, intf.getUuid());
                        List<CliCommand> bviMemberInterfacesCommands = generateVRFRefCmdForBVIMemberInterfaces(ownerUuid, bviIntf.getSelectedInterfaces(), vrfName, false, context);
                        cliCommands.addAll(bviMemberInterfacesCommands);
                    }
                }
            }
        }
        return cliCommands;
    }

    /**
     * Diffs the deployed and committed member sets of an existing VRF and returns the forwarding
     * changes for the interfaces themselves followed by those for BVI members. Both getInterfaces
     * results are streamed directly, so neither may be null here.
     */
    public List<CliCommand> generateInterfaceUpdateCommands(VirtualRouter committedObject, VirtualRouter deployedObject, DeltaGenContext context) {
        List<CliCommand> commandsOnEdit = new ArrayList<>();
        String deployedVRFName = deployedObject.getName();
        String ownerUuid = deployedObject.getUuid();
        SortedSet<AddressableNetworkInterface> committedInterfacesWithVRF = committedObject.getInterfaces();
        SortedSet<AddressableNetworkInterface> deployedInterfacesWithVRF = deployedObject.getInterfaces();

        // Membership is compared by UUID, so an interface whose other fields changed but which
        // stays in the VRF triggers no add or remove commands. Example: deployed {A,B} and
        // committed {B,A} give equal UUID sets and no interface commands.
        Set<String> committedInterfacesUuids = committedInterfacesWithVRF.stream().map(iif -> iif.getUuid()).collect(Collectors.toSet());
        Set<String> deployedInterfacesUuids = deployedInterfacesWithVRF.stream().map(iif -> iif.getUuid()).collect(Collectors.toSet());

        if (!committedInterfacesUuids.equals(deployedInterfacesUuids)) {
            List<CliCommand> interfaceCommands = generateAddOrEditVRFInterfaceCommand(ownerUuid, context, deployedVRFName, deployedInterfacesWithVRF, committedInterfacesWithVRF);
            commandsOnEdit.addAll(interfaceCommands);
        }
        // Runs even when the UUID sets match, because a BVI that stays in the VRF can still gain
        // or lose members.
        List<CliCommand> bviModificationCommands = generateCommandsForBVIModifications(ownerUuid, context, deployedVRFName,
                deployedInterfacesWithVRF, committedInterfacesWithVRF);
        // ListUtils.union copies both lists into a new list, interface commands first, then BVI
        // member commands.
        return ListUtils.union(commandsOnEdit, bviModificationCommands);
    }

    /**
     * Undoes the VRF membership of every deployed interface on delete. A null or empty deployed
     * set yields an empty list.
     */
    public List<CliCommand> generateInterfaceDeleteCommands(VirtualRouter deployedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        String vrfName = deployedObject.getName();
        String ownerUuid = deployedObject.getUuid();
        SortedSet<AddressableNetworkInterface> deployedIntfsWithVRF = deployedObject.getInterfaces();

        if (deployedIntfsWithVRF != null && !deployedIntfsWithVRF.isEmpty()) {
            for(AddressableNetworkInterface intf : deployedIntfsWithVRF) {
                // BVI members are handled before the interfaces themselves, the reverse of the
                // create order, and the member set comes from the original (deployed) BVI entity,
                // so the members negated are the ones that were deployed into the VRF.
                if (intf instanceof BridgeGroupInterface) {
                    BridgeGroupInterface deployedBVI = context.fetchOriginalEntity(BridgeGroupInterface.class, intf.getUuid());
                    List<CliCommand> vrfRefCommands = generateVRFRefCmdForBVIMemberInterfaces(ownerUuid,deployedBVI.getSelectedInterfaces(),vrfName,true, context);
                    cliCommands.addAll(vrfRefCommands);
                }
            }
            // removeVRFRef is true, so each interface gets "no vrf forwarding {name}" with
            // REMOVE_VRF_REF_INTERFACE, or REMOVE_DELETED_INTERFACE_FROM_VRF if the interface
            // itself is deleted.
            List<CliCommand> removeInterfacesCommands = generateAddOrRemoveInterfaceInVRFCommand(ownerUuid, context, vrfName, deployedIntfsWithVRF, true);
            cliCommands.addAll(removeInterfacesCommands);
        }
        return cliCommands;
    }

    /**
     * Generates interface headers and respective mapping cli commands
     *
     * @param ownerUuid
     * @param context
     * @param vrfName
     * @param associatedIntfs
     * @param removeVRFRef
     * @return
     */
    List<CliCommand> generateAddOrRemoveInterfaceInVRFCommand(String ownerUuid, DeltaGenContext context, String vrfName,
                                                              SortedSet<AddressableNetworkInterface> associatedIntfs, boolean removeVRFRef) {
        // cliCommands collects the forwarding blocks; cliCommandsForIpRestore is a per-interface
        // buffer that is merged in and cleared at the end of each iteration.
        List<CliCommand> cliCommands = new ArrayList<>();
        List<CliCommand> cliCommandsForIpRestore = new ArrayList<>();
        if (associatedIntfs != null) {
            for (AddressableNetworkInterface intf : associatedIntfs) {

                //Print specific command if interface is being deleted
                AddressableNetworkInterface originInterface = context.fetchOriginalEntity(AddressableNetworkInterface.class, intf.getUuid());
                AddressableNetworkInterface latestInterface = context.fetchLatestEntity(AddressableNetworkInterface.class, intf.getUuid());
                if(latestInterface == null) latestInterface = originInterface;

                // Deletion of the interface itself outranks removeVRFRef when picking the command
                // type, so a deleted interface is always tagged REMOVE_DELETED_INTERFACE_FROM_VRF
                // whether the VRF is adding or removing it.
                boolean isDeleteOfInterfaceCase = isInterfaceRemoved(intf.getUuid(), context);
                CommandType vrfCommandType;
                if(isDeleteOfInterfaceCase){
                    vrfCommandType = CommandType.REMOVE_DELETED_INTERFACE_FROM_VRF;
                }else if(removeVRFRef){
                    vrfCommandType= CommandType.REMOVE_VRF_REF_INTERFACE;
                }else {
                    vrfCommandType= CommandType.ADD_VRF_REF_INTERFACE;
                }

                String intfHeaderLine = generateInterfaceHeaderCommand(latestInterface);//interface name
                CliCommand intfHeader = CliCommand.newCommand(ownerUuid, vrfCommandType, intfHeaderLine);
                cliCommands.add(intfHeader);
                String intfMappingLine = generateInterfaceMappingCommand(vrfName);
                // With removeVRFRef true the line is negated; for VRF "red" on interface
                // "Ethernet1/1" the block is "interface Ethernet1/1", "no vrf forwarding red",
                // "exit".
                cliCommands.add(intfHeader.newSubCommand((removeVRFRef ? NEGATE_COMMAND + " " : "") + intfMappingLine));//vrf forwarding something
                cliCommands.add(intfHeader.newSubCommand(EXIT));

                // Restore IP CLI when interface added/removed  to vrf
                CliCommand intfCommamndForIPRestore = CliCommand.newCommand(ownerUuid, CommandType.RESTORE_IP_CONFIG_VRF, intfHeaderLine);
                cliCommandsForIpRestore.add(intfCommamndForIPRestore);
                // IP settings are restored only for an interface that was already deployed and is
                // not deleted; a new interface has no deployed settings to compare, and a deleted
                // one has none to keep. Each helper gets the original as the deployed side and the
                // latest as the committed side.
                if(originInterface != null && !isDeleteOfInterfaceCase) {
                    InterfaceIPv4 ipv4 = latestInterface.getIpv4();
                    // The IPv4 branch follows the committed address type: DHCP and PPPoE re-issue
                    // their main line when it is unchanged, and every other type, including a
                    // missing IPv4 block, goes through the static address check.
                    if (ipv4 != null && ipv4.getIpType() == IPv4Type.DHCP) {
                        List<CliCommand> dhcpConfigCommands = generateDhcpConfig(intfCommamndForIPRestore, originInterface, latestInterface);
                        cliCommandsForIpRestore.addAll(dhcpConfigCommands);
                    } else if (ipv4 != null && ipv4.getIpType() == IPv4Type.PPPOE) {
                        List<CliCommand> pppoeConfigCommands = generatePppoeConfig(intfCommamndForIPRestore, originInterface, latestInterface);
                        cliCommandsForIpRestore.addAll(pppoeConfigCommands);
                    } else {
                        List<CliCommand> ipv4Commands = resetIPv4AddressIfRequired(intfCommamndForIPRestore, originInterface, latestInterface);
                        cliCommandsForIpRestore.addAll(ipv4Commands);
                    }
                    InterfaceIPv6 ipv6 = latestInterface.getIpv6();
                    // The IPv6 settings are re-issued in a fixed order: enable, autoconfig,
                    // link-local address, then the address list. Each helper also reads the
                    // deployed interface's IPv6 block.
                    if (ipv6 != null) {

                        List<CliCommand> ipv6EnableCommands = resetIPv6EnableIfRequired(intfCommamndForIPRestore, originInterface, latestInterface);
                        cliCommandsForIpRestore.addAll(ipv6EnableCommands);

                        List<CliCommand> ipv6AutoConfigCommands = resetIPv6AutoConfigIfRequired(intfCommamndForIPRestore, originInterface, latestInterface);
                        cliCommandsForIpRestore.addAll(ipv6AutoConfigCommands);

                        List<CliCommand> linkLocalCommands = resetLinkLocalAddressIfRequired(intfCommamndForIPRestore, originInterface, latestInterface);
                        cliCommandsForIpRestore.addAll(linkLocalCommands);

                        List<CliCommand> ipv6AddressCommands = resetIPv6AddressIfRequired(intfCommamndForIPRestore, originInterface, latestInterface);
                        cliCommandsForIpRestore.addAll(ipv6AddressCommands);
                    }
                    // Adding exit command for IP config restore
                    cliCommandsForIpRestore.add(intfCommamndForIPRestore.newSubCommand(EXIT));

                }
                // Add IP config restore to actual commands
                if(cliCommandsForIpRestore.size() >2)
                cliCommands = ListUtils.union(cliCommands, cliCommandsForIpRestore);
                cliCommandsForIpRestore.clear();
            }
        }
        return cliCommands;
    }
    /**
     * This Method Generates interface headers and respective mapping cli commands for BVI member interfaces
     *
     * @param ownerUuid
     * @param memberInterfaces
     * @param vrfName
     * @param removeVRFRef
     * @param context
     * @return
     */
    List<CliCommand> generateVRFRefCmdForBVIMemberInterfaces (String ownerUuid, SortedSet<InterfaceBase> memberInterfaces,
                                                 String vrfName, boolean removeVRFRef, DeltaGenContext context) {

        // Emits the same header, forwarding line and "exit" triple as
        // generateAddOrRemoveInterfaceInVRFCommand, but no IP restore block. memberInterfaces is
        // iterated directly, so it must not be null.
        List<CliCommand> cliCommands = new ArrayList<>();
        for (InterfaceBase intf : memberInterfaces) {
            // The latest entity supplies the hardware name. For a member interface that is being
            // deleted, the original entity is used instead.
            InterfaceBase comittedIntf = context.fetchLatestEntity(InterfaceBase.class, intf.getUuid());
            // The fallback covers a member that has no latest entity because it is being deleted.
            if (comittedIntf == null) comittedIntf = context.fetchOriginalEntity(InterfaceBase.class, intf.getUuid());

            // Command type precedence matches the VRF interface case: deletion of the member
            // outranks removeVRFRef.
            boolean isDeletOfInterfaceCase = isInterfaceRemoved(intf.getUuid(), context);
            CommandType vrfCommandType;
            if(isDeletOfInterfaceCase){
                vrfCommandType = CommandType.REMOVE_DELETED_INTERFACE_FROM_VRF;
            }else if(removeVRFRef){
                vrfCommandType= CommandType.REMOVE_VRF_REF_INTERFACE;
            }else {
                vrfCommandType= CommandType.ADD_VRF_REF_INTERFACE;
            }

            String intfHeaderLine = generateInterfaceHeaderCommand(comittedIntf);
            CliCommand intfHeader = CliCommand.newCommand(ownerUuid, vrfCommandType, intfHeaderLine);
            String intfMappingLine = generateInterfaceMappingCommand(vrfName);
            cliCommands.add(intfHeader);
            cliCommands.add(intfHeader.newSubCommand((removeVRFRef ? NEGATE_COMMAND + " " : "") + intfMappingLine));//vrf forwarding something
            cliCommands.add(intfHeader.newSubCommand(EXIT));
        }
        return cliCommands;
    }

    /**
     * Checks whether the interface is deleted in this deployment.
     *
     * @param uuid
     * @param context
     * @return
     */
    boolean isInterfaceRemoved(String uuid, DeltaGenContext context) {
        // An interface counts as removed when the configuration repository holds a deleted object
        // with that UUID for the context's parameter; a null result means it is not deleted in
        // this deployment.
        AddressableNetworkInterface deletedInterface = context.getConfigurationEntityRepository().getDeletedObjectByUuid(AddressableNetworkInterface.class, uuid , context.getParam());
        return deletedInterface != null;
    }
    List<CliCommand> resetIPv4AddressIfRequired(CliCommand header, AddressableNetworkInterface deployedIntf, AddressableNetworkInterface committedIntf) {
        String committedIPv4Address = getIpAddressAndComponentsAsString(committedIntf.getIpv4());
        String deployedIPv4Address = getIpAddressAndComponentsAsString(deployedIntf.getIpv4());
        boolean isIPv4AddressResetRequired = committedIPv4Address.equals(deployedIPv4Address) && !deployedIPv4Address.isEmpty() && !committedIPv4Address.isEmpty();
        if(isIPv4AddressResetRequired) {
            String intfIpv4AddressCommand = generateIp4AddressCommand(committedIntf);
            if (intfIpv4AddressCommand != null && !intfIpv4AddressCommand.isEmpty()){
                return Collections.singletonList(header.newSubCommand(intfIpv4AddressCommand));
            }
        }
        return Collections.emptyList();
    }

    /**
     * Re-issues "ipv6 enable" only when IPv6 is enabled on both the deployed and the committed
     * interface; a change in either direction gives nothing. Both IPv6 blocks are dereferenced, so
     * both must be present.
     */
    List<CliCommand> resetIPv6EnableIfRequired(CliCommand header, AddressableNetworkInterface deployedInterface, AddressableNetworkInterface committedInterface) {
        InterfaceIPv6 committedIPv6 = committedInterface.getIpv6();
        InterfaceIPv6 deployedIPv6 = deployedInterface.getIpv6();
        boolean committedIpv6ConfigEnableState = committedIPv6.isEnabled();
        boolean deployedIpv6ConfigEnableState = deployedIPv6.isEnabled();
        boolean isIpv6ConfigEnableResetRequired = committedIpv6ConfigEnableState && deployedIpv6ConfigEnableState;
        if(isIpv6ConfigEnableResetRequired) {
            return Collections.singletonList(header.newSubCommand(ENABLE_INTERFACE_IPV6));
        }
        return Collections.emptyList();
    }

    /**
     * Same rule for autoconfig: "ipv6 address autoconfig" is re-issued only when both sides have
     * it on.
     */
    List<CliCommand> resetIPv6AutoConfigIfRequired(CliCommand header, AddressableNetworkInterface deployedInterface, AddressableNetworkInterface committedInterface) {
        InterfaceIPv6 committedIPv6 = committedInterface.getIpv6();
        InterfaceIPv6 deployedIPv6 = deployedInterface.getIpv6();
        boolean committedIpv6AutoConfigState = committedIPv6.isAutoConfig();
        boolean deployedIpv6AutoConfigState = deployedIPv6.isAutoConfig();
        boolean isIpv6ConfigEnableResetRequired = committedIpv6AutoConfigState && deployedIpv6AutoConfigState;
        if(isIpv6ConfigEnableResetRequired) {
            return Collections.singletonList(header.newSubCommand(ENABLE_INTERFACE_IPV6_AUTO));
        }
        return Collections.emptyList();
    }

    /**
     * Re-issues each IPv6 address present on both sides. Addresses are keyed by their text, or by
     * "address,standby" when a standby is set, so an address whose standby changed counts as
     * different. Blank addresses are skipped. Commands follow the deployed list's order because
     * LinkedHashMap keeps insertion order, and are built from the deployed entry with its standby.
     */
    List<CliCommand> resetIPv6AddressIfRequired(CliCommand header, AddressableNetworkInterface deployedIntf, AddressableNetworkInterface committedIntf) {
        InterfaceIPv6 committedIPv6 = committedIntf.getIpv6();
        InterfaceIPv6 deployedIPv6 = deployedIntf.getIpv6();

        List<HAIPv6Address> deployedIPv6Address = deployedIPv6.getIpAddresses();
        List<HAIPv6Address> committedIPv6Address = committedIPv6.getIpAddresses();

        LinkedHashMap<String, IPv6Address> committedIps = new LinkedHashMap<>();
        LinkedHashMap<String, IPv6Address> deployedIps = new LinkedHashMap<>();

        // A repeated key replaces the earlier value but keeps its first position, so each distinct
        // key yields at most one command.
        if(deployedIPv6Address != null && deployedIPv6Address.size() > 0) {
            for(IPv6Address ipv6: deployedIPv6Address) {
                if(StringUtils.isNotBlank(ipv6.getIpAddress())) {
                    if(ipv6 instanceof HAIPv6Address && StringUtils.isNotEmpty(((HAIPv6Address) ipv6).getStandbyIpAddress())) {
                        deployedIps.put(ipv6.getIpAddress() + COMMA + ((HAIPv6Address) ipv6).getStandbyIpAddress(), ipv6);
                    } else {
                        deployedIps.put(ipv6.getIpAddress(), ipv6);
                    }
                }
            }
        }
        if(committedIPv6Address != null && committedIPv6Address.size() > 0) {
            for(IPv6Address ipv6: committedIPv6Address) {
                if(StringUtils.isNotBlank(ipv6.getIpAddress())) {
                    if (ipv6 instanceof HAIPv6Address && StringUtils.isNotBlank(((HAIPv6Address) ipv6).getStandbyIpAddress())) {
                        committedIps.put(ipv6.getIpAddress() + COMMA + ((HAIPv6Address) ipv6).getStandbyIpAddress(), ipv6);
                    } else {
                        committedIps.put(ipv6.getIpAddress(), ipv6);
                    }
                }
            }
        }
        //re-apply the addresses that are both deployed and committed
        List<CliCommand> ipCommands = new LinkedList<>();
        // Example: deployed keys "A,B" and "C" with committed keys "A,B" and "D" give one command,
        // "ipv6 address A standby B"; C and D get nothing here.
        for(String ip: deployedIps.keySet()) {
            if(committedIps.containsKey(ip)) {
                ipCommands.add(header.newSubCommand(generateIpCommand(deployedIps.get(ip), true)));
            }
        }
        return ipCommands;
    }
    /**
     * Generate add or edit virtual router with member interfaces
     *
     * @param ownerUuid
     * @param context
     * @param vrfName
     * @param deployedInterfacesWithVRF
     * @param committedInterfacesWithVRF
     * @return
     */
    List<CliCommand> generateAddOrEditVRFInterfaceCommand(String ownerUuid, DeltaGenContext context , String vrfName,
                                                          SortedSet<AddressableNetworkInterface> deployedInterfacesWithVRF,
                                                          SortedSet<AddressableNetworkInterface> committedInterfacesWithVRF) {
        List<CliCommand> editLines = new LinkedList<>();
        if (deployedInterfacesWithVRF != null && !deployedInterfacesWithVRF.isEmpty()) {
            if (committedInterfacesWithVRF != null && !committedInterfacesWithVRF.isEmpty()) {
                // removeIntfSet collects the deployed interfaces absent from the committed set.
                // Example: deployed {A,B} and committed {B,C} give remove {A} and add {C}, while B
                // gets no commands.
                SortedSet<AddressableNetworkInterface> removeIntfSet = new TreeSet<>();
                SortedSet<AddressableNetworkInterface> addIntfSet = new TreeSet<>(committedInterfacesWithVRF);
                for (AddressableNetworkInterface deployedIntf : deployedInterfacesWithVRF) {
                    if (committedInterfacesWithVRF.contains(deployedIntf)) {
                        // This removes the entry from a copy of the committed set. Afterwards the
                        // copy holds only the interfaces that were not already deployed.
                        addIntfSet.remove(deployedIntf);
                    } else {
                        removeIntfSet.add(deployedIntf);
                    }
                }

                // Removals are emitted before additions, so in the example above A's "no vrf
                // forwarding" block precedes C's "vrf forwarding" block.
                if (!removeIntfSet.isEmpty()) {
                    List<CliCommand> removedUnusedInterfaces = generateAddOrRemoveInterfaceInVRFCommand(ownerUuid, context, vrfName, removeIntfSet, true);
                    editLines.addAll(removedUnusedInterfaces);
                }
                if (!addIntfSet.isEmpty()) {
                    List<CliCommand> newlyAddedInterfaces = generateAddOrRemoveInterfaceInVRFCommand(ownerUuid, context,vrfName,addIntfSet,false);
                    editLines.addAll(newlyAddedInterfaces);
                }
            } else {
                // Nothing committed: every deployed interface is taken out of the VRF.
                List<CliCommand> removedInterfaces = generateAddOrRemoveInterfaceInVRFCommand(ownerUuid, context, vrfName, deployedInterfacesWithVRF, true);
                editLines.addAll(removedInterfaces);
            }
        } else {
            // Nothing deployed: every committed interface is added; with both sides empty the list
            // stays empty.
            if (committedInterfacesWithVRF != null && !committedInterfacesWithVRF.isEmpty()) {
                List<CliCommand> addedInterfaces = generateAddOrRemoveInterfaceInVRFCommand(ownerUuid, context, vrfName, committedInterfacesWithVRF, false);
                editLines.addAll(addedInterfaces);
            }
        }
        return editLines;
    }

    /**
     * Member interfaces of the BVI should have VRF property changed whenever we add the interface to BVI or change the vrf of BVI.
     * vrf is taken from BVI
     *
     * @param ownerUuid
     * @param context
     * @param vrfName
     * @param deployedInterfacesWithVRF
     * @param committedInterfacesWithVRF
     * @return
     */
    List<CliCommand> generateCommandsForBVIModifications(String ownerUuid, DeltaGenContext context, String vrfName,
                                                         SortedSet<AddressableNetworkInterface> deployedInterfacesWithVRF,
                                                         SortedSet<AddressableNetworkInterface> committedInterfacesWithVRF) {
        Set<AddressableNetworkInterface> deployedBVIInterfacesWithVRF = null;
        Set<AddressableNetworkInterface> committedBVIInterfacesWithVRF = null;
        List<CliCommand> cliCommands = new ArrayList<>();
        // Only BridgeGroupInterface entries matter here; each BVI subset stays null when its side
        // is empty, which the CollectionUtils checks below treat as empty.
        if (CollectionUtils.isNotEmpty(deployedInterfacesWithVRF)) {
            deployedBVIInterfacesWithVRF = deployedInterfacesWithVRF.stream().filter(intf -> intf instanceof BridgeGroupInterface).collect(Collectors.toSet());
        }
        if (CollectionUtils.isNotEmpty(committedInterfacesWithVRF)) {
            committedBVIInterfacesWithVRF = committedInterfacesWithVRF.stream().filter(intf -> intf instanceof BridgeGroupInterface).collect(Collectors.toSet());
        }
        if (CollectionUtils.isNotEmpty(deployedBVIInterfacesWithVRF)) {
            for (AddressableNetworkInterface deployedBVIInterface : deployedBVIInterfacesWithVRF) {
                BridgeGroupInterface deployedBVIFromDB = context.fetchOriginalEntity(BridgeGroupInterface.class, deployedBVIInterface.getUuid());
                // Defaults to empty sets, so a BVI without an original entity has no deployed
                // members to negate.
                SortedSet<InterfaceBase> deployedBVIMemberInterfaces = new TreeSet<InterfaceBase>();
                SortedSet<InterfaceBase> committedBVIMemberInterfaces = new TreeSet<InterfaceBase>();
                if (!Objects.isNull(deployedBVIFromDB)) {
                    deployedBVIMemberInterfaces = deployedBVIFromDB.getSelectedInterfaces();
                }
                // A BVI still in the VRF gets a member diff; a BVI that left the VRF has all its
                // deployed members negated in the else branch.
                if (CollectionUtils.isNotEmpty(committedBVIInterfacesWithVRF)
                        && committedBVIInterfacesWithVRF.contains(deployedBVIInterface)) {
                    for (AddressableNetworkInterface committedBVIInterface : committedBVIInterfacesWithVRF) {
                        if (!Objects.equals(committedBVIInterface.getUuid(), deployedBVIInterface.getUuid())) {
                            continue;
                        }
                        // Members come from the latest (committed) BVI; if it has no latest entity
                        // the committed member set stays empty and every deployed member is
                        // negated.
                        BridgeGroupInterface committedBVIFromDB = context.fetchLatestEntity(BridgeGroupInterface.class, committedBVIInterface.getUuid());
                        if (!Objects.isNull(committedBVIFromDB)) {
                            committedBVIMemberInterfaces = new TreeSet<InterfaceBase>(committedBVIFromDB.getSelectedInterfaces());
                        }
                        SortedSet<InterfaceBase> removeBVIMemberIntfSet = new TreeSet<InterfaceBase>();
                        // Example: deployed members {E1,E2} and committed {E2,E3} give "no vrf
                        // forwarding" for E1, then "vrf forwarding" for E3; E2 gets no commands.
                        for (InterfaceBase deployedBVIintf : deployedBVIMemberInterfaces) {
                            if (committedBVIMemberInterfaces.contains(deployedBVIintf)) {
                                // As above, this removes the entry from a copy of the committed
                                // BVI's member set. What remains is the set of added members.
                                committedBVIMemberInterfaces.remove(deployedBVIintf);
                            } else {
                                removeBVIMemberIntfSet.add(deployedBVIintf);
                            }
                        }
                        SortedSet<InterfaceBase> addBVIMemberIntfSet = committedBVIMemberInterfaces;
                        // Negations come before additions for each BVI, as for the VRF's own
                        // interfaces.
                        List<CliCommand> negateBviMemberCommands = generateVRFRefCmdForBVIMemberInterfaces(ownerUuid, removeBVIMemberIntfSet, vrfName, true, context);
                        List<CliCommand> bviMemberCommands = generateVRFRefCmdForBVIMemberInterfaces(ownerUuid, addBVIMemberIntfSet, vrfName, false, context);
                        cliCommands.addAll(negateBviMemberCommands);
                        cliCommands.addAll(bviMemberCommands);
                    }
                    continue;
                }else {
                    if (CollectionUtils.isNotEmpty(deployedBVIMemberInterfaces)) {
                        List<CliCommand> negateDeployedBviMemberCommands = generateVRFRefCmdForBVIMemberInterfaces(ownerUuid, deployedBVIMemberInterfaces, vrfName, true, context);
                        cliCommands.addAll(negateDeployedBviMemberCommands);
                    }
                }
            }
            // BVIs that newly joined the VRF get forwarding for all their latest members; these
            // come after the commands for every deployed BVI.
            if (CollectionUtils.isNotEmpty(committedBVIInterfacesWithVRF)) {
                for (AddressableNetworkInterface committedBVIInterface : committedBVIInterfacesWithVRF) {
                    if (!deployedBVIInterfacesWithVRF.contains(committedBVIInterface)) {
                        BridgeGroupInterface bviInterface = context.fetchLatestEntity(BridgeGroupInterface.class, committedBVIInterface.getUuid());
                        cliCommands.addAll(generateVRFRefCmdForBVIMemberInterfaces(ownerUuid, bviInterface.getSelectedInterfaces(), vrfName, false, context));
                    }
                }
            }
        } else {
            // No deployed BVI: the members of every committed BVI are added to the VRF.
            if (CollectionUtils.isNotEmpty(committedBVIInterfacesWithVRF)) {
                for (AddressableNetworkInterface committedBVIInterface : committedBVIInterfacesWithVRF) {
                    BridgeGroupInterface bviInterface = context.fetchLatestEntity(BridgeGroupInterface.class, committedBVIInterface.getUuid());
                    SortedSet<InterfaceBase> bviMemberInterfaces = bviInterface.getSelectedInterfaces();
                    List<CliCommand> bviMemberInterfaceCommands = generateVRFRefCmdForBVIMemberInterfaces(ownerUuid, bviMemberInterfaces, vrfName, false, context);
                    cliCommands.addAll(bviMemberInterfaceCommands);
                }
            }
        }
        return cliCommands;
    }

    /**
     * Gives "interface {hardware name}", for example "interface Ethernet1/1".
     */
    String generateInterfaceHeaderCommand(AddressableNetworkInterface intfMapping) {
        String hwName = intfMapping.getHardwareName();
        return INTERFACE_CMD+" "+hwName;
    }

    /**
     * Gives "vrf forwarding red" for "red"; callers prepend "no " to remove the mapping.
     */
    String generateInterfaceMappingCommand(String vrfName) {
        return VRF_CMD+" "+VRF_FORWARDING+" "+vrfName;
    }

    /**
     * Returns "ip address {address} [mask] [standby ...]", or "" when the interface has no
     * non-blank IPv4 address.
     */
    String generateIp4AddressCommand(AddressableNetworkInterface intfMapping) {
        StringBuilder sb = new StringBuilder();
        InterfaceIPv4 committedIpv4 = intfMapping.getIpv4();
        String addrStr = getIpAddressAndComponentsAsString(committedIpv4);
        if (!addrStr.isEmpty()) {
            sb.append(INTERFACE_IP_ADDRESS).append(" ").append(addrStr);
        }
        return sb.toString();
    }

    /**
     * Returns " standby {address}" with a leading space, ready to append, or "" when the address
     * is null or its standby is null or empty.
     */
    String getStandbyAddressString(HAIPv6Address address) {
        StringBuilder sb = new StringBuilder();
        if (null != address && StringUtils.isNotEmpty(address.getStandbyIpAddress())) {
            sb.append(" ").append(STANDBY).append(" ").append(address.getStandbyIpAddress());
        }
        return sb.toString();
    }

    /**
     * Gives "ipv6 address {address}" plus " standby {standby}" when generateStandby is true and
     * the address is an HAIPv6Address with a standby set. Passing false lets the link-local
     * builder place "link-local" before the standby part.
     */
    String generateIpCommand(IPv6Address address, boolean generateStandby) {
        StringBuilder sb = new StringBuilder();
        sb.append(INTERFACE_IPV6_ADDRESS).append((" "));
        sb.append(address.getIpAddress());
        if(address instanceof HAIPv6Address && generateStandby) {
            sb.append(getStandbyAddressString((HAIPv6Address) address));
        }
        return sb.toString();
    }

    /**
     * Builds "{address} [{mask}] [standby {standby address}]" for the IPv4 address, or an empty string.
     */
    String getIpAddressAndComponentsAsString(InterfaceIPv4 ipv4) {
        StringBuilder sb = new StringBuilder();
        IPv4Address address = ipv4 == null ? null : ipv4.getIpAddress();
        if (address != null && StringUtils.isNotBlank(address.getIpAddress())) {
            sb.append(address.getIpAddress());
            String tmpMask = address.getNetmask();
            if (StringUtils.isNotBlank(tmpMask)) {
                // A mask without a dot, such as "24", is taken as a prefix length and converted
                // with IPMask.getMaskString; a dotted mask is used as given. An undotted mask that
                // is not a number makes Integer.parseInt throw NumberFormatException.
                if (!tmpMask.contains(DOT)) {
                    tmpMask = IPMask.getMaskString(Integer.parseInt(tmpMask));
                }
                sb.append(" ").append(tmpMask);
            }

            if(StringUtils.isNotEmpty(((HAIPv4Address) address).getStandbyIpAddress())) {
                sb.append(" ").append(STANDBY).append(" ").append(((HAIPv4Address) address).getStandbyIpAddress());
            }
        }
        return sb.toString();
    }
    /**
     * DHCP_GENERATION
     *
     * @param header
     * @param deployedIntf
     * @param committedIntf
     * @return
     */
    List<CliCommand> generateDhcpConfig(CliCommand header, AddressableNetworkInterface deployedIntf, AddressableNetworkInterface committedIntf) {
        // Re-issues the DHCP line only when both sides use DHCP and give the same line, for
        // example "ip address dhcp setroute" on both; toggling the default-route flag gives no
        // command here.
        boolean committedIsDhcp = committedIntf.getIpv4() != null && committedIntf.getIpv4().getIpType() == IPv4Type.DHCP;
        boolean deployedIsDhcp = deployedIntf.getIpv4() != null && deployedIntf.getIpv4().getIpType() == IPv4Type.DHCP;
        if (committedIsDhcp && deployedIsDhcp) {
            String deployedMainLine = getDhcpMainCli(deployedIntf.getIpv4());
            String committedMainLine = getDhcpMainCli(committedIntf.getIpv4());
            if (committedMainLine.equals(deployedMainLine)) {
                return Collections.singletonList(header.newSubCommand(committedMainLine));
            }
        }
        return Collections.emptyList();
    }

    /**
     * Gives "ip address dhcp", plus " setroute" when the IPv4 block takes its default route from
     * DHCP.
     */
    String getDhcpMainCli(InterfaceIPv4 committedObject) {
        StringBuilder sb  = new StringBuilder(INTERFACE_IP_DHCP);
        String setRouteCmd = committedObject.getDefaultRouteUsingDHCP() ? (" " + DHCP_ROUTE) : "";
        sb.append(setRouteCmd);
        return sb.toString();
    }

    /**
     * Same rule for PPPoE: both sides must be PPPoE, and the address lines built by
     * InterfaceIPv4CliGenerator.getPppoeIpAddressLineOnly must be equal for the committed line to
     * be re-issued.
     */
    List<CliCommand> generatePppoeConfig(CliCommand header, AddressableNetworkInterface deployedIntf, AddressableNetworkInterface committedIntf) {
        boolean committedIsPppoe = committedIntf.getIpv4() != null && committedIntf.getIpv4().getIpType() == IPv4Type.PPPOE;
        boolean deployedIsPppoe = deployedIntf.getIpv4() != null && deployedIntf.getIpv4().getIpType() == IPv4Type.PPPOE;
        if(committedIsPppoe && deployedIsPppoe) {
            String deployedMainLine = InterfaceIPv4CliGenerator.getPppoeIpAddressLineOnly(deployedIntf);
            String committedMainLine = InterfaceIPv4CliGenerator.getPppoeIpAddressLineOnly(committedIntf);
            if (committedMainLine.equals(deployedMainLine)) {
                return Collections.singletonList(header.newSubCommand(committedMainLine));
            }
        }
        return Collections.emptyList();
    }

    /**
     * Re-issues the link-local address when its primary address or its standby address is
     * unchanged and non-empty on both sides. The command is built from the committed link-local,
     * which is non-null whenever either flag is set, since both flags need a non-empty committed
     * value. Both interfaces must have an IPv6 block.
     */
    List<CliCommand> resetLinkLocalAddressIfRequired(CliCommand header, AddressableNetworkInterface deployedIntf, AddressableNetworkInterface committedIntf) {

        HAIPv6Address deployedLinkLocal = deployedIntf.getIpv6().getLinkLocalAddress();
        HAIPv6Address committedLinkLocal = committedIntf.getIpv6().getLinkLocalAddress();

        boolean linkLocalIPConfigResetRequired = false;
        boolean linkLocalStandByIPConfigResetRequired = false;
        // A null link-local and a blank address both become "", which the checks below treat as
        // absent.
        String committedIp = committedLinkLocal!=null && !StringUtils.isBlank(committedLinkLocal.getIpAddress())?committedLinkLocal.getIpAddress():"";
        String committedStandbyIp = "";
        if(committedLinkLocal != null && StringUtils.isNotEmpty(committedLinkLocal.getStandbyIpAddress())) {
            committedStandbyIp = committedLinkLocal.getStandbyIpAddress();
        }

        String deployedIp = deployedLinkLocal!=null&& !StringUtils.isBlank(deployedLinkLocal.getIpAddress())?deployedLinkLocal.getIpAddress():"";
        String deployedStandbyIp = "";
        // The deployed standby is read only when the committed side has one, so a standby that
        // exists only in the deployed state never sets the standby flag.
        if(StringUtils.isNotEmpty(committedStandbyIp)
                && deployedLinkLocal != null && StringUtils.isNotEmpty(deployedLinkLocal.getStandbyIpAddress())) {
            deployedStandbyIp = deployedLinkLocal.getStandbyIpAddress();

        }

        // Example: both primaries "fe80::1" set the primary flag; a changed primary with an
        // unchanged standby "fe80::2" still sets the standby flag, and either flag is enough.
        if(StringUtils.isNotEmpty(committedIp) && StringUtils.isNotEmpty(deployedIp)) {
            if(deployedIp.equals(committedIp)) {
                linkLocalIPConfigResetRequired = true;
            }
        }
        if(StringUtils.isNotEmpty(committedStandbyIp) && StringUtils.isNotEmpty(deployedStandbyIp)) {
            if(deployedStandbyIp.equals(committedStandbyIp)) {
                linkLocalStandByIPConfigResetRequired = true;
            }
        }
        if(!linkLocalIPConfigResetRequired && !linkLocalStandByIPConfigResetRequired)
            return Collections.emptyList();

        // The full committed line is sent, for example "ipv6 address fe80::1 link-local standby
        // fe80::2".
        return Collections.singletonList(header.newSubCommand(generateLinkLocalIpCommand(committedLinkLocal)));
    }

    /**
     * Builds "ipv6 address {address} link-local" and then the standby part, so "standby" follows
     * the "link-local" keyword rather than the address.
     */
    private String generateLinkLocalIpCommand(IPv6Address address) {
        StringBuilder sb = new StringBuilder();
        sb.append(generateIpCommand(address, false)).append(" ").append(LINK_LOCAL);
        if(address instanceof HAIPv6Address) {
            sb.append(getStandbyAddressString((HAIPv6Address) address));
        }
        return sb.toString();
    }
}
