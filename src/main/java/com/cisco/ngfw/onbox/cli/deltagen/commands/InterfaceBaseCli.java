/*
 * Produces the device CLI lines that move one interface from its deployed configuration to its
 * deploying configuration, or that remove it. generateDeltaCliLines is the entry point: it deletes
 * the interface when the action is DEL. Otherwise it gathers lines into separate lists (nameif
 * changes, submode settings, static and DHCP addressing, monitor-interface), then appends them to
 * the runtime's shared list. Each group except monitor-interface gets its own "interface" header,
 * tagged with a command type. Subclasses fill in type and mode commands through hooks. IPv4 and
 * IPv6 addressing is delegated to helper generators, which receive bridge-group membership flags
 * computed and cached here. Helpers that read the deltaCliRuntime field work only during
 * generateDeltaCliLines, which sets the field at its start and resets it to null at its normal
 * end.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine.CommandType;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the CLI Delta lines for Interfaces depending on their types
 */
public class InterfaceBaseCli<T extends InterfaceBase> extends GenericDeployingObjectCli<T> {
    private static Logger logger = LoggerFactory.getLogger(InterfaceBaseCli.class);

    
    /**
     * Keys under which the sets of interface UUIDs belonging to bridge group interfaces are cached
     * in the runtime, so the sets are built once per runtime and reused by every interface
     * processed against it.
     */
    private static final String INTFS_DEPLOYED_IN_BGI_KEY = "interfaceSetDeployedInBGI";
    private static final String INTFS_DEPLOYING_IN_BGI_KEY = "interfaceSetDeployingInBGI";

    /**
     * Filled from the delta generator on each generateDeltaCliLines call; getPlatformModel reads
     * it, so it is null before the first call.
     */
    protected SystemInformationRepository systemInformationRepository;
    /**
     * Set only while generateDeltaCliLines runs, so private helpers such as interfaceIsUsedByHA
     * and interfacePresentInDeployingAndDeployed can reach the HA interface names and cached data
     * without a parameter.
     */
    protected DeltaCliRuntime deltaCliRuntime = null;

    /**
     * Appends this interface's lines to the runtime's shared list. Delete produces at most a "no
     * interface" line plus ip-client removals; create and edit produce grouped submode blocks,
     * then monitor-interface and ip-client lines.
     */
    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        this.deltaCliRuntime = deltaCliRuntime;
        List<CliLine> mainCliLines = deltaCliRuntime.getCliLines();
        resolveDeployingAndDeployedEntities(deltaCliRuntime);
        systemInformationRepository = deltaCliRuntime.getDeltaCliGenerator().getSystemInformationRepository();
        // Each list collects one category of lines so they can be emitted as separate blocks
        // below; the capacity hints do not limit their size.
        List<CliLine> submodeNoCliLines = new ArrayList<>(2);
        List<CliLine> renameTransientLines = new ArrayList<>(2);
        List<CliLine> renameCliLines = new ArrayList<>(2);
        List<CliLine> submodeCliLines = new ArrayList<>();
        List<CliLine> staticIpSubmodeLines = new ArrayList<>();
        List<CliLine> noStaticIpSubmodeLines = new ArrayList<>();
        List<CliLine> dhcpSubmodeLines = new ArrayList<>();
        List<CliLine> noDhcpSubmodeLines = new ArrayList<>();
        List<CliLine> monitorInterfaceLines = new ArrayList<>();

        // If non-delta&&ha config then skip HA interfaces from interface CLI generation
        if (!deltaCliRuntime.isDeltaCli() && deltaCliRuntime.isHaConfigured() && interfaceIsUsedByHA()) {
            return;
        }

