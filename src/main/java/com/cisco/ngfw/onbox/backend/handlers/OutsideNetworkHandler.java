/*
 * Reads and applies the device's outside-network setup: one outside physical interface with static
 * or DHCP/autoconfig IPv4 and IPv6, default static routes through named gateway objects, the
 * hostname, inside/outside security zones, two trust access rules and dynamic NAT. getEntity
 * builds an OutsideNetwork from the stored interface, static routes and hostname. updateEntity
 * validates a request, reads the current state through getEntity and tears down a previous
 * interface if it differs. It then rewrites the interface, gateways and routes, hostname, zones,
 * rules and NAT, in that order. The two StaticRouteEntry fields and netmask are instance state
 * that the route builders set and updateEntity consumes.
 */
package com.cisco.ngfw.onbox.backend.handlers;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam.RequestSourceType;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.NestedEntityOrderProcessor;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ContainerEntityService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidationService;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase.AcRuleAction;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase.EventLogAction;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.DHCPServer;
import com.cisco.ngfw.onbox.models.DHCPServerContainer;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.HAIPv4Address;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.IPv4Address;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.IPv6Address;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.ManualNatRule;
import com.cisco.ngfw.onbox.models.NatRuleBase.NatType;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.ZoneBase;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServer;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.cisco.ngfw.onbox.models.easysetup.OutsideNetwork;
import com.cisco.ngfw.onbox.utils.DNSServerGroupUtils;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup from the Spring container its own instance, so the route
 * fields and netmask written during one updateEntity call belong to that instance. Only the
 * singleton uuid "default" can be read, and only updateEntity changes anything; every other entry
 * point throws.
 */
@Component
@Scope("prototype")
public class OutsideNetworkHandler implements CompositeEntityHandler<OutsideNetwork> {

	private static Logger logger = LoggerFactory.getLogger(OutsideNetworkHandler.class);

	/**
	 * Matched with equalsIgnoreCase when searching for the inside interface or bridge group, and
	 * passed unchanged to getObjectByName lookups.
	 */
	private static final String    INSIDE                     = "Inside";
	/**
	 * Logical name given to the outside interface by verifyLogicalName and looked up by name to
	 * find an interface already using it.
	 */
	private static final String    OUTSIDE                    = "outside";
	private static final String    IPV6_DEFAULT_ROUTE         = "::/0";
	/**
	 * Besides being the IPv4 default-route value, this is the value findAnyIpv4NetworkObject uses
	 * to recognise the system-defined any-ipv4 object.
	 */
	private static final String    IPV4_DEFAULT_ROUTE         = "0.0.0.0/0";
	/**
	 * Used as the metric of both static routes and as the DHCP route metric; hasIpv4DhcpChanged
	 * reports a change whenever the interface holds any other DHCP metric.
	 */
	private static final int       DEFAULT_METRIC_VALUE       = 1;
	private static final String    IPV4_DEFAULT_STATIC_ROUT_NAME  = "StaticRoute_IPv4";
	private static final String    IPV6_DEFAULT_STATIC_ROUT_NAME  = "StaticRoute_IPv6";
	private static final String    IPV4_DEFAULT_ROUT_NAME     = "OutsideIPv4DefaultRoute";
	private static final String    IPV6_DEFAULT_ROUT_NAME     = "OutsideIPv6DefaultRoute";
	/**
	 * Gateway host objects are reused by name in createNetworkObject, and createStaticRouteEntry
	 * finds an existing route by this gateway name plus the interface hardware name.
	 */
	private static final String    IPV4_GATEWAY_NAME				= "OutsideIPv4Gateway";
	private static final String    IPV6_GATEWAY_NAME				= "OutsideIPv6Gateway";
	/**
	 * A stored rule counts as already correct only when its name equals this constant, among other
	 * checks.
	 */
	public  static final String    INSIDE_OUTSIDE_RULE_NAME	= "Inside_Outside_Rule";
	public  static final String    INSIDE_INSIDE_RULE_NAME	= "Inside_Inside_Rule";
	/**
	 * Suffix appended to a bridge-group member's name to form its NAT rule name; a member named
	 * "inside1" gets the rule "inside1Rule", which is also the name used to find it again.
	 */
	public  static final String    MANUAL_NAT_RULE_NAME_BG_INTERFACE	= "Rule";

	/**
	 * Set by createIPv4StaticRoute and read back by updateEntity: null means there is nothing to
	 * save, a null uuid means create, otherwise update. It is not cleared at the start of
	 * updateEntity.
	 */
	StaticRouteEntry             ipv4StaticRouteEntity;
	StaticRouteEntry             ipv6StaticRouteEntity;

	/**
	 * Starts from the outsideNetwork.netmask property, is replaced by the request's netmask when
	 * one is sent, and is used by createIPv4StaticRoute when it rewrites the interface address.
	 * The replacement stays on this instance.
	 */
	@Value("${outsideNetwork.netmask}")
	private String netmask;
	/**
	 * Used only on first run to flag the deployment as an easy-setup deployment.
	 */
	@Autowired
	private DeploymentRepository deploymentRepository;

	/**
	 * Its clear() is called just before the DHCP server container is updated in
	 * configureDHCPServer.
	 */
	@Autowired
	NgfwTemplate template;

	@Autowired
	ConfigurationEntityService configurationEntityService;

	@Autowired
	ContainerEntityService containerEntityService;

	@Autowired
	ManagementEntityService managementEntityService;

	@Autowired
	ConfigEntityValidationService configEntityValidationService;

	@Autowired
	PJBCommunicator pjbCommunicator;

	@Autowired
	DNSServerGroupUtils dnsGroupUtils;

	/**
	 * Path, passed through Utils.relocateFile, of a marker file; its absence means the first-run
	 * steps of updateEntity have not completed yet.
	 */
	@Value("${easySetup.deployment.file}")
	private String easySetupDeployFile;

	@Override
	public OutsideNetwork createEntity(OutsideNetwork entityClass, ServiceParam param) {
		logger.error("This is not supported");
		throw new ApplicationException("GENERAL.unknownError");
	}

	@Override
	public OutsideNetwork sanitizeCompositeEntity(OutsideNetwork entity, ServiceParam param) throws NGFWApplicationException {
		logger.error("This is not supported");
		throw new ApplicationException("GENERAL.unknownError");
	}

	@Override
	public OutsideNetwork getEntity(String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
		// Any uuid other than "default" is rejected.
		if (!"default".equals(uuid)) {
			logger.error("This is not supported");
			throw new ApplicationException("GENERAL.unknownError");
		}
		OutsideNetwork outsideNetwork = new OutsideNetwork();

		//set uuid
		outsideNetwork.setUuid("default");

		//set interface
		outsideNetwork.setInterfaceUuid(getDefaultOutsideInterface(serviceParam));
		// getDefaultOutsideInterface runs a second time here. The lookup below uses the value
		// stored on the network, and outsideUuid only matters if the fallback replaces it.
		String outsideUuid = getDefaultOutsideInterface(serviceParam);
		PhysicalInterface outsideIntf = configurationEntityService.getObjectByUuid(
				PhysicalInterface.class, outsideNetwork.getInterfaceUuid(), serviceParam);
		// When no interface has the default uuid, the first interface with a null name is used,
		// and its uuid becomes the network's interface uuid.
		if(null == outsideIntf) {
			logger.info("Could not find an outside interface, so using first unnamed interface");
			outsideUuid = getFirstUnnamedInterface(serviceParam);
			outsideIntf = configurationEntityService.getObjectByUuid(
					PhysicalInterface.class, outsideUuid, serviceParam);
		}
		outsideNetwork.setInterfaceUuid(outsideUuid);
		//set IPv4 DHCP/manual
		if(outsideIntf.getIpv4() !=null && !outsideIntf.getIpv4().isDHCP()) {
			HAIPv4Address ipv4Addr = outsideIntf.getIpv4().getIpAddress();
			outsideNetwork.setIpv4(ipv4Addr);
			outsideNetwork.setIpv4DHCP(false);
		} else if(outsideIntf.getIpv4() !=null && outsideIntf.getIpv4().isDHCP()) {
			outsideNetwork.setIpv4DHCP(true);
			outsideNetwork.setIpv4(new HAIPv4Address());
		}

		//set IPv6 DHCP/manual
		outsideNetwork.setIpv6(new HAIPv6Address());
		if(outsideIntf.getIpv6() !=null) {
			if(!outsideIntf.getIpv6().isEnabled()) {
				outsideNetwork.setIpv6DHCP(Boolean.FALSE);
			} else if( outsideIntf.getIpv6().isAutoConfig()) {
				outsideNetwork.setIpv6DHCP(Boolean.TRUE);
			} else {
				outsideNetwork.setIpv6DHCP(Boolean.FALSE);
				List<HAIPv6Address> allIPv6Addresses = outsideIntf.getIpv6().getIpAddresses();
				if(allIPv6Addresses !=null && !allIPv6Addresses.isEmpty()) {
					outsideNetwork.setIpv6(allIPv6Addresses.get(0));
				}
			}
		}

		/* 
		 * set gateways if exists
		 */

		//Retrieve all static routes which belong to outside interface
		EntityList<StaticRouteEntryContainer> containerList = configurationEntityService.getAll(StaticRouteEntryContainer.class, serviceParam);
		if(containerList !=null && containerList.getEntities() !=null && !containerList.getEntities().isEmpty()) {
			// Only the first container in the collection's order is scanned for routes.
			StaticRouteEntryContainer staticRouteContainer = (StaticRouteEntryContainer)containerList.getEntities().toArray()[0];
			EntityList<StaticRouteEntry> entryEntityList = containerEntityService.getAll(StaticRouteEntryContainer.class, staticRouteContainer.getUuid(), serviceParam);
			if(entryEntityList != null && entryEntityList.getEntities() != null && !entryEntityList.getEntities().isEmpty()) {
				for (StaticRouteEntry entry : entryEntityList.getEntities()) {
					AddressableNetworkInterface intfUsingRoute = entry.getIface();
					// Routes bound to other interfaces are ignored, so a default route on a former
					// outside interface is not reported.
					if(intfUsingRoute.getUuid().equals(outsideIntf.getUuid())) {
						//Filtering only default outside interface related static routes
						SortedSet<NetworkObject> routeNetworks = entry.getNetworks();
						// Within one route, the first network named as the IPv4 or IPv6
						// default-route object decides the family. The route's gateway value
						// becomes the outside gateway, and its uuid is recorded so updateEntity
						// can reuse or delete that route.
						for(NetworkObject routeNetwork : routeNetworks) {
							if(IPV4_DEFAULT_ROUT_NAME.equals(routeNetwork.getName())) {
								IPv4Address ipv4GwAddr = new IPv4Address();
								ipv4GwAddr.setIpAddress(entry.getGateway().getValue());
								outsideNetwork.setIpv4Gateway(ipv4GwAddr);
								//override ipv4 static route uuid
								outsideNetwork.setIpv4StaticRouteEntityUuid(entry.getUuid());
								break;
							} else if(IPV6_DEFAULT_ROUT_NAME.equals(routeNetwork.getName())) {
								IPv6Address ipv6GwAddr = new IPv6Address();
								ipv6GwAddr.setIpAddress(entry.getGateway().getValue());
								outsideNetwork.setIpv6Gateway(ipv6GwAddr);
								//override ipv6 static route uuid
								outsideNetwork.setIpv6StaticRouteEntityUuid(entry.getUuid());
								break;
							}
						}
						//Break the iteration after both IPv4/IPv6 static routes handling completes.
						if(outsideNetwork.getIpv4Gateway() != null && outsideNetwork.getIpv6Gateway() != null) {
							break;
						}
					}
				}
			}
		}

		// Hostname
		String host = getCurrentHostname(serviceParam);
		if (host == null || host.length() == 0) {
			host = "firepower";
		}
		outsideNetwork.setHostName(host);
		return outsideNetwork;
	}

