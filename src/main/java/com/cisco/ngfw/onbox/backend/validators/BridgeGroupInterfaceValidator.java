/*
 * Validates a bridge group interface on create, on update and when a member interface it
 * references changes, collecting each problem as a MessageData instead of throwing. Create and
 * update share one core pass over the group's name, its addressing and its member interfaces. That
 * pass also checks how the members are used elsewhere in the configuration. Both then check
 * blocked addresses, VPN profile address pools, high availability with DHCP, and BGP networks and
 * neighbors. Members are resolved through the ValidationContext and keyed by node id, and the
 * reference, DHCP-server and PPPoE checks all scan that one map. doCheckInterfacesInBvi lets
 * callers reject interfaces that already belong to a bridge group; apart from injected
 * collaborators and a fixed table of message keys, no state is kept between calls.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.models.utils.IPAddressValidationUtils;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DHCPServer;
import com.cisco.ngfw.onbox.models.DHCPServerContainer;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.HAIPv4Address;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.IPv4Address;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.IPv6Address;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.NatRuleBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;
import com.cisco.ngfw.onbox.models.devicesettings.DataInterfaceManagementAccess;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborIPv6;
import com.cisco.ngfw.onbox.models.routing.ospf.AreaNetwork;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPV6Utils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class implements constraint validation for entity BridgeGroupInterface.
 */
@Component
public class BridgeGroupInterfaceValidator extends ConfigEntityValidator<BridgeGroupInterface>{

	/**
	 * Provides the reserved-keyword and duplicate-name rules applied to the group's own name.
	 */
	private CommonRules commonRules;
	/**
	 * Source of stored entities: existing bridge groups, incoming references to member interfaces,
	 * the stored copy for update checks, and the HA configuration.
	 */
	private ConfigurationEntityRepository configurationEntityRepository; 
	/**
	 * Used only for the overlapping-subnet check at the end of validateBridgeGroupInterface.
	 */
	private PhysicalInterfaceValidator physicalInterfaceValidator;
	/**
	 * Used only to compare this group's addresses against each VPN profile's local address pools.
	 */
	private AnyConnectProfileValidator anyConnectProfileValidator;
	/**
	 * Read only in validateHAEnabledAndDHCPAddress to learn the node state.
	 */
	private HAStatusRepository haStatusRepository;
	
	private static Logger logger = LoggerFactory.getLogger(BridgeGroupInterfaceValidator.class);
	/**
	 * Relation name of the member list; validateDependentChange runs member checks when the
	 * changed relation has this name, and member violations use it as their field name.
	 */
	private static final String SELECTED_INTERFACES = "SELECTED_INTERFACES";
	
   @Autowired
   public BridgeGroupInterfaceValidator(CommonRules commonRules,
    		ConfigurationEntityRepository configurationEntityRepository, PhysicalInterfaceValidator physicalInterfaceValidator,AnyConnectProfileValidator anyConnectProfileValidator, HAStatusRepository haStatusRepository) {
    	this.commonRules = commonRules;
    	this.configurationEntityRepository = configurationEntityRepository;
    	this.physicalInterfaceValidator = physicalInterfaceValidator;
    	this.anyConnectProfileValidator = anyConnectProfileValidator;
    	this.haStatusRepository = haStatusRepository;
    }
   
    /**
     * Maps each class whose references to a member block it from joining the group to the message
     * key reported for that class. The keys are the classes
     * isAnyIntfReferencedByOtherConfigEntities asks the repository for, and it emits at most one
     * message per key. HashMap iteration order is unspecified, so messages may come out in any
     * order.
     */
    private final Map<Class<? extends ConfigEntity>, String> classToMessageTemplateNamesMap = new HashMap<Class<? extends ConfigEntity>, String>() {
        {
            put(StaticRouteEntry.class, "VAL.bridgeGroupInterfaceReferencedInStaticRoute");
            put(SToSConnectionProfile.class, "VAL.bridgeGroupInterfaceReferencedInS2SVPN");
            put(DataInterfaceManagementAccess.class, "VAL.bridgeGroupInterfaceReferencedInMgmtAccess");
            put(SyslogServer.class, "VAL.bridgeGroupInterfaceReferencedInSyslogServer");
            put(BridgeGroupInterface.class, "VAL.bridgeGroupInterfaceRederencedInBridgeGroup");
            put(SmartCLIEntity.class, "VAL.bridgeGroupInterfaceReferencedInSmartCli");
            put(VirtualRouter.class, "VAL.bridgeGroupMemberInterfaceReferencedInVirtualRouter");

        }
    };
    
    /**
	 * Adds a violation for each field whose interfaces are members of a bridge group interface.
	 * @param offendingBean
	 * @param fieldNameToIntfNodesMap
	 * @param fieldNameToErrorKeyMap
	 * @param constraintViolations
	 * @param context
	 */
	public void doCheckInterfacesInBvi(ConfigEntity offendingBean, Map<String, List<InterfaceBase>> fieldNameToIntfNodesMap, 
			Map<String, String> fieldNameToErrorKeyMap, List<MessageData> constraintViolations, ValidationContext context) {
		// Gathers node ids from every field into one set, so an interface listed under several
		// fields is looked up only once.
		Set<Long> interfaceNodeIds = new HashSet<>(2);
		for (String fieldName : fieldNameToIntfNodesMap.keySet()) {
			for (InterfaceBase intf : fieldNameToIntfNodesMap.get(fieldName)) {
				interfaceNodeIds.add(intf.getNodeId());
			}
		}
		
		// Asks only for bridge groups that point at these interfaces, with one level of references
		// and the caller's user name.
		List<Class<? extends ConfigEntity>> incomingEntityClassList = new ArrayList<>(1);
		incomingEntityClassList.add(BridgeGroupInterface.class);
		RepositoryParam param = new RepositoryParam().userName(context.getParam().getUserName())
				.numRefLevels(1);
		// Forwards the draft flag only when the context has one, so the lookup sees the same draft
		// state as the validation in progress.
		if (null != context.getAsDraft()) {
			param.asDraft(context.getAsDraft());
		}
		Collection<ConfigEntity> refSourceEntities = configurationEntityRepository.getIncomingConfigEntities(InterfaceBase.class,
				interfaceNodeIds, incomingEntityClassList, param);
		// Union of the members of every returned bridge group. It can hold interfaces the caller
		// never passed, so the per-field loop below tests each given interface against it.
		Set<Long> bviInterfaceNodeIds = new HashSet<>();
		if (null != refSourceEntities) {
			for (ConfigEntity refSource : refSourceEntities) {
				BridgeGroupInterface bvi = (BridgeGroupInterface)refSource;
				if (bvi.getSelectedInterfaces() != null && bvi.getSelectedInterfaces().size() > 0) {
					for (InterfaceBase member : bvi.getSelectedInterfaces()) {
						bviInterfaceNodeIds.add(member.getNodeId());
					}	
				}
			}
		}
		// No bridge group uses any of the given interfaces, so no field is reported.
		if (bviInterfaceNodeIds.isEmpty()) {
			return;
		} else {
			// Builds at most one violation per field, listing its offending interfaces
			// comma-separated. Example: field f holds X and Z, which are bridge group members, and
			// Y, which is not; this gives a single message with f's error key and the argument "X,
			// Z".
			for (String fieldName : fieldNameToIntfNodesMap.keySet()) {
				StringBuilder intfNames = new StringBuilder("");
				for (InterfaceBase interfaceEntity : fieldNameToIntfNodesMap.get(fieldName)) {
					if (bviInterfaceNodeIds.contains(interfaceEntity.getNodeId())) {
						// Resolves the reference before reading its name, since the entity in the
						// map may be only a reference without one.
						interfaceEntity= resolveReferencedEntity(InterfaceBase.class, interfaceEntity,
								context);
						if (intfNames.length() == 0) {
							intfNames.append(interfaceEntity.getName());
						} else {
							intfNames.append(", ").append(interfaceEntity.getName());
						}
					}
				}
				if (intfNames.length() > 0) {
					String errorKey = fieldNameToErrorKeyMap.get(fieldName);
					// The violation is tied to the field name and the caller's offending bean,
					// with the joined names as its single argument.
					MessageData violationData = new MessageData(errorKey, fieldName, offendingBean, new String[] {intfNames.toString()});
		            constraintViolations.add(violationData);
				}
			}
		}
	}
    
