/*
 * Adds a rule to ECMP zone validation, for both create and edit, that every interface in the zone
 * must belong to the zone's virtual router. The router id is found according to the action and the
 * router is resolved through the validation context. Each interface outside that router yields one
 * violation message, so an empty list means the zone passed.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.filters.VrfFilterUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ECMPZone;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ECMPZoneVirtualRouterValidator {

    private static final Logger LOGGER = Logger.getLogger(ECMPZoneVirtualRouterValidator.class);

    @Autowired
    public ECMPZoneVirtualRouterValidator(final ECMPZoneValidator ecmpZoneValidator) {
        ecmpZoneValidator.lazyRegister(ActionType.CREATE, this::validateInterfaceBelongsToSameVRF);
        ecmpZoneValidator.lazyRegister(ActionType.EDIT, this::validateInterfaceBelongsToSameVRF);
    }

    protected List<MessageData> validateInterfaceBelongsToSameVRF(ECMPZone entity,
                                                                  ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();
        String vrfId;

        // A zone being created has no stored copy yet, so its parent router id is read from the
        // request parameters.
        if (context.getAction().equals(ActionType.CREATE)) {
            vrfId = VrfFilterUtils.getParentVrfIdFromParam(context.getParam());
        } else if (context.getAction().equals(ActionType.IMPORT)) {
            vrfId = entity.getVrfId();
        } else {
            // For other actions the router id comes from the stored zone, so a router id sent in
            // an edited payload is not used here.
            ECMPZone entityFromDB = context.getObjectByUuidFromDb(ECMPZone.class, entity.getUuid(), context.getParam());
            vrfId = entityFromDB.getVrfId();
        }

        SortedSet<InterfaceBase> interfaceBaseSortedSet = entity.getInterfaces();
        VirtualRouter vrf = context.getObjectByUuid(VirtualRouter.class, vrfId, context.getParam());
        interfaceBaseSortedSet.forEach(interfaceBase -> {
            String interfaceId = interfaceBase.getUuid();
            // Each interface is checked on its own, so a zone with three interfaces outside the
            // router gets three messages.
            if (!VRFValidationUtils.checkIfInterfaceByIdIsInVRF(vrf, interfaceId, context)) {
                LOGGER.error("Interface " + interfaceBase.getName() +
                        " should be member of virtual router " + vrf.getName());
                violations.add(new MessageData("VAL.invalidECMPZoneInterfaceVrf", interfaceBase.toString(),
                        interfaceBase.getName(), new String[]{interfaceBase.getName(), vrf.getName()}));
            }
        });
        return violations;
    }
}