	public EntityList<CompositeEntity> getEntities() {
		logger.error("This is not supperted");
		throw new ApplicationException("GENERAL.unknownError");
	}

	@Override
	public OutsideNetwork deleteEntity(OutsideNetwork entityClass, ServiceParam param) {
		logger.error("This is not supperted");
		throw new ApplicationException("GENERAL.unknownError");
	}
   private String checkDhcpserverConflict(EntityList<DHCPServerContainer> dhcpServerList, OutsideNetwork outsideNetwork) {
		// Containers without servers are skipped. The result is the hardware name of the first
		// server interface whose uuid equals the requested outside interface uuid, or null when
		// none does.
		if(dhcpServerList.getCount() > 0) {
			for(DHCPServerContainer container : dhcpServerList.getEntities()) {
				if(container.getServers().size() > 0) {
					for(DHCPServer server : container.getServers()) {
						AddressableNetworkInterface DHCPServerInterface =server.getIntf();
						// Only server interfaces whose runtime class is PhysicalInterface or a
						// supertype of it are compared with the outside interface.
						if(DHCPServerInterface.getClass().isAssignableFrom(PhysicalInterface.class)) {
							ServiceParam serviceParam = new ServiceParam().userName("")
									.numRefLevels(-1).requestSource(RequestSourceType.INTERNAL);
							PhysicalInterface physicalInterface = (PhysicalInterface) server.getIntf();
							if(physicalInterface.getUuid().equals(outsideNetwork.getInterfaceUuid())) {
								logger.error("outsidenetwork interface cannot be same as dhcp server interface");
								return ((PhysicalInterface)server.getIntf()).getHardwareName();
							}
						}
					}
				}
			}
		}
		return null;
	}
   
   /**
    * Returns the uuid of the first interface, in getAll order, whose name is null. An empty-string
    * name does not count. The result is null when every interface has a name.
    */
   private String getFirstUnnamedInterface(ServiceParam serviceParam) throws NGFWApplicationException {
	   String uuid = null;
	   EntityList<PhysicalInterface> insideIface = this.configurationEntityService.getAll(PhysicalInterface.class, serviceParam);
	   Collection<PhysicalInterface> allInterfaces =  insideIface.getEntities();
	   for(PhysicalInterface tmpIface : allInterfaces){
		   if(tmpIface.getName() == null) {
			   uuid = tmpIface.getUuid();
			   break;
		   }
	   }
	   return uuid;
   }

   /**
    * Both paths yield the same fixed uuid. The loop decides only whether an interface with that
    * uuid is also named "outside" (in any case), which determines whether the warning is logged.
    */
   private String getDefaultOutsideInterface(ServiceParam serviceParam) throws NGFWApplicationException {
		//get outside interface named "outside"
		String uuid = null;
		EntityList<PhysicalInterface> insideIface = this.configurationEntityService.getAll(PhysicalInterface.class, serviceParam);
		Collection<PhysicalInterface> allInterfaces =  insideIface.getEntities();
		for(PhysicalInterface tmpIface : allInterfaces){
			if(tmpIface.getName() != null && tmpIface.getName().equalsIgnoreCase(OUTSIDE) &&
					"8d6c41df-3e5f-465b-8e5a-d336b282f93f".equals(tmpIface.getUuid())) {
				uuid = tmpIface.getUuid();
				break;
			}
		}
		
		if(StringUtils.isEmpty(uuid)) {
			logger.warn("could not find named outside interface, using the default");
			uuid = "8d6c41df-3e5f-465b-8e5a-d336b282f93f";
		}
		return uuid;
   }
   