	/* (non-Javadoc)
	 * @see com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidator#validateCreate(com.cisco.ngfw.onbox.relations.ActionType, com.cisco.ngfw.onbox.models.ConfigEntity, com.cisco.ngfw.onbox.backend.repositories.ValidationContext)
	 */
	@Override
	protected List<MessageData> validateCreate(ActionType action, BridgeGroupInterface entity, ValidationContext context) {
		// Checks run in a fixed order and all of them append to this one list; the blocked-address
		// step depends on the list size at that point.
		List<MessageData> constraintViolations = new ArrayList<>(1);
		
		RepositoryParam repositoryParam= new RepositoryParam().userName(context.getParam().getUserName());
		// Loads every existing bridge group for the caller's user.
		Collection<BridgeGroupInterface> bridgeGroupInterfaceList  = configurationEntityRepository.getAll(BridgeGroupInterface.class, repositoryParam).getEntities();
		
		// Creation is refused whenever at least one bridge group already exists. The remaining
		// checks still run so the user sees all other problems in the same response.
		if(bridgeGroupInterfaceList != null && bridgeGroupInterfaceList.size()>0){
			constraintViolations.add(new MessageData("VAL.bridgeGroupInterfaceInvalidCreation", entity, new String[0]));
		}
		//check if bridge group exists already with same BridgeGroupId
		this.validateBridgeGroupId(constraintViolations, entity, action);
		// The duplicate-id check just before this uses the id alone, excluding only an entity with
		// the same uuid. This call then runs the shared name, address, member-usage and PPPoE
		// checks.
		this.validateBridgeGroupInterface(entity, constraintViolations, context);
		MessageData violationData = null;
		// Blocked-address checking runs only when nothing else failed, so an address already
		// rejected as malformed is not reported a second time.
		if(constraintViolations.size() < 1){
			if((violationData = IPAddressValidationUtils.fallIntoBlockedIpAddress(entity)) != null){
				constraintViolations.add(violationData);
			}
		}
		// These three checks run regardless of earlier failures.
		checkInterfaceRAVPNAddressPoolOverlap(entity, constraintViolations, context);
		validateHAEnabledAndDHCPAddress(entity, constraintViolations);
		validateBgpNeighborAndNetwork(entity, constraintViolations, context);
		return constraintViolations;
	}

	/* (non-Javadoc)
	 * @see com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidator#validateUpdate(com.cisco.ngfw.onbox.relations.ActionType, com.cisco.ngfw.onbox.models.ConfigEntity, com.cisco.ngfw.onbox.backend.repositories.ValidationContext)
	 */
	@Override
	protected List<MessageData> validateUpdate(ActionType action, BridgeGroupInterface entity, ValidationContext context) {
		// Update runs the same shared pass as create, but without the existing-group and
		// duplicate-id checks; instead it forbids changing the stored id or hardware name.
		List<MessageData> constraintViolations = new ArrayList<>();
		this.validateBridgeGroupInterface(entity, constraintViolations, context);
		//checkBridgeGroupIdAndHardwareNameChange
		this.checkBridgeGroupIdAndHardwareNameChange(entity, constraintViolations, context);
		MessageData violationData = null;
		// As in create, the blocked-address check runs only when the list is still empty.
		if(constraintViolations.size() < 1){
			if((violationData = IPAddressValidationUtils.fallIntoBlockedIpAddress(entity)) != null){
				constraintViolations.add(violationData);
			}
		}
		checkInterfaceRAVPNAddressPoolOverlap(entity, constraintViolations, context);
		validateHAEnabledAndDHCPAddress(entity, constraintViolations);
		validateBgpNeighborAndNetwork(entity, constraintViolations, context);
		return constraintViolations;
	}
	
	/**
	 * Applies only when an IPv6 block is present. A null count is treated as out of range; 0 and
	 * 600 are accepted and 601 or -1 are rejected.
	 */
	private void checkDadValue(BridgeGroupInterface entity, List<MessageData> constraintViolations){
		//dad value should be in [0-600]
		InterfaceIPv6 ipv6 = entity.getIpv6();
		if(ipv6 != null){
			Integer dadAttempts = ipv6.getDadAttempts();
			if(dadAttempts == null ||  dadAttempts > 600 || dadAttempts < 0){
				MessageData violationData = new MessageData("VAL.dadIsOutOfRange", new String[0]);
				constraintViolations.add(violationData);
			}
		}
	}
	

	/**
	 * Called when an entity related to this bridge group changes. Member checks run when no
	 * relation name is given or when the change is to the member list.
	 */
	@Override
	protected List<MessageData> validateDependentChange(BridgeGroupInterface entity, ConfigEntity target, String relName,
			int traversalDepth, ValidationContext context) {
		List<MessageData> constraintViolations = new ArrayList<>(1);
		/*
		 * Validate each member interface of this bridge group interface
		 */
		Set<Long> memberRootIds = new HashSet<>();
		// Each member is checked on its own, so one bad member can add several different messages.
		if (relName == null || relName.length() == 0 || SELECTED_INTERFACES.equals(relName)) {
			for (InterfaceBase memberInterface : entity.getSelectedInterfaces()) {
				// Ether channel interfaces cannot be bridge group members
				if(memberInterface instanceof EtherChannelInterface){
					// This test runs on the reference as stored in the member list, before it is
					// resolved.
					constraintViolations.add(new MessageData("VAL.etherChannelCannotBeAddedToBridgeGroupInterface", SELECTED_INTERFACES, memberInterface.getHardwareName()));				
				}
				// Passive mode and membership in an ether channel are checked only for physical
				// members; both helpers resolve or look up the interface themselves.
				if (null != memberInterface && memberInterface instanceof PhysicalInterface) {
					checkInterfaceMode(entity, (PhysicalInterface)memberInterface, constraintViolations, context);
					checkBviMemeberInEtherChannel((PhysicalInterface)memberInterface, constraintViolations, context);
				}
				// The remaining checks need the full entity, and its node id is kept for the VPN
				// profile outside-interface check after the loop.
				memberInterface = resolveReferencedEntity(InterfaceBase.class, memberInterface, context);
				memberRootIds.add(memberInterface.getNodeId());
				checkUnsupportedAttrsOnBviMember(entity, memberInterface, constraintViolations, context);
				checkIpAddrOnBviMember(entity, memberInterface, constraintViolations, context);
				checkEmptyNameOnBviMember(entity, memberInterface, constraintViolations, context);
			}
		}
		// Runs even when the member loop was skipped; with an empty id set it finds nothing.
		checkBviMemeberInACProfile(memberRootIds, constraintViolations, context);
		return constraintViolations;
	}
	
