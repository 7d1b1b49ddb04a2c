/*
 * Static helpers shared by the VRF validators. They resolve the parent VirtualRouter of a routing
 * entity according to the action, and test whether an interface is a member of a VRF, producing a
 * violation message when it is not. For the VRF named "Global", membership is defined inversely:
 * an interface counts as in Global when no user-editable VRF lists it. That check clears the
 * request's filter criteria while it loads all VRFs, then puts the original list back.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.filters.VrfFilterUtils;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.routing.RoutingProtocol;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class VRFValidationUtils {
    private static final Logger LOGGER = Logger.getLogger(VRFValidationUtils.class);

    /**
     * Returns an empty list or one violation; errorMessage is used as the message key.
     */
    public static List<MessageData> validateInterfaceBelongsToVRF(VirtualRouter virtualRouter, EntityTracer<AddressableNetworkInterface> interfaceBaseTracer,
                                                                  String errorMessage, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();
        boolean interfacePresent = isInterfaceInVirtualRouter(virtualRouter, interfaceBaseTracer, context);
        String interfaceName = interfaceBaseTracer.getString(AddressableNetworkInterface::getName).value();
        if(!interfacePresent) {
            LOGGER.error("Interface " + interfaceBaseTracer.value().getName() + " should be member of virtual router " + virtualRouter.getName());
            violations.add(new MessageData(errorMessage, interfaceBaseTracer.toString(), interfaceName, new String[]{interfaceName, virtualRouter.getName()}));
        }
        return violations;
    }

    /**
     * Reads the interface's uuid through the tracer and delegates the check to
     * checkIfInterfaceByIdIsInVRF.
     */
    public static boolean isInterfaceInVirtualRouter(VirtualRouter virtualRouter, EntityTracer<AddressableNetworkInterface> interfaceBaseTracer, ValidationContext context) {
        return checkIfInterfaceByIdIsInVRF(virtualRouter, interfaceBaseTracer.getString(IdEntity::getUuid).value(), context);
    }

    /**
     * The same membership check as {@link #isInterfaceInVirtualRouter}, for an interface given by its uuid.
     */
    public static boolean checkIfInterfaceByIdIsInVRF(VirtualRouter virtualRouter, String interfaceUuid, ValidationContext context) {
        Collection<AddressableNetworkInterface> interfaces = virtualRouter.getInterfaces();
        // A null interface collection is treated as empty, so the direct check gives false.
        boolean interfacePresent = Optional.ofNullable(interfaces)
                .orElse(Collections.emptyList())
                .stream()
                .anyMatch(i -> StringUtils.equals(i.getUuid(), interfaceUuid));

        // For the VRF named "Global", the direct-membership result is discarded and replaced by
        // the result computed below.
        if(StringUtils.equals("Global", virtualRouter.getName())) {
            //Get all VRFs to populate global set of interfaces
            List<FilterCriteria> originalFilterCriteria = context.getParam().getFilterCriterias();
            // The criteria are cleared so that a vrfId criterion added by a caller does not limit
            // the load to one VRF. The original list is restored after the check.
            context.getParam().setFilterCriterias(new ArrayList<>());
            Collection<VirtualRouter> vrfs = context.getAll(VirtualRouter.class, context.getParam());

            // On CREATE, if the cache holds a VirtualRouter without a uuid (not yet saved), the
            // check is made against that one VRF instead of all the loaded ones.
            if (ActionType.CREATE.equals(context.getAction())) { //On create, check against the not yet saved VRF from the cache instead
                Optional<VirtualRouter> optionalVRF =  context.getCachedObjectsByUuid()
                        .values()
                        .stream()
                        .filter(idEntity -> VirtualRouter.class.equals(idEntity.getClass()))
                        .filter(idEntity -> Objects.isNull(idEntity.getUuid()))
                        .map(idEntity -> (VirtualRouter) idEntity)
                        .findFirst();

                if(optionalVRF.isPresent()) {
                    vrfs = new ArrayList<>();
                    vrfs.add(optionalVRF.get());
                }
            }
            // For example, if interface uuid "x" is listed by the user-editable VRF "red",
            // noneMatch gives false, so "x" is not treated as in Global. An interface that no
            // user-editable VRF lists gives true.
            interfacePresent = vrfs
                    .stream()
                    .filter(VirtualRouter::userEditable)
                    .flatMap(vrf -> vrf.getInterfaces().stream())
                    .noneMatch(intf -> StringUtils.equals(intf.getUuid(), interfaceUuid));
            context.getParam().setFilterCriterias(originalFilterCriteria);
        }
        return interfacePresent;
    }

    /**
     * On IMPORT, the VRF is looked up directly from associatedVrfId. On CREATE, the id comes from
     * the request param. Otherwise it comes from the stored entity loaded by entityUuid, so on
     * EDIT entityUuid must name a stored entity.
     */
    public static <T extends RoutingProtocol> VirtualRouter getParentVirtualRouter(Class<T> entityType, String entityUuid, String associatedVrfId, ValidationContext context) {
        String vrfId;
        if(context.getAction().equals(ActionType.CREATE)){
            vrfId = VrfFilterUtils.getParentVrfIdFromParam(context.getParam());
        } else if (context.getAction().equals(ActionType.IMPORT)) {
            return context.getObjectByUuid(VirtualRouter.class, associatedVrfId, context.getParam());
        }else {
            T entityFromDB = context.getObjectByUuidFromDb(entityType, entityUuid, context.getParam());
            vrfId = entityFromDB.getVrfId();
        }
        return context.getObjectByUuid(VirtualRouter.class, vrfId, context.getParam());
    }
}