        // A delete with nothing deployed has nothing on the device to remove, so no line is
        // produced.
        if (this.deployingAction == ActionType.DEL) {
            if (deployedObject == null) {
                return;
            }
            // Delete Interface
            String command = this.generateDeleteLine(this.generateHeaderLine(((InterfaceBase) deployedObject).getHardwareName()));
            if (command != null) {
                mainCliLines.add(new CliLine(0, command, CliLine.CommandType.DELETE_INTERFACE));
            }

            // no ip-client cli
            String[] noIpClient = this.generateNoIpClientClis();
            if (noIpClient != null) {
                for (String line : noIpClient) {
                    mainCliLines.add(new CliLine(0, line, CliLine.CommandType.REMOVE_INTERFACE_REFS));
                }
            }            
            
        } else {
            generateNameifVlanDeltaLines(submodeNoCliLines, renameTransientLines, renameCliLines);
            generateDelta(mainCliLines, submodeCliLines, submodeNoCliLines, staticIpSubmodeLines, noStaticIpSubmodeLines, dhcpSubmodeLines, noDhcpSubmodeLines, monitorInterfaceLines);

            // The main settings block is tagged EDIT_INTERFACE when the interface already exists
            // on the device and NEW_INTERFACE when it does not.
            CommandType cmdType = null;
            if (this.deployedObject != null) {
                cmdType = CommandType.EDIT_INTERFACE;
            } else {
                cmdType = CommandType.NEW_INTERFACE;
            }

            // Each non-empty group is emitted as its own "interface <hardware name>" header
            // followed by its lines, so one interface can appear several times, once per command
            // type. The order is: submode removals, transient rename, final rename, main settings,
            // static IP, static IP removal, DHCP, DHCP removal.
            if (!submodeNoCliLines.isEmpty()) {
                mainCliLines.add(new CliLine(0, generateHeaderLine(((InterfaceBase) this.deployingObject).getHardwareName()),
                        CommandType.INTERFACE_NO_SUBCMD));
                mainCliLines.addAll(submodeNoCliLines);
            }
            // The transient rename block precedes the final rename, so a name still held by
            // another interface is released before it is taken again.
            if (renameTransientLines.size() > 0) {
                mainCliLines.add(new CliLine(0, generateHeaderLine(((InterfaceBase) this.deployingObject).getHardwareName()),
                        CommandType.RENAME_INTERFACE_TRANSIENT));
                mainCliLines.addAll(renameTransientLines);
            }
            if (!renameCliLines.isEmpty()) {
                mainCliLines.add(new CliLine(0, generateHeaderLine(((InterfaceBase) this.deployingObject).getHardwareName()),
                        CommandType.RENAME_INTERFACE));
                mainCliLines.addAll(renameCliLines);
            }
            if (!submodeCliLines.isEmpty()) {
                mainCliLines.add(new CliLine(0, generateHeaderLine(((InterfaceBase) this.deployingObject).getHardwareName()),
                        cmdType));
                mainCliLines.addAll(submodeCliLines);
            }
            if (!staticIpSubmodeLines.isEmpty()) {
                mainCliLines.add(new CliLine(0, generateHeaderLine(((InterfaceBase) this.deployingObject).getHardwareName()),
                        CommandType.INTERFACE_STATIC_IP));
                mainCliLines.addAll(staticIpSubmodeLines);
            }
            if (!noStaticIpSubmodeLines.isEmpty()) {
                mainCliLines.add(new CliLine(0, generateHeaderLine(((InterfaceBase) this.deployingObject).getHardwareName()),
                        CommandType.INTERFACE_NO_STATIC_IP));
                mainCliLines.addAll(noStaticIpSubmodeLines);
            }
            if (!dhcpSubmodeLines.isEmpty()) {
                mainCliLines.add(new CliLine(0, generateHeaderLine(((InterfaceBase) this.deployingObject).getHardwareName()),
                        CommandType.INTERFACE_DHCP));
                mainCliLines.addAll(dhcpSubmodeLines);
            }
            if (!noDhcpSubmodeLines.isEmpty()) {
                mainCliLines.add(new CliLine(0, generateHeaderLine(((InterfaceBase) this.deployingObject).getHardwareName()),
                        CommandType.INTERFACE_NO_DHCP));
                mainCliLines.addAll(noDhcpSubmodeLines);
            }            
            // Monitor-interface lines are top-level commands with indent 0, so they are appended
            // without an interface header.
            if(!monitorInterfaceLines.isEmpty()){
                mainCliLines.addAll(monitorInterfaceLines);
            }

            // ip-client lines come after every interface block, once the interface carries its new
            // name.
            generateRequiredIpClientCli(deltaCliRuntime, mainCliLines);
        }
        
