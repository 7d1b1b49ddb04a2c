/*
 * Validates the distribute-in and distribute-out lists of an EIGRP process and adds MessageData
 * violations. validate splits the list into EigrpIncomingRouteFilter entries and the rest, then
 * checks the incoming ones. It requires at least one incoming filter whenever outgoing ones exist,
 * and finally checks the outgoing ones. The outgoing check follows the OSPF/BGP variant but also
 * tracks per-interface filters and has no EIGRP identifier matching, and it reads OSPF and BGP
 * identifiers from the ValidationContext on each call.
 */
package com.cisco.ngfw.onbox.backend.validators.eigrp;

import com.cisco.ngfw.onbox.backend.validators.TraceableValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.EnumTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpDistributeList;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpFilterProtocol;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpIncomingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpOutgoingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Holds no state apart from its logger, so one instance serves any number of validate calls.
 */
@Component
public class EigrpDistributeListValidator implements TraceableValidator {

    private static final Logger LOGGER = Logger.getLogger(EigrpDistributeListValidator.class);
    /**
     * Runs the checks in a fixed order. Each check appends to the same violations list, so one
     * process can collect several violations.
     */
    public void validate(List<MessageData> violations, Tracer<EIGRP> eigrpTracer, ValidationContext context) {
        // Check the Distribute In and Out defined list.
        TracerList<EigrpDistributeList> distributeListTracers = eigrpTracer.getList(EIGRP::getDistributionList);
        List<Tracer<EigrpDistributeList>> incomingRouteTracers = distributeListTracers
                .filterList(EigrpIncomingRouteFilter.class::isInstance);

        validateIncomingRouteFilters(violations, incomingRouteTracers, context);

        List<Tracer<EigrpDistributeList>> outgoingRouteTracers = distributeListTracers
                .excludeAll(incomingRouteTracers);

        // For example, a process with two outgoing filters and no incoming ones gets a single
        // violation, reported against the first outgoing filter only.
        if (incomingRouteTracers.isEmpty() && !outgoingRouteTracers.isEmpty()) {
            LOGGER.error("Atleast one Distribute IN should be configured to configure Distribute OUT.");
            addViolation(violations, "VAL.invalidEigrpOutgoingRouting", outgoingRouteTracers.get(0));
        }
        // Because bgpAsNumber is null, BGP filters are matched against the configured
        // BGPGeneralSettings, or against the first BGP filter's ASN when no settings exist.
        validateOutgoingRouteFilters(violations, eigrpTracer.getString(EIGRP::getAsNumber).value(), null,
                outgoingRouteTracers, context);
    }

