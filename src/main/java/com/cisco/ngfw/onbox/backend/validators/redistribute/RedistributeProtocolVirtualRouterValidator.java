/*
 * Validates the redistribution settings of an OSPF process against the virtual router that owns
 * it. validate resolves the parent router once and runs two independent checks in sequence.
 * validateInterfaceForRouteMap walks each redistribution entry's route map and flags interfaces
 * outside that router. validateRedistributeProtocols rejects RIP, EIGRP and ISIS redistribution
 * entries when the router's UUID differs from a fixed literal. Both checks append to the same
 * violations list, so route-map violations come before protocol-type violations.
 */
package com.cisco.ngfw.onbox.backend.validators.redistribute;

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
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeEIGRP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeISIS;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeProtocol;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeRIP;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class RedistributeProtocolVirtualRouterValidator extends NestedEntityValidator<OSPF> {
    private static final Logger LOGGER = Logger.getLogger( RedistributeProtocolVirtualRouterValidator.class );
    /**
     * Removed from redistribution class simple names to form the protocol label, so
     * RedistributeISIS is reported as ISIS.
     */
    private static final String REDISTRIBUTE_TYPE_PREFIX = "Redistribute";
    private static final String BLANK = "";

    /**
     * This function validates the Route Map interfaces for Virtual Router Type: User Defined.
     * <p>Validations:</p>
     * <p>Interfaces used in Route Map belongs to the same vrf.</p>
     * @param violations
     * @param tracer
     * @param virtualRouter
     * @param validationContext
     */
    private void validateInterfaceForRouteMap( List<MessageData> violations, Tracer<OSPF> tracer, VirtualRouter virtualRouter, ValidationContext validationContext ) {
        // Each redistribution entry may carry its own route map; entries without one are skipped
        // by the presence check below.
        TracerList<RedistributeProtocol> redistributeProtocolTracers = tracer.getList( OSPF::getRedistributeProtocols );
        if( !redistributeProtocolTracers.isEmpty() ) {
            for( Tracer<RedistributeProtocol> redistributeProtocolTracer : redistributeProtocolTracers ) {
                Tracer<RouteMap> routeMapTracer = redistributeProtocolTracer.get( RedistributeProtocol::getRouteMap );
                if( routeMapTracer.isPresent() ) {
                    TracerList<RouteMapEntry> routeMapEntryTracers = routeMapTracer.getList( RouteMap::getEntries );
                    for( Tracer<RouteMapEntry> routeMapEntryTracer : routeMapEntryTracers ) {
                        // Every interface referenced by every entry of the route map is tested
                        // individually against the owning router.
                        List<EntityTracer<AddressableNetworkInterface>> interfaceBaseTracers = routeMapEntryTracer.getAllEntities( RouteMapEntry::getInterfaces );
                        for( EntityTracer<AddressableNetworkInterface> interfaceBaseTracer : interfaceBaseTracers ) {
                            if( !VRFValidationUtils.isInterfaceInVirtualRouter( virtualRouter, interfaceBaseTracer, validationContext ) ) {
                                String interfaceName = interfaceBaseTracer.getString( AddressableNetworkInterface::getName ).value();
                                LOGGER.error( "Interface " + interfaceName + " used in route map should belong to the virtual router " + virtualRouter.getName() );
                                // The violation is anchored at the route map tracer, not at the
                                // interface. It reuses the message key of the
                                // default-information-originate route-map check. An interface
                                // listed in two entries produces two violations.
                                addViolation( violations, "VAL.invalidOspfRouteMapInterfaceVrf", routeMapTracer, interfaceName, virtualRouter.getName() );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This function validates the redistribute protocols of Virtual Router Type: User Defined.
     * <p>Validations:</p>
     * <p>Redistribution support only for default virtual router</p>
     * <p>Virtual Router Id for the default type:</p><code>42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6</code>
     * @param violations
     * @param tracer
     * @param virtualRouter
     */
    private void validateRedistributeProtocols( List<MessageData> violations, Tracer<OSPF> tracer, VirtualRouter virtualRouter ) {
        // The list is read independently of the route-map pass, so a single entry can produce both
        // a route-map violation and a protocol-type violation.
        TracerList<RedistributeProtocol> redistributeProtocolTracers = tracer.getList( OSPF::getRedistributeProtocols );
        List<Class<? extends RedistributeProtocol>> excludedProtocolTypes = Arrays.asList( RedistributeRIP.class, RedistributeEIGRP.class, RedistributeISIS.class );
        // With an empty list, or for the fixed-UUID router, the type check is skipped entirely;
        // for any other router, every excluded-type entry is reported.
        if( !redistributeProtocolTracers.isEmpty() && !( virtualRouter.getUuid().equals( "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6" ) )) {
            excludedProtocolTypes.forEach( redistributeProtocolType -> {
                // Example: a list of one RIP entry, one entry of another subtype and two ISIS
                // entries yields one RIP violation and then two ISIS violations, grouped by the
                // order of excludedProtocolTypes; the other entry adds nothing.
                List<Tracer<RedistributeProtocol>> redistributeProtocols = redistributeProtocolTracers.filterList( redistributeProtocolType::isInstance );
                redistributeProtocols.forEach( redistributeProtocolTracer -> {
                    String redistributionType = redistributeProtocolType.getSimpleName().replace( REDISTRIBUTE_TYPE_PREFIX, BLANK );
                    LOGGER.error( "Redistribution for "+ redistributionType +" is not supported for user defined virtual router" );
                    // Uses the OSPF-specific message key, which differs from the BGP validator's
                    // key, with the stripped protocol name as the argument.
                    addViolation( violations, "VAL.invalidOspfRedistribution", redistributeProtocolTracer, redistributionType );
                } );
            } );
        }
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<OSPF> tracer, ValidationContext validationContext) {
        String entityuuid = tracer.getString( OSPF::getUuid ).value();
        String vrfId = tracer.getString( RoutingProtocol::getVrfId ).value();
        VirtualRouter virtualRouter = VRFValidationUtils.getParentVirtualRouter( OSPF.class, entityuuid, vrfId, validationContext );

        // Route-map interface violations are added first, then protocol-type violations; both
        // checks use the same resolved router.
        validateInterfaceForRouteMap( violations, tracer, virtualRouter, validationContext );
        validateRedistributeProtocols( violations, tracer, virtualRouter );
    }
}
