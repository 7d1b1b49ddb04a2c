/*
 * Checks that each OSPF incoming route filter that names an interface uses an interface belonging
 * to the OSPF process's own virtual router. The virtual router is resolved once from the process's
 * uuid and VRF id. Each filter rule that is an IncomingRouteFilter is then narrowed to that type,
 * its inbound interface is read, and membership is tested through VRFValidationUtils. Each failure
 * is logged and appended to the caller's violations list.
 */
package com.cisco.ngfw.onbox.backend.validators.distributelist;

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
import com.cisco.ngfw.onbox.models.routing.distributelist.DistributeList;
import com.cisco.ngfw.onbox.models.routing.distributelist.IncomingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class DistributeListVirtualRouterValidator extends NestedEntityValidator<OSPF> {

    /**
     * Failures are written to this logger at error level as well as being returned as violations.
     */
    private static final Logger LOGGER = Logger.getLogger(DistributeListVirtualRouterValidator.class);

    @Override
    public void validate(List<MessageData> violations, Tracer<OSPF> ospfTracer, ValidationContext context) {
        String entityuuid = ospfTracer.getString(IdEntity::getUuid).value();
        String vrfId = ospfTracer.getString(RoutingProtocol::getVrfId).value();
        // Resolved before the loop, so every filter is tested against the same virtual router.
        VirtualRouter vrf = VRFValidationUtils.getParentVirtualRouter(OSPF.class, entityuuid, vrfId, context);
        TracerList<DistributeList> distributeListTracers = ospfTracer.getList(OSPF::getFilterRules);
        // Entries of any other DistributeList subtype are dropped here, so the cast to
        // IncomingRouteFilter below only ever sees matching instances.
        List<Tracer<DistributeList>> incomingRouteTracers = distributeListTracers
                .filterList(IncomingRouteFilter.class::isInstance);

        for (Tracer<DistributeList> incomingRouteTracer : incomingRouteTracers) {
            Tracer<IncomingRouteFilter> irfTracer = incomingRouteTracer.cast(IncomingRouteFilter.class)
                    .extendTrace();
            EntityTracer<AddressableNetworkInterface> interfaceBaseTracer = irfTracer
                    .getEntity(IncomingRouteFilter::getInInterface);
            // A filter with no inbound interface has nothing to check and adds no violation.
            if (!interfaceBaseTracer.isPresent()) {
                continue;
            }
            boolean interfacePresent = VRFValidationUtils.isInterfaceInVirtualRouter(vrf, interfaceBaseTracer,
                    context);
            if (!interfacePresent) {
                String interfaceName = interfaceBaseTracer.getString(AddressableNetworkInterface::getName).value();
                LOGGER.error("Interface " + interfaceBaseTracer.value().getName() + " should be member of virtual router "
                        + vrf.getName());
                // The violation is attached to the interface's trace, with arguments in the order
                // interface name, then router name. Example: a filter on an interface named
                // outside, in a process whose router is named red, gives the arguments [outside,
                // red].
                addViolation(violations, "VAL.invalidOspfInterfaceVrf", interfaceBaseTracer,
                        new String[]{interfaceName,
                        vrf.getName()});
            }
        }
    }
}
