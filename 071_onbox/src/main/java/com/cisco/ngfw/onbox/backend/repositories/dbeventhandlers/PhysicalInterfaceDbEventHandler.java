/*
 * Keeps physical interface records in step with the device. Before a write, beforeDbWriteEvent
 * calls the base handler, fills in any missing IPv4, IPv6 and link-local address objects, and
 * resets the duplex of management interfaces. After a read that carries the ShowDHCPIP signal
 * token, afterDbReadEvent runs "show interface" once through getLinaOutput and passes the output
 * lines to every later step. Those lines set each interface's link state, and
 * updateDHCPIpv4Address uses them to overwrite DHCP-learned IPv4 addresses and netmasks on the
 * interface and its subinterfaces.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.HAIPv4Address;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceDuplexType;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.LinkState;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The four collaborators are field-injected by Spring, so the handler only works when it is
 * created by the container.
 */
public class PhysicalInterfaceDbEventHandler extends ConfigEntityDbEventHandlerBase<PhysicalInterface> {
	
	@Autowired
	ConfigDispatcherCommunicator cd;
	
	@Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;
	
    @Autowired
    ContainerEntityRepository containerEntityRepository;

	@Autowired
	protected NgfwTemplate ngfwTemplate;
	
	/**
	 * This is the only command dispatched on a flagged read, and its output is the sole source for
	 * link state and DHCP addresses.
	 */
	private final List<String> COMMANDS = Arrays.asList("show interface");
	/**
	 * Passed to runLinaCommand. When that call throws TimeoutException, the read goes on with no
	 * output lines, so no link state or address is changed.
	 */
	private final Long TIME_OUT = 20000L;
    private static Logger logger = LoggerFactory.getLogger(PhysicalInterfaceDbEventHandler.class);
    
    /**
     * Substring markers matched against raw output lines. IP_ADDRESS also matches the unassigned
     * form, so a captured line must still be tested against IP_ADDRESS_UNASSIGNED.
     */
    private static final String IP_ADDRESS = "IP address";
	private static final String IP_ADDRESS_UNASSIGNED = "IP address unassigned";
    /**
     * Interface header lines contain one of these two markers. They give the link state and mark
     * where one interface's block ends.
     */
    private static final String IS_LINE_DOWN = "line protocol is down";
	private static final String IS_LINE_UP = "line protocol is up";
	/**
	 * Signal token that opts a read into live enrichment. With any other token, afterDbReadEvent
	 * changes nothing.
	 */
	public static final String SHOW_DHCP_IP = "ShowDHCPIP";


	
	@SuppressWarnings("unchecked")
    @Override
    public void beforeDbWriteEvent(PhysicalInterface entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
		super.beforeDbWriteEvent(entity, dbEventParams, repositoryParam);
		
        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        
    	// Both helpers change the entity in place before it is written, so the stored record
    	// always carries the nested address objects and the adjusted duplex.
    	fixIpv4Ipv6NestedEntities(entity, repositoryParam, dbEvent);
    	resetDuplexType(entity, repositoryParam, dbEvent);
    }
    
    /**
     * Does nothing when the token is SkipBVIMemberQuery or the event is a delete. Otherwise it
     * creates empty IPv4, IPv6 and link-local objects only where they are null, so later code can
     * dereference them. On EDIT or EDIT_CONTAINED it also queries bridge-group references.
     */
    void fixIpv4Ipv6NestedEntities(InterfaceBase gi, RepositoryParam repositoryParam, DbEventParams.DbEventType dbEvent) {
    	if ("SkipBVIMemberQuery".equals(repositoryParam.getSignalToken()))
    		return;

    	if (dbEvent != DbEventParams.DbEventType.DEL && dbEvent != DbEventParams.DbEventType.DEL_CONTAINED) {
    		boolean isBviMember = false;
    		if (dbEvent == DbEventParams.DbEventType.EDIT || dbEvent == DbEventParams.DbEventType.EDIT_CONTAINED) {
    			isBviMember = isReferencedByBridgeGroup(gi);
    		}
    		
        	if (gi.getIpv4() == null) {
        		InterfaceIPv4 ipv4 = new InterfaceIPv4();
        		gi.setIpv4(ipv4);
        	}
        	
        	if (gi.getIpv6() == null) {
            	InterfaceIPv6 ipv6 = new InterfaceIPv6();
        		gi.setIpv6(ipv6);
        	}
        	
        	// Safe to dereference because the block above guarantees a non-null IPv6 object.
        	if (gi.getIpv6().getLinkLocalAddress() == null) {
        		HAIPv6Address addr = new HAIPv6Address();
        		gi.getIpv6().setLinkLocalAddress(addr);
        	}
    	}
    }
    
