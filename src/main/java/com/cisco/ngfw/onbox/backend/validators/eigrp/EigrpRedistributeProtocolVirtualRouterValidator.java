/*
 * Checks that the interfaces referenced by route maps used in EIGRP redistribution belong to the
 * EIGRP process's virtual router. validate resolves the router from the process uuid and VRF id
 * and passes it to validateInterfaceForRouteMap. That method walks three levels: the redistributed
 * protocols, the entries of each protocol's route map, and the interfaces each entry lists. Each
 * interface found outside the router is logged and reported against the route map rather than
 * against the interface itself.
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
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routemap.RouteMapEntry;
import com.cisco.ngfw.onbox.models.routing.RoutingProtocol;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeProtocol;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class EigrpRedistributeProtocolVirtualRouterValidator extends NestedEntityValidator<EIGRP> {

    private static final Logger LOGGER = Logger.getLogger(EigrpRedistributeProtocolVirtualRouterValidator.class);

    private static final String REDISTRIBUTE_TYPE_PREFIX = "Redistribute";
    private static final String BLANK = "";

    @Override
    public void validate(List<MessageData> violations, Tracer<EIGRP> eigrpTracer, ValidationContext validationContext) {
        String entityuuid = eigrpTracer.getString(IdEntity::getUuid).value();
        String vrfId = eigrpTracer.getString(RoutingProtocol::getVrfId).value();
        // Resolved once here, so every route-map interface across all redistributed protocols is
        // compared with the same router.
        VirtualRouter virtualRouter = VRFValidationUtils.getParentVirtualRouter(EIGRP.class, entityuuid, vrfId,
                validationContext);
        validateInterfaceForRouteMap(violations, eigrpTracer, virtualRouter, validationContext);
    }

    /**
     * Reports only through violations. A protocol with no route map, a route map with no entries,
     * or an entry with no interfaces contributes nothing.
     */
    private void validateInterfaceForRouteMap(
            List<MessageData> violations,
            Tracer<EIGRP> eigrpTracer,
            VirtualRouter virtualRouter, ValidationContext context) {

        TracerList<EigrpRedistributeProtocol> redistributeProtocolTracers = eigrpTracer
                .getList(EIGRP::getRedistributeProtocols);
        if (!redistributeProtocolTracers.isEmpty()) {
            // Raw iterators return Object, so each element is cast to its tracer type; the same
            // pattern repeats for route-map entries below.
            for (Iterator protocolIterator = redistributeProtocolTracers.iterator(); protocolIterator.hasNext();) {
                Tracer<EigrpRedistributeProtocol> redistributeProtocolTracer =
                        (Tracer<EigrpRedistributeProtocol>) protocolIterator.next();
                Tracer<RouteMap> routeMapTracer = redistributeProtocolTracer
                        .get(EigrpRedistributeProtocol::getRouteMap);
                // A redistribution without a route map has no interfaces to check.
                if (routeMapTracer.isPresent()) {
                    TracerList<RouteMapEntry> routeMapEntryTracers = routeMapTracer.getList(RouteMap::getEntries);
                    for (Iterator entryIterator = routeMapEntryTracers.iterator(); entryIterator.hasNext();) {
                        Tracer<RouteMapEntry> routeMapEntryTracer = (Tracer<RouteMapEntry>) entryIterator.next();
                        // One tracer per referenced interface, so an entry that lists several
                        // interfaces is checked interface by interface.
                        List<EntityTracer<AddressableNetworkInterface>> interfaceBaseTracers = routeMapEntryTracer
                                .getAllEntities(RouteMapEntry::getInterfaces);
                        for (EntityTracer<AddressableNetworkInterface> interfaceBaseTracer : interfaceBaseTracers) {
                            if (!VRFValidationUtils.isInterfaceInVirtualRouter(virtualRouter,
                                    interfaceBaseTracer, context)) {
                                String interfaceName = interfaceBaseTracer
                                        .getString(AddressableNetworkInterface::getName).value();
                                LOGGER.error("Interface " + interfaceName
                                        + " used in route map should belong to the virtual router "
                                        + virtualRouter.getName());
                                // The violation is attached to routeMapTracer, so every failure
                                // from one route map points at that route map. Example: a route
                                // map with two entries that both list the same interface outside
                                // the router yields two violations, one per entry, each with the
                                // arguments [interface name, router name].
                                addViolation(violations, "VAL.invalidEigrpRouteMapInterfaceVrf", routeMapTracer,
                                        new String[]{interfaceName,
                                        virtualRouter.getName()});
                            }
                        }
                    }
                }
            }
        }
    }
}