        // Drops the runtime reference so it is not kept between calls.
        this.deltaCliRuntime = null;
    }

    /**
     * Generates the necessary IP client CLIs by checking Interface names and deltaCliRuntime mode.
     * In delta mode, the ip-client cli is only added when the deploying interface's 'nameif' has changed.
     * In full-deploy, it always adds ip-client for any interface configuration.
     */
    protected void generateRequiredIpClientCli(DeltaCliRuntime deltaCliRuntime, List<CliLine> mainCliLines) {
        // add new ip-client cli for a changed interface 
        if (!deltaCliRuntime.isDeltaCli() || this.hasNameChanged()) {
            // Example: in a delta where deployed name "inside" becomes "dmz", this adds "ip-client
            // dmz" and "ip-client dmz ipv6" as ADD_INTERFACE_REFS, and then "no ip-client inside"
            // and "no ip-client inside ipv6" as REMOVE_INTERFACE_REFS. A full deploy produces only
            // the add lines.
            String[] ipClientCli = this.generateIpClientClis();
            if (ipClientCli != null) {
                for (String line : ipClientCli) {
                    mainCliLines.add(new CliLine(0, line, CliLine.CommandType.ADD_INTERFACE_REFS));
                }
            }            
            
            // only for delta cli remove the old ip-client cli
            if (deltaCliRuntime.isDeltaCli()) {
                String[] noIpClientCli = this.generateNoIpClientClis();
                if (noIpClientCli != null) {
                    for (String line : noIpClientCli) {
                        mainCliLines.add(new CliLine(0, line, CliLine.CommandType.REMOVE_INTERFACE_REFS));
                    }
                }
            }
            
        }
    }

    private boolean interfaceIsUsedByHA() {
        // Uses the deploying hardware name, and falls back to the deployed one when nothing is
        // deploying, as for a delete; the HA name set comes from the runtime field.
        String currentInterfaceName = null != deployingObject ? ((InterfaceBase) deployingObject).getHardwareName() : ((InterfaceBase) deployedObject).getHardwareName();
        return deltaCliRuntime.getHaInterfaces().contains(currentInterfaceName);
    }

    public String getPlatformModel() {
        // Reads the system information entity with id "default"; a missing platform model is
        // returned as "" rather than null.
        SystemInformation systeminfo = systemInformationRepository.getEntity("default", new RepositoryParam());
        return systeminfo.getPlatformModel() == null ? "" : systeminfo.getPlatformModel();
    }

    /**
     * Generates the Delta CLI lines including the main Interface level CLI lines
     * and subcommand level lines
     * 
     * @param mainCliLines
     * @param submodeCliLines
     * @param submodeNoCliLines
     * @param staticIpSubmodeLines
     * @param noStaticIpSubmodeLines
     * @param dhcpSubmodeLines
     * @param noDhcpSubmodeLines
     * @param monitorInterfaceLines
     */
    protected void generateDelta(List<CliLine> mainCliLines,
            List<CliLine> submodeCliLines,
            List<CliLine> submodeNoCliLines,
            List<CliLine> staticIpSubmodeLines,
            List<CliLine> noStaticIpSubmodeLines,
            List<CliLine> dhcpSubmodeLines,
            List<CliLine> noDhcpSubmodeLines, List<CliLine> monitorInterfaceLines) {
        // The call order fixes the line order inside each list: management-only, shutdown,
        // subclass type and mode hooks, MAC address, IPv6 then IPv4 addressing, MTU,
        // monitor-interface.
        generateManagementOnlyCommand(submodeCliLines, submodeNoCliLines);
        generateShutdownDelta(submodeCliLines);
        generateTypeDelta(submodeCliLines);
        generateModeCli(submodeCliLines, submodeNoCliLines);
        generateMacAddressDelta(submodeCliLines, submodeNoCliLines);
        InterfaceIPv6Cli ipv6Cli = new InterfaceIPv6Cli();
        // The bridge-group membership flags are computed once and passed to both address
        // generators.
        boolean[] intfsPresentInBGI = interfacePresentInDeployingAndDeployed();
        ipv6Cli.generateCliLines(submodeCliLines, submodeNoCliLines, staticIpSubmodeLines, noStaticIpSubmodeLines,
                dhcpSubmodeLines, noDhcpSubmodeLines, (AddressableNetworkInterface) this.deployingObject,
                (AddressableNetworkInterface) this.deployedObject, intfsPresentInBGI);

        InterfaceIPv4Cli ipv4Cli = new InterfaceIPv4Cli();
        // Unlike the IPv6 generator, the IPv4 generator also receives the main list, so it can add
        // top-level lines directly.
        ipv4Cli.generateCliLines(mainCliLines, submodeCliLines, submodeNoCliLines, staticIpSubmodeLines, noStaticIpSubmodeLines,
                dhcpSubmodeLines, noDhcpSubmodeLines, (AddressableNetworkInterface) this.deployingObject,
                (AddressableNetworkInterface) this.deployedObject, intfsPresentInBGI );

        // MTU lines go into the submode list but carry indent 0 and MTU_INTERFACE, because the mtu
        // command names the interface by nameif rather than inside its submode.
        generateMTU(submodeCliLines);
        generateMonitorInterfaceDelta(monitorInterfaceLines);
    }

    /**
     * Evaluate the booleans that indicate that this interface is present in any Bridge Group Interfaces as a member in deployed and deploying
     * @return array of booleans. Index:0 from deploying.  Index:1 from deployed object
     */
    private boolean[] interfacePresentInDeployingAndDeployed() {
        // The sets are built on the first call within a runtime and then reused from the cache by
        // every later interface.
        @SuppressWarnings("unchecked")
        Set<String> deployingIntfsInBGI = (Set<String>) deltaCliRuntime.getCachedData(INTFS_DEPLOYING_IN_BGI_KEY);
        @SuppressWarnings("unchecked")
        Set<String> deployedIntfsInBGI = (Set<String>) deltaCliRuntime.getCachedData(INTFS_DEPLOYED_IN_BGI_KEY);
        // If either cached set is missing, both are rebuilt from all bridge group interface deploy
        // entries.
        if ((null == deployedIntfsInBGI) || (null == deployingIntfsInBGI)) {
            deployingIntfsInBGI = new HashSet<>();
            deployedIntfsInBGI = new HashSet<>();
            // Expands BridgeGroupInterface to its concrete leaf types so deploy entries of any
            // subtype are found.
            Set<Class<? extends IdEntity>> bviLeafClasses = this.deltaCliRuntime.getDeltaCliGenerator().getAllLeafClasses(new Class[]{BridgeGroupInterface.class});
            Iterator<ConfigEntityDeployEntry> it = deltaCliRuntime.getConfigEntityDeployEntriesProcessor().getEntriesByLeafTypes(bviLeafClasses);
            while (it.hasNext()) {
                ConfigEntityDeployEntry entry = it.next();
                BridgeGroupInterface deployedBGI = (BridgeGroupInterface) entry.getDeployedEntity();
                BridgeGroupInterface deployingBGI = (BridgeGroupInterface) entry.getDeployingEntity();
                if ((null != deployingBGI) && (null != deployingBGI.getSelectedInterfaces())) {
                    for (InterfaceBase interfaceInBGI : deployingBGI.getSelectedInterfaces()) {
                        deployingIntfsInBGI.add(interfaceInBGI.getUuid());
                    }
                }
                // When a bridge group is being deleted (deployed but nothing deploying), its
                // former members are also put in the deploying set. Example: deleted BVI with
                // member UUID X puts X in both sets, so both flags come back true for X.
                if (null != deployedBGI) {
                    for (InterfaceBase interfaceInBGI : deployedBGI.getSelectedInterfaces()) {
                        deployedIntfsInBGI.add(interfaceInBGI.getUuid());
                        if (null == deployingBGI) {
                            // BVI deleted
                            deployingIntfsInBGI.add(interfaceInBGI.getUuid());
                        }
                    }
                }
            }
            deltaCliRuntime.putCachedData(INTFS_DEPLOYING_IN_BGI_KEY, deployingIntfsInBGI);
            deltaCliRuntime.putCachedData(INTFS_DEPLOYED_IN_BGI_KEY, deployedIntfsInBGI);
        }
        // For a delete the deploying object is null, so the deployed UUID is looked up instead.
        String entityUuid = (null != deployingObject) ? ((InterfaceBase) deployingObject).getUuid() : ((InterfaceBase) deployedObject).getUuid();
        boolean intfsPresent[] = new boolean[2];
        intfsPresent[0] = deployingIntfsInBGI.contains(entityUuid);
        intfsPresent[1] = deployedIntfsInBGI.contains(entityUuid);
        return intfsPresent;
    }

    /**
     * Generate CLIs for the nameif changes, handle the interface to interface delta 
     * where the deployingInterface reuses the name from deployedInterface
     *  
     * @param submodeNoCliLines
     * @param renameTransientLines
     * @param renameCliLines
     */
    protected void generateNameifVlanDeltaLines(List<CliLine> submodeNoCliLines, List<CliLine> renameTransientLines, List<CliLine> renameCliLines) {
        // deployedName is null for a new interface, so any non-empty deploying name differs from
        // it and gets a nameif line.
        String deployedName = this.deployedObject == null ? null : ((InterfaceBase) this.deployedObject).getName();

        if (!CliHelper.isNullOrEmpty(((InterfaceBase) this.deployingObject).getName())) {
            // Note: possible case is an interface switching the name with another interface e.g eth1 to e2, e2 to eth1
            if (!equalStrings(deployedName, ((InterfaceBase) this.deployingObject).getName(), false)) {

                // A transient nameif is written first when the deploying UUID takes over a
                // deployed name, or a name involved here is reused elsewhere, and the deployed
                // interface has a name. Example: A goes eth1 to e2 while B goes e2 to eth1; A
                // first gets its transient name, then "nameif e2", so neither rename hits a name
                // still in use.
                if ((deltaCliRuntime.isDeployingUuidReuseDeployedName(((InterfaceBase) this.deployingObject).getUuid()) ||
                        deltaCliRuntime.isDeployedUuidNameReused(((InterfaceBase) this.deployingObject).getUuid())  
                        || (null != deployedObject && deltaCliRuntime.isDeployedUuidNameReused(((InterfaceBase) this.deployedObject).getUuid())))
                        && null != deployedObject && !CliHelper.isNullOrEmpty(((InterfaceBase) deployedObject).getName())) {
                    String transientName = getTransientName(this.deployingObject);
                    renameTransientLines.add(new CliLine(1, "nameif " + transientName));
                }

                renameCliLines.add(new CliLine(1, "nameif " + ((InterfaceBase)this.deployingObject).getName()));
            }
        } else {
            if (this.deployedObject != null) {
                if (!equalStrings(deployedName, ((InterfaceBase) this.deployingObject).getName(), false)) {
                    // The deploying interface has no name while the deployed one differs, so its
                    // nameif is cleared.
                    submodeNoCliLines.add(new CliLine(1, "no nameif "));
                }
            }
        }
    }

    /**
     * Sub-classes are responsible for the creation of the correct Type CLI if needed.
     * 
     * @param cliLines
     */
    protected void generateTypeDelta(List<CliLine> cliLines) {

    }

    /**
     * Sub-classes are responsible for the creation of the correct mode CLI if needed.
     * 
     * @param submodeCliLines
     * @param submodeNoCliLines
     */
    protected void generateModeCli(List<CliLine> submodeCliLines, List<CliLine> submodeNoCliLines) {
        // to be overridden 
    }

    /**
     * Generates the mtu CLI for a named interface when its MTU differs from the
     * deployed one (1500 when there is no deployed interface with the same name).
     * 
     * @param cliLines
     **/
    private void generateMTU(List<CliLine> cliLines) {
        String newName = ((InterfaceBase) this.deployingObject).getName();
        if (!CliHelper.isNullOrEmpty(newName)) {
            // 1500 is the baseline when nothing is deployed under the same name, so a new
            // interface with MTU 1500 gets no line, while one with 9000 named inside gets "mtu
            // inside 9000".
            int oldMTU = 1500;
            if (this.deployedObject != null) {
                // The deployed MTU counts only when the trimmed deployed name equals the new name.
                // After a rename from "inside" to "outside" with MTU 9000 on both, oldMTU stays
                // 1500 and "mtu outside 9000" is emitted, since the command is keyed by the new
                // name.
                if (CliHelper.emptyOrTrim(((InterfaceBase) this.deployedObject).getName()).equals(newName)) {
                    oldMTU = ((InterfaceBase) this.deployedObject).getMtu();
                } 
            }

            if (oldMTU != ((InterfaceBase) this.deployingObject).getMtu()) {
                StringBuilder sb = new StringBuilder("mtu ");
                sb.append(newName).append(" ").append(((InterfaceBase) this.deployingObject).getMtu());
                cliLines.add(new CliLine(0, sb.toString(), CliLine.CommandType.MTU_INTERFACE));
            }
        }
    }

    private void  generateMacAddressDelta(List<CliLine> submodeCliLines, List<CliLine> submodeNoCliLines) {
        String line;
        // A line is considered for a new interface, or when the active or standby MAC differs;
        // both are compared ignoring case, with null equal to null.
        if ((null == this.deployedObject) 
                || !StringUtils.equalsIgnoreCase(((InterfaceBase) this.deployingObject).getMacAddress(), ((InterfaceBase) this.deployedObject).getMacAddress()) 
                || !StringUtils.equalsIgnoreCase(((InterfaceBase) this.deployingObject).getStandbyMacAddress(), ((InterfaceBase) this.deployedObject).getStandbyMacAddress())) {
            // Clearing a deployed active MAC removes the whole setting, standby included, with a
            // single "no mac-address".
            if (StringUtils.isBlank(((InterfaceBase) this.deployingObject).getMacAddress()) && null != this.deployedObject && StringUtils.isNotBlank(((InterfaceBase) this.deployedObject).getMacAddress())) {
                // no mac-address cli
                line = "no mac-address";
                submodeNoCliLines.add(new CliLine(1, line));
            } else {
                // mac-address <active-mac> standby <standby-mac>
                if (StringUtils.isNotBlank(((InterfaceBase) this.deployingObject).getMacAddress())) {
                    line = "mac-address " + ((InterfaceBase) this.deployingObject).getMacAddress();
                   
                    if (StringUtils.isNotBlank(((InterfaceBase) this.deployingObject).getStandbyMacAddress())) {
                        line = line + " standby " + ((InterfaceBase) this.deployingObject).getStandbyMacAddress();
                    }
                    submodeCliLines.add(new CliLine(1, line));
                }
            }
        }
    }

    private void generateManagementOnlyCommand(List<CliLine> submodeCliLines, List<CliLine> submodeNoCoCliLines) {
        // A new interface counts as not management-only, so for it only enabling the flag produces
        // a line.
        boolean deployedMgmtOnly = this.deployedObject == null ? false : ((InterfaceBase) this.deployedObject).isManagementOnly();
        boolean deployingMgmtOnly = ((InterfaceBase) this.deployingObject).isManagementOnly();
        if (deployedMgmtOnly != deployingMgmtOnly) {
            if (deployingMgmtOnly) {
                submodeCliLines.add(new CliLine(1, "management-only"));
            } else {
                submodeNoCoCliLines.add(new CliLine(1, "no management-only"));
            }
        }
    }

    /**
     * Generate shutdown CLI when interface state is changed except for management interfaces. 
     * 
     * @param cliLines
     */
    private void generateShutdownDelta(List<CliLine> cliLines) {
        // Management interfaces never get a shutdown line. A new interface always gets "shutdown"
        // or "no shutdown" from its enabled flag; an existing one gets it only when the flag
        // changes.
        if (!((InterfaceBase) this.deployingObject).isManagementInterface()) {
            if ((this.deployedObject == null) || ((this.deployedObject != null) && (((InterfaceBase) this.deployedObject).isEnabled() != ((InterfaceBase) this.deployingObject).isEnabled()))) {
                cliLines.add(new CliLine(1, ((InterfaceBase) this.deployingObject).isEnabled() ? "no shutdown" : "shutdown"));
            }
        }
    }

    /**
     * Generates the header for the interfaces
     * 
     * @param hardwareName
     */
    protected String generateHeaderLine(String hardwareName) {
        StringBuilder sb = new StringBuilder();
        // Example: hardware name Ethernet1/2 yields "interface Ethernet1/2".
        sb.append("interface ").append(hardwareName);
        return sb.toString();
    }

    protected String generateDeleteLine(String CliLine) {
        // Prefixes "no " to the given command, e.g. "interface Ethernet1/2" becomes "no interface
        // Ethernet1/2".
        StringBuilder sb = new StringBuilder("no ").append(CliLine);
        return sb.toString();
    }

    private boolean hasNameChanged() {
        // Only interfaces whose deploying object is in DEPLOYING state can count as renamed;
        // anything else returns false, so no ip-client lines follow in a delta.
        if (!ObjectState.DEPLOYING.equals(((InterfaceBase) deployingObject).getObjectState())) {
            return false;
        }

        // Creation and deletion actions always count as a name change, so their ip-client lines
        // are written.
        switch (this.deployingAction) {
        case DEL:
        case DEL_CONTAINED:
        case CREATE:
        case CREATE_CONTAINED:
            return true;
        }
        // For the remaining actions the deployed object is read directly, so it must be present. A
        // blank deploying name counts as changed only if the deployed name is not blank. A
        // non-blank name is compared exactly, case included, so "Inside" against "inside" counts
        // as changed.
        boolean retValue = (StringUtils.isBlank(((InterfaceBase) deployingObject).getName()))
                ?
                        // nameless deploying interface vs deployed having a name
                        !StringUtils.isBlank(((InterfaceBase) deployedObject).getName())
                        :
                        // interface name changed
                        !((InterfaceBase) deployingObject).getName().equals(((InterfaceBase) deployedObject).getName());
        return retValue;
    }
    
    protected String[] generateNoIpClientClis() {
        // Returns both the IPv4 and IPv6 forms, or null rather than an empty array when there is
        // no named deployed interface; callers check for null.
        if ((this.deployedObject != null) && StringUtils.isNotBlank(((InterfaceBase) deployedObject).getName())) {
            return new String[] {
                    String.format("no ip-client %s", ((InterfaceBase) deployedObject).getName()),
                    String.format("no ip-client %s ipv6", ((InterfaceBase) deployedObject).getName())
            };
        }
        return null;
    }

    protected String[] generateIpClientClis() {
        // Mirrors generateNoIpClientClis for the deploying interface, e.g. name "dmz" gives
        // "ip-client dmz" and "ip-client dmz ipv6".
        if ((this.deployingObject != null) && StringUtils.isNotBlank(((InterfaceBase) deployingObject).getName())) {
            return new String[] {
                    String.format("ip-client %s", ((InterfaceBase) deployingObject).getName()),
                    String.format("ip-client %s ipv6", ((InterfaceBase) deployingObject).getName())
            };
        }
        return null;
    }

    /**
     * Generate monitor-interface delta CLI. Creates the CLI if
     * monitor-interface is modified or there was a name associated change
     * 
     * @param monitorInterfaceCliLines
     */
    private void generateMonitorInterfaceDelta(List<CliLine> monitorInterfaceCliLines) {
        // A new interface that has a name always gets a line, e.g. "monitor-interface inside" or
        // "no monitor-interface inside" depending on its flag.
        if (null == this.deployedObject) {
            // add command
            if (!isInterfaceNameEmpty((AddressableNetworkInterface) this.deployingObject)) {
                CliLine line = generateMonitorInterfaceCliLine((AddressableNetworkInterface) this.deployingObject, ((InterfaceBase) this.deployingObject).getMonitorInterface());
                monitorInterfaceCliLines.add(line);
            }
        } else {

            // For an existing interface a line is written when its name goes from empty to set, or
            // when the monitor flag differs. It is never written while the deploying interface is
            // unnamed, since the command needs a name.
            boolean nameChangedFromNull = (isInterfaceNameEmpty((AddressableNetworkInterface) deployedObject))
                    && !isInterfaceNameEmpty((AddressableNetworkInterface) deployingObject);

            boolean valueChanged = (((InterfaceBase) deployingObject).getMonitorInterface() != ((InterfaceBase) deployedObject).getMonitorInterface())
                    && !isInterfaceNameEmpty((AddressableNetworkInterface) deployingObject);

            if (nameChangedFromNull || valueChanged) {
                CliLine line = generateMonitorInterfaceCliLine((AddressableNetworkInterface) deployingObject, ((InterfaceBase) deployingObject).getMonitorInterface());
                monitorInterfaceCliLines.add(line);
            }
        }
    }

    private CliLine generateMonitorInterfaceCliLine(AddressableNetworkInterface networkInterface, Boolean enabled) {
        StringBuilder line = new StringBuilder();
        // enabled is unboxed here, so the monitor flag must be non-null; false prefixes "no ".
        if (!enabled) {
            line.append("no ");
        }
        line.append("monitor-interface ");
        line.append(networkInterface.getName());
        // Tagged ADD_INTERFACE_REFS, so the line is grouped with the ip-client additions.
        return new CliLine(0, line.toString(), CliLine.CommandType.ADD_INTERFACE_REFS);
    }

    private boolean isSubinterface(Object o) {
        return o instanceof SubInterface;
    }

    private boolean isInterfaceNameEmpty(AddressableNetworkInterface o) {
        // Uses isEmpty rather than isBlank, so a name of only spaces counts as present here,
        // unlike the isNotBlank checks used for ip-client lines.
        return StringUtils.isEmpty(o.getName());
    }
}
