/*
 * Checks the IPv6 neighbors of a BGP configuration. A neighbor address must not equal any IPv6
 * address of an interface or a bridge group interface, and each direction may hold at most one
 * prefix list. Before comparing, addresses on both sides go through IPV6Utils.getBytes and then
 * numericToTextFormat, so both sides are compared in the same text form. Interface addresses are
 * collected once per call. Bridge group addresses are collected once for each neighbor that has an
 * address. Each failure logs an error and adds a violation to the shared list.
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
import com.cisco.ngfw.onbox.utils.ipaddress.IPV6Utils;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * BGP neighbor IPv6 validator.
 */
@Component
public class BGPNeighborIPv6Validator extends NestedEntityValidator<BGP> {

    private static final Logger LOGGER = Logger.getLogger(BGPNeighborIPv6Validator.class);

    private void validateNeighborIPv6(List<MessageData> violations,
                                      TracerList<NeighborIPv6> neighborIPv6Tracers,
                                      ValidationContext context) {

        Collection<InterfaceBase> interfaces = optional(context.getAll(InterfaceBase.class, getContextParam()));
        // An interface may have several IPv6 addresses. Blank entries are dropped, and the prefix
        // length after '/' is cut off before conversion, so '2001:db8::1/64' becomes
        // '2001:db8::1'.
        Set<String> interfaceIpv6Addresses = interfaces.stream()
                .filter(ani -> ani.getIpv6() != null && ani.getIpv6().getIpAddresses() != null)
                .flatMap(ani -> ani.getIpv6().getIpAddresses().stream())
                .filter(haipv6 -> StringUtils.isNotBlank(haipv6.getIpAddress()))
                .map(haipv6 -> IPV6Utils.numericToTextFormat(IPV6Utils.getBytes(haipv6.getIpAddress().split("/")[0])))
                .collect(Collectors.toSet());

        neighborIPv6Tracers.forEach(n -> {
            TracerList<IPV6PrefixListFilter> filterList = n.getList(NeighborIPv6::getIpv6PrefixListFilter);
            List<Tracer<IPV6PrefixListFilter>> inFilters = filterList.filterList(pf -> pf.getFilterDirection() == FilterDirection.IN);
            StringTracer ipAddress = n.getString(NeighborIPv6::getIpv6Address);

            // The address checks need a neighbor address. Without one, only the duplicate prefix
            // list checks run.
            if (ipAddress.isPresent()) {
                // The neighbor address is converted whole, without splitting on '/'. To match, it
                // must come out in the same text form as the interface addresses.
                String neighborIP = IPV6Utils.numericToTextFormat(IPV6Utils.getBytes(ipAddress.value()));

                //Validate Bridge Group Interface
                List<String> bridgeGroupInterfaceAddresses = optional(context.getAll(BridgeGroupInterface.class, getContextParam())).stream()
                        .filter(b -> b.getIpv6() != null && b.getIpv6().getIpAddresses() != null)
                        .flatMap(a -> a.getIpv6().getIpAddresses().stream())
                        .filter(a -> StringUtils.isNotBlank(a.getIpAddress()))
                        .map(hAipv6 -> IPV6Utils.numericToTextFormat(IPV6Utils.getBytes(hAipv6.getIpAddress().split("/")[0])))
                        .collect(Collectors.toList());
                // Bridge group addresses are built the same way as the interface set. contains on
                // the list raises at most one violation, however many bridge groups carry the
                // address.
                if (bridgeGroupInterfaceAddresses.contains(neighborIP)) {
                    LOGGER.error("BGP Neighbor can not be on the same network as Bridge group interface.");
                    addViolation(violations,"VAL.invalidBgpNeighborBridgeGroupInterface", ipAddress);
                }

                //Validate Interface
                if (interfaceIpv6Addresses.contains(neighborIP)) {
                    // If the address is in both the bridge group list and the interface set, the
                    // neighbor gets two violations.
                    LOGGER.error("BGP Neighbor can not be on the same network as Interface.");
                    addViolation(violations, "VAL.invalidBgpNeighborInterface", ipAddress);
                }
            }

            //Validate Duplicate on prefix List in IN Direction
            inFilters.stream().skip(1)
                    .forEach(in -> {
                        // skip(1) keeps the first IN prefix list and reports each further one.
                        LOGGER.error("More than one prefix list specified for the IN direction");
                        addViolation(violations, "VAL.InvalidBgpNeighborDupPrefixListFilter", in);
                    });

            //Validate Duplicate on prefix List in OUT Direction
            filterList.excludeAll(inFilters).stream().skip(1)
                    .forEach(out -> {
                        // OUT is every prefix list outside the IN group. IPv6 neighbors get no
                        // distribute list or mixed-kind checks here.
                        LOGGER.error("More than one prefix list specified for the OUT direction");
                        addViolation(violations,"VAL.InvalidBgpNeighborDupPrefixListFilter", out);
                    });
        });
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        // Neighbors are read from the IPv6 address family. Unlike the IPv4 validator, no HA-mode
        // check runs first.
        validateNeighborIPv6(violations, bgpTracer.get(BGP::getAddressFamilyIPv6).getList(AFIPv6::getNeighbors), context);
    }
}