    /**
     * Returns true when at least one BridgeGroupInterface holds an incoming reference to this
     * node. The query uses non-draft data, zero reference levels and an empty user name. A null
     * result, an empty result, or elements of other classes give false.
     */
    private boolean isReferencedByBridgeGroup(InterfaceBase interfaceBase) {
    	List<Class<? extends ConfigEntity>> incomingEntityClassList = new ArrayList<>(1);
		incomingEntityClassList.add(BridgeGroupInterface.class);

		RepositoryParam param = new RepositoryParam<>();
		param.asDraft(false).userName("").numRefLevels(0);
		List<Long> rootNodeIds = new ArrayList<>(1);
		rootNodeIds.add(interfaceBase.getNodeId());
		Collection<ConfigEntity> refSourceEntities = configurationEntityRepository.getIncomingConfigEntities(InterfaceBase.class, rootNodeIds, incomingEntityClassList, param);
		if (refSourceEntities != null && !refSourceEntities.isEmpty()) {
			int count = 0;
			for (ConfigEntity e : refSourceEntities) {
				if (e != null && e instanceof BridgeGroupInterface) {
					count++;
				}
			}
			
			return count > 0;
		}
		
		return false;
    }

    /**
     * Only management interfaces whose duplex is neither AUTO nor IGNORE are changed. For example,
     * FULL on a management interface becomes AUTO and is logged, while data interfaces keep any
     * duplex.
     */
    private void resetDuplexType(PhysicalInterface physicalInterface, RepositoryParam repositoryParam, DbEventParams.DbEventType dbEvent) {
    	if (physicalInterface.isManagementInterface() && physicalInterface.getDuplexType() != InterfaceDuplexType.AUTO && physicalInterface.getDuplexType() != InterfaceDuplexType.IGNORE) {
    		logger.info("Reset Duplex type from {} to AUTO on management interface {}-{}",
    					physicalInterface.getDuplexType(),
    					physicalInterface.getHardwareName(), physicalInterface.getName());
    		physicalInterface.setDuplexType(InterfaceDuplexType.AUTO);
    	}        
    }

	@Override
	public void afterDbReadEvent(Collection<PhysicalInterface> entities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
	    
		// Enrichment runs only for READ_ALL or READ_SINGLE with the ShowDHCPIP token. The command
		// runs once per read, and its lines are reused for every entity.
		if(SHOW_DHCP_IP.equals(repositoryParam.getSignalToken())&& (DbEventParams.DbEventType.READ_ALL.equals(dbEventParams.getDbEventType()) || DbEventParams.DbEventType.READ_SINGLE.equals(dbEventParams.getDbEventType()))) {
			String[] cliLines = getLinaOutput(COMMANDS);
			if(entities!=null) {
				// Link state is applied to all entities before the state filter below, so even
				// entities that are later skipped get it.
				entities = updateLinkStateOfInterfaces(entities,cliLines);
			}
			Iterator<PhysicalInterface> iter = entities.iterator();
			// Created once per read and shared across iterations, so it gathers deployed
			// subinterface IPv4 types for every interface processed so far, keyed by hardware
			// name.
			Map<String, IPv4Type> deployedSubInterfaceName = new HashMap<>();
			while(iter.hasNext()) {
				PhysicalInterface entity = iter.next();
				// isEasySetup is true when the entity is not COMMITTED or has no predecessor. For
				// example, DEPLOYED is processed, COMMITTED without a predecessor is processed,
				// and COMMITTED with a predecessor is skipped.
				boolean isEasySetup = !ObjectState.COMMITTED.equals(entity.getObjectState())|| null==entity.getPredecessor()? true: false;
				if(!ObjectState.DEPLOYED.equals(entity.getObjectState()) && !isEasySetup) {
					logger.debug(entity.getHardwareName()+" is not the deployed version or not the commited version if skipping easy setup. So we are skipping the dhcp ip update for this interface.");
					continue;
				}
				
                // Re-reads the same node id with one reference level and the caller's user name.
                // The copy's IPv4 type is then compared with the entity being returned.
                RepositoryParam deeperParam = new RepositoryParam<>().userName(repositoryParam.getUserName())
                        .numRefLevels(1);
                PhysicalInterface deployedEntity = this.configurationEntityRepository.getObjById(PhysicalInterface.class, entity.getNodeId(), deeperParam);
                List<SubInterface>subIntfs =getSubInterfacesForInterface(entity,deeperParam);
                // Only DEPLOYED subinterfaces with a non-null IPv4 type are recorded in the map.
                for(SubInterface subIntf : subIntfs) {
                	if(null!=subIntf && ObjectState.DEPLOYED.equals(subIntf.getObjectState()) && null != subIntf.getIpv4() && null != subIntf.getIpv4().getIpType()) {
                		deployedSubInterfaceName.put(subIntf.getHardwareName(), subIntf.getIpv4().getIpType());
                	}
                }
                
				// The parent is refreshed only when both the returned entity and the re-read copy
				// are DHCP. If either side is static or missing, the address is left untouched.
				if(null!=entity.getIpv4() && null!=entity.getIpv4().getIpType() && null!=deployedEntity && null!=deployedEntity.getIpv4() && null!= deployedEntity.getIpv4().getIpType() && entity.getIpv4().getIpType().equals(IPv4Type.DHCP) && deployedEntity.getIpv4().getIpType().equals(IPv4Type.DHCP)) {
					updateDHCPIpv4Address(entity, true, false, entity.getHardwareName(), cliLines, subIntfs);
				}
				
				
				if(subIntfs.size()>0) {
					 for (SubInterface tempSub : subIntfs) {
						 if(null!=tempSub.getIpv4() && null!=tempSub.getIpv4().getIpType() && null!=deployedEntity) {
							 // A subinterface is refreshed only when it is DHCP in this list and
							 // is also recorded as DHCP in the deployed map. The update writes
							 // into the SubInterface object held in subIntfs.
							 for (String key : deployedSubInterfaceName.keySet()) {
								 if(tempSub.getHardwareName().equals(key) && tempSub.getIpv4().getIpType().equals(IPv4Type.DHCP) && deployedSubInterfaceName.get(key).equals(IPv4Type.DHCP)) {
									 updateDHCPIpv4Address(entity, false, true, tempSub.getHardwareName(), cliLines, subIntfs);
								 }
							 }
						 }
					 }
				}
			}
		}	
	}
	
