/*
 * Validates the IPv4 BGP neighbors of a BGP configuration. The overriding validate first runs the
 * injected HA-mode neighbor validator over the whole BGP tracer, then checks each neighbor in the
 * IPv4 address family. A neighbor's address must not equal the IPv4 address of any interface or
 * bridge group interface. Each direction allows at most one prefix list and at most one distribute
 * list, and a prefix list and a distribute list may not both be set for the same direction.
 * Interface addresses are collected once per call into a set, while bridge group interfaces are
 * fetched per neighbor.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.bgp.neighbor.NeighborHAModeValidator;
import com.cisco.ngfw.onbox.backend.validators.helpers.StringTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborDistributeList;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborIPv4;
import com.cisco.ngfw.onbox.models.routing.ospf.FilterDirection;
import com.cisco.ngfw.onbox.models.routing.prefixfilter.IPV4PrefixListFilter;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BGPNeighborIPv4Validator extends NestedEntityValidator<BGP> {

    /**
     * Set only through the constructor and run on the full BGP tracer before any neighbor-level
     * check.
     */
    private NeighborHAModeValidator haModeValidator;

    @Autowired
    public BGPNeighborIPv4Validator(NeighborHAModeValidator haModeValidator) {
        this.haModeValidator = haModeValidator;
    }

    private static final Logger LOGGER = Logger.getLogger(BGPNeighborIPv4Validator.class);

    private void validateNeighborIPv4(List<MessageData> violations, TracerList<NeighborIPv4> neighborIPv4Tracer,
                                      ValidationContext context) {
        Collection<InterfaceBase> interfaces = optional(context.getAll(InterfaceBase.class, context.getParam()));
        // Interfaces with no IPv4 settings or no address are skipped. Neighbors are later matched
        // by exact address string, not by subnet.
        Set<String> interfaceAddresses = interfaces.stream()
                .filter(ani -> ani.getIpv4() != null && ani.getIpv4().getIpAddress() != null)
                .map(ani -> ani.getIpv4().getIpAddress().getIpAddress())
                .collect(Collectors.toSet());

        neighborIPv4Tracer.forEach(n -> {
            // Prefix lists are split by direction: the IN list is taken here, and the rest are
            // obtained later with excludeAll.
            TracerList<IPV4PrefixListFilter> filterList = n.getList(NeighborIPv4::getIpv4PrefixListFilter);
            // get the in filter
            List<Tracer<IPV4PrefixListFilter>> inFilters =
                    filterList.filterList(pf -> pf.getFilterDirection() == FilterDirection.IN);

            TracerList<NeighborDistributeList> distributeListTracerList =
                    n.getList(NeighborIPv4::getNeighborDistributeLists);
            // get the distribute in filter
            List<Tracer<NeighborDistributeList>> inDistributeListFilters =
                    distributeListTracerList.filterList(pf -> pf.getFilterUpdateAction() == FilterDirection.IN);
            // The cast gives the method reference a fixed Function target type for getString. The
            // tracer is kept so that address violations point at the neighbor's address field.
            StringTracer ipAddress = n.getString((Function<NeighborIPv4, String>) NeighborIPv4::getIpv4Address);
            String neighborIP = ipAddress.value();

            Collection<BridgeGroupInterface> bridgeGroupInterfaceList = context.getAll(BridgeGroupInterface.class,
                    context.getParam());
            optional(bridgeGroupInterfaceList).forEach(bridgeGroupInterface -> {
                // A neighbor without an address, or a bridge group interface without an IPv4
                // address, is skipped. Each equal bridge group address adds its own violation.
                if (neighborIP != null && bridgeGroupInterface.getIpv4() != null
                        && bridgeGroupInterface.getIpv4().getIpAddress() != null
                        && neighborIP.equals(bridgeGroupInterface.getIpv4().getIpAddress().getIpAddress())) {
                    LOGGER.error("BGP Neighbor can not be on the same network as Bridge group interface.");
                    addViolation(violations, "VAL.invalidBgpNeighborBridgeGroupInterface",
                            ipAddress);
                }
            });

            // Checked against the prebuilt set, so a neighbor whose address is on several
            // interfaces still gets a single violation.
            if (interfaceAddresses.contains(neighborIP)) {
                LOGGER.error("BGP Neighbor can not be on the same network as Interface.");
                addViolation(violations, "VAL.invalidBgpNeighborInterface",
                        ipAddress);
            }

            // if there is more than one prefix list present for in direction
            inFilters.stream().skip(1).forEach(in -> {
                // skip(1) leaves the first IN prefix list alone and flags each extra one on its
                // own tracer; for example, three IN lists give two violations.
                LOGGER.error("More than one prefix list specified for the IN direction");
                addViolation(violations, "VAL.InvalidBgpNeighborDupPrefixListFilter",
                        in);
            });
            // Everything not marked IN is treated as OUT here. For example, two OUT lists plus one
            // IN list flag only the second OUT list.
            filterList.excludeAll(inFilters).stream().skip(1).forEach(out -> {
                LOGGER.error("More than one prefix list specified for the OUT direction");
                addViolation(violations, "VAL.InvalidBgpNeighborDupPrefixListFilter",
                        out);
            });
            // if there is more than one distribute list present for in direction
            inDistributeListFilters.stream().skip(1).forEach(in -> {
                // This follows the same skip(1) rule as prefix lists. Distribute lists are split
                // on their filter update action, not on a filter direction.
                LOGGER.error("More than one access list specified for the IN direction");
                addViolation(violations, "VAL.InvalidBgpNeighborDupAccessListFilter",
                        in);
            });
            // Every distribute list that is not IN counts toward the OUT limit, and only entries
            // after the first are flagged.
            distributeListTracerList.excludeAll(inDistributeListFilters).stream().skip(1).forEach(out -> {
                LOGGER.error("More than one access list specified for the OUT direction");
                addViolation(violations, "VAL.InvalidBgpNeighborDupAccessListFilter",
                        out);
            });
            // prefix list and distribute should not coexist
            validatePrefixListDistributedList(violations,
                    filterList.filterList(pf -> pf.getFilterDirection() == FilterDirection.IN),
                    distributeListTracerList.filterList(pf -> pf.getFilterUpdateAction() == FilterDirection.IN));

            // The IN pair just above and this OUT pair are checked separately, so a prefix list on
            // IN together with a distribute list on OUT is accepted.
            validatePrefixListDistributedList(violations,
                    filterList.filterList(pf -> pf.getFilterDirection() == FilterDirection.OUT),
                    distributeListTracerList.filterList(pf -> pf.getFilterUpdateAction() == FilterDirection.OUT));
        });
    }

    /**
     * Returns without adding anything unless both lists are non-empty. If both are, every entry in
     * both lists is flagged, but only one error is logged. For example, one prefix list and two
     * distribute lists in the same direction give three violations.
     */
    private void validatePrefixListDistributedList(List<MessageData> violations,
                                                   List<Tracer<IPV4PrefixListFilter>> filterListTracers,
                                                   List<Tracer<NeighborDistributeList>> distributeListTracers) {
        if (filterListTracers.isEmpty() || distributeListTracers.isEmpty()) return;

        LOGGER.error("Prefix list and Distribute can not co-exist for same filter direction");
        filterListTracers.forEach(filterListTracer -> addViolation(violations,
                "VAL.bgpNeighborFilterDistributedListSameFilterDirection",
                filterListTracer));
        distributeListTracers.forEach(distributeListTracer -> addViolation(violations,
                "VAL.bgpNeighborFilterDistributedListSameFilterDirection",
                distributeListTracer));
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        // The HA-mode check runs first; its violations come before the neighbor violations in the
        // shared list.
        haModeValidator.validate(violations, bgpTracer, context);
        validateNeighborIPv4(violations, bgpTracer.get(BGP::getAddressFamilyIPv4).getList(AFIPv4::getNeighbors), context);
    }
}
