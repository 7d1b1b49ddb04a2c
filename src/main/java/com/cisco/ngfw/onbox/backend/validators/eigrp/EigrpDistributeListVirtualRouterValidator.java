/*
 * Checks that EIGRP distribute-list filters reference only interfaces that belong to the EIGRP
 * process's virtual router. validate resolves the router once and hands it, together with the same
 * distribution-list tracers, to two passes. The first pass covers incoming filters and their
 * inbound interface; the second covers outgoing filters and their outbound interface. Both passes
 * skip filters that have no interface and write to the shared violations list under the same
 * message key, so the key alone does not tell incoming from outgoing.
 */
package com.cisco.ngfw.onbox.backend.validators.eigrp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.VRFValidationUtils;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.routing.RoutingProtocol;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpDistributeList;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpIncomingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpOutgoingRouteFilter;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class EigrpDistributeListVirtualRouterValidator extends NestedEntityValidator<EIGRP> {

    /**
     * Error-level log lines here accompany, but do not replace, the violations added to the list.
     */
    private static final Logger LOGGER = Logger.getLogger(EigrpDistributeListVirtualRouterValidator.class);

    @Override
    public void validate(List<MessageData> violations, Tracer<EIGRP> eigrpTracer, ValidationContext validationContext) {
        String entityuuid = eigrpTracer.getString(IdEntity::getUuid).value();
        String vrfId = eigrpTracer.getString(RoutingProtocol::getVrfId).value();
        // Resolved once and passed to both passes, so incoming and outgoing filters are compared
        // against the same router.
        VirtualRouter vrf = VRFValidationUtils.getParentVirtualRouter(EIGRP.class, entityuuid, vrfId, validationContext);
        TracerList<EigrpDistributeList> distributeListTracers = eigrpTracer.getList(EIGRP::getDistributionList);
        // The passes are independent of each other; their order only decides that violations from
        // incoming filters are appended before those from outgoing ones.
        validateIncomingInterface(violations, distributeListTracers, validationContext, vrf);
        validateOutgoingInterface(violations, distributeListTracers, validationContext, vrf);
    }

    /**
     * Narrows the list to EigrpIncomingRouteFilter entries, then tests the inbound interface of
     * each one that has an interface for membership in vrf. Results are reported only by appending
     * to violations.
     */
    private void validateIncomingInterface(List<MessageData> violations,
            TracerList<EigrpDistributeList> distributeListTracers, ValidationContext validationContext,
            VirtualRouter vrf) {
        List<Tracer<EigrpDistributeList>> incomingRouteTracers = distributeListTracers
                .filterList(EigrpIncomingRouteFilter.class::isInstance);

        for (Tracer<EigrpDistributeList> incomingRouteTracer : incomingRouteTracers) {
            Tracer<EigrpIncomingRouteFilter> irfTracer = incomingRouteTracer.cast(EigrpIncomingRouteFilter.class)
                    .extendTrace();
            EntityTracer<AddressableNetworkInterface> interfaceBaseTracer = irfTracer
                    .getEntity(EigrpIncomingRouteFilter::getInInterface);
            // An incoming filter without an inbound interface is skipped and produces no
            // violation.
            if (!interfaceBaseTracer.isPresent()) {
                continue;
            }
            boolean interfacePresent = VRFValidationUtils.isInterfaceInVirtualRouter(vrf, interfaceBaseTracer,
                    validationContext);
            if (!interfacePresent) {
                String interfaceName = interfaceBaseTracer.getString(AddressableNetworkInterface::getName).value();
                LOGGER.error("Interface " + interfaceBaseTracer.value().getName() + " should be member of virtual router "
                        + vrf.getName());
                // Attached to the interface's trace, with arguments interface name then router
                // name. One violation is added per offending filter.
                addViolation(violations, "VAL.invalidEigrpRouteMapInterfaceVrf", interfaceBaseTracer,
                        new String[]{interfaceName,
                        vrf.getName()});
            }
        }
    }

    /**
     * Works like validateIncomingInterface but for EigrpOutgoingRouteFilter entries, reading
     * getOutInterface instead of getInInterface. Entries of any other subtype are removed before
     * the loop.
     */
    private void validateOutgoingInterface(List<MessageData> violations,
            TracerList<EigrpDistributeList> distributeListTracers, ValidationContext validationContext,
            VirtualRouter vrf) {
        List<Tracer<EigrpDistributeList>> outingRouteTracers = distributeListTracers
                .filterList(EigrpOutgoingRouteFilter.class::isInstance);

        for (Tracer<EigrpDistributeList> incomingRouteTracer : outingRouteTracers) {
            Tracer<EigrpOutgoingRouteFilter> orfTracer = incomingRouteTracer.cast(EigrpOutgoingRouteFilter.class)
                    .extendTrace();
            EntityTracer<AddressableNetworkInterface> interfaceBaseTracer = orfTracer
                    .getEntity(EigrpOutgoingRouteFilter::getOutInterface);
            // An outgoing filter without an outbound interface has nothing to test.
            if (!interfaceBaseTracer.isPresent()) {
                continue;
            }
            boolean interfacePresent = VRFValidationUtils.isInterfaceInVirtualRouter(vrf, interfaceBaseTracer,
                    validationContext);
            if (!interfacePresent) {
                String interfaceName = interfaceBaseTracer.getString(AddressableNetworkInterface::getName).value();
                LOGGER.error("Interface " + interfaceBaseTracer.value().getName() + " should be member of virtual router "
                        + vrf.getName());
                // Example: with two outgoing filters, one on an interface inside vrf and one on an
                // interface outside it, this adds exactly one violation. That violation sits on
                // the second interface's trace with the arguments [its name, router name].
                addViolation(violations, "VAL.invalidEigrpRouteMapInterfaceVrf", interfaceBaseTracer,
                        new String[]{interfaceName,
                        vrf.getName()});
            }
        }
    }
}
