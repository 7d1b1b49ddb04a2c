/*
 * Collects the model objects produced by the constructs during one parse run. Physical and
 * bridge-group interfaces go into lists and into lookups by name and by hardware name. HTTP
 * interface addresses, BVI ids and hardware bypass entries are kept in their own collections.
 * Other entities are written through the graph template as soon as they are added. The DHCP server
 * container and named objects are read from the repository. The template and repository have to be
 * set before any of those calls, and initData empties everything between runs.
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
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
 * Holder of all objects for the config file
 */

@Component
public class ConfigDataHolder {
  private static Logger logger = LoggerFactory.getLogger(ConfigDataHolder.class);
  private List<PhysicalInterface> interfaces;
  private List<BridgeGroupInterface> bgInterfaces;
  /**
   * Holds physical interfaces only; bridge-group interfaces are never indexed by name.
   */
  private Map<String,PhysicalInterface> nameToInterfaceMap;
  /**
   * Shared by physical and bridge-group interfaces; adding either kind with an existing hardware
   * name replaces the earlier entry.
   */
  private Map<String,AddressableNetworkInterface> hardwareNameToInterfaceMap;
  private Map<String,String> interfaceHwNameToBviIdMap;
  /**
   * Maps each interface name to its addresses in the order they were added; duplicates are kept.
   */
  private Map<String, List<String>> httpInterfaceNameToIpNetmaskMap;
  private List<HardwareBypass> hardwareBypass;
  private NgfwTemplate neo4jTemplate;
  private ConfigurationEntityRepository configurationEntityRepository;
  
  
  /**
   * Incremented by both addInterface and addBGInterface, including interfaces that have no name.
   */
  private int numInterfaces;
  private int numOtherEntries;

  /**
   * Leaves the holder in the same empty state that initData produces.
   */
  public ConfigDataHolder() {
    interfaces = new ArrayList<PhysicalInterface>();
    bgInterfaces = new ArrayList<BridgeGroupInterface>();
    nameToInterfaceMap = new HashMap<String,PhysicalInterface>();
    hardwareNameToInterfaceMap = new HashMap<String,AddressableNetworkInterface>();
    interfaceHwNameToBviIdMap = new HashMap<String,String>(); // interface name to BVI id mapping
    httpInterfaceNameToIpNetmaskMap = new HashMap<String, List<String>>();
    hardwareBypass = new ArrayList<HardwareBypass>();
    numInterfaces = 0;
    numOtherEntries = 0;
  }
  
  /**
   * Clears the per-run collections and counters. The cached dhcpServerContainer is not reset,
   * so it carries over from earlier runs.
   */
  public void initData() {
	  interfaces = new ArrayList<PhysicalInterface>();
	  bgInterfaces = new ArrayList<BridgeGroupInterface>();
	  nameToInterfaceMap = new HashMap<String,PhysicalInterface>();
	  hardwareNameToInterfaceMap = new HashMap<String,AddressableNetworkInterface>();
	  interfaceHwNameToBviIdMap = new HashMap<String,String>(); // interface name to BVI id mapping
	  httpInterfaceNameToIpNetmaskMap = new HashMap<String, List<String>>();
	  hardwareBypass = new ArrayList<HardwareBypass>();
	  numInterfaces = 0;
	  numOtherEntries = 0;
  }
  
  public void setNeo4jTemplate(NgfwTemplate neo4jTemplate){
	  this.neo4jTemplate = neo4jTemplate;
  }
  
  public void setConfigurationEntityRepository(ConfigurationEntityRepository repository){
	  this.configurationEntityRepository = repository;
  }
  
  /**
   * Every interface is appended and counted, but it is indexed only when its name or hardware name
   * is non-blank after trimming. The key is the untrimmed value, so " inside" is stored under "
   * inside". A repeated name replaces the map entry while the list keeps both objects.
   */
  public void addInterface (PhysicalInterface interfaceEntry) {
    interfaces.add(interfaceEntry);
    if (interfaceEntry.getName() != null && interfaceEntry.getName().trim().length() > 0) {
    	nameToInterfaceMap.put(interfaceEntry.getName(), interfaceEntry);
    }
    if (interfaceEntry.getHardwareName() != null && interfaceEntry.getHardwareName().trim().length() > 0) {
      hardwareNameToInterfaceMap.put(interfaceEntry.getHardwareName(), interfaceEntry);
    }
    numInterfaces++;
  }
  
  /**
   * Returns a new array sized to the list, so an empty run yields a zero-length array rather than
   * null.
   */
  public PhysicalInterface[] getAllInterfaces() {
    return interfaces.toArray(new PhysicalInterface [interfaces.size()]);
  }
  
