/*
 * Checks every OSPF area network of one OSPF configuration against the interfaces in the
 * validation context, adding message data to the shared violations list instead of stopping at the
 * first problem. validate flattens the networks of all areas into one list in area order, and
 * validateNetworks walks that list once. During the walk it keeps a set of networks already seen
 * and sorts networks into management-only and data-only lists by the interfaces they contain.
 * After the walk, data-only networks are flagged when management-only networks also exist.
 */
package com.cisco.ngfw.onbox.backend.validators.ospf;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routing.ospf.Area;
import com.cisco.ngfw.onbox.models.routing.ospf.AreaNetwork;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Validator for the OSPF area networks
 *
 */
@Component
public class AreaNetworkValidator extends NestedEntityValidator<OSPF> {

	private static final Logger LOGGER = Logger.getLogger(AreaNetworkValidator.class);

	private void validateNetworks(final List<MessageData> violations, final List<Tracer<AreaNetwork>> networkTracers,
			ValidationContext context) {

		// Keys are "ip/mask" strings, so a duplicate is found only when both parts match as text;
		// the first occurrence is accepted and each later one is flagged.
		Set<String> networks = new HashSet<>();

		Collection<AddressableNetworkInterface> interfaces = optional(
				context.getAll(AddressableNetworkInterface.class, getContextParam()));

		List<Tracer<AreaNetwork>> dataOnlyNetworks = new ArrayList<>();
		List<Tracer<AreaNetwork>> managementOnlyNetworks = new ArrayList<>();

		for (Tracer<AreaNetwork> areaNetwork : networkTracers) {

			EntityTracer<NetworkObject> networkObject = areaNetwork.getEntity(AreaNetwork::getIpv4Network);
			EntityTracer<AddressableNetworkInterface> taggedInterface = areaNetwork
					.getEntity(AreaNetwork::getTagInterface);

			String ipAddress = networkObject.value().getIpAddress();
			String subnetDottedFormat = networkObject.value().getSubnetDottedFormat();
			boolean isDefaultNetwork = "0.0.0.0".equals(ipAddress) && "0.0.0.0".equals(subnetDottedFormat);

			// check if Bridge interface falls in the same network as Area network
			Collection<BridgeGroupInterface> bridgeGroupInterfaceList = context.getAll(BridgeGroupInterface.class,
					getContextParam());

			// One violation is added per matching bridge group interface, so two BVIs inside the
			// same network give two violations on the same network object.
			optional(bridgeGroupInterfaceList).forEach(bridgeGroupInterface -> {
				if (ValidationUtils.isInterfaceInNetwork(bridgeGroupInterface, ipAddress, subnetDottedFormat)) {
					LOGGER.error(
							"Bridge group interface falls in the same network as Area network. OSPF can not be configured on BVI interface");
					addViolation(violations, "VAL.invalidOSPFAreaNetworkBrigeGroupInterface", networkObject);
				}
			});

			if (!networks.add(String.format("%s/%s", ipAddress, subnetDottedFormat))) {
				LOGGER.error("Duplicate network configuration among OSPF areas");
				addViolation(violations, "VAL.invalidOspfDuplicateNetwork", areaNetwork);
			}

			// An area network without a tag interface skips this check; with one, the interface
			// must lie inside the network, and the message carries its name, the network value and
			// the area id.
			if (taggedInterface.isPresent() && !ValidationUtils
					.isInterfaceInNetwork(taggedInterface.value(), ipAddress, subnetDottedFormat)) {
				LOGGER.error("Tagged interface does not belong to the given network");
				addViolation(violations, "VAL.invalidOspfInterfaceNetworkMismatch", taggedInterface,
						taggedInterface.value().getName(), networkObject.value().getValue(),
						areaNetwork.getString((Function<AreaNetwork, String>) AreaNetwork::getAreaId).value());
			}

			List<AddressableNetworkInterface> networkInterfaces = interfaces.stream()
					.filter(i -> ValidationUtils.isInterfaceInNetwork(i, ipAddress, subnetDottedFormat))
					.collect(Collectors.toList());

			// Networks that contain no context interface are neither data-only nor
			// management-only, so they never take part in the final conflict check.
			if (networkInterfaces.isEmpty()) {
				continue;
			}

			boolean isManagementInterface = !isDefaultNetwork && networkInterfaces.stream()
					.filter(InterfaceBase.class::isInstance).map(InterfaceBase.class::cast).anyMatch(
							i -> i.isManagementInterface() || i.isManagementOnly());

			boolean isDataInterface = networkInterfaces.stream().filter(InterfaceBase.class::isInstance)
					.map(InterfaceBase.class::cast).anyMatch(i -> !i.isManagementOnly()
							&& !i.isManagementInterface());

			if (isManagementInterface && isDataInterface) {
				LOGGER.error("Conflicting network configuration among OSPF areas");
				addViolation(violations, "VAL.invalidOspfInterfaceConflictingNetwork", areaNetwork);
			} else if (isManagementInterface) {
				managementOnlyNetworks.add(areaNetwork);
			} else {
				dataOnlyNetworks.add(areaNetwork);
			}

		}

		if (!dataOnlyNetworks.isEmpty() && !managementOnlyNetworks.isEmpty()) {
			dataOnlyNetworks.forEach(an -> {
				LOGGER.error("Conflicting network configuration among OSPF areas");
				addViolation(violations, "VAL.invalidOspfInterfaceConflictingNetwork", an);
			});
		}

	}

	@Override
	public void validate(final List<MessageData> violations, Tracer<OSPF> ospfTracer, ValidationContext context) {

		List<Tracer<AreaNetwork>> networkTracers = new ArrayList<>();
		ospfTracer.getList(OSPF::getAreas).forEach(at -> at.getList(Area::getAreaNetworks).forEach(networkTracers::add));

		validateNetworks(violations, networkTracers, context);
	}
}
