/*
 * Collects the models built while parsing running configuration: physical, bridge group and VLAN
 * interfaces indexed by name and hardware name, bridge group membership, HTTP interface addresses,
 * hardware bypass entries, a PTP object and a lazily loaded DHCP server container. initData must
 * run before each parse to replace the interface-related collections and counters. Other entities
 * are saved at once through the NgfwTemplate in addOtherEntry, and lookups go to the
 * ConfigurationEntityRepository, so both setters must be called before those methods run. Array
 * getters return new arrays, while map getters return the live maps.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.construct;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DHCPServerContainer;
import com.cisco.ngfw.onbox.models.HardwareBypass;
import com.cisco.ngfw.onbox.models.PTP;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.VlanInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * ConfigDataHolder is responsible to
 *
 * Hold all the backend models representing running configuration
 * Data flushing, starting etc control during the parsing should be done here
 * Data lookup functions should be added here
 */
@Component
public class ConfigDataHolder {

    private static Logger logger = LoggerFactory.getLogger(ConfigDataHolder.class);

    /**
     * the ConfigDataHolder object contains two copies of data
     * 1. In memory: Map/Lists are created in memory which stores the
     *    entity and childentities e.g physical interface with child
     *    entities like Addressable interface containing IPv4 and IPv6
     *    addresses etc
     *
     * 2. Database: dataaccess layer objects are saved to repository.
     */
    private List<PhysicalInterface> interfaces = new ArrayList<>();
    /**
     * Bridge group and VLAN interfaces are indexed only by hardware name, so getInterfaceByName
     * finds physical interfaces only.
     */
    private List<BridgeGroupInterface> bgInterfaces = new ArrayList<>();
    private List<VlanInterface> vlanInterfaces = new ArrayList<>();
    /**
     * Keys are names that are not blank, stored untrimmed; a second interface with the same name
     * replaces the first here, although the list keeps both.
     */
    private Map<String, PhysicalInterface> nameToInterfaceMap = new HashMap<>();
    /**
     * Shared by all three interface kinds, so whichever interface is added last under a hardware
     * name wins.
     */
    private Map<String, AddressableNetworkInterface> hardwareNameToInterfaceMap = new HashMap<>();
    // Interface Hardware Name to Bridge Group Interface Id i.e. HW_BVI1 to BG1 and so on
    private Map<String, String> interfaceHwNameToBviIdMap = new HashMap<>();

    /**
     * Maps an interface name to its address strings, kept in call order and including duplicates.
     */
    private Map<String, List<String>> httpInterfaceNameToIpNetmaskMap = new HashMap<>();

    private List<HardwareBypass> hardwareBypass = new ArrayList<>();
    /**
     * Not reset by initData, unlike the interface collections, so PTP data survives across
     * parses with this holder.
     */
    private PTP ptp = new PTP();

    /**
     * Loaded on the first getDhcpServerContainer call and never reset by initData, so servers
     * added during one parse remain on this object in later parses.
     */
    DHCPServerContainer dhcpServerContainer;
    private NgfwTemplate neo4jTemplate;
    private ConfigurationEntityRepository configurationEntityRepository;
    /**
     * Counts physical, bridge group and VLAN interfaces together; numOtherEntries counts only
     * addOtherEntry calls.
     */
    private int numInterfaces = 0;
    private int numOtherEntries = 0;


    /**
     * Initialize all the interface data structures before parsing of a new block starts
     */
    public void initData() {
        // Assigns new collections rather than clearing the old ones, so arrays and maps handed out
        // before the reset keep their contents.
        interfaces = new ArrayList<>();
        vlanInterfaces = new ArrayList<>();
        bgInterfaces = new ArrayList<>();
        nameToInterfaceMap = new HashMap<>();
        hardwareNameToInterfaceMap = new HashMap<>();
        interfaceHwNameToBviIdMap = new HashMap<>();
        httpInterfaceNameToIpNetmaskMap = new HashMap<>();
        hardwareBypass = new ArrayList<>();
        numInterfaces = 0;
        numOtherEntries = 0;
    }

    public void setNeo4jTemplate(NgfwTemplate neo4jTemplate) {
        this.neo4jTemplate = neo4jTemplate;
    }

