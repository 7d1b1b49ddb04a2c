/*
 * Checks that each neighbor configured on an EIGRP process uses an interface belonging to the
 * process's virtual router. The router is resolved once from the process's uuid and VRF id. The
 * neighbor list is then walked, and each neighbor's interface is tested through
 * VRFValidationUtils. Each failure is logged and appended to the caller's violations list under
 * the same message key the other EIGRP interface checks use.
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
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpNeighbor;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class EigrpNeighborVirtualRouterValidator extends NestedEntityValidator<EIGRP> {

    private static final Logger LOGGER = Logger.getLogger(EigrpNeighborVirtualRouterValidator.class);

    @Override
    public void validate(List<MessageData> violations, Tracer<EIGRP> eigrpTracer, ValidationContext validationContext) {
        String entityuuid = eigrpTracer.getString(IdEntity::getUuid).value();
        String vrfId = eigrpTracer.getString(RoutingProtocol::getVrfId).value();
        VirtualRouter vrf = VRFValidationUtils.getParentVirtualRouter(EIGRP.class, entityuuid, vrfId, validationContext);

        TracerList<EigrpNeighbor> neighborTracers = eigrpTracer.getList(EIGRP::getNeighbors);

        // An empty neighbor list skips the loop and adds no violations.
        if (!neighborTracers.isEmpty()) {
            // The raw Iterator returns untyped elements, hence the unchecked cast to
            // Tracer<EigrpNeighbor> on the next line.
            for (Iterator iterator = neighborTracers.iterator(); iterator.hasNext();) {
                Tracer<EigrpNeighbor> neighborTracer = (Tracer<EigrpNeighbor>) iterator.next();
                EntityTracer<AddressableNetworkInterface> interfaceBaseTracer = neighborTracer
                        .getEntity(EigrpNeighbor::getNeighborInterface);
                // Example: three neighbors where only the second uses an interface outside vrf
                // yield exactly one violation, for that second interface.
                boolean interfacePresent = VRFValidationUtils.isInterfaceInVirtualRouter(vrf, interfaceBaseTracer,
                        validationContext);
                if (!interfacePresent) {
                    String interfaceName = interfaceBaseTracer.getString(AddressableNetworkInterface::getName).value();
                    LOGGER.error("Interface " + interfaceBaseTracer.value().getName()
                            + " should be member of virtual router " + vrf.getName());
                    // Attached to the neighbor interface's trace, with arguments interface name
                    // then router name.
                    addViolation(violations, "VAL.invalidEigrpRouteMapInterfaceVrf", interfaceBaseTracer,
                            new String[]{interfaceName, vrf.getName()});
                }
            }

        }
    }
}
