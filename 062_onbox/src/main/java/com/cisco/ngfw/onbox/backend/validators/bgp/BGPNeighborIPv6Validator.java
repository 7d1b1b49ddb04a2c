/*
 * Checks the IPv6 neighbors of a BGP configuration. validate takes the neighbor list from the IPv6
 * address family and passes it to validateNeighborIPv6, which first builds a set of normalized
 * IPv6 addresses from every interface in the context. For each neighbor it flags an IPv4-format
 * address, an address equal to one on an interface or bridge-group interface, and more than one
 * prefix-list filter per direction. All findings are appended to the shared violations list, and
 * no check stops the others, so one neighbor can collect several violations.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.StringTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborIPv6;
import com.cisco.ngfw.onbox.models.routing.ospf.FilterDirection;
import com.cisco.ngfw.onbox.models.routing.prefixfilter.IPV6PrefixListFilter;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPV6Utils;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * A validator for BGP neighbor IPv6 configuration.
 *
 */
@Component
public class BGPNeighborIPv6Validator extends NestedEntityValidator<BGP> {

    private static final Logger LOGGER = Logger.getLogger(BGPNeighborIPv6Validator.class);

    private void validateNeighborIPv6(List<MessageData> violations,
                                      TracerList<NeighborIPv6> neighborIPv6Tracers,
                                      ValidationContext context) {

        // get all IPv6 addresses of interfaces
        Collection<InterfaceBase> interfaces = optional(context.getAll(InterfaceBase.class, context.getParam()));
        // Each address has any "/length" suffix cut off, then goes to bytes and back to text. Two
        // spellings of the same address, such as 2001:db8::1/64 and 2001:0db8:0::1, therefore give
        // one string, which matches the neighbor address normalized the same way below. Interfaces
        // with no IPv6 block or no address list are skipped, and so are blank addresses.
        Set<String> interfaceIpv6Addresses =  interfaces
                .stream()
                .filter(ani -> ani.getIpv6() != null && ani.getIpv6().getIpAddresses() != null)
                .flatMap(ani -> ani.getIpv6().getIpAddresses().stream())
                .filter(haipv6 -> StringUtils.isNotBlank( haipv6.getIpAddress() ))
                .map(haipv6 -> IPV6Utils.numericToTextFormat(IPV6Utils.getBytes(haipv6.getIpAddress().split("/")[0])))
                .collect(Collectors.toSet());

        neighborIPv6Tracers.forEach( n -> {
            // The neighbor's filters are split into IN ones here; excludeAll later treats
            // everything that is not IN as the OUT group.
            TracerList<IPV6PrefixListFilter> filterList = n.getList(NeighborIPv6::getIpv6PrefixListFilter);
            List<Tracer<IPV6PrefixListFilter>> inFilters = filterList.filterList(pf -> pf.getFilterDirection() == FilterDirection.IN);
            StringTracer ipAddress = n.getString(NeighborIPv6::getIpv6Address);
            // The address checks run only when the neighbor has an address, but the filter-count
            // checks below run either way.
            if (ipAddress.isPresent()) {
                // An address that parses as IPv4 is flagged, and processing still goes on to the
                // overlap checks.
                if (IPAddressType.isLegalIPv4Address(ipAddress.value()) ) {
                    LOGGER.error("Invalid IPv6 address.");
                    addViolation(violations, "VAL.invalidIpAddress", ipAddress);
                }
                String neighborIP = IPV6Utils.numericToTextFormat(IPV6Utils.getBytes(ipAddress.value()));
                // Bridge-group addresses are normalized the same way as the interface set, but
                // they are gathered again for each neighbor and kept as a list, so the lookup is a
                // linear scan.
                List<String> bridgeGroupInterfaceAddresses = optional(context.getAll(BridgeGroupInterface.class, context.getParam()))
                        .stream()
                        .filter(b -> b.getIpv6() != null && b.getIpv6().getIpAddresses() != null)
                        .flatMap(a -> a.getIpv6().getIpAddresses().stream())
                        .filter(a -> StringUtils.isNotBlank(a.getIpAddress()))
                        .map(haipv6 ->  IPV6Utils.numericToTextFormat(IPV6Utils.getBytes(haipv6.getIpAddress().split("/")[0])))
                        .collect(Collectors.toList());
                // The match is on whole normalized addresses, not prefixes. A neighbor found in
                // both the bridge-group list and the interface set gets two separate violations.
                if(bridgeGroupInterfaceAddresses.contains(neighborIP)) {
                    LOGGER.error("BGP Neighbor can not be on the same network as Bridge group interface.");
                    addViolation(violations, "VAL.invalidBgpNeighborBridgeGroupInterface", ipAddress);
                }

                if (interfaceIpv6Addresses.contains(neighborIP)) {
                    LOGGER.error("BGP Neighbor can not be on the same network as Interface.");
                    addViolation(violations, "VAL.invalidBgpNeighborInterface", ipAddress);
                }
            }

            // is the number of IN filters more than 1?
            inFilters.stream().skip(1).forEach(in -> {
                // skip(1) lets the first IN filter pass and flags each extra one on its own
                // tracer: three IN filters give two violations, on the second and the third.
                LOGGER.error("More than one prefix list specified for the IN direction");
                addViolation(violations, "VAL.InvalidBgpNeighborDupPrefixListFilter", in);
            });

            // is the number of OUT filters more than 1?
            filterList.excludeAll(inFilters).stream().skip(1).forEach(out -> {
                // The same rule applies to the non-IN filters: with two of them, only the second
                // is flagged.
                LOGGER.error("More than one prefix list specified for the OUT direction");
                addViolation(violations, "VAL.InvalidBgpNeighborDupPrefixListFilter", out);
            });
        });
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        // Only neighbors under the IPv6 address family are checked by this validator.
        validateNeighborIPv6(violations, bgpTracer.get(BGP::getAddressFamilyIPv6)
                .getList(AFIPv6::getNeighbors), context);
    }
}
