/*
 * Ties OSPF interface settings validation to a virtual router (VRF) by registering three steps
 * with the shared OSPFInterfaceSettingsValidator, each for both CREATE and EDIT. An eager step
 * appends a vrfId filter criterion to the request parameter held by the ValidationContext, so that
 * lookups made during validation are filtered by the parent VRF. A lazy step then reports a
 * violation when the chosen device interface is not a member of that VRF. A final lazy step strips
 * every vrfId criterion again. The filter-criteria list on context.getParam() is the state these
 * steps share, so the add must run before the strip.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.filters.VrfFilterUtils;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OSPFInterfaceSettingsVirtualRouterValidator {
    private static final Logger LOGGER = Logger.getLogger(OSPFInterfaceSettingsVirtualRouterValidator.class);
    /**
     * Key of the criterion that is added; removal matches this key case-insensitively.
     */
    private static final String VRF_ID = "vrfId";

    /**
     * Used by the constructor to register the steps, and later to build the Tracer in
     * validateOSPFInterfaceSettings.
     */
    private OSPFInterfaceSettingsValidator ospfInterfaceSettingsValidator;

    @Autowired
    public OSPFInterfaceSettingsVirtualRouterValidator(OSPFInterfaceSettingsValidator ospfInterfaceSettingsValidator) {
        this.ospfInterfaceSettingsValidator = ospfInterfaceSettingsValidator;

        //Register validations
        ospfInterfaceSettingsValidator.eagerRegister(ActionType.CREATE, this::addVrfToFilterCriteria);
        ospfInterfaceSettingsValidator.eagerRegister(ActionType.EDIT, this::addVrfToFilterCriteria);
        // The VRF membership check is registered ahead of the removal step, while the vrfId
        // criterion is still on the param.
        ospfInterfaceSettingsValidator.lazyRegister(ActionType.CREATE, this::validateOSPFInterfaceSettings);
        ospfInterfaceSettingsValidator.lazyRegister(ActionType.EDIT, this::validateOSPFInterfaceSettings);
        ospfInterfaceSettingsValidator.lazyRegister(ActionType.CREATE, this::removeVRFFromFilterCriteria);
        ospfInterfaceSettingsValidator.lazyRegister(ActionType.EDIT, this::removeVRFFromFilterCriteria);

    }

    // Do this as early as possible, so later lookups are filtered by the VRF.
    private List<MessageData> addVrfToFilterCriteria(OSPFInterfaceSettings entity, ValidationContext context) {
        String vrfId;
        // The VRF id depends on the action. On CREATE there is no stored copy, so the id comes
        // from the parent VRF named in the request param. IMPORT takes the id carried on the
        // entity. Any other action, such as EDIT, reloads the stored entity by uuid and uses its
        // saved vrfId, so a vrfId changed on the incoming entity is ignored.
        if(context.getAction().equals(ActionType.CREATE)){
            vrfId = VrfFilterUtils.getParentVrfIdFromParam(context.getParam());
        } else if(context.getAction().equals(ActionType.IMPORT)){
            vrfId = entity.getVrfId();
        } else{
            OSPFInterfaceSettings entityFromDB = context.getObjectByUuidFromDb(OSPFInterfaceSettings.class, entity.getUuid(), context.getParam());
            vrfId = entityFromDB.getVrfId();
        }

        List<FilterCriteria> originalFilterCriteria = context.getParam().getFilterCriterias();

        // A null list is replaced by a new list that is set back on the param, so the criterion
        // added below lands in the list that later lookups read.
        if(Objects.isNull(originalFilterCriteria)) {
            originalFilterCriteria = new ArrayList<>();
            context.getParam().setFilterCriterias(originalFilterCriteria);
        }

        // The criterion has key "vrfId", the resolved id as its value, and ":" as its separator. A
        // second call appends another criterion rather than replacing the first.
        FilterCriteria vrfFilter = new FilterCriteria(VRF_ID, vrfId, ":");
        originalFilterCriteria.add(vrfFilter);
        return Collections.emptyList();
    }

    /**
     * Returns an empty list or exactly one violation, after resolving the VRF the same way
     * addVrfToFilterCriteria does.
     */
    protected List<MessageData> validateOSPFInterfaceSettings(OSPFInterfaceSettings entity, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();
        AddressableNetworkInterface intfUsedInOSPFInterface = entity.getDeviceInterface();
        //Only if interface is set, check if it belongs to VRF
        if(Objects.nonNull(intfUsedInOSPFInterface)) {
            Tracer<OSPFInterfaceSettings> ospfInterfaceSettingsTracer = Tracer.of(entity, context, ospfInterfaceSettingsValidator);
            EntityTracer<AddressableNetworkInterface> interfaceBaseTracer = ospfInterfaceSettingsTracer.getEntity(OSPFInterfaceSettings::getDeviceInterface);
            VirtualRouter vrf;
            String vrfId;
            if(context.getAction().equals(ActionType.CREATE)){
                vrfId = VrfFilterUtils.getParentVrfIdFromParam(context.getParam());
            } else if(context.getAction().equals(ActionType.IMPORT)){
                vrfId = entity.getVrfId();
            } else{
                OSPFInterfaceSettings entityFromDB = context.getObjectByUuidFromDb(OSPFInterfaceSettings.class, entity.getUuid(), context.getParam());
                vrfId = entityFromDB.getVrfId();
            }
            vrf = context.getObjectByUuid(VirtualRouter.class, vrfId, context.getParam());
            // For the VRF named "Global", membership means that no user-editable VRF lists the
            // interface (see VRFValidationUtils.checkIfInterfaceByIdIsInVRF).
            boolean interfacePresent = VRFValidationUtils.isInterfaceInVirtualRouter(vrf, interfaceBaseTracer, context);
            if(!interfacePresent) {
                String interfaceName = interfaceBaseTracer.getString(AddressableNetworkInterface::getName).value();
                LOGGER.error("Interface " + interfaceBaseTracer.toString() + " should be member of virtual router " + vrf.getName());
                // The interface name and the VRF name become the message's expression variables;
                // for example, interface "inside" and VRF "red" give {"inside", "red"}.
                violations.add(new MessageData("VAL.invalidOspfInterfaceVrf", interfaceBaseTracer.toString(), interfaceName, new String[]{interfaceName, vrf.getName()}));
            }
        }
        return violations;
    }

    // Remove vrf from filter criteria at the end of all validations
    private List<MessageData> removeVRFFromFilterCriteria(OSPFInterfaceSettings entity, ValidationContext context) {
        // The null guard covers a param that has no criteria list. removeIf drops every criterion
        // keyed vrfId, not only the one added earlier.
        if(Objects.nonNull(context.getParam().getFilterCriterias())) {
            context.getParam().getFilterCriterias().removeIf(criterion -> StringUtils.equalsIgnoreCase(criterion.getKey(), VRF_ID));
        }
        return Collections.emptyList();
    }
}