	/**
	 * Scans the output into a map from interface name to its first IP address line, then rewrites
	 * the address of the target named by hardwareName. parentInterfaceDHCP targets the entity, and
	 * subInterfaceDHCP targets the matching subinterface. Both can apply in one call, and the same
	 * entity is always returned.
	 */
	PhysicalInterface updateDHCPIpv4Address(PhysicalInterface entity, boolean parentInterfaceDHCP, boolean subInterfaceDHCP, String hardwareName, String[] cliLines,  List<SubInterface>subIntfs) {
		Set<String> subInterfaceName = new HashSet<String>();
		Map<String, String> ipAddressMap = new HashMap<>();
		Map<String, String> linkStateMap = new HashMap<>();
		for (SubInterface tempSub : subIntfs) {
			subInterfaceName.add(tempSub.getHardwareName());
		}
		for (int i = 0; i < cliLines.length; i++) {// find the cli lines for each interface and its subinterface.
			String cliLine = cliLines[i];
			if(cliLine.contains(entity.getHardwareName()) || subInterfaceName.contains(entity.getHardwareName())) {
				String[] interfaceInfo = cliLine.trim().split(" ");
				// The name is the second space-separated token of the trimmed header, with its
				// first "=" removed. For example, "Interface GigabitEthernet0/0 ..." yields
				// "GigabitEthernet0/0".
				String interfaceName = interfaceInfo[1].replaceFirst("=", "");
				linkStateMap.put(interfaceName, cliLine);
				// Only the first "IP address" line after the header is kept; the search stops at
				// the next interface's header.
				for (int j = i + 1; j < cliLines.length; j++) {
					cliLine = cliLines[j];
					if(cliLine.contains(IS_LINE_UP) || cliLine.contains(IS_LINE_DOWN)) {
						break;
					}
					if(cliLine.contains(IP_ADDRESS)) {
						ipAddressMap.put(interfaceName, cliLine);
						break;
					}
				}
			}
		}
		if(parentInterfaceDHCP) {
			String ipv4AddressCli = null;
			if(null != ipAddressMap.get(hardwareName)) {
				ipv4AddressCli = ipAddressMap.get(hardwareName);
			}
			// If no IP address line was found for the name, the existing address stays as it is.
			if (ipv4AddressCli != null) {
				if (!ipv4AddressCli.contains(IP_ADDRESS_UNASSIGNED)) {
					HAIPv4Address ipAddress = new HAIPv4Address();
					String[] ipv4Config = ipv4AddressCli.split(" ");
					String ipv4Address = ipv4Config[2];
					ipv4Address = ipv4Address.replace(",", "");
					
					String subnetMask = ipv4Config[5];
					subnetMask = subnetMask.replace(",", "");
					
					ipAddress.setIpAddress(ipv4Address);
					ipAddress.setNetmask(subnetMask);
					entity.getIpv4().setIpAddress(ipAddress);
				} else {
					HAIPv4Address ipAddress = new HAIPv4Address();
					ipAddress.setIpAddress("");
					ipAddress.setNetmask("");
					entity.getIpv4().setIpAddress(ipAddress);
				}
			}

		}if(subInterfaceDHCP) {
			for (SubInterface tempSub : subIntfs) {
				String tempSubHardwareName = tempSub.getHardwareName();
				if(null!=tempSubHardwareName && tempSubHardwareName.equals(hardwareName)) {
					// The subinterface's own hardware name is the key into the same map that was
					// built for the parent scan.
					String subInterfaceipv4AddressCli = ipAddressMap.get(hardwareName);
					if (subInterfaceipv4AddressCli != null) {
						if (!subInterfaceipv4AddressCli.contains(IP_ADDRESS_UNASSIGNED)) {
							HAIPv4Address ipAddress = new HAIPv4Address();
							String[] ipv4Config = subInterfaceipv4AddressCli.split(" ");
							String ipv4Address = ipv4Config[2];
							ipv4Address = ipv4Address.replace(",", "");
							
							String subnetMask = ipv4Config[5];
							subnetMask = subnetMask.replace(",", "");
							
							ipAddress.setIpAddress(ipv4Address);
							ipAddress.setNetmask(subnetMask);
							tempSub.getIpv4().setIpAddress(ipAddress);
						} else {
							HAIPv4Address ipAddress = new HAIPv4Address();
							ipAddress.setIpAddress("");
							ipAddress.setNetmask("");
							tempSub.getIpv4().setIpAddress(ipAddress);
						}
						return entity;//once the matching subinterface has been updated there is nothing left to do.
					}					
				}
			}
			
		}
		
		return entity;
	}
    	
