/*
 * Checks each IPv4 network advertised under a BGP configuration's IPv4 address family against the
 * device's interfaces and against the other networks in the same list. The overriding validate
 * pulls the network list out of the BGP tracer and passes it to the list overload, which visits
 * each network once. A network gets a violation when a bridge group interface lies in it, when a
 * management interface lies in it, or when the same address and mask pair appeared earlier in the
 * list. Violations are appended to the caller's list, and each is logged as an error.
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

/**
 * The idea is to validate each network with every other network and also with the
 * complete interface list to see if any network falls in the same subnet as the interface
 */

@Component
public class AFIPv4NetworkValidator extends NestedEntityValidator<BGP> {

    private static final Logger LOGGER = Logger.getLogger(AFIPv4NetworkValidator.class);

    /**
     * The set of seen "address/mask" keys is created per call, so duplicates are only found within
     * one network list. Addressable interfaces are fetched once before the loop because they do
     * not depend on the network, while bridge group interfaces are fetched again for every
     * network.
     */
    public void validate(List<MessageData> violations, TracerList<AFIPv4Network> afiPv4NetworkTracerList, ValidationContext context) {
        List<Tracer<AFIPv4Network>> tracers = afiPv4NetworkTracerList.getTracers();
        Set<String> networks = new HashSet<>();
        Collection<AddressableNetworkInterface> interfaces = optional(context.getAll(AddressableNetworkInterface.class, context.getParam()));

        tracers.forEach(afipv4 -> {
            // The trace is extended only for networks that reference a route map, and this happens
            // before any violation for this network is added.
            if (afipv4.getEntity(AFNetworkBase::getRouteMap).isPresent()) {
                afipv4.extendTrace();
            }

            // Address and dotted mask are read once and shared by all three checks; every
            // violation below is attached to this network object tracer.
            EntityTracer<NetworkObject> networkObject = afipv4.getEntity(AFIPv4Network::getIpv4Network);
            String ipAddress = networkObject.value().getIpAddress();
            String subnetDottedFormat = networkObject.value().getSubnetDottedFormat();

            Collection<BridgeGroupInterface> bridgeGroupInterfaceList = context.getAll(BridgeGroupInterface.class,
                    context.getParam());
            optional(bridgeGroupInterfaceList).forEach(bridgeGroupInterface -> {
                // Each matching bridge group interface adds its own violation, so two bridge group
                // interfaces inside one network give two identical violations.
                if (ValidationUtils.isInterfaceInNetwork(bridgeGroupInterface, ipAddress, subnetDottedFormat)) {
                    LOGGER.error("Bridge group interface falls in the same network as AFIPv4 network. "
                            + "BGP can not be configured on BVI interface");
                    addViolation(violations, "VAL.invalidBgpNetworkBridgeGroupInterface",
                            networkObject);
                }
            });

            List<AddressableNetworkInterface> networkInterfaces =
                    interfaces.stream().filter(i -> ValidationUtils.isInterfaceInNetwork(i, ipAddress, subnetDottedFormat))
                            .collect(Collectors.toList());

            // Only matches that are InterfaceBase instances can be tested, and either flag is
            // enough; any number of matching interfaces still yields a single violation.
            boolean isManagementInterface = networkInterfaces.stream().filter(InterfaceBase.class::isInstance)
                    .map(InterfaceBase.class::cast).anyMatch(i -> i.isManagementInterface() || i.isManagementOnly());

            if (isManagementInterface) {
                LOGGER.error("BGP is not supported on management-only interface");
                addViolation(violations,
                        "VAL.invalidBgpNetworkManagementInterfaceConfigured", networkObject);
            }
            // Set.add returns false when the key is already present, so the first occurrence
            // passes and each later repeat is flagged: the same address and mask listed three
            // times gives two violations. Keys are compared as exact strings.
            if (!networks.add(String.format("%s/%s", ipAddress, subnetDottedFormat))) {
                LOGGER.error("duplicate networks are present");
                addViolation(violations, "VAL.bgpDuplicateNetworksNotAllowed", networkObject);
            }
        });
    }

    /**
     * Walks from BGP to its IPv4 address family and then to that family's network list before
     * delegating.
     */
    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        validate(violations, bgpTracer.get(BGP::getAddressFamilyIPv4).getList(AFIPv4::getNetworks), context);
    }
}