	/**
	 * Reports a clash when any other bridge group has the same id. A stored group with the
	 * entity's own uuid is skipped, which also covers the entity's own stored copy. Example: the
	 * entity has uuid A and id 5; a stored group B with id 5 is a clash, while stored A with id 5
	 * is not.
	 */
	private void validateBridgeGroupId(List<MessageData> constraintViolations, BridgeGroupInterface entity, ActionType action) {
		Integer bridgeGroupId = entity.getBridgeGroupId();
		// Loads every bridge group with a default parameter rather than the caller's user name.
		EntityList<BridgeGroupInterface> bridgeGroupInterfaces = configurationEntityRepository.getAll(BridgeGroupInterface.class, new RepositoryParam());
		if (bridgeGroupInterfaces.getEntities().stream().anyMatch(bvi -> !Objects.equals(entity.getUuid(), bvi.getUuid()) && bvi.getBridgeGroupId().equals(bridgeGroupId))) {
			constraintViolations.add(new MessageData("VAL.duplicateBridgeGroupInterfaceId", new String[] {entity.getBridgeGroupId().toString()}));
		}
	}

	private void validateBridgeGroupInterface(BridgeGroupInterface entity,
			List<MessageData> constraintViolations, ValidationContext context) {

		// Name rules apply only when a name is given; a blank name is not reported here.
		if(!StringUtils.isBlank(entity.getName())){
			
			List<MessageData> msgs = new ArrayList<>(1);
			// The keyword check writes into its own list so that its result can decide whether the
			// duplicate check runs.
			commonRules.checkNameUseReservedKeyWord(entity, entity.getName(), msgs);
			if(msgs.isEmpty()) {
				// Duplicate names are searched across all addressable network interfaces, not only
				// bridge groups, excluding the entity's own uuid. A reserved name yields only the
				// keyword messages, never a duplicate message as well.
				constraintViolations.addAll(commonRules.checkForDuplicateName(AddressableNetworkInterface.class, entity.getName(), entity.getUuid(), context));
			} else {
				constraintViolations.addAll(msgs);
			}
		}
		// Members are resolved once here, and the same map feeds the reference, DHCP-server and
		// PPPoE checks below.
		Map<Long, InterfaceBase> interfaceNodeIdsMap = getInterfaceNodeIdsMap(entity, context);
		//perform additional checks on interface network
		this.additionalNetowrkChecks(entity, constraintViolations, context);
		// The IPv4 and IPv6 checks validate the group's own addresses; the OSPF check before them
		// compares those addresses with area networks.
		this.additionalIPv4Checks(entity, constraintViolations, context);
		this.additionalIPv6Checks(entity, constraintViolations, context);
		checkDadValue(entity, constraintViolations);
		//check if any interface is referred by other config entity
		this.isAnyIntfReferencedByOtherConfigEntities(entity, constraintViolations, context, interfaceNodeIdsMap);
		// Members that serve as DHCP server interfaces are also rejected.
		this.isAnyInterfacePartOfDHCPServer(entity, constraintViolations, context, interfaceNodeIdsMap);
		
		this.isAnyInterfacePPPOE(constraintViolations, interfaceNodeIdsMap);
		// PPPoE is rejected both on any member and on the bridge group's own IPv4 setting.
		if (entity.getIpv4() != null && entity.getIpv4().getIpType().equals(IPv4Type.PPPOE)) {
			constraintViolations.add(new MessageData("VAL.pppoeNotSupportedOnBridgeGroupnterface", new String[0]));
		}
		// Subnet overlap with other interfaces is delegated to the physical interface validator.
		physicalInterfaceValidator.validateOverlappingSubnet(constraintViolations, context, entity);
	}

	/**
	 * Skips a null member. A member that is management-only, or that has any IPv6 feature switched
	 * on, is reported once for each of those two conditions.
	 */
	private void checkUnsupportedAttrsOnBviMember(BridgeGroupInterface entity, InterfaceBase memberInterface,
			List<MessageData> constraintViolations, ValidationContext context) {
		if(memberInterface == null){
			return;
		}
		if (memberInterface.isManagementOnly()) {
			constraintViolations.add(new MessageData("VAL.bridgeGroupInterfaceMemberIsMgmtOnly", entity, new String[] {memberInterface.getName()}));
		}
		InterfaceIPv6 ipv6Address = memberInterface.getIpv6();
		// Any one of these five IPv6 flags is enough; all of them are covered by the same message.
		if (ipv6Address != null && (ipv6Address.isEnabled()
				|| ipv6Address.isAutoConfig()
				|| ipv6Address.isEnableRA()
				|| ipv6Address.isDhcpForManagedConfig()
				|| ipv6Address.isDhcpForOtherConfig())) {
			constraintViolations.add(new MessageData("VAL.bridgeGroupInterfaceMemberIpv6UnsupportedOptions", entity, new String[] {memberInterface.getName()}));
		}
	}

