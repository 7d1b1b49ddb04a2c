/*
 * Validates management-access rules for data interfaces. On create and update, validateConfig
 * resolves the rule's interface and asks the repository which entities already point at that
 * interface's node. It reports a bridge-group membership, or another access rule on the same
 * interface, as a conflict. For non-bridge interfaces with HTTPS enabled it compares the HTTPS
 * port singleton with the RA VPN singleton. On dependent changes it rechecks network object
 * subtypes, a blank interface name and passive mode. Messages accumulate in a list passed between
 * helpers.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DataInterfaceHttpsPort;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.devicesettings.DataInterfaceManagementAccess;
import com.cisco.ngfw.onbox.models.devicesettings.enums.DataInterfaceAccessProtocol;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataInterfaceManagementAccessValidator extends ConfigEntityValidator<DataInterfaceManagementAccess> {

	@Autowired
	ConfigurationEntityRepository configurationEntityRepository;

	private static Logger logger = LoggerFactory.getLogger(DataInterfaceManagementAccessValidator.class);

	@Override
	protected List<MessageData> validateCreate(ActionType action, DataInterfaceManagementAccess entity, ValidationContext context) {
		List<MessageData> constraintViolations = new ArrayList<>();
		// validateConfig appends to and returns the list it is given, so reassigning it keeps the
		// same list.
		constraintViolations = validateConfig(entity, context, constraintViolations);
		return constraintViolations;
	}

	@Override
	protected List<MessageData> validateUpdate(ActionType action, DataInterfaceManagementAccess entity, ValidationContext context) {
		List<MessageData> constraintViolations = new ArrayList<>();
		constraintViolations = validateConfig(entity, context, constraintViolations);
		return constraintViolations;
	}

	private List<MessageData> validateConfig(DataInterfaceManagementAccess entity, ValidationContext context, List<MessageData> constraintViolations) {
		// Lookups run as the requesting user; numRefLevels(2) controls how deep the
		// incoming-reference query loads related entities.
		RepositoryParam<?> repositoryParam = new RepositoryParam().userName(context.getParam().getUserName());
		repositoryParam.numRefLevels(2);
		List<Long> interfaceRootNodeIds = new ArrayList<>(1);

		/* Checks for both Interface and BridgeGroupInterface */
		if (InterfaceBase.class.isAssignableFrom(entity.getNetworkInterface().getClass())) {
			InterfaceBase interfaceBaseReference = resolveReferencedEntity(InterfaceBase.class, (InterfaceBase) entity.getNetworkInterface(), context);
			// The resolved entity supplies the node id that the repository's incoming-reference
			// query works on; the rule's own reference is not used for this.
			interfaceRootNodeIds.add(interfaceBaseReference.getNodeId());
			checkForDuplicateInterfaceBaseReference(interfaceRootNodeIds, entity, repositoryParam, constraintViolations);
			// Report an error if HTTPS management traffic uses the same port as RA VPN
			// configured on the same interface
			if (entity.getProtocols() != null && entity.getProtocols().contains(DataInterfaceAccessProtocol.HTTPS)) {
				// Only HTTPS on a non-bridge interface triggers the RA VPN comparison; a null
				// protocol set skips it.
				checkForNetworkInterfaceInRAVPN(entity, context, constraintViolations);
			}
		} else if (BridgeGroupInterface.class.isAssignableFrom(entity.getNetworkInterface().getClass())) {
			BridgeGroupInterface bridgeGroupInterfaceReference = resolveReferencedEntity(BridgeGroupInterface.class, (BridgeGroupInterface) entity.getNetworkInterface(), context);
			interfaceRootNodeIds.add(bridgeGroupInterfaceReference.getNodeId());
			// For a bridge group, only other access rules count as conflicts; bridge membership is
			// checked only in the other branch.
			checkForDuplicateBridgeGroupReference(interfaceRootNodeIds, entity, repositoryParam, constraintViolations);
		}
		// Each network object is checked on its own, so two unsupported objects yield two
		// messages.
		for (NetworkObject networkObject : entity.getNetworkObjects()) {
			checkUnSupportedNetworkObjects(entity, networkObject, constraintViolations);
		}
		return constraintViolations;
	}

	private void checkUnSupportedNetworkObjects(DataInterfaceManagementAccess entity, com.cisco.ngfw.onbox.models.NetworkObject networkObject, List<MessageData> constraintViolations) {
		// Null entries are skipped; only the FQDN and RANGE subtypes are rejected, and each one is
		// also logged at error level.
		if (null != networkObject && (NetworkObjectType.FQDN.equals(networkObject.getSubType()) || NetworkObjectType.RANGE.equals(networkObject.getSubType()))) {
			logger.error("Management access rule for the data interfaces contains a network object of an unsupported type");
			MessageData msgData = new MessageData("VAL.invalidNetworkSubtypeForDataInterface", entity);
			constraintViolations.add(msgData);
		}
	}

	private void checkForDuplicateInterfaceBaseReference(List<Long> interfaceRootNodeIds, DataInterfaceManagementAccess entity, RepositoryParam<?> repositoryParam, List<MessageData> constraintViolations) {
		List<Class<? extends ConfigEntity>> incomingEntityClasses = new ArrayList<>(2);
		incomingEntityClasses.add(BridgeGroupInterface.class);
		incomingEntityClasses.add(DataInterfaceManagementAccess.class);
		// Fetches every bridge group and access rule that points at the interface node.
		Collection<ConfigEntity> interfaceReferences = configurationEntityRepository.getIncomingConfigEntities(InterfaceBase.class, interfaceRootNodeIds, incomingEntityClasses, repositoryParam);
		if (!interfaceReferences.isEmpty()) {
			for (ConfigEntity configEntity : interfaceReferences) {
				// A bridge group pointing at the interface means the interface is a member. The
				// break limits the report to the first conflict found, so at most one message
				// comes from this loop.
				if (BridgeGroupInterface.class.isAssignableFrom(configEntity.getClass())) {
					MessageData msgData = new MessageData("VAL.cannotUseBGIMemberInterfaces", entity);
					constraintViolations.add(msgData);
					break;
				} else if (DataInterfaceManagementAccess.class.isAssignableFrom(configEntity.getClass()) && !configEntity.getUuid().equals(entity.getUuid())) {
					MessageData msgData = new MessageData("VAL.duplicateInterfaceInList", entity);
					constraintViolations.add(msgData);
					break;
				}
			}
		}
	}

	private void checkForDuplicateBridgeGroupReference(List<Long> interfaceRootNodeIds, DataInterfaceManagementAccess entity, RepositoryParam<?> repositoryParam, List<MessageData> constraintViolations) {
		List<Class<? extends ConfigEntity>> incomingEntityClasses = new ArrayList<>(1);
		incomingEntityClasses.add(DataInterfaceManagementAccess.class);
		// Same pattern as the interface case, but only access rules are fetched, since bridge
		// groups are not nested here.
		Collection<ConfigEntity> bridgeGroupReferences = configurationEntityRepository.getIncomingConfigEntities(BridgeGroupInterface.class, interfaceRootNodeIds, incomingEntityClasses, repositoryParam);
		if (!bridgeGroupReferences.isEmpty()) {
			for (ConfigEntity configEntity : bridgeGroupReferences) {
				if (DataInterfaceManagementAccess.class.isAssignableFrom(configEntity.getClass()) && !configEntity.getUuid().equals(entity.getUuid())) {
					MessageData msgData = new MessageData("VAL.duplicateInterfaceInList", entity);
					constraintViolations.add(msgData);
					break;
				}
			}
		}
	}

	private void checkForNetworkInterfaceInRAVPN(DataInterfaceManagementAccess entity, ValidationContext context, List<MessageData> constraintViolations) {
		RaVpn raVpn = Entities.getSingleton(configurationEntityRepository, RaVpn.class, context.getParam());
		// A message is added only when an RA VPN exists, uses the same interface and shares the
		// HTTPS port. Example: both on the same outside interface with port 443, so the message
		// carries location "networkInterface" and the text "443". Without an RA VPN nothing
		// happens.
		Optional.ofNullable(raVpn)
				.filter(ra -> isUsingSameInterface(entity, ra))
				.filter(ra -> hasConflictingPort(ra, context))
				.map(ra -> new MessageData("VAL.cannotUseIntfInRavpn", "networkInterface", entity, String.valueOf(raVpn.getVpnGatewaySettings().getPort())))
				.ifPresent(constraintViolations::add);
	}

	private static boolean isUsingSameInterface(DataInterfaceManagementAccess entity, RaVpn raVpn) {
		String dimaInterfaceUuid = entity.getNetworkInterface().getUuid();
		String raVpnInterfaceUuid = raVpn.getVpnGatewaySettings().getOutsideInterface().getUuid();
		// commons-lang equals treats two nulls as equal, so two missing UUIDs count as the same
		// interface.
		return StringUtils.equals(dimaInterfaceUuid, raVpnInterfaceUuid);
	}

	private boolean hasConflictingPort(RaVpn raVpn, ValidationContext context) {
		DataInterfaceHttpsPort dataInterfaceHttpsPort = Entities.getSingleton(configurationEntityRepository, DataInterfaceHttpsPort.class, context.getParam());
		// With no HTTPS port singleton there is nothing to clash with.
		if (dataInterfaceHttpsPort == null) {
			return false;
		}
		int httpsPort = dataInterfaceHttpsPort.getHttpsPort();
		int raVpnPort = raVpn.getVpnGatewaySettings().getPort();
		return raVpnPort == httpsPort;
	}

	/**
	 * Rechecks apply to any dependent change: the interface is re-resolved and its name and mode
	 * are checked even when the target is a network object.
	 */
	@Override
	protected List<MessageData> validateDependentChange(DataInterfaceManagementAccess entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
		List<MessageData> constraintViolations = new ArrayList<>();
		if (target instanceof NetworkObject) {
			checkUnSupportedNetworkObjects(entity, (NetworkObject) target, constraintViolations);
		}
		AddressableNetworkInterface interfaceRef = resolveReferencedEntity(AddressableNetworkInterface.class, entity.getNetworkInterface(), context);
		String interfaceName = interfaceRef.getName();
		// isBlank also rejects names made only of whitespace.
		if (StringUtils.isBlank(interfaceName)) {
			MessageData msgData = new MessageData("VAL.cannotBlankIntfNameUsedInDIMA", entity);
			constraintViolations.add(msgData);
		}
		// Passive mode is a property of PhysicalInterface only, so other interface kinds skip this
		// check.
		if (interfaceRef instanceof PhysicalInterface) {
			if (InterfaceModeType.PASSIVE == ((PhysicalInterface) interfaceRef).getMode()) {
				MessageData violationData = new MessageData("VAL.cannotUseIntfWithPassiveMode", entity, interfaceRef.getHardwareName());
				constraintViolations.add(violationData);
			}
		}
		return constraintViolations;
	}
}
