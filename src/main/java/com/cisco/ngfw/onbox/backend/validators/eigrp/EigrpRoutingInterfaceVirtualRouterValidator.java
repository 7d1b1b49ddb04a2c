/*
 * Checks that each member of an EIGRP process's routing-interfaces object belongs to the process's
 * virtual router. The router is resolved once from the process's uuid and VRF id. The members are
 * then read as interface tracers, and each one is tested through VRFValidationUtils. Each failing
 * member is logged and added to the caller's violations list, with the interface and router names
 * as message arguments.
 */
package com.cisco.ngfw.onbox.backend.validators.eigrp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.VRFValidationUtils;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.routing.RoutingProtocol;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpRoutingInterfaces;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class EigrpRoutingInterfaceVirtualRouterValidator extends NestedEntityValidator<EIGRP> {

    private static final Logger LOGGER = Logger.getLogger(EigrpRoutingInterfaceVirtualRouterValidator.class);

    @Override
    public void validate(List<MessageData> violations, Tracer<EIGRP> eigrpTracer, ValidationContext validationContext) {
        String entityuuid = eigrpTracer.getString(IdEntity::getUuid).value();
        String vrfId = eigrpTracer.getString(RoutingProtocol::getVrfId).value();
        // Looked up before the members are read, so every member is compared with the same router.
        VirtualRouter vrf = VRFValidationUtils.getParentVirtualRouter(EIGRP.class, entityuuid, vrfId, validationContext);

        Tracer<EigrpRoutingInterfaces> eigrpRoutingInterfacesTracer = eigrpTracer.get(EIGRP::getRoutingInterfaces);
        // One tracer per member; an empty result means there are no members to check and no
        // violations.
        List<EntityTracer<AddressableNetworkInterface>> interfacesTracerAllEntities = eigrpRoutingInterfacesTracer
                .getAllEntities(EigrpRoutingInterfaces::getMembers);

        if (!interfacesTracerAllEntities.isEmpty()) {
            for (EntityTracer<AddressableNetworkInterface> routingInterfaceBaseTracer : interfacesTracerAllEntities) {
                boolean interfacePresent = VRFValidationUtils.isInterfaceInVirtualRouter(vrf,
                        routingInterfaceBaseTracer,
                        validationContext);
                if (!interfacePresent) {
                    String interfaceName = routingInterfaceBaseTracer.getString(AddressableNetworkInterface::getName)
                            .value();
                    LOGGER.error(
                            "Interface " + routingInterfaceBaseTracer.value().getName()
                                    + " should be member of virtual router " + vrf.getName());
                    // Uses the same message key as the other EIGRP interface checks, and the
                    // violation points at the member interface. Example: members A and B, where
                    // only B is outside the router, yield one violation with the arguments [B,
                    // router name].
                    addViolation(violations, "VAL.invalidEigrpRouteMapInterfaceVrf", routingInterfaceBaseTracer,
                            new String[]{interfaceName,
                            vrf.getName()});
                }
            }

        }
    }
}
