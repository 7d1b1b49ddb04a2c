/*
 * Checks that the interface of each configured OSPF neighbor belongs to the virtual router that
 * owns the OSPF process. The parent router is resolved once from the process's UUID and VRF id.
 * Each neighbor's interface reference is then tested, and each miss logs an error and adds a
 * violation naming the interface and the router.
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
import com.cisco.ngfw.onbox.models.routing.ospf.Neighbor;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class NeighborVirtualRouterValidator extends NestedEntityValidator<OSPF> {
    private static final Logger LOGGER = Logger.getLogger( NeighborVirtualRouterValidator.class );

    @Override
    public void validate(List<MessageData> violations, Tracer<OSPF> tracer, ValidationContext validationContext) {
        String entityuuid = tracer.getString( OSPF::getUuid ).value();
        String vrfId = tracer.getString( RoutingProtocol::getVrfId ).value();
        // Resolved once; the same router object is used for every neighbor and supplies the router
        // name in messages.
        VirtualRouter vrf = VRFValidationUtils.getParentVirtualRouter(OSPF.class, entityuuid, vrfId, validationContext );

        TracerList<Neighbor> neighbors = tracer.getList( OSPF::getNeighbors );
        if( !neighbors.isEmpty() ) {
            for( Tracer<Neighbor> neighbor : neighbors ) {
                EntityTracer<AddressableNetworkInterface> interfaceBaseTracer = neighbor.getEntity( Neighbor::getNeighborInterface);
                // Each neighbor is tested on its own, so several neighbors on the same outside
                // interface give one violation each.
                boolean interfacePresent = VRFValidationUtils.isInterfaceInVirtualRouter( vrf, interfaceBaseTracer, validationContext );
                if(!interfacePresent) {
                    String interfaceName = interfaceBaseTracer.getString( AddressableNetworkInterface::getName ).value();
                    LOGGER.error( "Interface "+interfaceBaseTracer.value().getName()+" should be member of virtual router " +vrf.getName() );
                    // The violation is attached to the neighbor's interface tracer; the message
                    // key is the same one the area-network check uses, so both checks report with
                    // the same wording.
                    addViolation( violations, "VAL.invalidOspfInterfaceVrf", interfaceBaseTracer, interfaceName, vrf.getName() );
                }
            }
        }
    }
}
