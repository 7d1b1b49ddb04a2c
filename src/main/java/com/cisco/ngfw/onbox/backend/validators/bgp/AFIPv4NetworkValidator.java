/*
 * Checks each IPv4 network entry of a BGP configuration against three rules. No bridge group
 * interface may fall inside the network, no interface inside it may be a management or
 * management-only interface, and no network may appear twice. The overriding validate extracts the
 * list under the IPv4 address family and passes it to the public list overload. Interfaces are
 * read from the validation context using the context parameter. Violations are reported against
 * each entry's network-object tracer.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4Network;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFNetworkBase;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class AFIPv4NetworkValidator extends NestedEntityValidator<BGP> {

    private static final Logger LOGGER = Logger.getLogger(AFIPv4NetworkValidator.class);

    /**
     * Accepts an already extracted list, so it can be called without a full BGP tracer. The
     * duplicate set lives only for this call.
     */
    public void validate(List<MessageData> violations, TracerList<AFIPv4Network> afiPv4NetworkTracerList,
            ValidationContext context) {

        List<Tracer<AFIPv4Network>> tracers = afiPv4NetworkTracerList.getTracers();
        Set<String> networks = new HashSet<>();

        // The addressable interfaces are fetched once, before the loop, and reused for every
        // entry.
        Collection<AddressableNetworkInterface> interfaces = optional(
                context.getAll(AddressableNetworkInterface.class, getContextParam()));

        tracers.forEach((afipv4) -> {
            // extendTrace runs on the entry's tracer only when the entry references a route map.
            // It is called before any violation for this entry is added.
            if (afipv4.getEntity(AFNetworkBase::getRouteMap).isPresent()) {
                afipv4.extendTrace();
            }
            EntityTracer<NetworkObject> networkObject = afipv4.getEntity(AFIPv4Network::getIpv4Network);
            String ipAddress = networkObject.value().getIpAddress();
            String subnetDottedFormat = networkObject.value().getSubnetDottedFormat();

            // Unlike the interface lookup above, this query runs again for every network entry.
            Collection<BridgeGroupInterface> bridgeGroupInterfaceList = context
                    .getAll(BridgeGroupInterface.class, getContextParam());

            optional(bridgeGroupInterfaceList).forEach((bridgeGroupInterface) -> {
                // A violation is added per matching bridge group. Two bridge groups inside one
                // network therefore give two violations for the same entry.
                if (ValidationUtils.isInterfaceInNetwork(bridgeGroupInterface, ipAddress, subnetDottedFormat)) {
                    LOGGER.error(
                            "Bridge group interface falls in the same network as AFIPv4 network. BGP can not be configured on BVI interface");
                    addViolation(violations, "VAL.invalidBgpNetworkBridgeGroupInterface", networkObject);
                }
            });

            List<AddressableNetworkInterface> networkInterfaces = interfaces.stream()
                    .filter(i -> ValidationUtils.isInterfaceInNetwork(i, ipAddress, subnetDottedFormat))
                    .collect(Collectors.toList());

            // Only matching interfaces that are InterfaceBase instances are inspected. However
            // many of them qualify, anyMatch yields at most one violation per entry.
            boolean isManagementInterface = networkInterfaces.stream().filter(InterfaceBase.class::isInstance)
                    .map(InterfaceBase.class::cast)
                    .anyMatch(i -> i.isManagementInterface() || i.isManagementOnly());
            if (isManagementInterface) {
                LOGGER.error("BGP is not supported on management-only interface");
                addViolation(violations, "VAL.invalidBgpNetworkManagementInterfaceConfigured", networkObject);
            }

            if (!networks.add(String.format("%s/%s", ipAddress, subnetDottedFormat))) {
                LOGGER.error("duplicate networks are present");
                addViolation(violations, "VAL.bgpDuplicateNetworksNotAllowed", networkObject);
            }
        });

    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        validate(violations, bgpTracer.get(BGP::getAddressFamilyIPv4).getList(AFIPv4::getNetworks), context);
    }

}
