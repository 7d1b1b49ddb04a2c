/*
 * Validates the networks assigned to OSPF areas. validate gathers the networks of every area into
 * one list, so validateNetworks catches duplicates and conflicts across areas. For each network it
 * flags overlap with a bridge group interface, a repeated address and mask, and a tagged interface
 * outside the network. It then sorts the network by whether the interfaces it covers are
 * management, data or both. A network covering both is flagged at once. After the loop, if
 * management-only and data-only networks both exist, every data-only one is flagged.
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
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class AreaNetworkValidator extends NestedEntityValidator<OSPF> {

    private static final Logger LOGGER = Logger.getLogger(AreaNetworkValidator.class);

    private void validateNetworks(List<MessageData> violations, List<Tracer<AreaNetwork>> networkTracers, ValidationContext context) {
        final Set<String> networks = new HashSet<>();
        // Every addressable interface the context returns, later matched against each network to
        // classify it.
        final Collection<AddressableNetworkInterface> interfaces = optional(context.getAll(AddressableNetworkInterface.class, context.getParam()));
        final List<Tracer<AreaNetwork>> dataOnlyNetworks = new ArrayList<>();
        final List<Tracer<AreaNetwork>> managementOnlyNetworks = new ArrayList<>();
        for (Tracer<AreaNetwork> areaNetwork : networkTracers) {
            final EntityTracer<NetworkObject> networkObject = areaNetwork.getEntity(AreaNetwork::getIpv4Network);
            final EntityTracer<AddressableNetworkInterface> taggedInterface = areaNetwork.getEntity(AreaNetwork::getTagInterface);
            final String ipAddress = networkObject.value().getIpAddress();
            final String subnetDottedFormat = networkObject.value().getSubnetDottedFormat();
            final boolean isDefaultNetwork = "0.0.0.0".equals(ipAddress) && "0.0.0.0".equals(subnetDottedFormat);
            final Collection<BridgeGroupInterface> bridgeGroupInterfaceList = context.getAll(BridgeGroupInterface.class, context.getParam());
            // One violation is added for each bridge group interface inside the network, so a
            // network covering two such interfaces gets two.
            optional(bridgeGroupInterfaceList).forEach(
                    (BridgeGroupInterface bridgeGroupInterface) -> {
                        if (ValidationUtils.isInterfaceInNetwork(bridgeGroupInterface, ipAddress, subnetDottedFormat)) {
                            LOGGER.error("Bridge group interface falls in the same network as Area network. OSPF can not be configured on BVI interface");
                            this.addViolation(violations, "VAL.invalidOSPFAreaNetworkBrigeGroupInterface", networkObject);
                        }
                    }
            );

            if (!networks.add(String.format("%s/%s", ipAddress, subnetDottedFormat))) {
                LOGGER.error("Duplicate network configuration among OSPF areas");
                addViolation(violations, "VAL.invalidOspfDuplicateNetwork", areaNetwork);
            }
            // This check only runs when a tag interface is set. The message gets the interface
            // name, the network value and the area id.
            if (taggedInterface.isPresent() && !ValidationUtils.isInterfaceInNetwork(taggedInterface.value(), ipAddress, subnetDottedFormat)) {
                LOGGER.error("Tagged interface does not belong to the given network");
                addViolation(violations, "VAL.invalidOspfInterfaceNetworkMismatch",
                        taggedInterface, taggedInterface.value().getName(),
                        networkObject.value().getValue(), areaNetwork.getString(AreaNetwork::getAreaId).value());
            }
            final List<AddressableNetworkInterface> networkInterfaces = interfaces.stream()
                    .filter(i -> ValidationUtils.isInterfaceInNetwork(i, ipAddress, subnetDottedFormat))
                    .collect(Collectors.toList());
            // A network covering no known interface is left out of both lists, so it never takes
            // part in the management-versus-data check.
            if (networkInterfaces.isEmpty()) {
                continue;
            }
            final boolean isManagementInterface = !isDefaultNetwork && networkInterfaces.stream().filter(InterfaceBase.class::isInstance)
                    .map(InterfaceBase.class::cast)
                    .anyMatch(i -> i.isManagementInterface() || i.isManagementOnly());
            // Both flags only look at interfaces that are InterfaceBase instances. If none
            // qualify, both flags are false and the network goes to the data-only list.
            final boolean isDataInterface = networkInterfaces.stream().filter(InterfaceBase.class::isInstance)
                    .map(InterfaceBase.class::cast)
                    .anyMatch(i -> !(i.isManagementOnly() || i.isManagementInterface()));
            if (isManagementInterface && isDataInterface) {
                LOGGER.error("Conflicting network configuration among OSPF areas");
                addViolation(violations, "VAL.invalidOspfInterfaceConflictingNetwork", areaNetwork);
            } else if (isManagementInterface) {
                managementOnlyNetworks.add(areaNetwork);
            } else {
                dataOnlyNetworks.add(areaNetwork);
            }
        }
        // For example, if area network A covers only a management interface and B only data
        // interfaces, A goes to the management list and B to the data list, and here only B is
        // flagged.
        if (!dataOnlyNetworks.isEmpty() && !managementOnlyNetworks.isEmpty()) {
            dataOnlyNetworks.forEach(an -> {
                LOGGER.error("Conflicting network configuration among OSPF areas");
                addViolation(violations, "VAL.invalidOspfInterfaceConflictingNetwork", an);
            });
        }
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<OSPF> ospfTracer, ValidationContext context) {
        final List<Tracer<AreaNetwork>> networkTracers = new ArrayList<>();
        // Networks are flattened in area order, so for a repeated network the later one in this
        // order is the one flagged as a duplicate.
        ospfTracer.getList(OSPF::getAreas).forEach(at -> at.getList(Area::getAreaNetworks).forEach(networkTracers::add));
        validateNetworks(violations, networkTracers, context);
    }
}