	/**
	 * Members must carry no addressing of their own. A static IPv4 address that is not blank, a
	 * DHCP IPv4 type and any IPv6 address that is not blank are each reported, naming the member's
	 * hardware name.
	 */
	private void checkIpAddrOnBviMember(
			BridgeGroupInterface entity, InterfaceBase memberInterface,
			List<MessageData> constraintViolations,
			ValidationContext context) {
		if (memberInterface == null) {
			return;
		}
		InterfaceIPv4 ipv4 = memberInterface.getIpv4();
		// DHCP is excluded here because it has its own message below; a static address object with
		// a blank address string passes.
		if (ipv4 != null && ipv4.getIpAddress() != null && ipv4.getIpType() != IPv4Type.DHCP) {
			if (StringUtils.isNotBlank(ipv4.getIpAddress().getIpAddress())) {
				constraintViolations.add(new MessageData("VAL.bridgeGroupInterfaceMemberHasIpv4Address", entity, new String[] {memberInterface.getHardwareName()}));
			}
		}
		// DHCP type alone triggers this, whether or not an address object is present.
		if (ipv4 != null && ipv4.getIpType() == IPv4Type.DHCP) {
			constraintViolations.add(new MessageData("VAL.bridgeGroupInterfaceMemberHasDHCPIpv4Address", entity, new String[] {memberInterface.getHardwareName()}));
		}
		InterfaceIPv6 ipv6 = memberInterface.getIpv6();
		if (ipv6 != null && ipv6.getIpAddresses() != null && ipv6.getIpAddresses().size() > 0) {
			// Counts only addresses that are not blank, so empty placeholder entries are allowed.
			// Example: ["", "2001:db8::1/64"] counts 1 and gives one message; two real addresses
			// still give only one message.
			int numIps = 0;
			for (IPv6Address ipv6address : ipv6.getIpAddresses()) {
                String address = ipv6address.getIpAddress();
                if ( StringUtils.isNotBlank(address)) {
                    ++numIps;
                }
			}
			if (numIps > 0) {
				constraintViolations.add(new MessageData("VAL.bridgeGroupInterfaceMemberHasIpv6Address", entity, new String[] {memberInterface.getHardwareName()}));
			}	
		}		
	}

	/**
	 * Keys each resolved member by its node id. Two references that resolve to the same node
	 * collapse into one entry, and the last one resolved wins.
	 */
	private Map<Long, InterfaceBase> getInterfaceNodeIdsMap(BridgeGroupInterface entity,
			ValidationContext context) {
		Map<Long, InterfaceBase> interfaceNodeIdsMap = new HashMap<>();
		for (InterfaceBase intf :entity.getSelectedInterfaces()) {
			intf = resolveReferencedEntity(InterfaceBase.class, intf, context);
			interfaceNodeIdsMap.put(intf.getNodeId(), intf);
		}
		return interfaceNodeIdsMap;
	}

	/**
	 * Finds other entities that reference any member and reports one message per referencing
	 * class, naming the members involved.
	 */
	private void isAnyIntfReferencedByOtherConfigEntities(BridgeGroupInterface entity ,
			List<MessageData> constraintViolations, ValidationContext context, Map<Long, InterfaceBase>  interfaceNodeIds) {
		// Only the classes in the message table are queried, through a fresh ContextParam with no
		// user name set.
		List<Class<? extends ConfigEntity>> incomingEntityClassList = Lists.newArrayList(classToMessageTemplateNamesMap.keySet());

		Collection<ConfigEntity> referencedEntities = configurationEntityRepository.getIncomingConfigEntities(InterfaceBase.class,
				interfaceNodeIds.keySet(), incomingEntityClassList, new ContextParam());

		// Buckets are keyed by the referencing entity's concrete class, and only buckets whose
		// class is a key of the message table are reported later.
		Map<Class<?>, Set<InterfaceBase>> classToReferencedInterfaceMap = new HashMap<>();
		for (ConfigEntity referencedEntity : referencedEntities) {
			Class<?> referencedEntityClass = referencedEntity.getClass();
			// The bucket must exist before dispatch, because every update helper adds to the
			// result of get on this map without checking for null.
			if (!classToReferencedInterfaceMap.containsKey(referencedEntity.getClass())) {
				classToReferencedInterfaceMap.put(referencedEntityClass, new HashSet<InterfaceBase>());
			}
			// Dispatch picks the first matching type. A bridge group that is this same entity, by
			// uuid, is skipped so the group does not count its own members as taken.
			if (StaticRouteEntry.class.isAssignableFrom(referencedEntityClass)) {
				updateReferencedInterfacesByStaticRouteMap((StaticRouteEntry) referencedEntity, classToReferencedInterfaceMap, interfaceNodeIds);
			} else if (NatRuleBase.class.isAssignableFrom(referencedEntityClass)) {
				updateReferencedInterfacesByNatRuleMap((NatRuleBase) referencedEntity, classToReferencedInterfaceMap, interfaceNodeIds);
			} else if (SToSConnectionProfile.class.isAssignableFrom(referencedEntityClass)) {
				updateReferencedInterfacesByS2SVPNMap((SToSConnectionProfile) referencedEntity, classToReferencedInterfaceMap,
						interfaceNodeIds);
			} else if (DataInterfaceManagementAccess.class.isAssignableFrom(referencedEntityClass)) {
				updateReferencedInterfacesByManagementAccess((DataInterfaceManagementAccess) referencedEntity, classToReferencedInterfaceMap, interfaceNodeIds);
			} else if (SyslogServer.class.isAssignableFrom(referencedEntityClass)) {
				updateReferencedInterfacesBySyslogServerMap((SyslogServer) referencedEntity, classToReferencedInterfaceMap, interfaceNodeIds);
			} else if (BridgeGroupInterface.class.isAssignableFrom(referencedEntityClass) && !referencedEntity.getUuid().equals(entity.getUuid())) {
				// Here we are also checking if current bridge group interface and the reference bridge group interface has same uuid
				updateReferenceInterfaceByInterfaceBaseMap((BridgeGroupInterface) referencedEntity, classToReferencedInterfaceMap, interfaceNodeIds);
			} else if(VirtualRouter.class.isAssignableFrom(referencedEntityClass)) {
				updateReferencedInterfacesByVirtualRouterMap((VirtualRouter) referencedEntity, classToReferencedInterfaceMap, interfaceNodeIds);
			}
		}

		// Smart CLI references come from the context's dependency lookup rather than from the
		// repository query above.
		validateMemberReferencesInSmartCLI(context, classToReferencedInterfaceMap, interfaceNodeIds);

		// Emits one message per class with a non-empty bucket, using that class's message key and
		// the joined member names.
		for (Class<?> clazz : classToMessageTemplateNamesMap.keySet()) {
			if (classToReferencedInterfaceMap.containsKey(clazz) && !classToReferencedInterfaceMap.get(clazz).isEmpty()) {
				constraintViolations.add(getMessage(classToMessageTemplateNamesMap.get(clazz), classToReferencedInterfaceMap.get(clazz)));
			}
		}
	}

	/**
	 * Always replaces the Smart CLI bucket with a fresh set, then adds every member that has at
	 * least one Smart CLI object depending on its root node.
	 */
	private void validateMemberReferencesInSmartCLI(ValidationContext context, Map<Class<?>, Set<InterfaceBase>> classToReferencedInterfaceMap, Map<Long, InterfaceBase> interfaceRootNodeIds) {
		classToReferencedInterfaceMap.put(SmartCLIEntity.class, new HashSet<>());
		for (Long rootNodeId : interfaceRootNodeIds.keySet()) {
			// Each member is looked up on its own, so one query runs per member.
			Collection<SmartCLIEntity> referencingEntities = context.getAllDependentObjectsOfType(SmartCLIEntity.class,
					Collections.singletonList(rootNodeId), new ContextParam());
			if (referencingEntities != null && !referencingEntities.isEmpty()) {
				classToReferencedInterfaceMap.get(SmartCLIEntity.class).add(interfaceRootNodeIds.get(rootNodeId));
			}
		}
	}

