/*
 * Checks that every interface tagged on an OSPF area network belongs to the virtual router that
 * owns the OSPF process. The process's UUID and VRF id are read through the tracer and resolved
 * once to the parent VirtualRouter. Each area and each of its area networks is then walked. Area
 * networks without a tagged interface are skipped. Each tagged interface outside the router logs
 * an error and adds one violation.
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
import com.cisco.ngfw.onbox.models.routing.RoutingProtocol;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.ospf.Area;
import com.cisco.ngfw.onbox.models.routing.ospf.AreaNetwork;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Marked as a Spring component, so the container creates and manages a bean of this validator.
 */
@Component
public class AreaNetworkVirtualRouterValidator extends NestedEntityValidator<OSPF> {
    private static final Logger LOGGER = Logger.getLogger( AreaNetworkVirtualRouterValidator.class );

    @Override
    public void validate(List<MessageData> violations, Tracer<OSPF> tracer, ValidationContext validationContext) {
        String entityuuid = tracer.getString( OSPF::getUuid ).value();
        String vrfId = tracer.getString( RoutingProtocol::getVrfId ).value();
        // The router is resolved once, before the loops, and every interface check below uses it;
        // its name also fills the second argument of each violation message.
        VirtualRouter vrf = VRFValidationUtils.getParentVirtualRouter(OSPF.class, entityuuid, vrfId, validationContext );

        TracerList<Area> areas = tracer.getList( OSPF::getAreas );
        // An OSPF process with no areas, or an area with no networks, produces no violations.
        if( !areas.isEmpty() ) {
            for( Tracer<Area> area : areas ) {
                TracerList<AreaNetwork> areaNetworks = area.getList( Area::getAreaNetworks );
                if( !areaNetworks.isEmpty() ) {
                    for( Tracer<AreaNetwork> areaNetwork : areaNetworks ) {
                        EntityTracer<AddressableNetworkInterface> interfaceBaseTracer = areaNetwork.getEntity( AreaNetwork::getTagInterface );
                        // An area network may carry no tagged interface; such entries have nothing
                        // to compare against the router, so they are passed over rather than
                        // reported.
                        if(!interfaceBaseTracer.isPresent()){
                            continue;
                        }
                        boolean interfacePresent = VRFValidationUtils.isInterfaceInVirtualRouter( vrf, interfaceBaseTracer, validationContext );
                        if(!interfacePresent) {
                            String interfaceName = interfaceBaseTracer.getString( AddressableNetworkInterface::getName ).value();
                            LOGGER.error( "Interface "+interfaceBaseTracer.value().getName()+" should be member of virtual router " +vrf.getName() );
                            // The violation is tied to the interface tracer, with the interface
                            // name and router name as message arguments; two networks tagging the
                            // same outside interface yield two violations.
                            addViolation( violations, "VAL.invalidOspfInterfaceVrf", interfaceBaseTracer, interfaceName, vrf.getName()  );
                        }
                    }
                }

            }
        }
    }
}
