/*
 * Checks the IPv4 neighbors of a BGP configuration. A neighbor address must not equal the IPv4
 * address of an interface or a bridge group interface. Each direction may hold at most one prefix
 * list and at most one distribute list, and one direction may not carry both kinds. validate first
 * runs the injected HA-mode neighbor validator and then walks the neighbor list of the IPv4
 * address family. Interface addresses are read from the validation context once per call, while
 * bridge group interfaces are fetched again for each neighbor. Each failure logs an error and adds
 * a violation to the shared list.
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
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * BGP neighbor IPv4 validator.
 */
@Component
public class BGPNeighborIPv4Validator extends NestedEntityValidator<BGP> {

    /**
     * HA-mode checks, which validate runs before the address and filter rules.
     */
    private NeighborHAModeValidator haModeValidator;

    @Autowired
    public BGPNeighborIPv4Validator(NeighborHAModeValidator haModeValidator) {
        this.haModeValidator = haModeValidator;
    }

    private static final Logger LOGGER = Logger.getLogger(BGPNeighborIPv4Validator.class);

    private void validateNeighborIPv4(List<MessageData> violations,
                                      TracerList<NeighborIPv4> neighborIPv4Tracer,
                                      ValidationContext context) {

        // Interface addresses are collected once into a set, so each neighbor lookup is a hash
        // check. Interfaces without an IPv4 block or without an address are skipped.
        Collection<InterfaceBase> interfaces = optional(context.getAll(InterfaceBase.class, getContextParam()));
        Set<String> interfaceAddresses = interfaces.stream()
                .filter(ani -> ani.getIpv4()!=null && ani.getIpv4().getIpAddress()!=null)
                .map(ani -> ani.getIpv4().getIpAddress().getIpAddress())
                .collect(Collectors.toSet());

        neighborIPv4Tracer.forEach(n -> {
                TracerList<IPV4PrefixListFilter> filterList = n.getList(NeighborIPv4::getIpv4PrefixListFilter);

                // Prefix lists with direction IN. The duplicate checks below treat every other
                // prefix list of this neighbor as OUT.
                List<Tracer<IPV4PrefixListFilter>> inFilters = filterList.filterList(pf -> pf.getFilterDirection() == FilterDirection.IN);

                TracerList<NeighborDistributeList> distributeListTracerList = n.getList(NeighborIPv4::getNeighborDistributeLists);

                // Distribute lists are split the same way, but by their filter update action
                // instead of a filter direction.
                List<Tracer<NeighborDistributeList>> inDistributeListFilters = distributeListTracerList.filterList(pf -> pf.getFilterUpdateAction() == FilterDirection.IN);
                StringTracer ipAddress = n.getString(NeighborIPv4::getIpv4Address);
                //Validate bridge group interface
                String neighborIP = ipAddress.value();
                // Bridge group interfaces are looked up inside the loop, once per neighbor. They
                // are matched by exact string equality, and each matching bridge group interface
                // adds its own violation.
                Collection<BridgeGroupInterface> bridgeGroupInterfaceList = context.getAll(BridgeGroupInterface.class, getContextParam());
                optional(bridgeGroupInterfaceList)
                        .forEach(bridgeGroupInterface -> {
                            //Using ipv4 address temporarily. need to use mask for address
                            if (neighborIP != null && bridgeGroupInterface.getIpv4() != null
                                    && bridgeGroupInterface.getIpv4().getIpAddress() != null
                                    && neighborIP.equals(bridgeGroupInterface.getIpv4().getIpAddress().getIpAddress())) {
                                LOGGER.error("BGP Neighbor can not be on the same network as Bridge group interface.");
                                addViolation(violations, "VAL.invalidBgpNeighborBridgeGroupInterface", ipAddress);
                            }
                        });
                if (interfaceAddresses.contains(neighborIP)) {
                    LOGGER.error("BGP Neighbor can not be on the same network as Interface.");
                    addViolation(violations,"VAL.invalidBgpNeighborInterface", ipAddress);
                }

                //Validate Duplicate on prefix List in IN Direction
                inFilters.stream().skip(1)
                        .forEach(in -> {
                            // skip(1) lets the first IN prefix list pass. With three IN lists, the
                            // second and the third each get a violation.
                            LOGGER.error("More than one prefix list specified for the IN direction");
                            addViolation(violations, "VAL.InvalidBgpNeighborDupPrefixListFilter", in);
                        });

                //Validate Duplicate on prefix List in OUT Direction
                filterList.excludeAll(inFilters).stream().skip(1)
                        .forEach(out -> {
                            // Here OUT means every prefix list outside the IN group, and the same
                            // rule applies: the first one passes and each further one is reported.
                            LOGGER.error("More than one prefix list specified for the OUT direction");
                            addViolation(violations, "VAL.InvalidBgpNeighborDupPrefixListFilter", out);
                        });

                //Validate Duplicate on IPaccessList in IN Direction
                inDistributeListFilters.stream().skip(1)
                        .forEach(in -> {
                            // The same rule for distribute lists: the first IN entry is allowed
                            // and each further one is reported.
                            LOGGER.error("More than one access list specified for the IN direction");
                            addViolation(violations, "VAL.InvalidBgpNeighborDupAccessListFilter", in);
                        });

                //Validate Duplicate on IPAccessList in OUT Direction
                distributeListTracerList.excludeAll(inDistributeListFilters).stream().skip(1)
                        .forEach(out -> {
                            // OUT distribute lists are the ones outside the IN group, checked with
                            // the same rule.
                            LOGGER.error("More than one access list specified for the OUT direction");
                            addViolation(violations, "VAL.InvalidBgpNeighborDupAccessListFilter", out);
                        });

                // Validate if prefix-list and distribute list are present under one configuration of neighbor for same filter direction
                validatePrefixListDistributedList(violations,
                        filterList.filterList(pf -> pf.getFilterDirection() == FilterDirection.IN),
                        distributeListTracerList.filterList(pf -> pf.getFilterUpdateAction() == FilterDirection.IN));

                // This second call handles OUT, with the direction matched explicitly. Because
                // each direction is checked on its own, an IN prefix list together with an OUT
                // distribute list is allowed.
                validatePrefixListDistributedList(violations,
                        filterList.filterList(pf -> pf.getFilterDirection() == FilterDirection.OUT),
                        distributeListTracerList.filterList(pf -> pf.getFilterUpdateAction() == FilterDirection.OUT));
        });
    }

    private void validatePrefixListDistributedList(List<MessageData> violations,
                                                   List<Tracer<IPV4PrefixListFilter>> filterListTracers,
                                                   List<Tracer<NeighborDistributeList>> distributeListTracers) {
        // When one direction has both kinds, every entry in both lists is flagged. For example,
        // one prefix list and two distribute lists give three violations with the same key, but
        // only one log line.
        if (!filterListTracers.isEmpty() && !distributeListTracers.isEmpty()) {
            LOGGER.error("Prefix list and Distribute can not co-exist for same filter direction");
            filterListTracers.forEach(filterListTracer -> addViolation(violations, "VAL.bgpNeighborFilterDistributedListSameFilterDirection", filterListTracer));
            distributeListTracers.forEach(distributeListTracer -> addViolation(violations, "VAL.bgpNeighborFilterDistributedListSameFilterDirection", distributeListTracer));
        }
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        haModeValidator.validate(violations, bgpTracer, context);
        // HA-mode rules run before the per-neighbor checks, so their messages come first.
        // Neighbors are read from the neighbor list of the IPv4 address family.
        validateNeighborIPv4(violations, bgpTracer.get(BGP::getAddressFamilyIPv4).getList(AFIPv4::getNeighbors), context);
    }
}