	/**
	 * Adds the member that matches the syslog server's device interface; the device interface is
	 * assumed to be an InterfaceBase with a node id.
	 */
	private void updateReferencedInterfacesBySyslogServerMap(SyslogServer referencedEntity,
			Map<Class<?>, Set<InterfaceBase>> classToReferencedInterfaceMap, Map<Long, InterfaceBase> interfaceNodeIds) {
		InterfaceBase sreIntf = (InterfaceBase) referencedEntity.getDeviceInterface();
		classToReferencedInterfaceMap.get(referencedEntity.getClass()).add(interfaceNodeIds.get(sreIntf.getNodeId()));
	}

	/**
	 * Joins the names in set iteration order with ", " between them. Example: a set holding
	 * interfaces named a and b gives "a, b" or "b, a"; a single interface gives just its name.
	 */
	private MessageData getMessage(String message, Set<InterfaceBase> interfaceSet) {
		Iterator<InterfaceBase> iterator = interfaceSet.iterator();
		StringBuilder allLogicalNames = new StringBuilder();
		while (iterator.hasNext()) {
			allLogicalNames.append(iterator.next().getName());
			if (iterator.hasNext()) {
				allLogicalNames.append(", ");
			}
		}
		return new MessageData(message, new String[] {allLogicalNames.toString()});
	}

	/**
	 * Records the member used as the static route's interface, found by node id.
	 */
	private void updateReferencedInterfacesByStaticRouteMap(StaticRouteEntry referencedEntity,
			Map<Class<?>, Set<InterfaceBase>> classToReferencedInterfaceMap,	Map<Long, InterfaceBase> interfaceNodeIds) {
		AddressableNetworkInterface sreIntf = referencedEntity.getIface();
		classToReferencedInterfaceMap.get(referencedEntity.getClass()).add(interfaceNodeIds.get(sreIntf.getNodeId()));		
	}
	
	/**
	 * Records every member that appears among the virtual router's interfaces; its other
	 * interfaces are ignored.
	 */
	private void updateReferencedInterfacesByVirtualRouterMap(VirtualRouter referencedEntity,
			Map<Class<?>, Set<InterfaceBase>> classToReferencedInterfaceMap,	Map<Long, InterfaceBase> interfaceNodeIds) {
		SortedSet<AddressableNetworkInterface> vrfInterfaces = referencedEntity.getInterfaces();
		for (AddressableNetworkInterface vrfIntf : vrfInterfaces) {
			if (interfaceNodeIds.containsKey(vrfIntf.getNodeId())) {
				classToReferencedInterfaceMap.get(referencedEntity.getClass()).add(interfaceNodeIds.get(vrfIntf.getNodeId()));
			}
		}
	}

	/**
	 * A NAT rule can block a member through its source interface, its destination interface or
	 * both; null sides are skipped.
	 */
	private void updateReferencedInterfacesByNatRuleMap(NatRuleBase referencedEntity,
			Map<Class<?>, Set<InterfaceBase>> classToReferencedInterfaceMap, Map<Long, InterfaceBase>  interfaceNodeIds) {
		InterfaceBase natDestIntf = referencedEntity.getDestinationInterface();
		if (null != natDestIntf) {
			if (interfaceNodeIds.containsKey(natDestIntf.getNodeId())) {
				classToReferencedInterfaceMap.get(referencedEntity.getClass()).add(interfaceNodeIds.get(natDestIntf.getNodeId()));
			}
		}
		InterfaceBase natSrcIntf = referencedEntity.getSourceInterface();
		if (natSrcIntf != null) {
			if (interfaceNodeIds.containsKey(natSrcIntf.getNodeId())) {
				classToReferencedInterfaceMap.get(referencedEntity.getClass()).add(interfaceNodeIds.get(natSrcIntf.getNodeId()));			
			}
		}
	}

	/**
	 * Both the outside interfaces and the NAT-exempt interface of a site-to-site profile count,
	 * each only when it is a member.
	 */
	private void updateReferencedInterfacesByS2SVPNMap(SToSConnectionProfile referencedEntity,
			Map<Class<?>, Set<InterfaceBase>> classToReferencedInterfaceMap, Map<Long, InterfaceBase> interfaceNodeIds) {
		Iterable<InterfaceBase> outsideInterfaces = referencedEntity.getOutsideInterfaces();
		if (outsideInterfaces != null) {
			for (InterfaceBase intf : outsideInterfaces) {
				if (interfaceNodeIds.containsKey(intf.getNodeId())) {
					classToReferencedInterfaceMap.get(referencedEntity.getClass()).add(interfaceNodeIds.get(intf.getNodeId()));			
				}
			}
		} 
		InterfaceBase interfaceForNatExempt = referencedEntity.getInterfaceForNatExempt();
		if (interfaceForNatExempt != null) {
			if (interfaceNodeIds.containsKey(interfaceForNatExempt.getNodeId())) {
				classToReferencedInterfaceMap.get(referencedEntity.getClass()).add(interfaceNodeIds.get(interfaceForNatExempt.getNodeId()));			
			}
		}
	}


	/**
	 * Counts the management access entry only when its interface is an InterfaceBase whose node id
	 * is a member.
	 */
	private void updateReferencedInterfacesByManagementAccess(
			DataInterfaceManagementAccess referencedEntity, Map<Class<?>, Set<InterfaceBase>> classToReferencedInterfaceMap,
			Map<Long, InterfaceBase> interfaceNodeIds) {
		
		AddressableNetworkInterface networkInterface = referencedEntity.getNetworkInterface();
		if (networkInterface instanceof InterfaceBase && interfaceNodeIds.containsKey(((InterfaceBase)networkInterface).getNodeId())) {
			classToReferencedInterfaceMap.get(referencedEntity.getClass()).add(interfaceNodeIds.get(((InterfaceBase)networkInterface).getNodeId()));			
		}
	}
	
	/**
	 * Records members that are also selected in another bridge group, so one interface cannot
	 * belong to two groups.
	 */
	private void updateReferenceInterfaceByInterfaceBaseMap(BridgeGroupInterface referenceEntity,
			Map<Class<?>, Set<InterfaceBase>> classToReferenceInterfaceMao, Map<Long, InterfaceBase> interfaceNodeIds) {
		Iterable<InterfaceBase> bridgeGroupInterfaces = referenceEntity.getSelectedInterfaces();
		if(bridgeGroupInterfaces != null){
			for (InterfaceBase intf : bridgeGroupInterfaces) {
				if (interfaceNodeIds.containsKey(intf.getNodeId())) {
					classToReferenceInterfaceMao.get(referenceEntity.getClass()).add(interfaceNodeIds.get(intf.getNodeId()));			
				}
			}
		}	
	}