	@Override
	public OutsideNetwork updateEntity(OutsideNetwork compositeEntity, ServiceParam serviceParam) throws NGFWApplicationException {
		logger.info("OutsideNetworkHandler.updateEntity - start");
		// The caller's serviceParam is changed in place, so every later call in this request,
		// including the private helpers, runs as INTERNAL.
		serviceParam.requestSource(RequestSourceType.INTERNAL);

		OutsideNetwork outsideNetwork = compositeEntity;
		//make sure interface uuid is the default outside interface uuid. it can't be anything else
		if(!getDefaultOutsideInterface(serviceParam).equals(outsideNetwork.getInterfaceUuid())) {
			throw new ValidationException(new MessageData("VAL.InvalidOutsideInterface", outsideNetwork));
		}
		/*-------------------------------------
		/* DHCP server not allowed in outside interface
		/*------------------------------------*/
         
		EntityList<DHCPServerContainer> dhcpServerList =  configurationEntityService.getAll(DHCPServerContainer.class, serviceParam);
	    // An interface already serving DHCP cannot become the outside interface; the error carries
	    // the clashing interface's hardware name.
	    String confilictName = checkDhcpserverConflict(dhcpServerList, outsideNetwork);
		if(confilictName != null) {
		    throw new ValidationException(new MessageData("VAL.DHCPServerOverlapOutsideInterface", new String[] { confilictName }));
	    }
		
		// isIPv6Enabled is built from the IPv4 fields and isIPv4Enabled from the IPv6 fields. Only
		// their combination is checked: the request fails when neither family has an address or a
		// true DHCP flag.
		boolean isIPv6Enabled = (outsideNetwork.getIpv4() !=null &&  outsideNetwork.getIpv4().getIpAddress() != null) || 
								(outsideNetwork.getIpv4DHCP() !=null && outsideNetwork.getIpv4DHCP());
		boolean isIPv4Enabled = (outsideNetwork.getIpv6() !=null &&  outsideNetwork.getIpv6().getIpAddress() != null) || 
								(outsideNetwork.getIpv6DHCP() !=null && outsideNetwork.getIpv6DHCP());

		if(!isIPv6Enabled && !isIPv4Enabled) {
			//Must select either IPv4/IPv6 or both.
			throw new ValidationException(new MessageData("VAL.ipv4OrIpv6Required"));
		}

		logger.info("searching for outsideNetwork with uuid default");
		//get previous outside network information
		OutsideNetwork
		   prevOutsideNetwork =
		   getEntity("default", serviceParam);
		if (prevOutsideNetwork == null) {
			logger.info(
					"prevOutsideNetwork with uuid default not found ... prevOutsideNetwork variable is null.  ");
		} else {
			logger.info("prevOutsideNetwork found with intfUUID " + prevOutsideNetwork.getInterfaceUuid());
		}

		// This must run before the interface is loaded. For an unchanged interface it copies the
		// existing IPv4 route uuid into the request. Otherwise it saves a stripped-down former
		// interface, which the fetch below must not overwrite.
		cleanupPreviousInterface(prevOutsideNetwork, outsideNetwork, serviceParam);
		Boolean interfaceChanged = false;
		//update your outside interface info now
		PhysicalInterface iface = this.configurationEntityService.getObjectByUuid(PhysicalInterface.class, outsideNetwork.getInterfaceUuid(), serviceParam);
		if (iface == null) {
			logger.error("PhysicalInterface not found");
			throw new ApplicationException(
					"PhysicalInterface not found: " + outsideNetwork.getInterfaceUuid());
		}

		//make sure logical name is either set to outside or if its null then set it.
		iface = verifyLogicalName(iface, serviceParam);

		logger.info("Updating Interface uuid = " + iface.getUuid());
		// A null IPv4 or IPv6 DHCP flag in the request counts as false. The static path also
		// needs an IPv4 gateway.
		if (!Boolean.TRUE.equals(outsideNetwork.getIpv4DHCP()) && (outsideNetwork.getIpv4() !=null)) {//static
			logger.info("setting up static ipv4");
			//create gateway entity
			NetworkObject ipv4Gateway = new NetworkObject();
			ipv4Gateway.setSubType(NetworkObjectType.HOST);
			ipv4Gateway.setName(IPV4_GATEWAY_NAME);
			// The static path reads the gateway address without a null check, so a request must
			// include ipv4Gateway here.
			ipv4Gateway.setValue(outsideNetwork.getIpv4Gateway().getIpAddress());

			//try to retrieve the netmask from outsideNetwork, otherwise fall back to default
			if (outsideNetwork.getIpv4() != null
			    && outsideNetwork.getIpv4().getNetmask() != null) {
				this.netmask = outsideNetwork.getIpv4().getNetmask();
			}

			// Reuses the gateway object by name, updating its value in place when it differs, so
			// repeated setups do not create duplicates.
			ipv4Gateway = createNetworkObject(ipv4Gateway, serviceParam);

			//update interface
			if(iface.getIpv4()==null) {
				iface.setIpv4(new InterfaceIPv4());
			}
			iface.getIpv4().setIpType(IPv4Type.STATIC);
			iface.getIpv4().setDefaultRouteUsingDHCP(false);
			iface.setIPv4Address(outsideNetwork.getIpv4().getIpAddress(), outsideNetwork.getIpv4().getNetmask());
			//create static route
			createIPv4StaticRoute(outsideNetwork, prevOutsideNetwork, iface, ipv4Gateway, serviceParam);
			// The interface is marked for saving only when the address, netmask or gateway differs
			// from the previous state, or when the previous state was DHCP or had no address.
			if(hasIpv4StaticChanged(outsideNetwork, prevOutsideNetwork)){
				interfaceChanged = true;
			}
		}else if(Boolean.TRUE.equals(outsideNetwork.getIpv4DHCP()) && hasIpv4DhcpChanged(prevOutsideNetwork, outsideNetwork, iface)) {
			logger.info("setting up dhcp for ipv4");
			if(iface.getIpv4()==null){
				iface.setIpv4(new InterfaceIPv4());
			}
			iface.getIpv4().setDhcpRouteMetric(DEFAULT_METRIC_VALUE);//default metric value
			iface.getIpv4().setIpType(IPv4Type.DHCP);
			iface.getIpv4().setDefaultRouteUsingDHCP(true);
			iface.getIpv4().setIpAddress(null);
			//remove static route since, now by default dhcp is setup
			cleanupIpv4StaticRoutes(outsideNetwork, serviceParam);
			interfaceChanged = true;
		} else if(!Boolean.TRUE.equals(outsideNetwork.getIpv4DHCP()) && (outsideNetwork.getIpv4() == null) && (prevOutsideNetwork==null || 
				Boolean.TRUE.equals(prevOutsideNetwork.getIpv4DHCP()) || prevOutsideNetwork.getIpv4() !=null)) {
			//ipv6 enabled but not ipv4
			logger.info("turning off ipv4");
			if(iface.getIpv4()==null){
				iface.setIpv4(new InterfaceIPv4());
			}
			iface.getIpv4().setDefaultRouteUsingDHCP(false);
			iface.getIpv4().setIpAddress(null);
			iface.getIpv4().setIpType(null);
			cleanupIpv4StaticRoutes(outsideNetwork, serviceParam);
			interfaceChanged = true;
		}
		

		// Static IPv6: the interface keeps only the requested address, replacing any earlier list.
		// The request must include ipv6Gateway, which is read without a null check.
		if (!Boolean.TRUE.equals(outsideNetwork.getIpv6DHCP()) && (outsideNetwork.getIpv6() !=null)) {
			logger.info("setting up ipv6 gateway");
			//create gateway entity
			if(iface.getIpv6()==null){
				iface.setIpv6(new InterfaceIPv6());
				iface.getIpv6().setIpAddresses(new ArrayList<HAIPv6Address>());
			}
			// The interface's address list is replaced by the new address.
			iface.getIpv6().setIpAddresses(new ArrayList<HAIPv6Address>());
			iface.getIpv6().addIpv6Address(outsideNetwork.getIpv6());
			iface.getIpv6().setEnabled(true);

			NetworkObject ipv6Gateway = new NetworkObject();
			ipv6Gateway.setSubType(NetworkObjectType.HOST);

			ipv6Gateway.setValue(outsideNetwork.getIpv6Gateway().getIpAddress());
			ipv6Gateway.setName(IPV6_GATEWAY_NAME);
			ipv6Gateway = createNetworkObject(ipv6Gateway, serviceParam);
			//create static route
			createIPv6StaticRoute(outsideNetwork, prevOutsideNetwork, iface, ipv6Gateway, serviceParam);

			if(hasIpv6StaticChanged(outsideNetwork, prevOutsideNetwork)) {
				interfaceChanged = true;
			}
		} else if (Boolean.TRUE.equals(outsideNetwork.getIpv6DHCP()) && hasIpv6DhcpChanged(prevOutsideNetwork, iface)) { //ipv6-DHCP turned on (ipv6 now auto-config by default)
			//set auto-config AND delete ipv6 gateway
			logger.info("setting up ipv6 to dhcp");
			if(iface.getIpv6()==null){
				iface.setIpv6(new InterfaceIPv6());
			}
			iface.getIpv6().setAutoConfig(true);
			iface.getIpv6().setEnabled(true);
			iface.getIpv6().setIpAddresses(null);
			cleanupIpv6StaticRoutes(outsideNetwork, serviceParam);
			interfaceChanged = true;
		} else if(!Boolean.TRUE.equals(outsideNetwork.getIpv6DHCP()) && outsideNetwork.getIpv6() ==null && iface.getIpv6() != null) {
			//ipv4 enabled but not ipv6
			logger.info("turning off ipv6");
			if(iface.getIpv6()==null){
				iface.setIpv6(new InterfaceIPv6());
			}
			iface.setIpv6(null);//remove whole ipv6 stuff
			cleanupIpv6StaticRoutes(outsideNetwork, serviceParam);
			interfaceChanged = true;
		}

		// An interface that is still disabled forces a save even when no addressing changed.
		if(!iface.isEnabled()) {
			iface.setEnabled(true);
			interfaceChanged = true;
		}
		//now updating physical interface
		if(interfaceChanged){
			logger.info("Updating physical interface: " + iface.getName());
			iface = this.configurationEntityService.update(PhysicalInterface.class, iface, serviceParam);
		}

		//Enable dhcp server for this interface
		this.configureDHCPServer(iface, true, serviceParam);

		// Routes are saved into the first container; iterator().next() throws
		// NoSuchElementException when there is none.
		String staticRouteContainerUuid = this.configurationEntityService
		   .getAll(StaticRouteEntryContainer.class, serviceParam)
		   .getEntities().iterator().next().getUuid();
		//now update your static routes
		if(ipv4StaticRouteEntity !=null) {
			logger.info("Creating/updating ipv4 static route");
			if (ipv4StaticRouteEntity.getUuid() == null) {
				this.containerEntityService
				   .createContained(StaticRouteEntry.class,
						   staticRouteContainerUuid, ipv4StaticRouteEntity, -1, serviceParam);
			} else {
				this.containerEntityService
				   .updateContained(StaticRouteEntry.class,
						   staticRouteContainerUuid, ipv4StaticRouteEntity, -1, serviceParam);
			}
			outsideNetwork.setIpv4StaticRouteEntityUuid(ipv4StaticRouteEntity.getUuid());
		}

		// Mirrors the IPv4 save above for the IPv6 route.
		if(ipv6StaticRouteEntity !=null) {
			logger.info("creating/updating ipv6 static route");
			if (ipv6StaticRouteEntity.getUuid() == null) {
				this.containerEntityService
				   .createContained(StaticRouteEntry.class,
						   staticRouteContainerUuid, ipv6StaticRouteEntity, -1, serviceParam);
			} else {
				this.containerEntityService
				   .updateContained(StaticRouteEntry.class,
						   staticRouteContainerUuid, ipv6StaticRouteEntity, -1, serviceParam);
			}
			outsideNetwork.setIpv6StaticRouteEntityUuid(ipv6StaticRouteEntity.getUuid());
		}

		updateHostname(outsideNetwork, serviceParam);
		// The marker file is written only at the very end, so a run that throws before that point
		// is treated as a first run again next time.
		File deployFile = new File(Utils.relocateFile(easySetupDeployFile));
		boolean firstRun = true;
		if(deployFile.exists()) {
			firstRun = false;
		}

		// Both zones live at fixed uuids and are recreated under those uuids, named outside_zone
		// and inside_zone, when missing. The request source is saved, forced to INTERNAL for the
		// create, and restored afterwards.
		SecurityZone outsideZone = this.configurationEntityService
				  .getObjectByUuid(SecurityZone.class,
				  		"b1af33e1-b3e5-11e5-8db8-afdc0be5453e",
				  		serviceParam);

		SecurityZone insideZone  = this.configurationEntityService
   		  .getObjectByUuid(SecurityZone.class,
   		  		"90c377e0-b3e5-11e5-8db8-651556da7898",
   		  		serviceParam);

		if(outsideZone == null) {
			outsideZone = new SecurityZone();
			outsideZone.setUuid("b1af33e1-b3e5-11e5-8db8-afdc0be5453e");
			outsideZone.setName("outside_zone");
			RequestSourceType origReqSource = serviceParam.getRequestSource();
			serviceParam.requestSource(RequestSourceType.INTERNAL);
			outsideZone = this.configurationEntityService
			  .create(SecurityZone.class, outsideZone, serviceParam);
			serviceParam.requestSource(origReqSource);
		}
		if (insideZone == null) {
			insideZone = new SecurityZone();
			insideZone.setUuid("90c377e0-b3e5-11e5-8db8-651556da7898");
			insideZone.setName("inside_zone");
			RequestSourceType origReqSource = serviceParam.getRequestSource();
			serviceParam.requestSource(RequestSourceType.INTERNAL);
			insideZone = this.configurationEntityService
			  .create(SecurityZone.class, insideZone, serviceParam);
			serviceParam.requestSource(origReqSource);
		}

		//now update your security interfaces
		this.associateInterfaceWithSecurityZone(iface, insideZone, outsideZone, serviceParam);
		this.associateBridgeGroupMemberInterfacesWithSecurityZone(insideZone, serviceParam);

		//Update Access rules for zones
		//create/update inside to outside access rule
		this.addInsideOutsideRule(insideZone, outsideZone, serviceParam);

		//create/update inside to inside access rule
		this.addInsideInsideRule(insideZone, serviceParam);

		//create/update NAT rule
		this.createNATAccessRule(iface, serviceParam);

		// When no DeploymentInfo is stored, the easy-setup flag is silently not set.
		if(firstRun) {
			//setting easy-setup deployment
			DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
			if(null != deploymentInfo) {
				deploymentInfo.setIsEasySetupDeployment(Boolean.TRUE);
				deploymentRepository.updateDeploymentInfo(deploymentInfo);
			}
		} else {
			logger.info("Skipping first boot specific actions");			
		}
		
		if(firstRun){
			// write the temp file after the first-run steps to mark easy-setup
			// as complete
			try{
				// A failure to write the marker is only logged, so the request still succeeds and
				// the next update is treated as a first run again.
				FileUtils.touch(deployFile);
				logger.info("Created temp file to mark Easy-Setup, {}", deployFile.getAbsolutePath());
			} catch(IOException ioe){
				logger.error("Unable to touch deploy file during easy setup:" + ioe.getMessage());
			}
		}

		logger.info("OutsideNetworkHandler.updateEntity - end");
		return outsideNetwork;
	}

