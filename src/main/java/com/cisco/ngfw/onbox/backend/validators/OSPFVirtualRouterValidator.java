/*
 * Scopes OSPF process validation to a VRF and rejects a process id that is already used in another
 * VRF. The constructor registers with OSPFValidator, for both CREATE and EDIT, an eager step that
 * appends a vrfId filter criterion for the parent VRF. It then registers lazy steps in this order:
 * validateOSPFProcess, which hands one Tracer and one violation list to five sub-validators;
 * removal of the vrfId criteria; and validateProcessIdInOtherVrf. The filter-criteria list on
 * context.getParam() is shared state: the eager step fills it and the removal step empties it.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.filters.VrfFilterUtils;
import com.cisco.ngfw.onbox.backend.validators.distributelist.DistributeListVirtualRouterValidator;
import com.cisco.ngfw.onbox.backend.validators.helpers.StringTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.ospf.AreaNetworkVirtualRouterValidator;
import com.cisco.ngfw.onbox.backend.validators.ospf.NeighborVirtualRouterValidator;
import com.cisco.ngfw.onbox.backend.validators.ospf.ProcessConfigurationVirtualRouterValidator;
import com.cisco.ngfw.onbox.backend.validators.redistribute.RedistributeProtocolVirtualRouterValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OSPFVirtualRouterValidator {
    private static final Logger LOGGER = Logger.getLogger(OSPFVirtualRouterValidator.class);
    private static final String VRF_ID = "vrfId";

    private OSPFValidator ospfValidator;
    /**
     * Each of these sub-validators appends into the violation list it is given, rather than
     * returning its own list.
     */
    private ProcessConfigurationVirtualRouterValidator processConfigurationVirtualRouterValidator;
    private AreaNetworkVirtualRouterValidator areaNetworkVirtualRouterValidator;
    private NeighborVirtualRouterValidator neighborVirtualRouterValidator;
    private DistributeListVirtualRouterValidator distributeListVirtualRouterValidator;
    private RedistributeProtocolVirtualRouterValidator redistributeProtocolVirtualRouterValidator;

    @Autowired
    public OSPFVirtualRouterValidator(OSPFValidator ospfValidator, ProcessConfigurationVirtualRouterValidator processConfigurationVirtualRouterValidator,
                                      AreaNetworkVirtualRouterValidator areaNetworkVirtualRouterValidator, NeighborVirtualRouterValidator neighborVirtualRouterValidator,
                                      DistributeListVirtualRouterValidator distributeListVirtualRouterValidator,
                                      RedistributeProtocolVirtualRouterValidator redistributeProtocolVirtualRouterValidator) {
        this.ospfValidator = ospfValidator;

        this.processConfigurationVirtualRouterValidator = processConfigurationVirtualRouterValidator;
        this.areaNetworkVirtualRouterValidator = areaNetworkVirtualRouterValidator;
        this.neighborVirtualRouterValidator = neighborVirtualRouterValidator;
        this.distributeListVirtualRouterValidator = distributeListVirtualRouterValidator;
        this.redistributeProtocolVirtualRouterValidator = redistributeProtocolVirtualRouterValidator;

        //Register validations
        ospfValidator.eagerRegister(ActionType.CREATE, this::addVrfToFilterCriteria);
        ospfValidator.eagerRegister(ActionType.EDIT, this::addVrfToFilterCriteria);
        ospfValidator.lazyRegister(ActionType.CREATE, this::validateOSPFProcess);
        ospfValidator.lazyRegister(ActionType.EDIT, this::validateOSPFProcess);
        ospfValidator.lazyRegister(ActionType.CREATE, this::removeVRFFromFilterCriteria);
        ospfValidator.lazyRegister(ActionType.EDIT, this::removeVRFFromFilterCriteria);
        // The duplicate-process check is registered last, after the vrfId criterion removal step.
        ospfValidator.lazyRegister(ActionType.CREATE, this::validateProcessIdInOtherVrf);
        ospfValidator.lazyRegister(ActionType.EDIT, this::validateProcessIdInOtherVrf);
    }
    // Do this as early as possible, so later lookups are filtered by the VRF.
    private List<MessageData> addVrfToFilterCriteria(OSPF entity, ValidationContext context) {
        // The parent VRF depends on the action: on CREATE it comes from the request param, on
        // IMPORT from the entity's vrfId, and otherwise from the stored copy of the entity.
        VirtualRouter vrf = VRFValidationUtils.getParentVirtualRouter(OSPF.class, entity.getUuid(), entity.getVrfId(), context);

        List<FilterCriteria> originalFilterCriteria = context.getParam().getFilterCriterias();

        if(Objects.isNull(originalFilterCriteria)) {
            originalFilterCriteria = new ArrayList<>();
            context.getParam().setFilterCriterias(originalFilterCriteria);
        }

        // The criterion value is the resolved VRF's uuid, not the vrfId from the entity.
        FilterCriteria vrfFilter = new FilterCriteria(VRF_ID, vrf.getUuid(), ":");
        originalFilterCriteria.add(vrfFilter);
        return Collections.emptyList();
    }

    // Remove vrf from filter criteria at the end of all validations
    private List<MessageData> removeVRFFromFilterCriteria(OSPF entity, ValidationContext context) {
        if(Objects.nonNull(context.getParam().getFilterCriterias())) {
            context.getParam().getFilterCriterias().removeIf(criterion -> StringUtils.equalsIgnoreCase(criterion.getKey(), VRF_ID));
        }
        return Collections.emptyList();
    }

    /**
     * Do not allow the same process id in another VRF
     *
     * @param entity  entity which needs to be checked for duplicate process id
     * @return list of messages
     */
    protected List<MessageData> validateProcessIdInOtherVrf(OSPF entity, ValidationContext context) {
        Tracer<OSPF> ospfTracer = Tracer.of(entity, context, ospfValidator);
        // Here the current VRF comes from the request param for both CREATE and EDIT, unlike the
        // stored vrfId that addVrfToFilterCriteria uses on EDIT.
        String currentVRFId = VrfFilterUtils.getParentVrfIdFromParam(context.getParam());
        StringTracer processIdTracer = ospfTracer.getString(OSPF::getProcessId);

        Collection<OSPF> processes = context.getAll(OSPF.class, context.getParam());
        List<MessageData> violations = new ArrayList<>();
        for(OSPF process : ospfValidator.optional(processes)) {
            // The entity's own stored record is skipped by comparing uuids.
            if(!StringUtils.equals(process.getUuid(), ospfTracer.getString(IdEntity::getUuid).value())) {
                // Processes in the current VRF are not compared here; only those in other VRFs
                // count.
                if(StringUtils.equals(process.getVrfId(), currentVRFId)) {
                    continue;
                }
                // For example, an entity with processId "1" in VRF "red" and a stored process with
                // id "1" in VRF "blue" yield one violation. The break means at most one message is
                // returned, however many processes match.
                if(StringUtils.equals(process.getProcessId(), processIdTracer.value())) {
                    LOGGER.error("Another OSPF process with same id exists in DB");
                    violations.add(new MessageData("VAL.invalidOspfDuplicateProcess", processIdTracer.toString(), entity));
                    break;
                }
            }
        }
        return violations;
    }

    /**
     * The five sub-validators run in a fixed order, all writing into one list. This method does
     * not stop early when an earlier one has reported violations.
     */
    private List<MessageData> validateOSPFProcess(OSPF entity, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();
        Tracer<OSPF> ospfTracer = Tracer.of(entity, context, ospfValidator);
        processConfigurationVirtualRouterValidator.validate(violations, ospfTracer, context);
        areaNetworkVirtualRouterValidator.validate(violations, ospfTracer, context);
        neighborVirtualRouterValidator.validate(violations, ospfTracer, context);
        distributeListVirtualRouterValidator.validate(violations, ospfTracer, context);
        redistributeProtocolVirtualRouterValidator.validate(violations, ospfTracer, context);

        return violations;
    }
}