	/**
	 * Reports each member that has PPPoE settings, one message per member with its hardware name.
	 */
	private void isAnyInterfacePPPOE(List<MessageData> constraintViolations, Map<Long, InterfaceBase>  interfaceNodeIdsMap) {
		for(Map.Entry<Long, InterfaceBase> entry : interfaceNodeIdsMap.entrySet()){
			InterfaceBase interface1 = entry.getValue();
			if(entry.getValue().getPppoe() != null){
				constraintViolations.add(new MessageData("VAL.pppoeNotSupportedBGI", new String[] {interface1.getHardwareName()}));
			}
		}
	}
	
	/**
	 * Only the first DHCP server container returned is examined.
	 */
	private void isAnyInterfacePartOfDHCPServer(BridgeGroupInterface entity ,
			List<MessageData> constraintViolations, ValidationContext context, Map<Long, InterfaceBase>  interfaceNodeIdsMap) {
		ContextParam param = new ContextParam().userName(context.getParam().getUserName()).numRefLevels(1);
		Collection<DHCPServerContainer> dhcpServerContainerCollection = context.getAll(DHCPServerContainer.class, param);
		 Set<InterfaceBase> interfaceSet = new HashSet<InterfaceBase>(interfaceNodeIdsMap.size());
		 if (!dhcpServerContainerCollection.isEmpty()) {
			DHCPServerContainer dhcpServerContainer = dhcpServerContainerCollection.iterator().next();
			// A member used as the container's default interface gets its own message with that
			// member's hardware name.
			AddressableNetworkInterface defaultInterface = dhcpServerContainer.getDefaultInterface();
			if (defaultInterface != null) {
				if (InterfaceBase.class.isAssignableFrom(defaultInterface.getClass())) {
					if (interfaceNodeIdsMap.containsKey(((InterfaceBase)defaultInterface).getNodeId())) {
						String hardwareName = interfaceNodeIdsMap.get(((InterfaceBase)defaultInterface).getNodeId()).getHardwareName();
						constraintViolations.add(new MessageData("VAL.interfaceInDHCPServerContainer", new String[] {hardwareName}));
					}
				}
			}
			// Members used by individual DHCP servers are gathered into a set and reported
			// together in one message.
			for (DHCPServer dhcpServer : dhcpServerContainer.getServers()) {
				AddressableNetworkInterface dhcpIntf = dhcpServer.getIntf();
				if (dhcpIntf != null && InterfaceBase.class.isAssignableFrom(dhcpIntf.getClass())) {
					InterfaceBase physicalOrSubIntf = (InterfaceBase) dhcpIntf;
					if (interfaceNodeIdsMap.containsKey(physicalOrSubIntf.getNodeId())) {
						interfaceSet.add(interfaceNodeIdsMap.get(physicalOrSubIntf.getNodeId()));
					}
				}
			}
			if (!interfaceSet.isEmpty()) {
				constraintViolations.add(getMessage("VAL.interfaceInDHCPServer", interfaceSet));
			}
		}
	}
	

	/**
	 * An interface may not be part of an existing ospf area configuration for Bridge group interface'
	 * @param entity
	 * @param constraintViolations
	 * @param context
	 */
	private void additionalNetowrkChecks(BridgeGroupInterface entity, List<MessageData> constraintViolations, ValidationContext context) {
		// Loads every OSPF process with an empty user name.
		ContextParam param = new ContextParam().userName("").numRefLevels(-1);
		Collection<OSPF> ospfs = context.getAll(OSPF.class, param);
		// Flattens the IPv4 network of every area network across all OSPF processes, tolerating
		// null area and area-network lists.
		List<NetworkObject> allNetworks = Optional.ofNullable(ospfs).orElse(Collections.emptyList()).stream()
				.filter(o -> o.getAreas() != null)
				.flatMap(o -> o.getAreas().stream())
				.filter(a -> a.getAreaNetworks() != null)
				.flatMap(a -> a.getAreaNetworks().stream())
				.map(AreaNetwork::getIpv4Network).collect(Collectors.toList());
		allNetworks.forEach(networkObject -> {
			if ((networkObject.getIpAddress().equals("0.0.0.0") && networkObject.getSubnetDottedFormat().equals("0.0.0.0")) || ValidationUtils.isInterfaceInNetwork(entity, networkObject.getIpAddress(), networkObject.getSubnetDottedFormat())) {
				logger.error("Bridge group interface falls in the same network as Area network. OSPF can not be configured on BVI interface");
				constraintViolations.add(new MessageData("VAL.invalidOSPFAreaNetworkBrigeGroupInterface", entity, new String[0]));
			}
		});
	}
	
	private void additionalIPv4Checks(BridgeGroupInterface entity, List<MessageData> constraintViolations, ValidationContext context) {
		InterfaceIPv4 ipinfo = entity.getIpv4();
		// The size is recorded before validation so the standby check runs only if the primary
		// address added no new messages. DHCP addressing and a missing address are skipped
		// entirely.
		int origMsgSize = constraintViolations.size();
		// If ip type is DHCP, don't validate ip address
		if (ipinfo != null && (!ipinfo.isDHCP()) && ipinfo.getIpAddress() != null) {
			IPv4Address ipv4Address =ipinfo.getIpAddress();
			// Validate IPv4 address
			IPAddressValidationUtils.validateInterfaceIpv4Address(ipv4Address, constraintViolations);
			
			if ( constraintViolations.size() == origMsgSize && HAIPv4Address.class.isInstance(ipv4Address)) {
			   // Validate standby ipv4 address
			   IPAddressValidationUtils.validateStandbyIPv4Address( (HAIPv4Address) ipv4Address, constraintViolations);
			}
			
		}	
	}
	
	private void additionalIPv6Checks(BridgeGroupInterface entity, List<MessageData> constraintViolations, ValidationContext context) {
		// The size is taken once, before the loop. After the first address adds a message, standby
		// checks are skipped for every later address, while their primary checks still run.
		int origMsgSize = constraintViolations.size();
		InterfaceIPv6 ipinfo = entity.getIpv6();
		// Validate IPv6 addresse
		if (ipinfo != null && ipinfo.getIpAddresses() != null){
			List<HAIPv6Address> ipv6Addresses = ipinfo.getIpAddresses();
			for (IPv6Address ipv6address : ipv6Addresses) {
				IPAddressValidationUtils.validateInterfaceIPv6Address(ipv6address, constraintViolations);
				// Validate standby ipv6 address
				if (constraintViolations.size() == origMsgSize && HAIPv6Address.class.isInstance(ipv6address)) {
					IPAddressValidationUtils.validateStandbyIPv6Address((HAIPv6Address) ipv6address, constraintViolations);
				}
			}
		}
		// Validate IPv6 link local address
		if ( ipinfo != null && ipinfo.getLinkLocalAddress() != null) {
			// A non-blank link-local address must have no prefix length, must parse, and must be
			// in the link-local range; its standby address is checked only when all three hold.
			IPv6Address ipv6address = ipinfo.getLinkLocalAddress();
			String address = ipv6address.getIpAddress();
			if(StringUtils.isNotBlank(address)) {
				if (address.indexOf('/') >= 0) {
					constraintViolations.add(new MessageData("VAL.invalidIpAddress", entity, new String[0]));
				} else if (!IPAddress.isLegalIPAddress(address)) {
					constraintViolations.add(new MessageData("VAL.invalidIpAddress", entity, new String[0]));
				} else {
					IPAddress ip = new IPAddress(address);
					if (!ip.isLinkLocal()) {
						constraintViolations.add(new MessageData("VAL.invalidLinkLocalIPAddress", entity, new String[] {ip.getIpString()}));
					} else if (HAIPv6Address.class.isInstance(ipv6address)) {
						// Validate standby ipv6 link address
						IPAddressValidationUtils.validateStandbyIPv6LinkLocalAddress((HAIPv6Address)ipv6address , constraintViolations);
					}
				}
			}
		}
		
		// Reported on its own, even when the addresses above are valid.
		if (ipinfo != null && ipinfo.isAutoConfig()) {
			constraintViolations.add(new MessageData("VAL.bridgeGroupInterfaceEnableIpv6AutoConfig", entity, new String[0]));
		}
	}
	
