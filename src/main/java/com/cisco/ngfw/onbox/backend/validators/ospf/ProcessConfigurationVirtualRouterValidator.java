/*
 * Checks that the interfaces matched by the route map of OSPF's default-information-originate
 * setting belong to the virtual router that owns the OSPF process. After resolving the parent
 * router, the code descends through process configuration, default-information-originate and route
 * map, and stops quietly when any of them is absent. Every interface referenced by every entry of
 * that route map is then tested. Each interface outside the router logs an error and adds a
 * violation.
 */
package com.cisco.ngfw.onbox.backend.validators.ospf;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.VRFValidationUtils;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routemap.RouteMapEntry;
import com.cisco.ngfw.onbox.models.routing.RoutingProtocol;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.ospf.DefaultInformationOriginate;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.routing.ospf.ProcessConfiguration;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class ProcessConfigurationVirtualRouterValidator extends NestedEntityValidator<OSPF> {
    private static final Logger LOGGER = Logger.getLogger( ProcessConfigurationVirtualRouterValidator.class );

    @Override
    public void validate(List<MessageData> violations, Tracer<OSPF> tracer, ValidationContext validationContext) {
        String entityuuid = tracer.getString( OSPF::getUuid ).value();
        String vrfId = tracer.getString( RoutingProtocol::getVrfId ).value();
        // Resolved before the presence checks, so the router lookup happens even when no route map
        // is configured.
        VirtualRouter vrf = VRFValidationUtils.getParentVirtualRouter(OSPF.class, entityuuid, vrfId, validationContext );

        Tracer<ProcessConfiguration> processConfigurationTracer = tracer.get( OSPF::getProcessConfiguration );
        // Because of the three nested presence checks, interfaces are checked only when the chain
        // is configured all the way down; a missing level yields no violations.
        if( processConfigurationTracer.isPresent() ) {
            Tracer<DefaultInformationOriginate> defaultInformationOriginateTracer = processConfigurationTracer.get( ProcessConfiguration::getDefaultInformationOriginate );
            if( defaultInformationOriginateTracer.isPresent() ) {
                Tracer<RouteMap> routeMapTracer = defaultInformationOriginateTracer.get( DefaultInformationOriginate::getRouteMap );
                if( routeMapTracer.isPresent() ) {
                    TracerList<RouteMapEntry> routeMapEntryTracers = routeMapTracer.getList( RouteMap::getEntries );
                    for( Tracer<RouteMapEntry> routeMapEntryTracer : routeMapEntryTracers ) {
                        // One route-map entry can reference several interfaces, and each is
                        // checked against the router on its own.
                        List<EntityTracer<AddressableNetworkInterface>> interfaceBaseTracers = routeMapEntryTracer.getAllEntities( RouteMapEntry::getInterfaces );
                        for( EntityTracer<AddressableNetworkInterface> interfaceBaseTracer : interfaceBaseTracers) {
                            if(!VRFValidationUtils.isInterfaceInVirtualRouter( vrf, interfaceBaseTracer, validationContext )) {
                                String interfaceName = interfaceBaseTracer.getString( AddressableNetworkInterface::getName ).value();
                                LOGGER.error( "Interface "+interfaceName+" used in route map should belong to the virtual router " +vrf.getName() );
                                // The violation is attached to the route map tracer rather than to
                                // the interface, so every offending interface is reported at the
                                // route map. One violation is added per offending interface
                                // reference, with the interface name and router name filling the
                                // message.
                                addViolation( violations, "VAL.invalidOspfRouteMapInterfaceVrf", routeMapTracer, interfaceName, vrf.getName()  );
                            }
                        }
                    }
                }
            }
        }

    }
}