    /**
     * Same rules as the OSPF/BGP incoming check: one filter per interface name, and at most one
     * filter with no interface.
     */
    private void validateIncomingRouteFilters(final List<MessageData> violations,
            final List<Tracer<EigrpDistributeList>> eigrpIncomingTracers,
            final ValidationContext context) {
        boolean defaultRouteConfigured = false;
        Set<String> filteredInterfaces = new HashSet<>();
        for (Tracer<EigrpDistributeList> incomingTracer : eigrpIncomingTracers) {
            // The entry is extended as a general EigrpDistributeList and only then cast to the
            // incoming type. A second default filter is therefore reported against this extended
            // tracer, while a duplicate interface is reported against the interface field.
            Tracer<EigrpDistributeList> irfTracer = incomingTracer.cast(EigrpDistributeList.class).extendTrace();
            Tracer<EigrpIncomingRouteFilter> incomingRouterTracer =
                    irfTracer.cast(EigrpIncomingRouteFilter.class);
            EntityTracer<AddressableNetworkInterface> interfaceTracer =
                    incomingRouterTracer.getEntity(EigrpIncomingRouteFilter::getInInterface);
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
     * For each outgoing filter, in order, it checks for a duplicate interface, a duplicate
     * protocol, a missing id for BGP or OSPF, an unknown OSPF id or mismatched BGP ASN, and extra
     * default filters.
     */
    private void validateOutgoingRouteFilters(final List<MessageData> violations, final String processId,
            final String bgpAsNumber, final List<Tracer<EigrpDistributeList>> eigrpOutgoingTracers,
            final ValidationContext context) {
        // Check the outgoing route filters for the process Id in OSPF or ASN number in BGP
        final Set<String> ospfIdentifiers = optional(context.getAll(OSPF.class, context.getParam())).stream()
                .map(OSPF::getProcessId).collect(Collectors.toSet());

        // Uses the first configured BGP ASN, else bgpAsNumber. When both are null, the first BGP
        // filter with an id becomes the reference.
        String bgpIdentifier = optional(context.getAll(BGPGeneralSettings.class,
                context.getParam())).stream().map(BGPGeneralSettings::getAsNumber).findFirst().orElse(bgpAsNumber);

        // Unlike the OSPF/BGP variant, BGP is not a singleton here, and EIGRP is in neither set.
        // So several BGP filters may coexist if their ids differ, provided each matches the
        // reference ASN.
        Set<EigrpFilterProtocol> singletonProtocols
                = new HashSet<>(Arrays.asList(EigrpFilterProtocol.CONNECTED,
                        EigrpFilterProtocol.STATIC, EigrpFilterProtocol.RIP));
        // Filters for these protocols must carry an id.
        Set<EigrpFilterProtocol> identifierProtocols
                = new HashSet<>(Arrays.asList(EigrpFilterProtocol.BGP, EigrpFilterProtocol.OSPF));
        boolean defaultRouteConfigured = false;
        // Out-interface names already used by an earlier outgoing filter.
        Set<String> filteredInterfaces = new HashSet<>();
        Set<String> filteredProtocols = new HashSet<>();
        for (Tracer<EigrpDistributeList> outgoingTracer : eigrpOutgoingTracers) {
            Tracer<EigrpOutgoingRouteFilter> orfTracer = outgoingTracer.cast(EigrpOutgoingRouteFilter.class);
            EntityTracer<AddressableNetworkInterface> interfaceTracer =
                    orfTracer.getEntity(EigrpOutgoingRouteFilter::getOutInterface);
            // Names are compared, so a second outgoing filter on an interface with the same name
            // is flagged regardless of its protocol.
            if (interfaceTracer.isPresent() && !filteredInterfaces.add(interfaceTracer.value().getName())) {
                // If there is already a valid distribute out list configured for interface
                LOGGER.error("Only one access list can be specified for a given interface");
                addViolation(violations, "VAL.invalidDupInAclRouteFilter", interfaceTracer);
            }

            EnumTracer<EigrpFilterProtocol> protocolTracer = orfTracer.getEnum(EigrpOutgoingRouteFilter::getProtocol);
            // The protocol is read before and after extendTrace. The duplicate-protocol violation
            // uses the earlier tracer when there is no id; the id checks use the later one.
            orfTracer.extendTrace();
            EnumTracer<EigrpFilterProtocol> extendedProtocolTracer =
                    orfTracer.getEnum(EigrpOutgoingRouteFilter::getProtocol);
            String identifier = orfTracer.getString(EigrpOutgoingRouteFilter::getProcessId).value();

            if (protocolTracer.isPresent()) {
                EigrpFilterProtocol protocol = protocolTracer.value();
                // Example: STATIC with no id adds its value and "<value>/null", and a second
                // STATIC fails the first add. Two BGP filters with ids 100 and 200 get distinct
                // keys and pass here. With no BGP settings configured, though, the first sets the
                // reference to 100 and the second fails the ASN check below.
                if ((singletonProtocols.contains(protocol) && !filteredProtocols.add(protocol.getEnumValue()))
                        || !filteredProtocols.add(String.format("%s/%s", protocol.getEnumValue(), identifier))) {
                    // Allow only a single access list for the protocol specified
                    LOGGER.error("More than one access list specified for the protocol " + protocol);
                    addViolation(violations, "VAL.invalidDupOutAclRouteFilter", identifier == null
                            ? protocolTracer : extendedProtocolTracer);
                }

                if (identifierProtocols.contains(protocol) && identifier == null) {
                    // Process id is mandatory for the protocol specified and is missing
                    LOGGER.error("process id is not specified for the protocol " + protocol);
                    addViolation(violations, "VAL.invalidOutRouteFilterId", extendedProtocolTracer);
                }
                // Only filters with an id are matched, and BGP ids are compared only once a
                // reference ASN exists.
                if (identifier != null) {
                    // Ensure that the process id specified exists in OSPF service or matches
                    // the ASN number in the BGP service
                    if ((protocol == EigrpFilterProtocol.OSPF && !ospfIdentifiers.contains(identifier))
                            || (bgpIdentifier != null && protocol == EigrpFilterProtocol.BGP
                            && !identifier.equals(bgpIdentifier))) {
                        LOGGER.error("No such process exists with id " + identifier + " for the protocol " + protocol);
                        addViolation(violations, "VAL.invalidOspfOutRouteFilterIdNotFound", extendedProtocolTracer);
                    }
                    // Save off the first BGP autonomous-system number configured in this block
                    if (protocol == EigrpFilterProtocol.BGP && bgpIdentifier == null) {
                        bgpIdentifier = identifier;
                    }
                }
            }
            // Only filters with neither a protocol nor an interface count as default, so a filter
            // with just one of the two never trips this check.
            if (defaultRouteConfigured && !protocolTracer.isPresent() && !interfaceTracer.isPresent()) {
                // If there is already a valid default distribute list configured for protocol
                LOGGER.error("Only one default outgoing route filter is allowed per process");
                addViolation(violations, "VAL.invalidDupOutAclRouteFilter", orfTracer);
            }
            defaultRouteConfigured |= !protocolTracer.isPresent() && !interfaceTracer.isPresent();
        }
    }

}