	/**
	 * Compares the incoming entity with its stored copy. The bridge group id is checked only when
	 * the stored id is positive, and the hardware name only when the stored name is not empty.
	 */
	private void checkBridgeGroupIdAndHardwareNameChange(BridgeGroupInterface bridgeGroupInterface,
			List<MessageData> constraintViolations, ValidationContext context) {
		RepositoryParam param = new RepositoryParam().userName(context.getParam().getUserName())
				.numRefLevels(1);
		// When no stored copy exists, nothing is reported.
		BridgeGroupInterface bridgeGroupFromDb = configurationEntityRepository.getObjectByUuid(BridgeGroupInterface.class, bridgeGroupInterface.getUuid(),  param);
		if(null != bridgeGroupFromDb) {
			if ((bridgeGroupFromDb.getBridgeGroupId() != null && bridgeGroupFromDb.getBridgeGroupId() > 0) 
					&& !bridgeGroupFromDb.getBridgeGroupId().equals(bridgeGroupInterface.getBridgeGroupId())) {
				// Example: stored id 3 and incoming id 4 give the arguments "3" and "4"; a null
				// incoming id becomes the text "null" through the string concatenation.
				MessageData violationData = new MessageData("VAL.bridgeGroupInterfaceIdNotEditable", bridgeGroupInterface,
						new String[] {bridgeGroupFromDb.getBridgeGroupId().toString(),""+ bridgeGroupInterface.getBridgeGroupId()});
	            constraintViolations.add(violationData);
			}
			if (bridgeGroupFromDb.getHardwareName() != null && bridgeGroupFromDb.getHardwareName().length() > 0 && !bridgeGroupFromDb.getHardwareName().equals(bridgeGroupInterface.getHardwareName())) {
				constraintViolations.add(new MessageData("VAL.bridgeGroupInterfaceHardwareNameNotEditable", bridgeGroupInterface,
						new String[] {bridgeGroupFromDb.getHardwareName(), bridgeGroupInterface.getHardwareName()}));
			}
		}
	

	}
	
	/**
	 * Skips a null member; a blank logical name is reported with the hardware name, since there is
	 * no other name to show.
	 */
	private void checkEmptyNameOnBviMember(BridgeGroupInterface entity, InterfaceBase memberInterface, List<MessageData> constraintViolations, ValidationContext context) {
		if (memberInterface == null) {
			return;
		}
		String interfaceName = memberInterface.getName();
		if (StringUtils.isBlank(interfaceName)) {
			MessageData violationData = new MessageData("VAL.bridgeGroupInterfaceMemberEmptyName", entity, new String[] {memberInterface.getHardwareName()});
			logger.error("Interface Name is missing:" + memberInterface.getHardwareName());
        	constraintViolations.add(violationData);
		}
	}

	private void checkInterfaceMode(BridgeGroupInterface entity, PhysicalInterface memberInterface, List<MessageData> constraintViolations, ValidationContext context) {
		// Resolves first, because the reference in the member list may not carry the mode.
		memberInterface = resolveReferencedEntity(PhysicalInterface.class, memberInterface, context);
		if (InterfaceModeType.PASSIVE == memberInterface.getMode()) {
			MessageData violationData = new MessageData("VAL.bridgeGroupInterfaceMemberPassive", entity, new String[] {memberInterface.getHardwareName()});
			logger.error("Selected interface mode is passive: " + memberInterface.getHardwareName());
			constraintViolations.add(violationData);
		}
	}
	
