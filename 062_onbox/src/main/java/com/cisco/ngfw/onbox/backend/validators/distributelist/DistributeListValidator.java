/*
 * Checks the distribute-list route filters of an OSPF process, or of BGP's IPv4 address family,
 * and appends a MessageData violation for each broken rule. validateOSPF and validateBGP split the
 * filters into incoming ones (IncomingRouteFilter instances) and everything else, which is treated
 * as outgoing. Both lists then go through the matching private check, and the first outgoing EIGRP
 * filter also gets a lookup against the configured EIGRP processes. The identifiers of other
 * configured routing processes are read from the ValidationContext on each call, and no state is
 * kept between calls.
 */
package com.cisco.ngfw.onbox.backend.validators.distributelist;

import com.cisco.ngfw.onbox.backend.validators.TraceableValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.EnumTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.StringTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.distributelist.DistributeList;
import com.cisco.ngfw.onbox.models.routing.distributelist.FilterProtocol;
import com.cisco.ngfw.onbox.models.routing.distributelist.IncomingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.distributelist.OutgoingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Validation query for Distribute List feature
 *
 */
@Component
public class DistributeListValidator implements TraceableValidator {
    private static final Logger LOGGER = Logger.getLogger(DistributeListValidator.class);
    /**
     * Walks the outgoing filters in order and flags duplicate protocol filters, missing process
     * ids, ids that match no known process, and a second filter without a protocol. processId is
     * the owning OSPF process id (null for BGP) and bgpAsNumber is the owning BGP ASN (null for
     * OSPF); each only feeds the reference identifiers below.
     */
    private void validateOutgoingRouteFilters(final List<MessageData> violations, final String processId,
            final String bgpAsNumber, final List<Tracer<DistributeList>> outgoingTracers,
            final ValidationContext context) {
        // Check the outgoing route filters for the process Id in OSPF or ASN number in BGP
        final Set<String> ospfIdentifiers = optional(context.getAll(OSPF.class, context.getParam())).stream()
                .map(OSPF::getProcessId).collect(Collectors.toSet());
        // The caller's own OSPF process counts as known even when the context's OSPF list lacks
        // it, so an outgoing OSPF filter that names this process id passes the lookup below.
        Optional.ofNullable(processId).ifPresent(ospfIdentifiers::add);

        // The first configured BGP ASN wins, and the owning BGP's ASN is used only when no
        // BGPGeneralSettings exist. If both are null, the first BGP filter that has an id fills
        // this in inside the loop.
        String bgpIdentifier = optional(context.getAll(BGPGeneralSettings.class,
                context.getParam())).stream().map(BGPGeneralSettings::getAsNumber).findFirst().orElse(bgpAsNumber);
        // Same idea for EIGRP, but with no caller-supplied fallback: when no EIGRP process is
        // configured, the first EIGRP filter's id becomes the reference that later EIGRP filters
        // must match.
        String eigrpIdentifier = optional(context.getAll(EIGRP.class,
                context.getParam())).stream().map(EIGRP::getAsNumber).findFirst().orElse(null);
        // Protocols allowed at most one outgoing filter whatever its identifier. OSPF is absent,
        // so several OSPF filters are accepted as long as their process ids differ.
        Set<FilterProtocol> singletonProtocols
                = new HashSet<>(Arrays.asList(FilterProtocol.CONNECTED, FilterProtocol.STATIC,
                FilterProtocol.BGP, FilterProtocol.EIGRP, FilterProtocol.RIP));
        // Filters for these protocols must carry a process id or ASN.
        Set<FilterProtocol> identifierProtocols
                = new HashSet<>(Arrays.asList(FilterProtocol.EIGRP, FilterProtocol.BGP, FilterProtocol.OSPF));
        // Set once a filter without a protocol has been seen. It is updated only after the test at
        // the loop end, so the first such filter always passes.
        boolean defaultRouteConfigured = false;
        // Keys of filters already seen: the bare enum value for singleton protocols, plus "<enum
        // value>/<identifier>" for every protocol. String.format writes a null identifier as the
        // text null.
        Set<String> filteredProtocols = new HashSet<>();
        for (Tracer<DistributeList> outgoingTracer : outgoingTracers) {
            // Callers pass only the entries left after removing IncomingRouteFilter instances, and
            // each of them is cast to OutgoingRouteFilter.
            Tracer<OutgoingRouteFilter> orfTracer = outgoingTracer.cast(OutgoingRouteFilter.class);
            EnumTracer<FilterProtocol> protocolTracer = orfTracer.getEnum(OutgoingRouteFilter::getProtocol);
            // The protocol is read both before and after extendTrace. The duplicate check points
            // at the earlier tracer when the filter has no identifier; the id checks always point
            // at the later one.
            orfTracer.extendTrace();
            EnumTracer<FilterProtocol> extendedProtocolTracer = orfTracer.getEnum(OutgoingRouteFilter::getProtocol);
            String identifier = orfTracer.getString(OutgoingRouteFilter::getProcessId).value();

            if (protocolTracer.isPresent()) {
                FilterProtocol protocol = protocolTracer.value();
                // Example: two STATIC filters without ids. The first adds the STATIC value and
                // "<value>/null"; the second fails the singleton add and is flagged. Two OSPF
                // filters with ids 1 and 2 give distinct keys and pass, while a second OSPF filter
                // with id 1 fails the composite add. Because of short-circuiting, a failed
                // singleton add skips the composite add.
                if ((singletonProtocols.contains(protocol) && !filteredProtocols.add(protocol.getEnumValue()))
                        || !filteredProtocols.add(String.format("%s/%s", protocol.getEnumValue(), identifier))) {
                    // Allow only a single access list for the protocol specified
                    LOGGER.error("More than one access list specified for the protocol " + protocol);
                    addViolation(violations, "VAL.invalidDupOutAclRouteFilter", identifier == null
                            ? protocolTracer
                            :extendedProtocolTracer);
                }

                // For example, a BGP filter without an ASN is flagged here, and it is also flagged
                // above if an earlier BGP filter exists.
                if (identifierProtocols.contains(protocol) && identifier == null) {
                    // Process id is mandatory for the protocol specified and is missing
                    LOGGER.error("process id is not specified for the protocol " + protocol);
                    addViolation(violations, "VAL.invalidOutRouteFilterId", extendedProtocolTracer);
                }
                // Only filters with an identifier are matched. BGP and EIGRP ids are compared only
                // once a reference exists, so with nothing configured the first such filter passes
                // and sets the reference below.
                if (identifier != null) {
                    // Ensure that the process id specified exists in OSPF service or matches
                    // the ASN number in the BGP or EIGRP service
                    if ((protocol == FilterProtocol.OSPF && !ospfIdentifiers.contains(identifier))
                            || (bgpIdentifier != null && protocol == FilterProtocol.BGP
                             && !identifier.equals(bgpIdentifier))
                            || (eigrpIdentifier != null && protocol == FilterProtocol.EIGRP
                            && !identifier.equals(eigrpIdentifier))) {
                        LOGGER.error("No such process exists with id " + identifier + " for the protocol " + protocol);
                        addViolation(violations, "VAL.invalidOspfOutRouteFilterIdNotFound", extendedProtocolTracer);
                    }
                    // Save off the first EIGRP autonomous-system number configured in this block
                    if (protocol == FilterProtocol.EIGRP && eigrpIdentifier == null) {
                        // From here on, later EIGRP filters in this list must use this ASN or be
                        // flagged.
                        eigrpIdentifier = identifier;
                    }
                    // Save off the first BGP autonomous-system number configured in this block
                    if (protocol == FilterProtocol.BGP && bgpIdentifier == null) {
                        bgpIdentifier = identifier;
                    }
                }
            }
            // A filter with no protocol is the default outgoing filter. The second and every later
            // one are flagged against the whole filter tracer.
            if (defaultRouteConfigured && !protocolTracer.isPresent()) {
                // If there is already a valid default distribute list configured for protocol
                LOGGER.error("Only one default outgoing route filter is allowed per process");
                addViolation(violations, "VAL.invalidDupOutAclRouteFilter", orfTracer);
            }
            defaultRouteConfigured |= !protocolTracer.isPresent();
        }
    }
    /**
     * Allows one incoming filter per interface name and at most one incoming filter with no
     * interface.
     */
    private void validateIncomingRouteFilters(final List<MessageData> violations,
            final List<Tracer<DistributeList>> incomingTracers, final ValidationContext context) {
        boolean defaultRouteConfigured = false;
        Set<String> filteredInterfaces = new HashSet<>();
        for (Tracer<DistributeList> incomingTracer : incomingTracers) {
            // The tracer returned by extendTrace is the one reported for a second default filter
            // in this loop.
            Tracer<IncomingRouteFilter> irfTracer = incomingTracer.cast(IncomingRouteFilter.class).extendTrace();
            EntityTracer<AddressableNetworkInterface> interfaceTracer = irfTracer.getEntity(IncomingRouteFilter::getInInterface);
            // Interfaces are compared by name, so two filters on interfaces with the same name
            // collide even if the entity objects differ.
            if (interfaceTracer.isPresent() && !filteredInterfaces.add(interfaceTracer.value().getName())) {
                // If there is already a valid distribute in list configured for interface
                LOGGER.error("Only one access list can be specified for a given interface");
                addViolation(violations, "VAL.invalidDupInAclRouteFilter", interfaceTracer);
            }
            // Only one incoming filter without an interface is allowed
            if (defaultRouteConfigured && !interfaceTracer.isPresent()) {
                LOGGER.error("Only one default incoming router filter is allowed per process");
                addViolation(violations, "VAL.invalidDupInRouteFilter", irfTracer);
            }
            defaultRouteConfigured |= !interfaceTracer.isPresent();
        }
    }
    /**
     * OSPF entry point. It validates the process's filter rules and passes its own process id, so
     * outgoing OSPF filters naming this process are accepted.
     */
    public void validateOSPF(final List<MessageData> violations, final Tracer<OSPF> ospfTracer,
            final ValidationContext context) {
        TracerList<DistributeList> distributeListTracers = ospfTracer.getList(OSPF::getFilterRules);
        List<Tracer<DistributeList>> incomingRouteTracers = distributeListTracers
                .filterList(IncomingRouteFilter.class::isInstance);
        validateIncomingRouteFilters(violations, incomingRouteTracers, context);
        // Every entry that is not an IncomingRouteFilter is treated as outgoing.
        List<Tracer<DistributeList>> outgoingRouteTracers = distributeListTracers.excludeAll(incomingRouteTracers);
        validateOutgoingRouteFilters(violations, ospfTracer.getString(OSPF::getProcessId).value(), null,
                outgoingRouteTracers, context);
        // Only the first outgoing EIGRP filter is checked against the configured EIGRP processes.
        // Comparing with == works because enum constants are singletons.
        outgoingRouteTracers.stream().map(t -> t.cast(OutgoingRouteFilter.class))
        .filter(t -> FilterProtocol.EIGRP == t.getEnum(OutgoingRouteFilter::getProtocol).value())
        .findFirst().ifPresent(t ->
                outgoingEigrpRouteFilters(violations, t.getString(OutgoingRouteFilter::getProcessId), context));
    }
    /**
     * BGP entry point. Its filters sit under the IPv4 address family, and its own ASN is the
     * fallback reference for BGP filters when no BGPGeneralSettings exist.
     */
    public void validateBGP(final List<MessageData> violations, final Tracer<BGP> bgpTracer,
            final ValidationContext context) {
        TracerList<DistributeList> distributeListTracers = bgpTracer.get(BGP::getAddressFamilyIPv4)
                .getList(AFIPv4::getDistributeLists);

        List<Tracer<DistributeList>> incomingRouteTracers = distributeListTracers
                .filterList(IncomingRouteFilter.class::isInstance);
        validateIncomingRouteFilters(violations, incomingRouteTracers, context);
        List<Tracer<DistributeList>> outgoingRouteTracers = distributeListTracers.excludeAll(incomingRouteTracers);
        validateOutgoingRouteFilters(violations, null, bgpTracer.getString(BGP::getAsNumber).value(),
                outgoingRouteTracers, context);
        outgoingRouteTracers.stream().map(t -> t.cast(OutgoingRouteFilter.class))
                .filter(t -> FilterProtocol.EIGRP == t.getEnum(OutgoingRouteFilter::getProtocol).value())
                .findFirst().ifPresent(t ->
                        outgoingEigrpRouteFilters(violations, t.getString(OutgoingRouteFilter::getProcessId), context));
    }
    /**
     * Flags the given EIGRP ASN when no configured EIGRP process has it, reporting against the
     * filter's process-id tracer. For example, with configured ASNs {100}, a filter naming 200
     * gets a violation and one naming 100 does not.
     */
    private void outgoingEigrpRouteFilters(final List<MessageData> violations,
            final StringTracer asNumber, final ValidationContext context) {
        final Set<String> processes = optional(context.getAll(EIGRP.class, context.getParam())).stream()
                .map(EIGRP::getAsNumber).collect(Collectors.toSet());
        if (!processes.contains(asNumber.value())) {
            // If there is no corresponding EIGRP configuration for
            // the process id specified in the outgoing route-filter
            LOGGER.error("No EIGRP process found for the given Autonomous System Number " + asNumber.value());
            addViolation(violations, "VAL.invalidEigrpDuplicateProcess", asNumber);
        }
    }
}