  public void addHardwareBypass(HardwareBypass hardwareBypass) {
    this.hardwareBypass.add(hardwareBypass);
  }
  
  public HardwareBypass[] getAllHardwareBypass() {
    return hardwareBypass.toArray(new HardwareBypass [hardwareBypass.size()]);
  }
  
  public BridgeGroupInterface[] getAllBGInterfaces() {
    return bgInterfaces.toArray(new BridgeGroupInterface [bgInterfaces.size()]);
  }
  
  /**
   * Returns null for any name not added through addInterface with exactly that spelling.
   */
  public PhysicalInterface getInterfaceByName(String interfaceName) {
	  return nameToInterfaceMap.get(interfaceName);
  }

  public AddressableNetworkInterface getInterfaceByHardwareName(String hardwareName) {
    return hardwareNameToInterfaceMap.get(hardwareName);
  }

  
  /**
   * A PhysicalInterface is rejected with ApplicationException. The counter goes up before the
   * save, so it also counts an entity whose save throws. The template must already be set.
   */
  public void addOtherEntry (ConfigEntity otherEntity, boolean flushSharedObjects) {
    if (otherEntity instanceof PhysicalInterface) {
      logger.error("Invalid input object type: " + otherEntity.getClass().getName());
      throw new ApplicationException("GENERAL.unknownError");
    }
    if (flushSharedObjects) flushAllSharedObjects();
    numOtherEntries++;
    neo4jTemplate.save(otherEntity);
  }
  
  public void flushAllInterfaces() {
  }
  
  public void flushAllSharedObjects() {
    flushAllInterfaces();
    
    // flush any other shared objects here if any
  }

  public void flushAllObjects() {
      flushAllSharedObjects();
      // flush any other remaining objects here
  }

  
  public int getNumInterfaces() {
    return numInterfaces;
  }
  
  public int getNumOtherEntries() {
    return numOtherEntries;
  }

	/**
	 * On first use this loads every DHCPServerContainer and keeps the first one the iterator
	 * yields; later calls return that cached object. If the repository holds none, next() throws
	 * NoSuchElementException.
	 */
	public DHCPServerContainer getDhcpServerContainer() {
		if( null == dhcpServerContainer) {
			dhcpServerContainer = (DHCPServerContainer) configurationEntityRepository.getAll(DHCPServerContainer.class,
					new RepositoryParam()).getEntities().iterator().next();
		}
		return dhcpServerContainer;
	}

  DHCPServerContainer dhcpServerContainer;
  
  /**
   * The cast is unchecked. DHCPServerConstruct treats a null result as not found and falls back to
   * another entity class.
   */
  public <T extends ConfigEntity>T getObjectByNameFromDB(Class<T> entityClass, String name, RepositoryParam param) {
      return (T)configurationEntityRepository.getObjectByName(entityClass, name, param);
  }

  /**
   * Writes into interfaceHwNameToBviIdMap, not hardwareNameToInterfaceMap; a repeated interface
   * key replaces its BVI id.
   */
  public void addToHardwareNameToInterfaceMap(String intface, String bridgeGroupInterfaceId) {
    interfaceHwNameToBviIdMap.put(intface, bridgeGroupInterfaceId);
  }

  /**
   * Returns the live map, so changes made by callers show up in the holder.
   */
  public Map<String, String> getInterfaceHwNameToBviIdMap() {
    return interfaceHwNameToBviIdMap;
  }

  /**
   * Bridge-group interfaces are counted in numInterfaces and indexed by hardware name only;
   * getInterfaceByName never finds them.
   */
  public void addBGInterface(BridgeGroupInterface interfaceEntry) {
    bgInterfaces.add(interfaceEntry);
    if (interfaceEntry.getHardwareName() != null && interfaceEntry.getHardwareName().trim().length() > 0) {
      hardwareNameToInterfaceMap.put(interfaceEntry.getHardwareName(), interfaceEntry);
    }
    numInterfaces++;
  }

  /**
   * The list is created on the first call for a name. Adding a and then b for "inside" gives
   * "inside" mapped to [a, b].
   */
  public void addHttpInterfaceNameWithIpAndNetmask(String interfaceName, String ipWithNetmask) {
      if (!httpInterfaceNameToIpNetmaskMap.containsKey(interfaceName))
        httpInterfaceNameToIpNetmaskMap.put(interfaceName, new ArrayList<String>());
      httpInterfaceNameToIpNetmaskMap.get(interfaceName).add( ipWithNetmask);
  }

  public Map<String, List<String>> getHttpInterfaceNameToIpNetmaskMap() {
    return httpInterfaceNameToIpNetmaskMap;
  }
}