	/**
	 * Ether channel check
	 * @param physInf
	 * @param constraintViolations
	 * @param context
	 */
	private void checkBviMemeberInEtherChannel(PhysicalInterface physInf,
			List<MessageData> constraintViolations, ValidationContext context) {
		
		// Membership in an ether channel is decided by ValidationUtils from the context; a member
		// found there is reported against the member list field.
		boolean isIntfInEtherChannel = ValidationUtils.isInterfaceInEtherChannel(physInf, context);
		if(isIntfInEtherChannel){
			constraintViolations.add(new MessageData("VAL.intfUsedInEtherChannel", SELECTED_INTERFACES, 
					physInf, new String[] {physInf.getHardwareName()}));
		}
	}
	/**
	 * Stops at the first VPN profile whose resolved outside interface is a member, so at most one
	 * such violation is added per call.
	 */
	private void checkBviMemeberInACProfile(Set<Long> memberRootIds, List<MessageData> constraintViolations, ValidationContext context) {
		ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);
		Collection<AnyConnectProfile> anyConnProfileList = context.getAll(AnyConnectProfile.class, contextParam);
		if (anyConnProfileList != null && anyConnProfileList.size() > 0) {
			for (AnyConnectProfile anyConnProfile : anyConnProfileList) {
				InterfaceBase outsideIntf = anyConnProfile.getOutsideInterface();
				outsideIntf = resolveReferencedEntity(InterfaceBase.class, outsideIntf, context);
				if (memberRootIds.contains(outsideIntf.getNodeId())) {
					MessageData voilationData = new MessageData("VAL.bridgeGroupInterfaceIsOutsideInterfaceInAnyConnectProfile",
							memberRootIds, new String[] {outsideIntf.getHardwareName(), anyConnProfile.getName()});
					constraintViolations.add(voilationData);
					return;
				}
			}
		}
	}
	
	/**
	 * Ravpn pool and intf pool overlap
	 * @param entity 
	 * @param constraintViolations
	 * @param context
	 */
	private void checkInterfaceRAVPNAddressPoolOverlap(BridgeGroupInterface entity,
			List<MessageData> constraintViolations, ValidationContext context) {
		// Every VPN profile is checked. Both of its local pools are resolved first and handed to
		// the profile validator together with this group, which adds any overlap messages itself.
		ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);
		Collection<AnyConnectProfile> anyConnectProfiles = context.getAll(AnyConnectProfile.class, contextParam);
		for (AnyConnectProfile profile : anyConnectProfiles) {
			NetworkObject ipv4Pool = profile.getIpv4LocalAddressPool();
			ipv4Pool = resolveReferencedEntity(NetworkObject.class, ipv4Pool, context);
			NetworkObject ipv6Pool = profile.getIpv6LocalAddressPool();
			ipv6Pool = resolveReferencedEntity(NetworkObject.class, ipv6Pool, context);
			anyConnectProfileValidator.validateInterfaceIPAddrPool(profile, ipv4Pool, ipv6Pool, entity,
					constraintViolations, context, "bgi");
		}
	}
	/**
	 * Validates the Checks for HA Enabled or Disabled and DHCP being assigned to interface.
	 * @param entity
	 * @param constraintViolations
	 */
	private void validateHAEnabledAndDHCPAddress(BridgeGroupInterface entity, List<MessageData> constraintViolations) {

		// Applies only when the group has an IPv4 block. The HA configuration is fetched by a
		// fixed uuid, and the HA status by the key "default".
		RepositoryParam repositoryParam = new RepositoryParam().userName("");
		InterfaceIPv4 interfaceIPv4 = entity.getIpv4();
		if (null != interfaceIPv4) {
			HAConfiguration haConfiguration = configurationEntityRepository.getObjectByUuid(HAConfiguration.class,
					"76ha83ga-c872-11f2-8be8-8e45bb1943c0", repositoryParam);
			HAStatus haStatus =haStatusRepository.getEntity("default", repositoryParam);
			// DHCP is refused when an HA configuration with a node role exists and the node is not
			// in single-node state; with no HA configuration nothing is reported.
			if (null != haConfiguration && null != haConfiguration.getNodeRole()
					&& haStatus.getNodeState() != HANodeState.SINGLE_NODE
					&& interfaceIPv4.isDHCP()) {
				constraintViolations.add(new MessageData("VAL.cannotAssignDHCPWhenHAIsEnabled",
				new String[] {entity.getHardwareName()}));
			}
		}
	}

	/**
	 * validates the Bridge group interface ip address is part of BGP neighbor and BGP network 
	 * @param entity
	 * @param constraintViolations
	 * @param context
	 */
	private void validateBgpNeighborAndNetwork(BridgeGroupInterface entity, List<MessageData> constraintViolations, ValidationContext context) {
		// Returns early when no BGP configuration exists. Otherwise each BGP configuration adds
		// one message per matching network or neighbor, naming that BGP configuration.
		ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);
		Collection<BGP> bgps = context.getAll(BGP.class, contextParam);
		if (bgps == null || bgps.isEmpty()) {
			return;
		}

		bgps.forEach(bgp -> {
			// A violation is added for each IPv4 network that contains the group's address. The
			// neighbor test is an exact string match against the group's IPv4 address, so
			// differently written forms of the same address do not match.
			if (bgp.getAddressFamilyIPv4() != null) {
				// Check IPV4 network address part of bgp
				Optional.ofNullable(bgp.getAddressFamilyIPv4()).map(AFIPv4::getNetworks).orElse(Collections.emptyList()).stream()
						.filter(afiPv4Network -> ValidationUtils.isInterfaceInNetwork(entity,
								afiPv4Network.getIpv4Network().getIpAddress(), afiPv4Network.getIpv4Network().getSubnetDottedFormat()))
						.forEach(afiPv4Network -> {
							logger.error("This IPv4 address is part of a network that is being used in the BGP configuration. You cannot assign an IPv4 address from this network to a bridge group interface.");
							constraintViolations.add(new MessageData("VAL.bridgeGroupInterfaceCannotHaveIpv4AddressOfBgpNetwork", entity, new String[] {bgp.getName()}));
						});
				// Check IPV4 neighbor address part of bgp
				if (entity.getIpv4() != null && entity.getIpv4().getIpAddress() != null) {
					// Runs only when the group has an IPv4 address object to compare against.
					Optional.ofNullable(bgp.getAddressFamilyIPv4()).map(AFIPv4::getNeighbors).orElse(Collections.emptyList()).stream()
							.filter(neighborIPv4 -> StringUtils.equals(neighborIPv4.getIpv4Address(), entity.getIpv4().getIpAddress().getIpAddress()))
							.forEach(neighborIPv4 -> {
								logger.error("This IPv4 address is part of a neighbor that is being used in the BGP configuration. You cannot assign the same IPv4 address to a bridge group interface.");
								constraintViolations.add(new MessageData("VAL.bridgeGroupInterfaceCannotHaveIpv4AddressOfBgpNeighbor", entity, new String[] {bgp.getName()}));
							});
				}
			}
			// IPv6 networks are matched by range like IPv4. Neighbors are compared against every
			// non-blank group address, one message per matching pair.
			if (bgp.getAddressFamilyIPv6() != null) {
				// Check IPV6 network address part of bgp
				Optional.ofNullable(bgp.getAddressFamilyIPv6()).map(AFIPv6::getNetworks).orElse(Collections.emptyList()).stream()
						.filter(afiPv6Network -> ValidationUtils.isInterfaceInIPv6Network(entity,
								afiPv6Network.getIpv6Network().getIpAddress(), afiPv6Network.getIpv6Network().getSubnetDottedFormat()))
						.forEach(afiPv6Network -> {
							logger.error("This IPv6 address is part of a network that is being used in the BGP configuration. You cannot assign an IPv6 address from this network to a bridge group interface.");
							constraintViolations.add(new MessageData("VAL.bridgeGroupInterfaceCannotHaveIpv6AddressOfBgpNetwork", entity, new String[] {bgp.getName()}));
						});
				// Check IPV6 neighbor address part of bgp
				if (entity.getIpv6() != null && entity.getIpv6().getIpAddresses() != null) {
					for (NeighborIPv6 neighborIPv6 : Optional.ofNullable(bgp.getAddressFamilyIPv6().getNeighbors()).orElse(Collections.emptyList())) {
						for (IPv6Address iPv6Address : entity.getIpv6().getIpAddresses()) {
							if (!StringUtils.isBlank(iPv6Address.getIpAddress())) {
								// The prefix length is dropped and both sides are converted to
								// bytes and back to text, so the comparison is made on one textual
								// format. Example: "2001:db8::1/64" is compared as "2001:db8::1".
								String bridgeGroupIP = IPV6Utils.numericToTextFormat(IPV6Utils.getBytes(iPv6Address.getIpAddress().split("/")[0]));
								String neighborIP = IPV6Utils.numericToTextFormat(IPV6Utils.getBytes(neighborIPv6.getIpv6Address()));
								if (neighborIP.equals(bridgeGroupIP)) {
									logger.error("This IPv6 address is part of a neighbor that is being used in the BGP configuration. You cannot assign the same IPv6 address to a bridge group interface.");
									constraintViolations.add(new MessageData("VAL.bridgeGroupInterfaceCannotHaveIpv6AddressOfBgpNeighbor", entity, new String[] {bgp.getName()}));
								}
							}
						}
					}
				}
			}
		});
	}
}
