/*
 * Produces the ordered CLI lines that create, change or remove a bridge-group interface and its
 * member interfaces, and appends them to the runtime's shared line list. generateDeltaCliLines
 * first resolves the deploying and deployed copies of the object, then picks the full, delta or
 * delete path from the deploying action and whether a deployed copy exists. The full and delta
 * paths collect IPv6 and IPv4 lines from the address helpers into separate lists: plain, negated,
 * static-address, DHCP and top-level. They then write the non-empty lists, each under its own
 * "interface" header tagged with a CommandType, followed by member changes and the
 * monitor-interface line. Members join or leave the bridge group through addInterfaceToBvi and
 * removeInterfaceFromBvi. Both clear a named member's nameif around the bridge-group command and
 * then put the name back.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine.CommandType;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Works on the inherited deployingObject, deployedObject and deployingAction fields, which
 * resolveDeployingAndDeployedEntities fills; every private method below assumes that call has
 * already been made.
 */
public class BridgeGroupInterfaceCli extends GenericDeployingObjectCli<BridgeGroupInterface> {
    private static Logger logger = LoggerFactory.getLogger(BridgeGroupInterfaceCli.class);

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        // Must run first, because every branch below reads deployingAction, deployedObject or
        // deployingObject as set by this call.
        resolveDeployingAndDeployedEntities(deltaCliRuntime);
        // A non-CREATE action reaches the edit or delete path only when a deployed copy exists.
        // CREATE, or a missing deployed copy, falls through to the full configuration path
        // whatever the action is.
        if((deployingAction!= ActionType.CREATE) && deployedObject != null){
            if(deployingAction == ActionType.EDIT){
                doGenerateDeltaCli(deltaCliRuntime);
            } else if(deployingAction == ActionType.DEL) {
                // removal of BridgeGroupInterface itself.
                if(this.deployedObject == null) {
                    return;
                }
                doGenerateDeleteCli(deltaCliRuntime);
            } else {
                // With a deployed copy, actions other than EDIT and DEL produce no lines, only
                // this log entry.
                logger.error("Un-expected deployingAction {} on BridgeGroupInterface", deployingAction);
            }
        } else {
            doGenerateFullCli(deltaCliRuntime);
        }
    }

    /**
     * Tears the interface down. Each deployed member is first taken out of the bridge group, then
     * a single top-level "no interface" line removes the interface itself, so member lines always
     * precede the delete line.
     */
    private void doGenerateDeleteCli(DeltaCliRuntime deltaCliRuntime) {

        // A null or empty member set skips straight to the delete line.
        if(deployedObject.getSelectedInterfaces() != null && deployedObject.getSelectedInterfaces().size() > 0){
            for(InterfaceBase intf : deployedObject.getSelectedInterfaces()){
                // Deployed members are resolved with the false flag, as in
                // generateDeltaCliForMembers, before their names and hardware names are read.
                intf = deltaCliRuntime.resolveReferencedEntity(intf, false);
                removeInterfaceFromBvi(deployedObject, intf, deltaCliRuntime, deltaCliRuntime.getCliLines());
            }
        }

        String command = "no interface " + deployedObject.getHardwareName();

        deltaCliRuntime.getCliLines().add(new CliLine(0, command,
                CommandType.DELETE_INTERFACE));
    }

    /**
     * Builds the complete configuration from the deploying copy. Only the plain, static-address
     * and DHCP sub-command lists and the top-level list are written out on this path.
     */
    private void doGenerateFullCli(DeltaCliRuntime deltaCliRuntime) {
        String headerLine = "interface " + deployingObject.getHardwareName();

        // The name and the description each get their own header line so each carries its own
        // CommandType. A null or empty value emits neither a header nor a sub-command.
        if(deployingObject.getName() != null &&
                ! deployingObject.getName().isEmpty()) {
            deltaCliRuntime.getCliLines().add(new CliLine(0, headerLine,
                                              CommandType.RENAME_INTERFACE));

            deltaCliRuntime.getCliLines().add(new CliLine(1,
                    "nameif " + deployingObject.getName(),
                            CommandType.EDIT_BVI));
        }

        if(deployingObject.getDescription() != null &&
                ! deployingObject.getDescription().isEmpty()) {
            deltaCliRuntime.getCliLines().add(new CliLine(0, headerLine,
                                              CommandType.EDIT_BVI));

            deltaCliRuntime.getCliLines().add(new CliLine(1,
                    "description " + deployingObject.getDescription(),
                    CommandType.EDIT_BVI));
        }

        //IPv6 Config
        List<CliLine> deltaSubCmds = new ArrayList<CliLine>();
        List<CliLine> deltaNoSubCmds = new ArrayList<CliLine>();

        List<CliLine> deltaMainCmds = new ArrayList<CliLine>();

        List<CliLine> staticIpSubCmds = new ArrayList<CliLine>();
        List<CliLine> noStaticIpSubCmds = new ArrayList<CliLine>();
        List<CliLine> dhcpSubCmds = new ArrayList<CliLine>();
        List<CliLine> noDhcpSubCmds = new ArrayList<CliLine>();

        // IPv6 runs before IPv4, so IPv6 lines precede IPv4 ones in the shared lists. The static
        // and DHCP lists are passed as is to both helpers.
        generateIPv6Delta(deltaCliRuntime, deltaSubCmds, deltaNoSubCmds,
                staticIpSubCmds, noStaticIpSubCmds,
                dhcpSubCmds, noDhcpSubCmds);

        generateIPv4Delta(deltaCliRuntime, deltaMainCmds, deltaSubCmds,
                          deltaNoSubCmds, staticIpSubCmds,
                          noStaticIpSubCmds, dhcpSubCmds, noDhcpSubCmds);

        // Each non-empty group is written as a header line tagged for that group, followed by its
        // level-1 sub-commands. An empty group writes nothing, not even a header.
        if(deltaSubCmds.size() > 0){

            deltaCliRuntime.getCliLines().add(new CliLine(0,
                            headerLine,
                            CommandType.EDIT_BVI));
            deltaCliRuntime.getCliLines().addAll(deltaSubCmds);


        }

        if(staticIpSubCmds.size() > 0){

            deltaCliRuntime.getCliLines().add(new CliLine(0, headerLine,
                    CommandType.INTERFACE_STATIC_IP));
            deltaCliRuntime.getCliLines().addAll(staticIpSubCmds);

        }

        if(dhcpSubCmds.size() > 0){

            deltaCliRuntime.getCliLines().add(new CliLine(0, headerLine,
                                              CommandType.INTERFACE_DHCP));
            deltaCliRuntime.getCliLines().addAll(dhcpSubCmds);
        }

        // Top-level IPv4 lines follow all interface sub-command groups. Member bridge-group lines
        // come next, and the monitor-interface line comes last.
        deltaCliRuntime.getCliLines().addAll(deltaMainCmds);

        generateFullCliForMembers(deltaCliRuntime);

        deltaCliRuntime.getCliLines().addAll(generateMonitorInterfaceDelta());
    }

    /**
     * Compares the deploying and deployed copies and emits only what changed. The name change is
     * written directly to the runtime list ahead of every other line. Description, address and
     * member changes are collected first and flushed below in a fixed order: sub-commands, negated
     * sub-commands, static IP, no static IP, DHCP, no DHCP, top-level and member lines, then
     * monitor-interface.
     */
    private void doGenerateDeltaCli(DeltaCliRuntime deltaCliRuntime) {


        generateCliForName(deltaCliRuntime);

        List<CliLine> deltaSubCmds = new ArrayList<CliLine>();
        List<CliLine> deltaNoSubCmds = new ArrayList<CliLine>();

        List<CliLine> deltaMainCmds = new ArrayList<CliLine>();

        List<CliLine> staticIpSubCmds = new ArrayList<CliLine>();
        List<CliLine> noStaticIpSubCmds = new ArrayList<CliLine>();
        List<CliLine> dhcpSubCmds = new ArrayList<CliLine>();
        List<CliLine> noDhcpSubCmds = new ArrayList<CliLine>();

        generateCliForDesc(deltaCliRuntime, deltaSubCmds);

        //IPv4v6 delta
        generateIPv6Delta(deltaCliRuntime, deltaSubCmds, deltaNoSubCmds, staticIpSubCmds, noStaticIpSubCmds,
                dhcpSubCmds, noDhcpSubCmds);

        generateIPv4Delta(deltaCliRuntime, deltaMainCmds, deltaSubCmds, deltaNoSubCmds,
                staticIpSubCmds, noStaticIpSubCmds,
                dhcpSubCmds, noDhcpSubCmds);

        // Member add and remove lines go into deltaMainCmds, so they are written after every
        // interface sub-command group.
        generateDeltaCliForMembers(deltaCliRuntime, deltaMainCmds);


        if(deltaSubCmds.size() > 0){

            // Plain sub-commands are headed with the deploying copy's hardware name. The negated,
            // static and DHCP groups below use the deployed copy's hardware name.
            deltaCliRuntime.getCliLines().add(new CliLine(0, "interface " + deployingObject.getHardwareName(),
                                              CommandType.EDIT_BVI));
            deltaCliRuntime.getCliLines().addAll(deltaSubCmds);

        }

        if(deltaNoSubCmds.size() > 0){
            deltaCliRuntime.getCliLines().add(new CliLine(0, "interface " + deployedObject.getHardwareName(),
                                              CommandType.INTERFACE_NO_SUBCMD));

            deltaCliRuntime.getCliLines().addAll(deltaNoSubCmds);
        }

        if(staticIpSubCmds.size() > 0) {

            deltaCliRuntime.getCliLines().add(new CliLine(0, "interface " + deployedObject.getHardwareName(),
                                              CommandType.INTERFACE_STATIC_IP));

            deltaCliRuntime.getCliLines().addAll(staticIpSubCmds);

        }

        if(noStaticIpSubCmds.size() > 0){

            deltaCliRuntime.getCliLines().add(new CliLine(0, "interface " + deployedObject.getHardwareName(),
                                              CommandType.INTERFACE_NO_STATIC_IP));

            deltaCliRuntime.getCliLines().addAll(noStaticIpSubCmds);
        }

        if(dhcpSubCmds.size() > 0){

            deltaCliRuntime.getCliLines().add(new CliLine(0, "interface " + deployedObject.getHardwareName(),
                                              CommandType.INTERFACE_DHCP));

            deltaCliRuntime.getCliLines().addAll(dhcpSubCmds);
        }

        if(noDhcpSubCmds.size() > 0){

            deltaCliRuntime.getCliLines().add(new CliLine(0, "interface " + deployedObject.getHardwareName(),
                                              CommandType.INTERFACE_NO_DHCP));

            deltaCliRuntime.getCliLines().addAll(noDhcpSubCmds);
        }

        deltaCliRuntime.getCliLines().addAll(deltaMainCmds);

        deltaCliRuntime.getCliLines().addAll(generateMonitorInterfaceDelta());
    }

    /**
     * Uses a fresh InterfaceIPv6Cli per call, with both copies cast to
     * AddressableNetworkInterface; on the full path deployedObject may be null and is passed as
     * such. The helper's plain and negated lines are appended to the caller's lists after it
     * returns, while the static and DHCP lists are handed to it directly.
     */
    private void generateIPv6Delta(DeltaCliRuntime deltaCliRuntime, List<CliLine> deltaSubCmds,
                                   List<CliLine> deltaNoSubCmds, List<CliLine> staticIpSubCmds,
                                   List<CliLine> noStaticIpSubCmds, List<CliLine> dhcpSubCmds,
                                   List<CliLine> noDhcpSubCmds) {

        List<CliLine> cliLinesIpv6 = new ArrayList<CliLine>();
        List<CliLine> noCliLinesIpv6 = new ArrayList<CliLine>();
        InterfaceIPv6Cli ipv6 = new InterfaceIPv6Cli();

        ipv6.generateCliLines(cliLinesIpv6, noCliLinesIpv6, staticIpSubCmds, noStaticIpSubCmds,
                dhcpSubCmds, noDhcpSubCmds,
                (AddressableNetworkInterface) deployingObject,
                (AddressableNetworkInterface) deployedObject,
                null);

        deltaSubCmds.addAll(cliLinesIpv6);
        deltaNoSubCmds.addAll(noCliLinesIpv6);

    }

    /**
     * Follows the same pattern as generateIPv6Delta, with one extra output. Lines the IPv4 helper
     * returns as top-level go to deltaMainCmds, which callers write after every interface
     * sub-command group.
     */
    private void generateIPv4Delta(DeltaCliRuntime deltaCliRuntime, List<CliLine> deltaMainCmds,
                                   List<CliLine> deltaSubCmds,
                                   List<CliLine> deltaNoSubCmds,
                                   List<CliLine> staticIpSubCmds,
                                   List<CliLine> noStaticIpSubCmds,
                                   List<CliLine> dhcpSubCmds,
                                   List<CliLine> noDhcpSubCmds) {

        //IPv4 Config
        InterfaceIPv4Cli v4Cli = new InterfaceIPv4Cli();

        List<CliLine> cliLinesIpv4 = new ArrayList<>();
        List<CliLine> noCliLinesIpv4 = new ArrayList<>();
        List<CliLine> mainCliLinesIpv4 = new ArrayList<>();

        v4Cli.generateCliLines(mainCliLinesIpv4, cliLinesIpv4, noCliLinesIpv4, staticIpSubCmds,
                noStaticIpSubCmds, dhcpSubCmds,
                noDhcpSubCmds, (AddressableNetworkInterface) deployingObject,
                (AddressableNetworkInterface) deployedObject,
                null);

        deltaMainCmds.addAll(mainCliLinesIpv4);

        deltaSubCmds.addAll(cliLinesIpv4);

        deltaNoSubCmds.addAll(noCliLinesIpv4);

    }

    /**
     * Emits at most one level-1 line. It writes nothing when the descriptions match, "description
     * <text>" when the new one is non-empty, and "no description" otherwise; for example, deployed
     * "uplink" and deploying null gives "no description". It reads deployedObject, so it only
     * suits the edit path.
     */
    private void generateCliForDesc(DeltaCliRuntime deltaCliRuntime, List<CliLine> deltaSubCmds) {

        if(equalStrings(deployingObject.getDescription(),
                deployedObject.getDescription(),
                false)) {

            return;
        }

        if(deployingObject.getDescription() != null &&
                deployingObject.getDescription().length() > 0) {

            deltaSubCmds.add(new CliLine(1, "description " + deployingObject.getDescription(),
                    CommandType.EDIT_BVI));
        }else{
            deltaSubCmds.add(new CliLine(1, "no description",
                    CommandType.EDIT_BVI));
        }
    }

    /**
     * Unlike the other edit helpers, writes straight to the runtime list, so rename lines come
     * before any other line for this interface. For example, going from "inside" to "lan" while
     * "inside" is reused elsewhere emits a transient nameif before the final "nameif lan"; with no
     * reuse, only the final rename is written.
     */
    private void generateCliForName(DeltaCliRuntime deltaCliRuntime) {
        if(equalStrings(deployingObject.getName(), deployedObject.getName(), false)) {

            return;
        }

        String headerLine = "interface " + deployingObject.getHardwareName();

        // A null or empty new name clears the name with "no nameif" under an INTERFACE_NO_SUBCMD
        // header. An empty deployed name skips the transient step.
        if(! StringUtils.isEmpty(deployingObject.getName())){
            if(! StringUtils.isEmpty(deployedObject.getName()) &&
                    (deltaCliRuntime.isDeployingUuidReuseDeployedName(deployedObject.getUuid()) ||
                            deltaCliRuntime.isDeployedUuidNameReused(deployedObject.getUuid()))){
                // The deployed name is taken over elsewhere: go through a transient name first.
                deltaCliRuntime.getCliLines().add(new CliLine(0, headerLine, CommandType.RENAME_INTERFACE_TRANSIENT));
                deltaCliRuntime.getCliLines().add(new CliLine(1,
                        "nameif " + getTransientName(deployingObject)));
            }

            deltaCliRuntime.getCliLines().add(new CliLine(0, headerLine,CommandType.RENAME_INTERFACE));
            deltaCliRuntime.getCliLines().add(new CliLine(1,
                    "nameif " + deployingObject.getName()));
        }else{
            deltaCliRuntime.getCliLines().add(new CliLine(0, headerLine, CommandType.INTERFACE_NO_SUBCMD));
            deltaCliRuntime.getCliLines().add(new CliLine(1,"no nameif"));
        }
    }

    /**
     * Resolves every deploying member with the true flag and joins it to the bridge group. A null
     * member set writes nothing.
     */
    private void generateFullCliForMembers(DeltaCliRuntime deltaCliRuntime){
        //Generate for Full CLI
        Iterable<InterfaceBase> selectedInterfaces = deployingObject.getSelectedInterfaces();
        if(selectedInterfaces != null){
            for(InterfaceBase selectedInterface:selectedInterfaces){
                selectedInterface = deltaCliRuntime.resolveReferencedEntity(selectedInterface, true);
                addInterfaceToBvi(deployingObject, selectedInterface, deltaCliRuntime,
                                  deltaCliRuntime.getCliLines());
            }
        }
    }

    /**
     * Writes a header for the member's hardware name, then the bridge-group command. A member name
     * is looked up only when isDeltaCli is true; otherwise deployedIntfName stays null and only
     * "bridge-group <id>" is written.
     */
    private void addInterfaceToBvi(BridgeGroupInterface deployingBvi,
                                    InterfaceBase deployingInterface,
                                    DeltaCliRuntime deltaCliRuntime,
                                    List<CliLine> deltaCliLines) {
        deltaCliLines.add(new CliLine(0,"interface " + deployingInterface.getHardwareName(),
                                              CommandType.EDIT_BVI));
        String deployedIntfName = null;
        if(deltaCliRuntime.isDeltaCli()){
            // A member that is itself in the DEPLOYING state takes its name from its deployed
            // copy, or no name if that copy is missing. Any other member's own name is used as its
            // current name.
            if(deployingInterface.getObjectState() == ObjectState.DEPLOYING){
                InterfaceBase deployedIntf = (InterfaceBase) deltaCliRuntime.getDeployedEntityByUuid(deployingInterface.getUuid());

                if(deployedIntf != null){
                    deployedIntfName = deployedIntf.getName();
                }
            } else {
                deployedIntfName = deployingInterface.getName();
            }
        }

        // A null, empty or whitespace-only name counts as none. For example, a member named "dmz"
        // joining group 1 yields "no nameif", "bridge-group 1", "nameif dmz".
        if(deployedIntfName != null && deployedIntfName.trim().length() > 0) {
            /*
             * Interface already has a name: drop it while joining the bridge group, then restore it.
             */
            deltaCliLines.add(new CliLine(1,"no nameif"));
            deltaCliLines.add(new CliLine(1, "bridge-group " + deployingBvi.getBridgeGroupId()));
            deltaCliLines.add(new CliLine(1, "nameif " + deployedIntfName));
            // The two top-level ip-client lines are added only when the restored name equals the
            // deploying name, so a member being renamed in the same deployment gets none here.
            if(deployedIntfName.equals(deployingInterface.getName())) {
                deltaCliLines.add(new CliLine(0, "ip-client " + deployedIntfName,
                        CommandType.EDIT_BVI));
                deltaCliLines.add(new CliLine(0, "ip-client " + deployedIntfName + " ipv6",
                        CommandType.EDIT_BVI));
            }
        } else {
            deltaCliLines.add(new CliLine(1, "bridge-group " + deployingBvi.getBridgeGroupId()));
        }
    }

    /**
     * Diffs the member sets by uuid. Uuids only in the deploying set are added, uuids only in the
     * deployed set are removed, and members in both produce no lines. All additions are written
     * before all removals, each in the source set's iteration order as kept by LinkedHashMap; a
     * repeated uuid keeps the last resolved entry.
     */
    private void generateDeltaCliForMembers(DeltaCliRuntime deltaCliRuntime, List<CliLine> deltaCliLines){
        // A null member set is treated as empty, so a group gaining its first members or losing
        // all of them yields only additions or only removals.
        Iterable<InterfaceBase> deployingSelectedInterfaces = deployingObject.getSelectedInterfaces() == null ?
                                                              new TreeSet<InterfaceBase>() :deployingObject.getSelectedInterfaces();
        Iterable<InterfaceBase> deployedSelectedInterfaces = deployedObject.getSelectedInterfaces() == null ?
                                                                new TreeSet<InterfaceBase>() : deployedObject.getSelectedInterfaces();

        //Member order is immaterial; deploying and deployed members are matched by uuid.
        Map<String, InterfaceBase> deployingSelectedInterfacesMap = new LinkedHashMap<String,InterfaceBase>();
        Map<String, InterfaceBase> deployedSelectedInterfacesMap = new LinkedHashMap<String,InterfaceBase>();
        for(InterfaceBase deployingSelectedInterface:deployingSelectedInterfaces){
            deployingSelectedInterface = deltaCliRuntime.resolveReferencedEntity(deployingSelectedInterface, true);
            deployingSelectedInterfacesMap.put(deployingSelectedInterface.getUuid(), deployingSelectedInterface);
        }
        for(InterfaceBase deployedSelectedInterface:deployedSelectedInterfaces){
            deployedSelectedInterface = deltaCliRuntime.resolveReferencedEntity(deployedSelectedInterface, false);
            deployedSelectedInterfacesMap.put(deployedSelectedInterface.getUuid(),deployedSelectedInterface);
        }

        for(InterfaceBase deployingSelectedInterface:deployingSelectedInterfacesMap.values()){
            String deployingSelectedInterfaceUuid = deployingSelectedInterface.getUuid();
            if(! deployedSelectedInterfacesMap.containsKey(deployingSelectedInterfaceUuid)){
                //Newly added member.
                addInterfaceToBvi(deployingObject, deployingSelectedInterface, deltaCliRuntime, deltaCliLines);
            }
        }
        for(InterfaceBase deployedSelectedInterface:deployedSelectedInterfacesMap.values()){
            String deployedSelectedInterfaceUuid = deployedSelectedInterface.getUuid();
            if(! deployingSelectedInterfacesMap.containsKey(deployedSelectedInterfaceUuid)){
                //Removed member.
                removeInterfaceFromBvi(deployedObject, deployedSelectedInterface, deltaCliRuntime, deltaCliLines);
            }
        }
    }

    /**
     * Writes the lines that take one member out of the bridge group and decides whether its
     * ip-client lines are re-added. They are skipped when the member's deploying copy has a
     * predecessor whose action is DEL or DEL_CONTAINED, when its deploying name is null or blank,
     * or when that name differs from the deployed one. With no deploying copy at all, they are
     * kept.
     */
    private void removeInterfaceFromBvi(BridgeGroupInterface deployedBvi, InterfaceBase deployedIntf,
                                        DeltaCliRuntime deltaCliRuntime, List<CliLine> deltaCliLines) {

        InterfaceBase deployingIntf = (InterfaceBase) deltaCliRuntime.getDeployingEntityByUuid(deployedIntf.getUuid());
        boolean shouldRestoreIpClient = true;
        if(null == deployingIntf) {
            // No deploying counterpart: ip-client is still restored.
        } else if(null != deployingIntf.getPredecessor() &&
                (deployingIntf.getPredecessor().getAction() == ActionType.DEL
                 || deployingIntf.getPredecessor().getAction() == ActionType.DEL_CONTAINED)) {
            shouldRestoreIpClient = false;
        } else if(CliHelper.isNullOrEmpty(deployingIntf.getName())) {
            shouldRestoreIpClient = false;
        }else if(!deployingIntf.getName().equals(deployedIntf.getName())) {
            shouldRestoreIpClient = false;
        }

        deltaCliLines.add(new CliLine(0, "interface " + deployedIntf.getHardwareName(),
                                                                CommandType.REMOVE_BVI_MEMBER_INTF));

        // A named member is un-named, removed, and given its deployed name back. For example,
        // "dmz" leaving group 1 and still named "dmz" yields "no nameif", "no bridge-group 1",
        // "nameif dmz", "ip-client dmz", "ip-client dmz ipv6". An unnamed member gets only "no
        // bridge-group 1".
        if(deployedIntf.getName() != null &&
                deployedIntf.getName().trim().length() > 0) {

            deltaCliLines.add(new CliLine(1,"no nameif"));
            deltaCliLines.add(new CliLine(1, "no bridge-group " + deployedBvi.getBridgeGroupId()));

            deltaCliLines.add(new CliLine(1, "nameif " + deployedIntf.getName()));
            if(shouldRestoreIpClient){
                deltaCliLines.add(new CliLine(0, "ip-client " + deployedIntf.getName(),
                        CommandType.REMOVE_BVI_MEMBER_INTF));
                deltaCliLines.add(new CliLine(0, "ip-client " + deployedIntf.getName() + " ipv6",
                        CommandType.REMOVE_BVI_MEMBER_INTF));
            }
        } else {
            deltaCliLines.add(new CliLine(1,"no bridge-group " + deployedBvi.getBridgeGroupId()));
        }
    }

    /**
     * Returns at most one monitor-interface line. A new interface with no deployed copy gets one
     * whenever it has a name. On edit, a line is written when the name goes from empty to set, or
     * when the two copies' monitor settings compare unequal while the deploying name is set; an
     * empty deploying name never produces one.
     */
    private List<CliLine> generateMonitorInterfaceDelta() {
        List<CliLine> monitorInterfaceCliLines = new ArrayList<>();
        if(null == deployedObject) {
            // New bridge-group interface being created.
            if(! isInterfaceNameEmpty(deployingObject)) {
                CliLine line = generateMonitorInterfaceCliLine(deployingObject,
                        deployingObject.getMonitorInterface());
                monitorInterfaceCliLines.add(line);
            }
        } else {
            // Bridge-group interface being edited.
            boolean nameChangedFromNull = isInterfaceNameEmpty(deployedObject) &&
                ! isInterfaceNameEmpty(deployingObject);
            boolean valueChanged = (deployingObject.getMonitorInterface() !=
                    deployedObject.getMonitorInterface()) &&
                    ! isInterfaceNameEmpty(deployingObject);

            if(nameChangedFromNull || valueChanged) {
                CliLine line = generateMonitorInterfaceCliLine(deployingObject,
                        deployingObject.getMonitorInterface());
                monitorInterfaceCliLines.add(line);
            }
        }
        return monitorInterfaceCliLines;
    }

    /**
     * Builds "monitor-interface <name>", or "no monitor-interface <name>" when enabled is false;
     * for example, false and "inside" give "no monitor-interface inside". enabled must be non-null
     * because it is unboxed.
     */
    private CliLine generateMonitorInterfaceCliLine(final BridgeGroupInterface bridgeGroupInterface, final Boolean enabled) {
        StringBuilder line = new StringBuilder();

        if(!enabled) {
            line.append("no ");
        }
        line.append("monitor-interface ");
        line.append(bridgeGroupInterface.getName());
        return new CliLine(0, line.toString(), CommandType.ADD_INTERFACE_REFS);
    }

    /**
     * Spring's StringUtils.isEmpty treats only null and "" as empty, so a whitespace-only name
     * counts as set here, unlike the trimmed checks used for member names.
     */
    private boolean isInterfaceNameEmpty(BridgeGroupInterface entity) {
        return StringUtils.isEmpty(entity.getName());
    }
}