	/**
	 * Flattens the lines of every response, in order, into one array. A TimeoutException yields an
	 * empty array. An IllegalStateException while scanning one response is logged, and the
	 * remaining responses are still read. Because hasNext looks for a token, trailing blank lines
	 * are not collected.
	 */
	public String[] getLinaOutput(List<String> COMMAND) {
            List<String> scannedList = new ArrayList<String>();
            logger.info("Dispatching " + COMMAND.toString() + " command to LINA...");
            try {
                List<LinaCommandResponse> list = cd.runLinaCommand(ConfigDispatcherCommunicator.LinaCommandType.SHOW, ConfigDispatcherCommunicator.LinaCommandAction.MERGE, ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE, COMMAND, TIME_OUT);
                for(LinaCommandResponse response: list) {
                    try(Scanner scanner = new Scanner(response.getResponse())) {
                        while (scanner.hasNext())
                        {
                            String line = scanner.nextLine();
                            scannedList.add(line);
                        }
                    } catch( IllegalStateException ie) {
                        logger.error("Error in parsing show interface command for interface:"+ response.getResponse() +". Continuing");
                    }
                }
            } catch (TimeoutException e) {
                logger.error("Error in parsing show interface command for interface, runLinaCommand timed out");
            }

            String[] cliLines = scannedList.toArray(new String[scannedList.size()]);
            return cliLines;
        }

        /**
         * Uses only the first line containing each hardware name. Entities that no line names keep
         * their previous link state. The collection is changed in place and returned as is.
         */
        private Collection<PhysicalInterface> updateLinkStateOfInterfaces(Collection<PhysicalInterface> entities, String[] cliLines){
            for(PhysicalInterface entity: entities) {
                for (int i = 0; i < cliLines.length; i++) {// find the first cli line naming each interface
                    String cliLine = cliLines[i];
                    if(cliLine.contains(entity.getHardwareName())) {
                        updateLinkState(entity, cliLine); //updates link state for a single interface
                        break;
                    }
                }
            }
            return entities;
        }

        /**
         * The UP marker is checked before the DOWN marker. A line with neither marker leaves the
         * link state unchanged.
         */
        private PhysicalInterface updateLinkState(PhysicalInterface entity, String linkStateCliLine){
            if(linkStateCliLine.contains(IS_LINE_UP)) {
                entity.setLinkState(LinkState.UP);
            }
            else if(linkStateCliLine.contains(IS_LINE_DOWN)) {
                entity.setLinkState(LinkState.DOWN);
            }
            return entity;
        }
        
        /**
         * Contained objects of the physical interface, fetched with the caller's param.
         * afterDbReadEvent treats every element as a SubInterface.
         */
        private List<SubInterface>getSubInterfacesForInterface(PhysicalInterface entity,RepositoryParam param){
        	return containerEntityRepository.getContainedObjects(entity, -1L, -1L, param);
        }

}