    public void setConfigurationEntityRepository(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * Always appended to the list and counted; indexed only when the trimmed value is non-empty.
     * For example, a name of " " is listed but never indexed, and "inside " is indexed with its
     * trailing space, so a lookup for "inside" returns null.
     */
    public void addInterface(PhysicalInterface interfaceEntry) {
        interfaces.add(interfaceEntry);
        if (interfaceEntry.getName() != null && interfaceEntry.getName().trim().length() > 0) {
            nameToInterfaceMap.put(interfaceEntry.getName(), interfaceEntry);
        }
        if (interfaceEntry.getHardwareName() != null && interfaceEntry.getHardwareName().trim().length() > 0) {
            hardwareNameToInterfaceMap.put(interfaceEntry.getHardwareName(), interfaceEntry);
        }
        numInterfaces++;
    }

    public PhysicalInterface [] getAllInterfaces() {
        return interfaces.toArray(new PhysicalInterface[interfaces.size()]);
    }

    public void addHardwareBypass(HardwareBypass hardwareBypass) {
        this.hardwareBypass.add(hardwareBypass);
    }

    public HardwareBypass [] getAllHardwareBypass() {
        return hardwareBypass.toArray(new HardwareBypass[hardwareBypass.size()]);
    }

    public PTP getPtp() {
        return ptp;
    }


    public void setPtp(PTP ptp) {
        this.ptp = ptp;
    }

    public BridgeGroupInterface [] getAllBGInterfaces() {
        return bgInterfaces.toArray(new BridgeGroupInterface[bgInterfaces.size()]);
    }

    public VlanInterface[] getAllVlanInterfaces() {
        return vlanInterfaces.toArray(new VlanInterface[0]);
    }

    /**
     * Exact, case-sensitive match; returns null for unknown or blank names.
     */
    public PhysicalInterface getInterfaceByName(String interfaceName) {
        return nameToInterfaceMap.get(interfaceName);
    }

    /**
     * May return a physical, bridge group or VLAN interface, whichever was added last under that
     * hardware name.
     */
    public AddressableNetworkInterface getInterfaceByHardwareName(String hardwareName) {
        return hardwareNameToInterfaceMap.get(hardwareName);
    }

    /**
     * This is specified for caller who knows exactly what object type should be passed in into
     * this function.
     */
    public void addOtherEntry(ConfigEntity otherEntity, boolean flushSharedObjects) {
        // Any PhysicalInterface, including subclasses, is rejected before the counter or the save
        // is reached; interfaces must go through addInterface.
        if (otherEntity instanceof PhysicalInterface) {
            logger.error("Invalid input object type: " + otherEntity.getClass().getName());
            throw new ApplicationException("GENERAL.unknownError");
        }
        if (flushSharedObjects) {
            flushAllSharedObjects();
        }
        // The counter is raised before the save, so an entity whose save throws is still counted.
        numOtherEntries++;
        neo4jTemplate.save(otherEntity);
    }

    public void flushAllInterfaces() {
    }


    /**
     * Shared object flush should include other parent objects also.
     */
    public void flushAllSharedObjects() {
       flushAllInterfaces();
    }

    public void flushAllObjects() {
        flushAllSharedObjects();
     }

    public int getNumInterfaces() {
        return numInterfaces;
    }

    public int getNumOtherEntries() {
        return numOtherEntries;
    }

    public DHCPServerContainer getDhcpServerContainer() {
        if (null == dhcpServerContainer) {
            // Keeps the first container the repository returns; with no container stored, next()
            // throws NoSuchElementException.
            dhcpServerContainer = configurationEntityRepository.getAll(DHCPServerContainer.class, new RepositoryParam()).getEntities().iterator().next();
        }
        return dhcpServerContainer;
    }

    public <T extends ConfigEntity> T getObjectByNameFromDB(Class<T> entityClass, String name, RepositoryParam param) {
        return configurationEntityRepository.getObjectByName(entityClass, name, param);
    }

    /**
     * Writes only to interfaceHwNameToBviIdMap, not hardwareNameToInterfaceMap; a repeated
     * hardware name overwrites its earlier bridge group id.
     */
    public void addToHardwareNameToInterfaceMap(String intface, String bridgeGroupInterfaceId) {
        interfaceHwNameToBviIdMap.put(intface, bridgeGroupInterfaceId);
    }

    public Map<String, String> getInterfaceHwNameToBviIdMap() {
        return interfaceHwNameToBviIdMap;
    }

    /**
     * Bridge group interfaces are indexed by hardware name only, never by name.
     */
    public void addBGInterface(BridgeGroupInterface interfaceEntry) {
        bgInterfaces.add(interfaceEntry);
        if (interfaceEntry.getHardwareName() != null && interfaceEntry.getHardwareName().trim().length() > 0) {
            hardwareNameToInterfaceMap.put(interfaceEntry.getHardwareName(), interfaceEntry);
        }
        numInterfaces++;
    }
    public void addVlanInterface(VlanInterface vlanInterface) {
        vlanInterfaces.add(vlanInterface);
        if (StringUtils.isNotBlank(vlanInterface.getHardwareName())) {
            hardwareNameToInterfaceMap.put(vlanInterface.getHardwareName(), vlanInterface);
        }
        numInterfaces++;
    }

    public void addHttpInterfaceNameWithIpAndNetmask(String interfaceName, String ipWithNetmask) {
        if (!httpInterfaceNameToIpNetmaskMap.containsKey(interfaceName)) {
            httpInterfaceNameToIpNetmaskMap.put(interfaceName, new ArrayList<>());
        }
        httpInterfaceNameToIpNetmaskMap.get(interfaceName).add(ipWithNetmask);
    }

    public Map<String, List<String>> getHttpInterfaceNameToIpNetmaskMap() {
        return httpInterfaceNameToIpNetmaskMap;
    }
}