	/**
	 * Returns true when there is no previous state, the previous state used DHCP, it had no
	 * address, the address differs, or the gateway is missing or differs. For example, previous
	 * 2001:db8::5 with gateway 2001:db8::1 and a request for the same address with gateway
	 * 2001:db8::2 returns true through the gateway check.
	 */
	private Boolean hasIpv6StaticChanged(OutsideNetwork outsideNetwork, OutsideNetwork prevOutsideNetwork) {
		if(prevOutsideNetwork == null) return true;
		// A null flag on the previous network counts as false.
		if(Boolean.TRUE.equals(prevOutsideNetwork.getIpv6DHCP())) return true;
		if(prevOutsideNetwork.getIpv6() != null && prevOutsideNetwork.getIpv6().getIpAddress() != null) {
			if (!prevOutsideNetwork.getIpv6().getIpAddress().equals(outsideNetwork.getIpv6().getIpAddress())) return true;
			if (prevOutsideNetwork.getIpv6Gateway() == null || !prevOutsideNetwork.getIpv6Gateway().getIpAddress().equals(outsideNetwork.getIpv6Gateway().getIpAddress())) return true;
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Returns false only when the previous state already used IPv6 DHCP and the interface still
	 * has IPv6 enabled with autoconfig; any other combination reports a change.
	 */
	private Boolean hasIpv6DhcpChanged(OutsideNetwork prevOutsideNetwork, InterfaceBase iface) {
		if(prevOutsideNetwork == null) return true;
		if(!prevOutsideNetwork.getIpv6DHCP()) return true;
		if(iface.getIpv6() == null) return true;
		if(!iface.getIpv6().isAutoConfig()) return true;
		if(!iface.getIpv6().isEnabled()) return true;
		return false;
	}

	private Boolean hasIpv4StaticChanged(OutsideNetwork outsideNetwork, OutsideNetwork prevOutsideNetwork) {
		if(prevOutsideNetwork == null) return true;
		if(Boolean.TRUE.equals(prevOutsideNetwork.getIpv4DHCP())) return true;
		if(prevOutsideNetwork.getIpv4() != null && prevOutsideNetwork.getIpv4().getIpAddress() != null) {
		    if(!outsideNetwork.getIpv4().getIpAddress().equals(prevOutsideNetwork.getIpv4().getIpAddress())) return true;
		    if(!outsideNetwork.getIpv4().getNetmask().equals(prevOutsideNetwork.getIpv4().getNetmask())) return true;
		    if(prevOutsideNetwork.getIpv4Gateway() == null || !outsideNetwork.getIpv4Gateway().getIpAddress().equals(prevOutsideNetwork.getIpv4Gateway().getIpAddress())) return true;
		} else {
			return true;
		}
		return false;
	}

	private Boolean hasIpv4DhcpChanged(OutsideNetwork prevOutsideNetwork, OutsideNetwork outsideNetwork, InterfaceBase iface) {
		if(prevOutsideNetwork == null) return true;
		if(!prevOutsideNetwork.getIpv4DHCP()) return true;
		// When both the previous and the requested state use DHCP on the same interface uuid, it
		// reports no change without looking at the interface. The interface checks below only run
		// for other combinations.
		if(prevOutsideNetwork.getIpv4DHCP() && outsideNetwork!= null && outsideNetwork.getIpv4DHCP()&& prevOutsideNetwork.getInterfaceUuid().equals(outsideNetwork.getInterfaceUuid())) return false;
		if(iface.getIpv4() == null) return true;
		if(iface.getIpv4().getIpType() == null) return true;
		// For an interface already on DHCP, a change is reported if the request is not DHCP, the
		// route metric is not 1, or the default route is not taken from DHCP; any other IP type is
		// a change.
		if(iface.getIpv4().getIpType().equals(IPv4Type.DHCP)) {
			if(!outsideNetwork.getIpv4DHCP()) return true;
			if(iface.getIpv4().getDhcpRouteMetric() != DEFAULT_METRIC_VALUE) return true;
			if(!iface.getIpv4().getDefaultRouteUsingDHCP()) return true;
		} else
			return true;
		
		return false;
	}

	/**
	 * Reports true when some server in newDnsServerList is missing from the group; order is
	 * ignored, and servers present only in the group do not count. A null group returns false, and
	 * a null list is treated as empty, which also returns false.
	 */
	private Boolean hasDNSServersChanged(List<String> newDnsServerList, DNSServerGroup serverGroup) {
		if (null == serverGroup) {
			return false;
		}
		Iterable<String> origDNSServerList;
		try {
			// The group's nested servers are put back in their stored order before reading them.
			// If that fails with IllegalAccessException, the method answers false instead of
			// throwing.
			NestedEntityOrderProcessor
			   .restoreNestedEntityOrders(Lists.newArrayList(serverGroup));
			// Iterables.transform gives a view of the server addresses, which the inner loop walks
			// again for every new server.
			origDNSServerList = Iterables.transform(serverGroup.getDnsServers(),
			   new Function<DNSServer, String>() {
				   @Override
				   public String apply(DNSServer input) {
					   return input.getIpAddress();
				   }
			   });
		} catch (IllegalAccessException exp) {
			logger
			   .error("Error encountered while restoring order of nested entity");
			return false;
		}

		if (null == newDnsServerList) {
			if (null == serverGroup) {
				return false;
			}
			newDnsServerList = new ArrayList<>();
		}

		Iterator<String> newIter = newDnsServerList.iterator();
		while (newIter.hasNext()) {
			String tmpNewServer = newIter.next();
			Iterator<String>
			   origIter =
			   origDNSServerList.iterator();
			Boolean found = false;
			while (origIter.hasNext()) {
				String tmpOrigServer = origIter.next();
				if (tmpNewServer.equals(tmpOrigServer)) {
					found = true;
				}
			}
			if (!found) {
				return true;
			}
		}
		return false;
	}

	private void associateInterfaceWithSecurityZone(PhysicalInterface outsideInterface, SecurityZone insideZone, SecurityZone outsideZone, ServiceParam serviceparam)
			  throws NGFWApplicationException {
		//associate outside interface uuid with outside zone
		SortedSet<InterfaceBase> interfaces = new TreeSet<>();
		interfaces.add(outsideInterface);
		logger.info("Associating " + outsideInterface.getName() + " with " + outsideZone.getName());
		// The outside interface is matched by name. If it is missing, it is added to the zone's
		// existing members.
		SortedSet<InterfaceBase> currentOutsideInterfaces = outsideZone.getInterfaces();
		Iterator<InterfaceBase> outsideIfaceIter = currentOutsideInterfaces.iterator();
		boolean found = false;
		while(outsideIfaceIter.hasNext()){
			InterfaceBase tmpInterface = outsideIfaceIter.next();
			if(tmpInterface.getName().equals(outsideInterface.getName())) {
				found = true;
			}
		}
		if(!found) {
			interfaces.addAll(currentOutsideInterfaces);
			outsideZone.setInterfaces(interfaces);
			outsideZone = this.configurationEntityService.update(SecurityZone.class, outsideZone, serviceparam);
		}
		
		EntityList<InterfaceBase> insideIface = this.configurationEntityService.getAll(InterfaceBase.class, serviceparam);

		// The first interface named Inside, in any case, is the inside interface. Without one the
		// inside zone is left untouched.
		InterfaceBase insideInterface = insideIface.getEntities().stream()
				  //the interface named "Inside" is considered for inside zone.
				  .filter(intf -> (INSIDE.equalsIgnoreCase(intf.getName()))).findFirst().orElse(null);

		if(insideInterface == null) {
			logger.info("No inside interface yet, so do nothing");
			return;
		}
		
		SortedSet<InterfaceBase> insideInterfaces = insideZone.getInterfaces();
		found = false;
		Iterator<InterfaceBase> insideIfaceIter = insideInterfaces.iterator();
		while(insideIfaceIter.hasNext()){
			InterfaceBase tmpInterface = insideIfaceIter.next();
			if(tmpInterface.getName().equals(insideInterface.getName())) {
				found = true;
			}
		}
		if(!found) {
			logger.info("Associating " + insideInterface.getName() + " with " + insideZone.getName());
			// The zone's own interface set is modified in place before it is saved.
			insideInterfaces.add(insideInterface);
			insideZone.setInterfaces(insideInterfaces);
			insideZone = this.configurationEntityService.update(SecurityZone.class, insideZone, serviceparam);
		}
	}

	private void associateBridgeGroupMemberInterfacesWithSecurityZone(SecurityZone insideZone, ServiceParam serviceparam)
			  throws NGFWApplicationException {
		//associate Bridge group member interfaces to the inside zone
		EntityList<BridgeGroupInterface> bgiList = this.configurationEntityService.getAll(BridgeGroupInterface.class, serviceparam);
		Collection<BridgeGroupInterface> allBgiInterfaces =  bgiList.getEntities();
		Iterator<BridgeGroupInterface> iter = allBgiInterfaces.iterator();
		SortedSet<InterfaceBase> memberInterfaces = new TreeSet<>();
		BridgeGroupInterface bgi = null;
		while(iter.hasNext()) {
			BridgeGroupInterface tmpBgiIface = iter.next();
			if(tmpBgiIface.getName() != null && tmpBgiIface.getName().equalsIgnoreCase(INSIDE)) {
				bgi = tmpBgiIface;
				break;
			}
		}
		if (bgi == null) {
			return;
		}
		memberInterfaces = new TreeSet<>(bgi.getSelectedInterfaces());
		//update inside zone
		if(memberInterfaces != null) {
			insideZone.setInterfaces(memberInterfaces);
			insideZone = this.configurationEntityService.update(SecurityZone.class, insideZone, serviceparam);
		}
	}

	private void removeInterfaceFromSecurityZone(PhysicalInterface iface, ServiceParam serviceparam)
			  throws NGFWApplicationException {
		SecurityZone outsideZone = this.configurationEntityService
				  .getObjectByUuid(SecurityZone.class,
				  		"b1af33e1-b3e5-11e5-8db8-afdc0be5453e",
				  		serviceparam);

		if(outsideZone == null) {
			return;
		}
		
		logger.info("Removing " + iface.getName() + " from " + outsideZone.getName());
		
		SortedSet<InterfaceBase> interfaces = outsideZone.getInterfaces();
		SortedSet<InterfaceBase> newInterfaces = new TreeSet<>();
		Iterator<InterfaceBase> iter = interfaces.iterator();
		while(iter.hasNext()) {
			InterfaceBase iface2 = iter.next();
			if(iface.getName().equals(iface2.getName())) {
				continue;
			}
			newInterfaces.add(iface2);
		}
		
		outsideZone.setInterfaces(newInterfaces);
		outsideZone = this.configurationEntityService.update(SecurityZone.class, outsideZone, serviceparam);
		
		
	}
	
	private void addInsideOutsideRule(SecurityZone insideZone, SecurityZone outsideZone, ServiceParam serviceParam)
			  throws NGFWApplicationException {
		//check to see if the rule already exists
		AccessRule insideOutsideRule = null;
		// numRefLevels(-1) is set on the caller's serviceParam and stays that way for the rest of
		// updateEntity.
		serviceParam.numRefLevels(-1);
		EntityList<AccessRule> entityList = this.containerEntityService.getAll(AccessPolicy.class, "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", serviceParam);

		if(null != entityList && null != entityList.getEntities()) {
			Iterator<AccessRule> iter = entityList.getEntities().iterator();
			while(iter.hasNext()) {
				AccessRule tmpRule = iter.next();
				if(tmpRule.getUuid().equals("0136ef2f-b570-11e5-ac18-29a4a2c9797d")) {
					insideOutsideRule = tmpRule;
					break;
				}
			}
		}
		if(insideOutsideRule == null) {
			insideOutsideRule = new AccessRule();
		} else
			// not changing the rule if it is as expected
			if(insideOutsideRule.getName().equals(INSIDE_OUTSIDE_RULE_NAME) && insideOutsideRule.getRuleAction().equals(AcRuleAction.TRUST) &&
					insideOutsideRule.getEventLogAction().equals(EventLogAction.LOG_BOTH) && !insideOutsideRule.getDestinationZones().isEmpty() && !insideOutsideRule.getSourceZones().isEmpty()) {
				return;
			}

		insideOutsideRule.setName(INSIDE_OUTSIDE_RULE_NAME);
		insideOutsideRule.setRuleAction(AcRuleAction.TRUST);
		insideOutsideRule.setEventLogAction(EventLogAction.LOG_BOTH);

		AddressableNetworkInterface insideInterface = null;
		EntityList<AddressableNetworkInterface> interfaceBaseEntityList = this.configurationEntityService.getAll(AddressableNetworkInterface.class, serviceParam);
		insideInterface = interfaceBaseEntityList.getEntities().stream().filter(intf ->
				                                                                     (INSIDE.equalsIgnoreCase(intf.getName()))).findFirst().
						  orElse(null);
		// Without an interface named Inside the source zones are left as they were, which is empty
		// for a new rule; the rule then never passes the check above and is rewritten on every
		// update.
		if(insideInterface == null) {
			logger.info("No inside interface yet, so don't set it in access rule");
		} else {
			SortedSet<ZoneBase> sourceZones = new TreeSet<>();
			sourceZones.add(insideZone);
			insideOutsideRule.setSourceZones(sourceZones);
		}

		SortedSet<ZoneBase> destinationZones = new TreeSet<>();
		destinationZones.add(outsideZone);
		insideOutsideRule.setDestinationZones(destinationZones);

		if(insideOutsideRule.getUuid() == null) {
			insideOutsideRule.setUuid("0136ef2f-b570-11e5-ac18-29a4a2c9797d");
			RequestSourceType origReqSource = serviceParam.getRequestSource();
			serviceParam.requestSource(RequestSourceType.INTERNAL);
			insideOutsideRule = containerEntityService.createContained(AccessRule.class, "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", insideOutsideRule, 0, serviceParam);
			serviceParam.requestSource(origReqSource);
		} else {
			insideOutsideRule = containerEntityService.updateContained(AccessRule.class, "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", insideOutsideRule, 0, serviceParam);
		}
	}

	/**
	 * Same check-then-rewrite pattern as addInsideOutsideRule, but with the inside zone as both
	 * source and destination. The rule is fetched directly by fixed uuid.
	 */
	private void addInsideInsideRule(SecurityZone insideZone, ServiceParam serviceParam) throws NGFWApplicationException {
		//check to see if the rule already exists
		AccessRule insideInsideRule = null;
		// A zone with zero or one interface needs no inside-to-inside rule. Two bridge-group
		// members in the zone make the rule be created.
		if(insideZone.getInterfaces().size() <= 1) return;
		serviceParam.numRefLevels(-1);
		insideInsideRule = this.configurationEntityService.getObjectByUuid(AccessRule.class, "5e06c2c0-4eaa-11e6-beb8-9e71128cae77", serviceParam);

		if(insideInsideRule == null) {
			insideInsideRule = new AccessRule();
		} else
			// not changing the rule if it is as expected
			if(insideInsideRule.getName().equals(INSIDE_INSIDE_RULE_NAME) && insideInsideRule.getRuleAction().equals(AcRuleAction.TRUST) &&
					insideInsideRule.getEventLogAction().equals(EventLogAction.LOG_BOTH) && !insideInsideRule.getDestinationZones().isEmpty() && !insideInsideRule.getSourceZones().isEmpty()) {
				return;
			}

		insideInsideRule.setName(INSIDE_INSIDE_RULE_NAME);
		insideInsideRule.setRuleAction(AcRuleAction.TRUST);
		insideInsideRule.setEventLogAction(EventLogAction.LOG_BOTH);

		SortedSet<ZoneBase> sourceZones = new TreeSet<>();
		sourceZones.add(insideZone);
		insideInsideRule.setSourceZones(sourceZones);

		SortedSet<ZoneBase> destinationZones = new TreeSet<>();
		destinationZones.add(insideZone);
		insideInsideRule.setDestinationZones(destinationZones);

		if(insideInsideRule.getUuid() == null) {
			insideInsideRule.setUuid("5e06c2c0-4eaa-11e6-beb8-9e71128cae77");
			RequestSourceType origReqSource = serviceParam.getRequestSource();
			serviceParam.requestSource(RequestSourceType.INTERNAL);
			insideInsideRule = containerEntityService.createContained(AccessRule.class, "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", insideInsideRule, 0, serviceParam);
			serviceParam.requestSource(origReqSource);
		} else {
			insideInsideRule = containerEntityService.updateContained(AccessRule.class, "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", insideInsideRule, 0, serviceParam);
		}
	}

	private void createIPv6StaticRoute(OutsideNetwork outsideNetwork, OutsideNetwork prevOutsideNetwork,
	                                   PhysicalInterface iface, NetworkObject ipv6Gateway, ServiceParam serviceParam)
			  throws NGFWApplicationException {
		//create/update static route
		if (prevOutsideNetwork != null) {
			if (prevOutsideNetwork.getIpv6StaticRouteEntityUuid() != null) {
				//static-route for ipv6 exists
				ipv6StaticRouteEntity = this.configurationEntityService.getObjectByUuid(StaticRouteEntry.class, prevOutsideNetwork
						  .getIpv6StaticRouteEntityUuid(), serviceParam);
				if (ipv6StaticRouteEntity != null) {
					ipv6StaticRouteEntity = null;
					logger.info("Skipping creating static ipv6 route b/c its already the same as previous");
					return;
				} else {
					ipv6StaticRouteEntity = createStaticRouteEntry(iface, ipv6Gateway, serviceParam);
				}
			}
		}

		// The entry from the request uuid, or one found or made by createStaticRouteEntry,
		// replaces any entry chosen in the previous-state block above.
		if (outsideNetwork.getIpv6StaticRouteEntityUuid() != null) {
			ipv6StaticRouteEntity =
					this.configurationEntityService.getObjectByUuid(StaticRouteEntry.class,
					outsideNetwork.getIpv6StaticRouteEntityUuid(), serviceParam);
		} else {
			ipv6StaticRouteEntity = createStaticRouteEntry(iface, ipv6Gateway, serviceParam);
		}

		ipv6StaticRouteEntity.setName(IPV6_DEFAULT_STATIC_ROUT_NAME);
		ipv6StaticRouteEntity.setMetricValue(DEFAULT_METRIC_VALUE);//default value
		// The interface, which now carries the new IPv6 address, is saved before the route
		// references it.
		if (outsideNetwork.getIpv6() != null) {
			//update your outside interface info now
			iface = this.configurationEntityService
					  .update(PhysicalInterface.class, iface, serviceParam);
		}
		//setting physical interface with gateway object
		ipv6StaticRouteEntity.setIface(iface);
		ipv6StaticRouteEntity.setIpType(StaticRouteEntry.IPType.IPv6);
		ipv6StaticRouteEntity.setGateway(ipv6Gateway);

		//create network object
		NetworkObject ipv6DefaultRoute = new NetworkObject();
		ipv6DefaultRoute.setSubType(NetworkObjectType.NETWORK);
		ipv6DefaultRoute.setValue(IPV6_DEFAULT_ROUTE);
		ipv6DefaultRoute.setName(IPV6_DEFAULT_ROUT_NAME);
		// The ::/0 object is reused by name, so every update points the route at the same network
		// object.
		ipv6DefaultRoute = createNetworkObject(ipv6DefaultRoute, serviceParam);
		List<NetworkObject> networks = new ArrayList<>();
		networks.add(ipv6DefaultRoute);

		ipv6StaticRouteEntity.setNetworks(new TreeSet<>(networks));
	}

	private void createIPv4StaticRoute(OutsideNetwork outsideNetwork, OutsideNetwork prevOutsideNetwork,
	                                   PhysicalInterface iface, NetworkObject ipv4Gateway, ServiceParam serviceParam)
			  throws NGFWApplicationException {
		if (prevOutsideNetwork != null && prevOutsideNetwork.getIpv4StaticRouteEntityUuid() != null) {
			//static-route for ipv4 exists
			ipv4StaticRouteEntity = this.configurationEntityService.getObjectByUuid(StaticRouteEntry.class, prevOutsideNetwork
					  .getIpv4StaticRouteEntityUuid(), serviceParam);
			if (ipv4StaticRouteEntity != null) {
				ipv4StaticRouteEntity = null;
				logger.info("Skipping creating static ipv4 route b/c its already the same");
				return;
			}
		}

		ipv4StaticRouteEntity = createStaticRouteEntry(iface, ipv4Gateway, serviceParam);
		if (outsideNetwork.getIpv4() != null) {
			// The interface is saved with the address and the netmask field only when its stored
			// IPv4 address differs from the requested one.
			if(!iface.getIpv4().getIpAddress().getIpAddress().equals(outsideNetwork.getIpv4().getIpAddress())) {
				iface.setIPv4Address(outsideNetwork.getIpv4().getIpAddress(), this.netmask);
				//update your outside interface info now
				iface = this.configurationEntityService.update(PhysicalInterface.class, iface, serviceParam);
			} else {
				logger.info("Skipping updating physical interface with ipv4 address");
			}
		}
		ipv4StaticRouteEntity.setName(IPV4_DEFAULT_STATIC_ROUT_NAME);
		ipv4StaticRouteEntity.setMetricValue(DEFAULT_METRIC_VALUE);//default value
		//setting physical interface with gateway object
		ipv4StaticRouteEntity.setIface(iface);
		ipv4StaticRouteEntity.setIpType(StaticRouteEntry.IPType.IPv4);
		ipv4StaticRouteEntity.setGateway(ipv4Gateway);

		//create network object
		NetworkObject ipv4StaticRoute = new NetworkObject();
		ipv4StaticRoute.setSubType(NetworkObjectType.NETWORK);
		ipv4StaticRoute.setValue(IPV4_DEFAULT_ROUTE);
		ipv4StaticRoute.setName(IPV4_DEFAULT_ROUT_NAME);
		ipv4StaticRoute = createNetworkObject(ipv4StaticRoute, serviceParam);
		List<NetworkObject> networks = new ArrayList<>();
		networks.add(ipv4StaticRoute);

		ipv4StaticRouteEntity.setNetworks(new TreeSet<>(networks));
	}

	private DNSServerGroup getDNSServerGroup(ServiceParam serviceParam) {
		// Looks up the DNS settings by name and then reloads the referenced group by uuid to get
		// the full object. Any exception, including a missing settings entity, is logged and
		// yields null.
		DNSServerGroup dnsServerGroup = null;
		DeviceDNSSettings dnsSettings;
		try {
			dnsSettings =
					this.configurationEntityService
							  .getObjectByName(DeviceDNSSettings.class, "DeviceDNSSettings", serviceParam);
			dnsServerGroup = dnsSettings.getDnsServerGroup();
			if (dnsServerGroup != null)
				dnsServerGroup = this.configurationEntityService
						  .getObjectByUuid(DNSServerGroup.class, dnsServerGroup.getUuid(), serviceParam);
		} catch (Exception e) {
			logger.error("Error while retrieving DNS Server group ", e);
		}
		return dnsServerGroup;
	}

	private DeviceDNSSettings getDeviceDNSSettings(ServiceParam serviceParam) throws NGFWApplicationException {
		// Returns the first DeviceDNSSettings found; iterator().next() throws
		// NoSuchElementException when none exist.
		DeviceDNSSettings deviceDNSSettings;
		Collection<DeviceDNSSettings> deviceDNSSettingsList = configurationEntityService.getAll(DeviceDNSSettings.class, serviceParam).getEntities();
		logger.info("Checking DeviceDNSSettings : "+deviceDNSSettingsList);
		deviceDNSSettings = deviceDNSSettingsList.iterator().next();
		return deviceDNSSettings;
	}

	private PhysicalInterface verifyLogicalName(PhysicalInterface iface, ServiceParam serviceParam) throws NGFWApplicationException {
		logger.info("Enter verifyLogicalName");
		// Only an empty or null name is replaced. An interface that already has a name, even one
		// other than "outside", keeps it.
		if(StringUtils.isEmpty(iface.getName())) {
			//name is missing
			iface.setName(OUTSIDE);
			PhysicalInterface prevOutside =
			  this.configurationEntityService.getObjectByName(PhysicalInterface.class, OUTSIDE, serviceParam);
			// The lookup by "outside" runs before this interface's new name is saved, so it finds
			// the interface that previously held the name. That interface is blanked and disabled
			// so the name is not held twice.
			if (prevOutside != null) {
				//unset the logical name of the previous outside interface
				prevOutside.setName("");
				prevOutside.setEnabled(false);
				logger.info("Setting previous Outside interface to " + prevOutside.getName());
				prevOutside = this.configurationEntityService.update(PhysicalInterface.class, prevOutside, serviceParam);
			}
		}
		return iface;
	}

	private NetworkObject createNetworkObject(NetworkObject networkObject, ServiceParam serviceParam) throws NGFWApplicationException {
		//first check if network exists by name
		NetworkObject tmpNetworkObject =
				this.configurationEntityService.getObjectByName(
						  NetworkObject.class, networkObject.getName(),
						  serviceParam);
		if(tmpNetworkObject == null){
			networkObject =
					this.configurationEntityService.create(NetworkObject.class, networkObject, serviceParam);
		} else {
			//if its not null then check equality of value
			if(!networkObject.getValue().equals(tmpNetworkObject.getValue())) {
				tmpNetworkObject.setValue(networkObject.getValue());
				tmpNetworkObject =
						this.configurationEntityService.update(NetworkObject.class, tmpNetworkObject, serviceParam);
			}
			networkObject = tmpNetworkObject;
		}
		return networkObject;
	}

	/**
	 * Nothing is persisted here. It returns the first stored route whose interface hardware name
	 * and gateway object name match, or a new entry with no uuid that updateEntity will create.
	 */
	private StaticRouteEntry createStaticRouteEntry(PhysicalInterface iface, NetworkObject gateway, ServiceParam serviceParam) throws NGFWApplicationException {
		EntityList<StaticRouteEntry> staticRouteList = this.configurationEntityService.getAll(StaticRouteEntry.class, serviceParam);
		Collection<StaticRouteEntry> staticRoutes = staticRouteList.getEntities();
		Iterator<StaticRouteEntry> staticRouteIterator = staticRoutes.iterator();
		while(staticRouteIterator.hasNext()) {
			StaticRouteEntry staticRoute = staticRouteIterator.next();
			if(staticRoute.getIface().getHardwareName().equals(iface.getHardwareName()) &&
					staticRoute.getGateway().getName().equals(gateway.getName())) {
				return staticRoute;
			}
		}
		return new StaticRouteEntry();
	}

	/**
	 * Deletes the IPv4 route whose uuid the given network records, if it still exists, from the
	 * first route container. iterator().next() throws NoSuchElementException when there is no
	 * container.
	 */
	private void cleanupIpv4StaticRoutes(OutsideNetwork outNetwork, ServiceParam serviceParam) throws NGFWApplicationException {
		//remove ipv4 static route
		StaticRouteEntryContainer staticRouteContainer =
				this.configurationEntityService
						  .getAll(StaticRouteEntryContainer.class, serviceParam)
						  .getEntities().iterator().next();
		String staticRouteContainerUuid = staticRouteContainer.getUuid();
		if(outNetwork.getIpv4StaticRouteEntityUuid() !=null) {
			StaticRouteEntry static4Route =
					this.configurationEntityService.getObjectByUuid(StaticRouteEntry.class,
					outNetwork.getIpv4StaticRouteEntityUuid(), serviceParam);
			if (static4Route != null) {
				logger.info("Deleting static route (" + static4Route.getUuid() + ") from StaticRouteEntryContainer (" +
						  staticRouteContainerUuid + ")");
				this.containerEntityService.deleteContained(StaticRouteEntry.class,
						  staticRouteContainerUuid, static4Route.getUuid(), serviceParam);
			}
		}
	}

	/**
	 * Same as cleanupIpv4StaticRoutes, using the network's IPv6 route uuid.
	 */
	private void cleanupIpv6StaticRoutes(OutsideNetwork outNetwork, ServiceParam serviceParam) throws NGFWApplicationException {
		//remove static route
		StaticRouteEntryContainer staticRouteContainer =
				this.configurationEntityService
						  .getAll(StaticRouteEntryContainer.class, serviceParam)
						  .getEntities().iterator().next();
		String staticRouteContainerUuid = staticRouteContainer.getUuid();
		if(outNetwork.getIpv6StaticRouteEntityUuid() !=null) {
			//delete old static-route
			StaticRouteEntry
			   static6Route = this.configurationEntityService.getObjectByUuid(
			   StaticRouteEntry.class,
			   outNetwork.getIpv6StaticRouteEntityUuid(),
			   serviceParam);
			if (static6Route != null) {
				logger.info("Deleting static route (" + static6Route.getUuid() +
						  ") from StaticRouteEntryContainer (" + staticRouteContainerUuid + ")");
				if(static6Route.getUuid().equals(static6Route.getUuid())){
					this.containerEntityService.deleteContained(
					   StaticRouteEntry.class, staticRouteContainerUuid, static6Route.getUuid(),
					   serviceParam);
				}
			}
		}
	}

	private void cleanupPreviousInterface(OutsideNetwork prevOutsideNetwork, OutsideNetwork outsideNetwork,
	                                      ServiceParam serviceParam) throws NGFWApplicationException {
		logger.info("Entering cleanupPreviousInterface");
		if (prevOutsideNetwork != null) {
			logger.info("prevOutsideNetwork is not null");
			prevOutsideNetwork = getEntity("default",
					  serviceParam);
			if (prevOutsideNetwork.getInterfaceUuid().equals(outsideNetwork.getInterfaceUuid())) {
				//keep existing static routes if interface hasn't changed
				outsideNetwork.setIpv4StaticRouteEntityUuid(prevOutsideNetwork.getIpv4StaticRouteEntityUuid());
				return;
			}

			cleanupIpv4StaticRoutes(prevOutsideNetwork, serviceParam);

			cleanupIpv6StaticRoutes(prevOutsideNetwork, serviceParam);

			// remove the old nat rule
			logger.info("Deleting nat rule");
			try {
				// Deleting the fixed-uuid NAT rule may fail when it is already gone; such failures
				// are logged at debug level and ignored.
				this.containerEntityService.deleteContained(ManualNatRule.class, "a47cb8f5-fe55-11e4-8e99-21ddc284130f", "18a4f572-c087-11e5-add2-3f45076a139e", serviceParam);
			} catch (Exception e) {
				logger.debug("Object does not exist, might have been already deleted: " + e.getMessage());
			}

			// remove old interface from outside zone
			logger.debug("Removing old interface from outside zone");
			AccessRule accessRule = null;
			EntityList<AccessRule> entityList = this.containerEntityService.getAll(AccessPolicy.class, "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", serviceParam);
			if(null != entityList && null != entityList.getEntities()) {
				@SuppressWarnings("rawtypes")
				Iterator iterator = entityList.getEntities().iterator();
				while(iterator.hasNext()) {
					AccessRule tmpRule = (AccessRule) iterator.next();
					if(tmpRule.getUuid().equals("0136ef2f-b570-11e5-ac18-29a4a2c9797d")) {
						accessRule = tmpRule;
						break;
					}
				}
			}
			if(accessRule != null) {
				// The outside zone is removed from the rule's destination set in place. The break
				// right after the removal stops the iterator from continuing over the modified
				// set.
				SortedSet<ZoneBase> origZones = accessRule.getDestinationZones();
				Iterator<ZoneBase> iter = origZones.iterator();
				while(iter.hasNext()) {
					ZoneBase tmpZone = iter.next();
					if(tmpZone.getUuid().equals("b1af33e1-b3e5-11e5-8db8-afdc0be5453e")) {
						origZones.remove(tmpZone);
						break;
					}
				}
				accessRule.setDestinationZones(origZones);
				accessRule = containerEntityService.updateContained(AccessRule.class, "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", accessRule, 0, serviceParam);
			}
			PhysicalInterface prevIface =
					this.configurationEntityService.getObjectByUuid(
					PhysicalInterface.class, prevOutsideNetwork
					  .getInterfaceUuid(), serviceParam);
			// These two calls must come before the name is blanked:
			// removeInterfaceFromSecurityZone matches zone members by the interface's current
			// name.
			this.configureDHCPServer(prevIface, false, serviceParam);
			this.removeInterfaceFromSecurityZone(prevIface, serviceParam);
			prevIface.setName("");
			prevIface.setEnabled(false);
			if (prevIface.getIpv4() != null) {
				prevIface.getIpv4().setDefaultRouteUsingDHCP(false);
				prevIface.getIpv4().setIpAddress(null);
				prevIface.getIpv4().setIpType(null);
			}
			if (prevIface.getIpv6() != null) {
				// IPv6 is cleared only when it used autoconfig; static IPv6 addresses on the
				// former interface are kept.
				if (prevIface.getIpv6().isAutoConfig()) {
					prevIface.getIpv6().setAutoConfig(false);
					prevIface.getIpv6().setEnabled(false);
					prevIface.getIpv6().setIpAddresses(null);
				}
			}
			prevIface =
					this.configurationEntityService.update(PhysicalInterface.class, prevIface, serviceParam);
		} else {
			//removing default outside interface
			String origUuid = getDefaultOutsideInterface(serviceParam);
			// With no previous state, the interface at the default uuid has its DHCP server and
			// addressing cleared, unless its uuid string is the same object as the request's
			// interface uuid.
			if (origUuid != null && origUuid != outsideNetwork.getInterfaceUuid()) {
				PhysicalInterface
				  oface =
						    this.configurationEntityService.getObjectByUuid(PhysicalInterface.class, origUuid, serviceParam);
				this.configureDHCPServer(oface, false, serviceParam);
				if (oface.getIpv4() != null) {
					oface.getIpv4().setDefaultRouteUsingDHCP(false);
					oface.getIpv4().setIpAddress(null);
					oface.getIpv4().setIpType(null);
				}
				if (oface.getIpv6() != null) {
					if (oface.getIpv6().isAutoConfig()) {
						oface.getIpv6().setAutoConfig(false);
						oface.getIpv6().setEnabled(false);
						oface.getIpv6().setIpAddresses(null);
					}
				}
				oface = this.configurationEntityService
						  .update(PhysicalInterface.class, oface, serviceParam);
			}
		}
	}

	/**
	 * Only the first container whose server list is non-null is changed. With true, autoconfig is
	 * turned on and its default interface is set to inter, saving only when one of those differs.
	 * With false, autoconfig and the default interface are cleared and the container is always
	 * saved, as INTERNAL.
	 */
	private void configureDHCPServer(InterfaceBase inter, Boolean value, ServiceParam serviceParam) throws NGFWApplicationException {
		logger.info("Entering configureDHCPServer");
		logger.info("interface inter is " + inter.getHardwareName());
		logger.info("Interface uuid is " + inter.getUuid());
		logger.info("value is " + value);
		EntityList<DHCPServerContainer> dhcpServerList =  configurationEntityService.getAll(DHCPServerContainer.class, serviceParam);
		if(dhcpServerList.getCount() > 0){
			for(DHCPServerContainer container : dhcpServerList.getEntities()){
				if(container.getServers() != null){
					if(value){
						if(!container.getAutoConfig() || (container.getDefaultInterface() != null && !(((InterfaceBase)container
								  .getDefaultInterface()).getUuid().equals(inter.getUuid())))){
							container.setAutoConfig(true);
							container.setDefaultInterface(inter);
							logger.info("Updating dhcpServerContainer with autoConfig true and interface");
							template.clear();
							container = configurationEntityService.update(DHCPServerContainer.class, container, serviceParam);
						}
					} else {
						if(container.getAutoConfig() || container.getDefaultInterface()!= null){
							logger.info("desired interface found");
							container.setAutoConfig(false);
							container.setDefaultInterface(null);
							logger.info("Updated dhcpServerContainer with autoConfig false and setting default interface to null");
						}
						
						logger.info("Saving the  dhcpServerContainer");
						serviceParam.requestSource(RequestSourceType.INTERNAL);
						container = configurationEntityService.update(DHCPServerContainer.class, container, serviceParam);
					}
					//only the first container with servers is configured
					return;
				}
			}
		}
	}
	
	private void createNATAccessRule(PhysicalInterface iface, ServiceParam serviceParam) throws NGFWApplicationException {
		
		// When a bridge group named Inside exists, each member gets its own NAT rule instead, and
		// the single fixed-uuid rule is not touched.
		BridgeGroupInterface bgi = this.configurationEntityService.getObjectByName(BridgeGroupInterface.class, INSIDE, serviceParam);
		
		if(bgi != null) {
			createNATAccessRuleForBridgeGroupMemberInterfaces(iface, serviceParam);
			return;
		}
		
		// The single rule lives at a fixed uuid. It is left as is when it is already dynamic,
		// enabled, translating to the interface address and aimed at this outside interface;
		// otherwise its fields are rewritten.
		ManualNatRule natRule = this.configurationEntityService.getObjectByUuid(ManualNatRule.class, "18a4f572-c087-11e5-add2-3f45076a139e", serviceParam);
		if(natRule == null) {
			natRule = new ManualNatRule();
		} else	// not changing the rule if it is as expected
			if(natRule.getNatType() == NatType.DYNAMIC && natRule.getEnabled() && natRule.getInterfaceInTranslatedSource() &&
					  natRule.getDestinationInterface().getUuid().equals(iface.getUuid())){
				return;
			}
		
		// The original source is the system any-ipv4 object, which is null when that object is
		// missing.
		NetworkObject anyIpv4 = findAnyIpv4NetworkObject(serviceParam);
		natRule.setName("InsideOutsideNatRule");
		natRule.setNatType(NatType.DYNAMIC);
		natRule.setEnabled(true);
		natRule.setOriginalSource(anyIpv4);
		natRule.setDestinationInterface(iface);
		natRule.setInterfaceInTranslatedSource(true);

		InterfaceBase inside  = this.configurationEntityService
				  .getObjectByName(InterfaceBase.class,
				  		"Inside",
				  		serviceParam);

		// Without an interface named Inside the source interface is left as it was.
		if(inside != null) {
			natRule.setSourceInterface(inside);
		}

		// A new rule is created at position 0 of the NAT container under the fixed uuid, with the
		// request source forced to INTERNAL and then restored.
		if(natRule.getUuid() == null) {
			logger.info("No NatRule yet, so creating new one");
			natRule.setUuid("18a4f572-c087-11e5-add2-3f45076a139e");
			RequestSourceType origReqSource = serviceParam.getRequestSource();
			serviceParam.requestSource(RequestSourceType.INTERNAL);
			natRule = containerEntityService.createContained(ManualNatRule.class, "a47cb8f5-fe55-11e4-8e99-21ddc284130f", natRule, 0, serviceParam);
			serviceParam.requestSource(origReqSource);
		} else {
			logger.info("Updating exisiting NatRule");
			natRule = this.containerEntityService.updateContained(ManualNatRule.class, "a47cb8f5-fe55-11e4-8e99-21ddc284130f", natRule, 0, serviceParam);

		}
	}

	private void createNATAccessRuleForBridgeGroupMemberInterfaces(PhysicalInterface iface, ServiceParam serviceParam) throws NGFWApplicationException {
		EntityList<BridgeGroupInterface> bgiList = this.configurationEntityService.getAll(BridgeGroupInterface.class, serviceParam);
		Collection<BridgeGroupInterface> allBgiInterfaces =  bgiList.getEntities();
		Iterator<BridgeGroupInterface> iter = allBgiInterfaces.iterator();
		SortedSet<InterfaceBase> memberInterfaces = new TreeSet<>();
		BridgeGroupInterface bgi = null;
		while(iter.hasNext()) {
			BridgeGroupInterface tmpBgiIface = iter.next();
			if(tmpBgiIface.getName() != null && tmpBgiIface.getName().equalsIgnoreCase(INSIDE)) {
				bgi = tmpBgiIface;
				break;
			}
		}
		if (bgi == null) {
			return;
		}
		// Rules are keyed by member name plus "Rule". Only missing rules are created; an existing
		// rule is not updated, even if it points at a different outside interface.
		memberInterfaces = bgi.getSelectedInterfaces();
		//iterate through member interfaces
		Iterator<InterfaceBase> memIter = memberInterfaces.iterator();
		NetworkObject anyIpv4 = findAnyIpv4NetworkObject(serviceParam);
		while(memIter.hasNext()) {
			InterfaceBase ibase = memIter.next();
			//check to see if the nat rule already exists
			ManualNatRule
			   natRule =
					     this.configurationEntityService.getObjectByName(ManualNatRule.class, ibase
										 .getName() + MANUAL_NAT_RULE_NAME_BG_INTERFACE,
							  serviceParam);
			if(natRule == null) {
				natRule = new ManualNatRule();
				natRule.setName(ibase.getName() + MANUAL_NAT_RULE_NAME_BG_INTERFACE);
				natRule.setNatType(NatType.DYNAMIC);
				natRule.setEnabled(true);
				natRule.setDestinationInterface(iface);
				natRule.setSourceInterface(ibase);
				natRule.setOriginalSource(anyIpv4);
				natRule.setInterfaceInTranslatedSource(true);
				containerEntityService.createContained(ManualNatRule.class, "a47cb8f5-fe55-11e4-8e99-21ddc284130f", natRule, 0, serviceParam);
			}
		}
		
		
	}
	
	/**
	 * Retrieve the system-defined any-ipv4 NetworkObject, or null if it is missing.
	 */
	private NetworkObject findAnyIpv4NetworkObject(ServiceParam serviceParam) throws NGFWApplicationException {
		EntityList<NetworkObject>
		   nws =
				     this.configurationEntityService.getAll(NetworkObject.class, serviceParam);
		for (NetworkObject nw : nws.getEntities()) {
			if(nw.getIsSystemDefined() != null && nw.getIsSystemDefined() && IPV4_DEFAULT_ROUTE.equals(nw.getValue())) {
				return nw;
			}
		}
		logger.error("Failed to find bootstrapped NetworkObject any-ipv4 with value " + IPV4_DEFAULT_ROUTE);
		return null;
	}

	/**
	 * Returns null when no DeviceHostname exists, "" when the first one has no hostname, and its
	 * hostname otherwise. updateHostname relies on null meaning the entity is missing.
	 */
	private String getCurrentHostname(ServiceParam serviceParam)
			  throws NGFWApplicationException {
		//get hostname from deviceHostname entity
		logger.info("Getting hostname");
		String host = null;
		DeviceHostname deviceHostname = null;
		EntityList<DeviceHostname> hostnames = configurationEntityService.getAll(DeviceHostname.class, serviceParam);
		if (hostnames != null && hostnames.getCount() > 0) {
			deviceHostname = hostnames.getEntities().iterator().next();
			host = null != deviceHostname.getHostname() ? deviceHostname.getHostname() : "";
		}
		logger.info("Hostname = " + host);
		return host;
	}

	private void updateHostname(OutsideNetwork outsideNetwork, ServiceParam serviceParam) throws NGFWApplicationException {
		//get hostname from deviceHostname entity
		String hostname = getCurrentHostname(serviceParam);

		// With no entity, a blank one is created, read back as the first stored entity, given the
		// requested name and saved.
		if (hostname == null) {
			//creating deviceHostname entity for the first time
			DeviceHostname deviceHostname = null;
			deviceHostname = this.configurationEntityService.create(DeviceHostname.class, new DeviceHostname(), serviceParam);
			deviceHostname = this.configurationEntityService
					  .getAll(DeviceHostname.class, serviceParam)
					  .getEntities().iterator().next();
			deviceHostname.setHostname(outsideNetwork.getHostName());
			logger.info("Setting hostname to : " +deviceHostname.getHostname());
			configurationEntityService.update(DeviceHostname.class, deviceHostname, serviceParam);
		} else if(!hostname.equals(outsideNetwork.getHostName())) {
			DeviceHostname deviceHostname;
			deviceHostname = this.configurationEntityService
					  .getAll(DeviceHostname.class, serviceParam)
					  .getEntities().iterator().next();
			deviceHostname.setHostname(outsideNetwork.getHostName());
			logger.info("Updating hostname to : " +deviceHostname);
			configurationEntityService.update(DeviceHostname.class, deviceHostname, serviceParam);
		}else {
			logger.info("Skipping hostname");
		}
	}
	
}
