/*
 * Checks each IPv6 network entry of a BGP configuration against three rules. No bridge group
 * interface may fall inside the network, no interface inside it may be a management or
 * management-only interface, and no prefix-name/network combination may appear twice. The
 * overriding validate extracts the list under the IPv6 address family and passes it to the public
 * list overload. Interfaces come from the validation context using the context parameter.
 * Membership is tested with the IPv6 form of the ValidationUtils network check.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.StringTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6Network;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFNetworkBase;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class AFIPv6NetworkValidator extends NestedEntityValidator<BGP> {

    private static final Logger LOGGER = Logger.getLogger(AFIPv6NetworkValidator.class);

    public void validate(List<MessageData> violations, TracerList<AFIPv6Network> afiPv6NetworkTracerList,
            ValidationContext context) {

        List<Tracer<AFIPv6Network>> tracers = afiPv6NetworkTracerList.getTracers();
        // Holds "prefixName/address/mask" keys for this call only.
        Set<String> networks = new HashSet<>();

        // Read once and reused for every entry in the loop below.
        Collection<AddressableNetworkInterface> interfaces = optional(
                context.getAll(AddressableNetworkInterface.class, getContextParam()));

        tracers.forEach((afipv6) -> {
            // extendTrace is applied only when the entry references a route map, and before any
            // violation for the entry is recorded.
            if (afipv6.getEntity(AFNetworkBase::getRouteMap).isPresent()) {
                afipv6.extendTrace();
            }
            EntityTracer<NetworkObject> n = afipv6.getEntity(AFIPv6Network::getIpv6Network);
            String ipAddress = n.value().getIpAddress();
            String subnetDottedFormat = n.value().getSubnetDottedFormat();
            // The cast picks the Function form of getString for the method reference. The prefix
            // name feeds only the duplicate key below.
            StringTracer prefixName = afipv6.getString((Function<AFIPv6Network, String>) AFIPv6Network::getPrefixName);

            // This lookup is repeated for each network entry.
            Collection<BridgeGroupInterface> bridgeGroupInterfaceList = context
                    .getAll(BridgeGroupInterface.class, getContextParam());

            optional(bridgeGroupInterfaceList).forEach((bridgeGroupInterface) -> {
                // Each bridge group found inside the network adds its own violation for this
                // entry.
                if (ValidationUtils.isInterfaceInIPv6Network(bridgeGroupInterface, ipAddress, subnetDottedFormat)) {
                    LOGGER.error(
                            "Bridge group interface falls in the same network as AFIPv6 network. BGP can not be configured on BVI interface");
                    addViolation(violations, "VAL.invalidBgpNetworkBridgeGroupInterface", n);
                }
            });

            List<AddressableNetworkInterface> networkInterfaces = interfaces.stream()
                    .filter(i -> ValidationUtils.isInterfaceInIPv6Network(i, ipAddress, subnetDottedFormat))
                    .collect(Collectors.toList());

            // Only InterfaceBase instances among the matching interfaces are inspected. Any
            // management or management-only match adds a single violation.
            boolean isManagementInterface = networkInterfaces.stream().filter(InterfaceBase.class::isInstance)
                    .map(InterfaceBase.class::cast)
                    .anyMatch(i -> i.isManagementInterface() || i.isManagementOnly());
            if (isManagementInterface) {
                LOGGER.error("BGP is not supported on management-only interface");
                addViolation(violations, "VAL.invalidBgpNetworkManagementInterfaceConfigured", n);
            }

            // Because the prefix name is part of the key, the same network under names "p1" and
            // "p2" is accepted. Only a repeat of name, address and mask together is flagged. If
            // getPrefixName returns null, String.format writes "null" into the key, so two unnamed
            // entries for one network still collide.
            if (!networks
                    .add(String.format("%s/%s/%s", prefixName.value(), ipAddress, subnetDottedFormat))) {
                LOGGER.error("duplicate networks are present");
                addViolation(violations, "VAL.bgpDuplicateNetworksNotAllowed", n);
            }
        });

    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        validate(violations, bgpTracer.get(BGP::getAddressFamilyIPv6).getList(AFIPv6::getNetworks), context);
    }

}
