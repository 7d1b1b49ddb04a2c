/*
 * Checks a DHCP relay service's agents and servers before it is created, updated or revalidated
 * because something it depends on changed, and returns every problem as a message rather than
 * stopping at the first. Each entry point funnels into validateEntity, which runs the server
 * checks and then the agent checks. Both share commonInterfaceValidations for interface-level
 * rules, and each fills a set of interface names. Those sets are intersected at the end to catch
 * an interface serving as both agent and server. On update, a conflict with an enabled DHCP server
 * is checked first and short-circuits everything else.
 */
package com.cisco.ngfw.onbox.backend.validators;

import static com.cisco.ngfw.onbox.exceptions.messages.DHCPRelayMessageTemplateNames.*;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DHCPRelayAgent;
import com.cisco.ngfw.onbox.models.DHCPRelayServer;
import com.cisco.ngfw.onbox.models.DHCPRelayService;
import com.cisco.ngfw.onbox.models.DHCPServer;
import com.cisco.ngfw.onbox.models.DHCPServerContainer;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.collect.Sets;
import com.hazelcast.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DHCPRelayServiceValidator extends ConfigEntityValidator<DHCPRelayService> {

    /**
     * The limit applies to each address family separately: 10 IPv4 and 10 IPv6 host servers pass,
     * while 11 IPv4 servers fail.
     */
    private static final int MAX_SERVERS = 10;
    /**
     * Location tags passed into MessageData so a violation can be tied to the agent list or the
     * server list.
     */
    private static final String LOCATION_AGENT = "dhcpRelayAgent";
    private static final String LOCATION_SERVER = "dhcpRelayServer";
    
    private static Logger logger = LoggerFactory.getLogger(DHCPRelayServiceValidator.class);
    
    @Override
    protected List<MessageData> validateCreate(ActionType action, DHCPRelayService entity, ValidationContext context) {
        return validateEntity(entity, context);
    }
    
    @Override
    protected List<MessageData> validateUpdate(ActionType action, DHCPRelayService entity, ValidationContext context) {
        // Only the first DHCPServerContainer is inspected. If any of its servers has DHCP enabled
        // and any agent enables IPv4 relay, only this violation is returned and the structural
        // checks are skipped.
        List<MessageData> violations = new ArrayList<>();
        context.getAll(DHCPServerContainer.class, context.getParam()).stream()
        .findFirst()
        .filter(c -> c.getServers().stream().anyMatch(DHCPServer::getEnableDHCP))
        .ifPresent(c -> {
            if(entity.getAgents() != null && entity.getAgents().stream().anyMatch(d -> d.isEnableIpv4Relay())) {
                logger.error("DHCP Relay Service can't be enabled if the DHCP Server feature is enabled on any interface.");
                violations.add(new MessageData(VAL_DHCP_ENABLED, entity, new String[0]));
            }
        });
        if(violations.size() > 0) {
            return violations;
        }

        return validateEntity(entity, context);
    }
    
    @Override
    protected List<MessageData> validateDependentChange(DHCPRelayService entity, ConfigEntity target,
    		String relName, int traversalDepth, ValidationContext context) {
        return validateEntity(entity, context);
    }
    
    private List<MessageData> validateEntity(DHCPRelayService entity, ValidationContext context) {
        // Iterate over all agents and servers in the DHCP Relay Service. Check that
        // agents and servers don't share the same interface.
        List<MessageData> violations = new ArrayList<>();
        Set<String> serverInterfaces = new HashSet<>();
        Set<String> agentInterfaces = new HashSet<>();

        violations.addAll(validateServers(entity, context, serverInterfaces));
        violations.addAll(validateAgents(entity, context, agentInterfaces));

        // The intersection is a live view over both sets. It can hold only names that were added
        // while their own method had no violations yet.
        Sets.SetView<String> commonInterfaces = Sets.intersection(serverInterfaces, agentInterfaces);
        if(!commonInterfaces.isEmpty()){
            String intfs = String.join(",", commonInterfaces);
            logger.error("Found common interfaces between DHCPRelay agents and servers: {}", intfs);
            violations.add(new MessageData(VAL_COMMON_INTERFACES, entity, new String[]{intfs}));
        }

        serverInterfaces.addAll(agentInterfaces);
        return violations;
    }
    
    
	private List<MessageData> validateAgents(DHCPRelayService entity, ValidationContext context,
			Set<String> agentInterfaces) {
		List<MessageData> violations = new ArrayList<>();

        if(null==entity.getAgents())
            return violations;

        // This reads the containers through the repository rather than the context used in
        // validateUpdate. Only the first container's default auto-config interface UUID is kept,
        // and it stays null if there is no container or no default interface.
        Collection<DHCPServerContainer> dhcpServerList = configurationEntityRepository.getAll(DHCPServerContainer.class, context.getParam()).getEntities();
        String dhcpServerDfltIntUuid = null;
        if (dhcpServerList.iterator().hasNext()) {
        	DHCPServerContainer dhcpServerEntity = dhcpServerList.iterator().next();
        	dhcpServerDfltIntUuid = dhcpServerEntity != null && 
        			dhcpServerEntity.getDefaultInterface() != null ? dhcpServerEntity.getDefaultInterface().getUuid(): null;
        }
            
        
        for(DHCPRelayAgent agent : entity.getAgents()){
            InterfaceBase intf = resolveReferencedEntity(InterfaceBase.class, agent.getIntf(), context);
            // The violations list accumulates across all agents. Once any agent produces a
            // violation, the checks below are skipped for that agent and every later one. This
            // also keeps a null intf from being dereferenced, since a null interface always adds a
            // violation first.
            violations.addAll(commonInterfaceValidations(entity, intf, LOCATION_AGENT, context));

            if (violations.isEmpty()) {
                if (dhcpServerDfltIntUuid != null && dhcpServerDfltIntUuid.equals(intf.getUuid())) {
                    logger.error("DHCP Relay Agent with uuid {} can't use an interface that is enabled as DHCP Server auto-config default interface.", intf.getUuid());
                    violations.add(new MessageData(VAL_DHCP_AUTOCONFIG_ENABLED, LOCATION_AGENT, entity, new String[]{intf.getName()}));
                }
                if(null!=intf.getIpv4() && intf.getIpv4().getIpType() == IPv4Type.DHCP) {
                    logger.error("DHCP Relay Agent cannot use interface {} while it is configured as a DHCP client.", intf.getName());
                    violations.add(new MessageData(VAL_INTERFACE_IS_DHCPCLIENT, LOCATION_AGENT, entity, new String[]{intf.getName()}));
                }
                // Set.add returns false for a name already seen, so a second agent on interface
                // "inside" reports a duplicate. Names are recorded only while no violation has
                // occurred, which is what validateEntity later intersects.
                if(!agentInterfaces.add(intf.getName())){
                    logger.error("Found multiple DHCP agents configured on the same interface {}.", intf.getName());
                    violations.add(new MessageData(VAL_MULTIPLE_AGENTS_ON_INTERFACE, LOCATION_AGENT, entity, new String[]{intf.getName()}));
                }
            }
        }
		return violations;
	}

	
	private List<MessageData> validateServers(DHCPRelayService entity, ValidationContext context,Set<String> serverInterfaces) {

		List<MessageData> violations = new ArrayList<>();

        // Servers are required only when at least one agent exists. A service with no agents and
        // no servers passes this check.
        if ((entity.getAgents() != null && entity.getAgents().size() > 0) &&
        		(entity.getServers() == null || entity.getServers().size() == 0)) {
        	logger.error("No DHCP Relay Servers are configured.  At least one server must be configured.");
            violations.add(new MessageData(VAL_NO_SERVERS, entity, new String[]{}));
        }

        Set<String> networks = new HashSet<>();
        int ipv4Count = 0;
        int ipv6Count = 0;

        if(null!=entity.getServers()){
            for(DHCPRelayServer server : entity.getServers()){
                // Each server goes through a fixed sequence. An unresolvable network is reported
                // and the type and duplicate checks are skipped. A non-HOST object is reported and
                // not counted toward either family limit, yet its address still enters the
                // duplicate check.
                NetworkObject network = resolveReferencedEntity(NetworkObject.class, server.getServer(), context);
                if (network == null) {
                    logger.error("Network is null for this DHCP Relay Server {}.", server.getServer().getName());
                    violations.add(new MessageData(VAL_NETWORK_NOT_FOUND, LOCATION_SERVER, entity, new String[]{server.getServer().getName()}));
                } else{
                    if(network.getSubType() != NetworkObjectType.HOST){
                        logger.error("Network type is invalid for this DHCP Relay Server {}.", server.getServer().getName());
                        violations.add(new MessageData(VAL_INVALID_NETWORK_TYPE, LOCATION_SERVER, entity, new String[]{server.getServer().getName()}));
                    }
                    else{
                        if(network.getIsIPV4())
                            ++ipv4Count;
                        else
                            ++ipv6Count;
                    }

                    // Duplicates are detected by IP address, not by object. Two differently named
                    // host objects for the same address trigger this violation.
                    if(!networks.add(network.getIpAddress())){
                        logger.error("Found duplicate use of network {} in DHCP servers.", network.getIpAddress());
                        violations.add(new MessageData(VAL_DUPLICATE_NETWORK, LOCATION_SERVER, entity, new String[]{server.getServer().getName()}));
                    }
                }

                InterfaceBase intf = resolveReferencedEntity(InterfaceBase.class, server.getIntf(), context);
                violations.addAll(commonInterfaceValidations(entity, intf, LOCATION_SERVER, context));
                // As with agents, the interface name is recorded only while this method's
                // cumulative list is empty. After any earlier server or network violation, later
                // server interfaces are left out of the common-interface check.
                if(violations.isEmpty()){
                    serverInterfaces.add(intf.getName());
                }
            }
            // The counts cover only resolved HOST objects, so invalid or missing networks never
            // push a family over the limit.
            if(ipv4Count > MAX_SERVERS || ipv6Count > MAX_SERVERS){
                logger.error("We are limited to a max number of {} DHCP Relay Servers. ipv4Count: {}, ipv6Count: {}", MAX_SERVERS, ipv4Count, ipv6Count);
                violations.add(new MessageData(VAL_MAX_SERVERS, LOCATION_SERVER, entity, new String[]{Integer.toString(MAX_SERVERS)}));
            }
        }
		return violations;
	}
	
    /**
     * Applies the interface rules shared by agents and servers, using location to tag each
     * message. An unnamed interface is identified by UUID and gets the EtherChannel check plus an
     * unconditional missing-name violation. A named interface is checked for management use,
     * passive mode and bridge-group membership instead. The two modes are distinct enum values, so
     * at most one of those two messages is added.
     */
    private List<MessageData> commonInterfaceValidations(DHCPRelayService entity, InterfaceBase intf, String location, 
    		ValidationContext context){
        List<MessageData> violations = new ArrayList<>();
        String interfaceId = null;
        if (intf == null) {
            logger.error("A null interface was used for one of the DHCP Relay Agents.");
            violations.add(new MessageData(VAL_INTERFACE_NOT_FOUND, location, entity));
        } else {
        	if (StringUtil.isNullOrEmpty(intf.getName())) {
        		interfaceId = intf.getUuid();
        		if (DHCPRelayServiceValidator.isInterfaceInEtherChannel(intf, context)) {
        			logger.error("EtherChannel member interface with uuid {} can't be used by DHCP Relay Service.", interfaceId);
                	violations.add(new MessageData(VAL_INTERFACE_IS_MEMBER_OF_ETHERCHANNEL, location, entity, new String[]{interfaceId}));
        		}
        		logger.error("Interfaces used in DHCPRelay service must have a name assigned. Interface with uuid {} is missing a name.", interfaceId);
        		violations.add(new MessageData(VAL_INTERFACE_REQUIRES_A_NAME, location, entity, new String[]{interfaceId}));
        	} else {
        		interfaceId = intf.getName();
        		if(intf.isManagementInterface()){
        			logger.error("DHCP Relay Service can't use management interface {}", interfaceId);
        			violations.add(new MessageData(VAL_MGMT_INTERFACE, location, entity, new String[]{interfaceId}));
        		}

        		if(intf.getMode() == InterfaceModeType.PASSIVE) {
        			logger.error("Passive interface {} can't be used by DHCP Relay Service.", interfaceId);
        			violations.add(new MessageData(VAL_PASSIVE_INTERFACE_CANNOT_BE_USED, location, entity, new String[]{interfaceId}));
        		}

        		if (intf.getMode() == InterfaceModeType.BRIDGEGROUPMEMBER) {
        			logger.error("BridgeGroup member interface {} can't be used by DHCP Relay Service.", interfaceId);
        			violations.add(new MessageData(VAL_INTERFACE_IS_MEMBER_OF_BGI, location, entity, new String[]{interfaceId}));
        		}
        	}
        }
        return violations;
    }
    
    /**
     * Loads every EtherChannel through the context with a fresh parameter set (empty user name,
     * one reference level) rather than the caller's. It returns true as soon as a member's UUID
     * matches the given interface's UUID, so the result depends on UUIDs, not names.
     */
    public static boolean isInterfaceInEtherChannel(InterfaceBase intfBase, ValidationContext context) {
    	Collection<EtherChannelInterface> allEtherChannels = 
    			context.getAll(EtherChannelInterface.class, new ContextParam().userName("").numRefLevels(1));

    	if ((allEtherChannels != null) && (allEtherChannels.size() > 0)) {
    		for (EtherChannelInterface etherChannel : allEtherChannels) {
    			SortedSet<InterfaceBase> intfsInEtherChannel = etherChannel.getMemberInterfaces();
    			for (InterfaceBase intf : intfsInEtherChannel) {
    				if (intfBase.getUuid().equals(intf.getUuid())) {
    					return true;
    				}
    			}
    		}
    	}    	

    	return false;
    }

}
