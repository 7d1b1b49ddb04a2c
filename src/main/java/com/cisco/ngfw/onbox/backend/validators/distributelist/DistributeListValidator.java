/*
 * Validates the distribute-list route filters of an OSPF process or of a BGP instance's IPv4
 * family. validateOSPF and validateBGP each split the filter list into IncomingRouteFilter
 * instances and the rest, which are treated as outgoing filters. Incoming filters may name each
 * interface once, and at most one filter may omit the interface. Outgoing filters may not repeat a
 * protocol/process pair, must give a process id for EIGRP, BGP and OSPF, must reference a known
 * process, and at most one may omit the protocol. Afterwards, the first outgoing EIGRP filter's
 * process id is passed to the EIGRP id validator.
 */
package com.cisco.ngfw.onbox.backend.validators.distributelist;

import com.cisco.ngfw.onbox.backend.validators.TraceableValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.eigrp.EigrpIdValidator;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.EnumTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.distributelist.DistributeList;
import com.cisco.ngfw.onbox.models.routing.distributelist.FilterProtocol;
import com.cisco.ngfw.onbox.models.routing.distributelist.IncomingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.distributelist.OutgoingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DistributeListValidator implements TraceableValidator  {
    private static final Logger LOGGER = Logger.getLogger(DistributeListValidator.class);

    /**
     * Used only for the process id of the first outgoing EIGRP filter.
     */
    private EigrpIdValidator eigrpIdValidator;

    @Autowired
    public DistributeListValidator(EigrpIdValidator eigrpIdValidator) {
        this.eigrpIdValidator = eigrpIdValidator;
    }

    /**
     * processId is the id of the OSPF process being validated, and is null for BGP. bgpAsNumber is
     * the AS of the BGP instance being validated, and is null for OSPF.
     */
    private void validateOutgoingRouteFilters(List<MessageData> violations,
                                              String processId,
                                              String bgpAsNumber,
                                              List<Tracer<DistributeList>> outgoingTracers,
                                              ValidationContext context) {
        // The caller's own OSPF id is added, so a filter may reference the process it belongs to
        // even when the context does not return it.
        Set<String> ospfIdentifiers = optional(context.getAll(OSPF.class, getContextParam())).stream()
                .map(OSPF::getProcessId).collect(Collectors.toSet());
        Optional.ofNullable(processId).ifPresent(ospfIdentifiers::add);
        // The first AS number from the context's BGP entities wins, and the passed AS number is
        // only the fallback. If both are absent, the value stays null until a BGP filter supplies
        // one below.
        String bgpIdentifier = optional(context.getAll(BGP.class, getContextParam())).stream()
                .map(BGP::getAsNumber).findFirst().orElse(bgpAsNumber);
        // the EIGRP process id is not known up front; the first EIGRP filter sets it
        String eigrpIdentifier = null;

        // These protocols may have at most one outgoing filter, whatever process id it carries.
        Set<FilterProtocol> singletonProtocols = new HashSet<>(Arrays.asList(
                FilterProtocol.CONNECTED, FilterProtocol.STATIC, FilterProtocol.BGP,
                FilterProtocol.EIGRP, FilterProtocol.RIP));
        // A filter for any of these protocols must give a process id.
        Set<FilterProtocol> identifierProtocols = new HashSet<>(Arrays.asList(
                FilterProtocol.EIGRP, FilterProtocol.BGP, FilterProtocol.OSPF));

        boolean defaultRouteConfigured = false;
        // Holds both bare protocol keys and "protocol/id" keys, so one set serves both duplicate
        // rules.
        Set<String> filteredProtocols = new HashSet<>();

        for (Tracer<DistributeList> outgoingTracer : outgoingTracers) {
            // The protocol is read once before extendTrace and once after it, so each violation
            // can point at either tracer.
            Tracer<OutgoingRouteFilter> orfTracer = outgoingTracer.cast(OutgoingRouteFilter.class);
            EnumTracer<FilterProtocol> protocolTracer = orfTracer.getEnum(OutgoingRouteFilter::getProtocol);
            orfTracer.extendTrace();
            EnumTracer<FilterProtocol> extendedProtocolTracer = orfTracer.getEnum(OutgoingRouteFilter::getProtocol);
            String identifier = orfTracer.getString(OutgoingRouteFilter::getProcessId).value();

            if (protocolTracer.isPresent()) {
                FilterProtocol protocol = protocolTracer.value();

                // The bare key catches a second STATIC filter. The "protocol/id" key catches
                // repeated ids: two OSPF filters with ids 1 and 2 give different keys and pass,
                // but two with no id both format as ".../null" and collide. Because ||
                // short-circuits, a singleton duplicate does not add its id key.
                if ((singletonProtocols.contains(protocol) && !filteredProtocols.add(protocol.getEnumValue())) ||
                        !filteredProtocols.add(String.format("%s/%s", protocol.getEnumValue(), identifier))) {
                    LOGGER.error("More than one access list specified for the protocol " + protocol);
                    addViolation(violations, "VAL.invalidDupOutAclRouteFilter",
                            (identifier == null) ? protocolTracer : extendedProtocolTracer);
                }

                // The duplicate check above runs first, so one filter can get both violations.
                if (identifierProtocols.contains(protocol) && identifier == null) {
                    LOGGER.error("process id is not specified for the protocol " + protocol);
                    addViolation(violations, "VAL.invalidOutRouteFilterId", extendedProtocolTracer);
                }

                if (identifier != null) {
                    // An OSPF id must be among the known OSPF ids. BGP and EIGRP ids must match
                    // the identifier already established, and when none is established yet, any id
                    // is accepted.
                    if ((protocol == FilterProtocol.OSPF && !ospfIdentifiers.contains(identifier)) ||
                            (bgpIdentifier != null && protocol == FilterProtocol.BGP && !identifier.equals(bgpIdentifier)) ||
                            (eigrpIdentifier != null && protocol == FilterProtocol.EIGRP && !identifier.equals(eigrpIdentifier))) {
                        LOGGER.error("No such process exists with id " + identifier + " for the protocol " + protocol);
                        addViolation(violations, "VAL.invalidOspfOutRouteFilterIdNotFound", extendedProtocolTracer);
                    }

                    // The first EIGRP filter sets the reference id. A later EIGRP filter with id
                    // 20 after one with id 10 fails this check, and also the singleton check.
                    if (protocol == FilterProtocol.EIGRP && eigrpIdentifier == null) {
                        eigrpIdentifier = identifier;
                    }

                    // A BGP id is adopted here only when neither the context nor the caller
                    // supplied an AS number.
                    if (protocol == FilterProtocol.BGP && bgpIdentifier == null) {
                        bgpIdentifier = identifier;
                    }
                }
            }

            // A filter without a protocol is the default filter, and only the second and later
            // defaults are reported.
            if (defaultRouteConfigured && !protocolTracer.isPresent()) {
                LOGGER.error("Only one default outgoing route filter is allowed per process");
                addViolation(violations, "VAL.invalidDupOutAclRouteFilter", orfTracer);
            }

            // The flag is set after the check, so the first default is not reported against
            // itself.
            defaultRouteConfigured |= !protocolTracer.isPresent();
        }
    }

    private void validateIncomingRouteFilters(List<MessageData> violations,
                                              List<Tracer<DistributeList>> incomingTracers,
                                              ValidationContext context) {
        boolean defaultRouteConfigured = false;
        Set<String> filteredInterfaces = new HashSet<>();

        for (Tracer<DistributeList> incomingTracer : incomingTracers) {
            // extendTrace is applied before any field is read, so every violation below uses the
            // extended tracers.
            Tracer<IncomingRouteFilter> irfTracer = incomingTracer.cast(IncomingRouteFilter.class).extendTrace();
            EntityTracer<AddressableNetworkInterface> interfaceTracer =
                    irfTracer.getEntity(IncomingRouteFilter::getInInterface);

            // Duplicates are matched by interface name: a second filter on the same interface is
            // reported, and the first is not.
            if (interfaceTracer.isPresent() &&
                    !filteredInterfaces.add(interfaceTracer.value().getName())) {
                LOGGER.error("Only one access list can be specified for a given interface");
                addViolation(violations, "VAL.invalidDupInAclRouteFilter", interfaceTracer);
            }

            // As with outgoing filters, a filter without an interface is the default, and only
            // repeats are reported.
            if (defaultRouteConfigured && !interfaceTracer.isPresent()) {
                LOGGER.error("Only one default incoming router filter is allowed per process");
                addViolation(violations, "VAL.invalidDupInRouteFilter", irfTracer);
            }

            defaultRouteConfigured |= !interfaceTracer.isPresent();
        }
    }

    /**
     * Checks an OSPF process's filter rules, passing the process's own id and no BGP AS number to
     * the outgoing check.
     */
    public void validateOSPF(List<MessageData> violations, Tracer<OSPF> ospfTracer, ValidationContext context) {
        TracerList<DistributeList> distributeListTracers = ospfTracer.getList(OSPF::getFilterRules);

        List<Tracer<DistributeList>> incomingRouteTracers =
                distributeListTracers.filterList(IncomingRouteFilter.class::isInstance);
        validateIncomingRouteFilters(violations, incomingRouteTracers, context);

        // Every rule that is not an IncomingRouteFilter is treated as outgoing and later cast to
        // OutgoingRouteFilter.
        List<Tracer<DistributeList>> outgoingRouteTracers = distributeListTracers.excludeAll(incomingRouteTracers);
        validateOutgoingRouteFilters(violations, ospfTracer.getString(OSPF::getProcessId).value(),
                null, outgoingRouteTracers, context);

        // Only the first outgoing EIGRP filter reaches the EIGRP validator, because later EIGRP
        // filters were already compared against its id above.
        outgoingRouteTracers.stream()
                .map(t -> t.cast(OutgoingRouteFilter.class))
                .filter(t -> FilterProtocol.EIGRP == t.getEnum(OutgoingRouteFilter::getProtocol).value())
                .findFirst()
                .ifPresent(t -> eigrpIdValidator.validateEigrpProcess(violations,
                        t.getString(OutgoingRouteFilter::getProcessId), context));
    }

    /**
     * Checks only the distribute lists of the IPv4 address family, and passes the instance AS
     * number as the BGP fallback.
     */
    public void validateBGP(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        TracerList<DistributeList> distributeListTracers = bgpTracer.get(BGP::getAddressFamilyIPv4)
                .getList(AFIPv4::getDistributeLists);

        List<Tracer<DistributeList>> incomingRouteTracers =
                distributeListTracers.filterList(IncomingRouteFilter.class::isInstance);
        validateIncomingRouteFilters(violations, incomingRouteTracers, context);

        List<Tracer<DistributeList>> outgoingRouteTracers = distributeListTracers.excludeAll(incomingRouteTracers);
        // With a null process id, OSPF filters here must match an OSPF process returned by the
        // context.
        validateOutgoingRouteFilters(violations, null,
                bgpTracer.getString(BGP::getAsNumber).value(), outgoingRouteTracers, context);

        // Same EIGRP hand-off as in validateOSPF, limited to the first EIGRP filter.
        outgoingRouteTracers.stream()
                .map(t -> t.cast(OutgoingRouteFilter.class))
                .filter(t -> FilterProtocol.EIGRP == t.getEnum(OutgoingRouteFilter::getProtocol).value())
                .findFirst()
                .ifPresent(t -> eigrpIdValidator.validateEigrpProcess(violations,
                        t.getString(OutgoingRouteFilter::getProcessId), context));
    }
}
