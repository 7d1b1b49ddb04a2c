/*
 * Hooks extra EIGRP checks into EIGRPValidator for create and edit. At construction it registers
 * an eager handler that appends a vrfId filter criterion, taken from the EIGRP's parent virtual
 * router, to the shared validation param. It also registers a lazy handler that passes one tracer
 * and one violation list through four sub-validators, for distribute lists, neighbors, routing
 * interfaces and redistributed protocols. A final lazy handler removes every vrfId criterion. The
 * criteria list on context.getParam() is the only state the add and remove steps share.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.validators.eigrp.EigrpDistributeListVirtualRouterValidator;
import com.cisco.ngfw.onbox.backend.validators.eigrp.EigrpNeighborVirtualRouterValidator;
import com.cisco.ngfw.onbox.backend.validators.eigrp.EigrpRedistributeProtocolVirtualRouterValidator;
import com.cisco.ngfw.onbox.backend.validators.eigrp.EigrpRoutingInterfaceVirtualRouterValidator;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class contains validation logic for EIGRP VIRTUAL ROUTER entity.
 */
@Component
public class EIGRPVirtualRouterValidator {
    private static final Logger LOGGER = Logger.getLogger(EIGRPVirtualRouterValidator.class);

    /**
     * Key shared by the add and remove handlers; removal matches it ignoring case.
     */
    private static final String VRF_ID = "vrfId";

    /**
     * Registry the handlers join, also handed to Tracer.of in validateEIGRPProcess.
     */
    private EIGRPValidator eigrpValidator;
    /**
     * Each sub-validator receives the list built in validateEIGRPProcess; their return values are
     * not used.
     */
    private EigrpDistributeListVirtualRouterValidator eigrpDistributeListVirtualRouterValidator;
    private EigrpNeighborVirtualRouterValidator eigrpNeighborVirtualRouterValidator;
    private EigrpRoutingInterfaceVirtualRouterValidator eigrpRoutingInterfaceVirtualRouterValidator;
    private EigrpRedistributeProtocolVirtualRouterValidator eigrpRedistributeProtocolVirtualRouterValidator;

    @Autowired
    public EIGRPVirtualRouterValidator(EIGRPValidator eigrpValidator,
                                       EigrpDistributeListVirtualRouterValidator eigrpDistributeListVirtualRouterValidator,
                                       EigrpNeighborVirtualRouterValidator eigrpNeighborVirtualRouterValidator,
                                       EigrpRoutingInterfaceVirtualRouterValidator eigrpRoutingInterfaceVirtualRouterValidator,
                                       EigrpRedistributeProtocolVirtualRouterValidator eigrpRedistributeProtocolVirtualRouterValidator) {
        this.eigrpValidator = eigrpValidator;
        this.eigrpDistributeListVirtualRouterValidator = eigrpDistributeListVirtualRouterValidator;
        this.eigrpNeighborVirtualRouterValidator = eigrpNeighborVirtualRouterValidator;
        this.eigrpRoutingInterfaceVirtualRouterValidator = eigrpRoutingInterfaceVirtualRouterValidator;
        this.eigrpRedistributeProtocolVirtualRouterValidator = eigrpRedistributeProtocolVirtualRouterValidator;

        // Only the add step is eager; the process check and the removal are lazy, and each is
        // registered for both CREATE and EDIT.
        eigrpValidator.eagerRegister(ActionType.CREATE, this::addVrfToFilterCriteria);
        eigrpValidator.eagerRegister(ActionType.EDIT, this::addVrfToFilterCriteria);
        eigrpValidator.lazyRegister(ActionType.CREATE, this::validateEIGRPProcess);
        eigrpValidator.lazyRegister(ActionType.EDIT, this::validateEIGRPProcess);

        // Remove VRF from FilterCriteria after validation.
        eigrpValidator.lazyRegister(ActionType.CREATE, this::removeVRFFromFilterCriteria);
        eigrpValidator.lazyRegister(ActionType.EDIT, this::removeVRFFromFilterCriteria);
    }

    /**
     * This method added vrf object uuid into FilterCriteria object that could be used to query further
     * base on list of criteria.
     *
     * @param entity  EIGRP
     * @param context
     * @return
     */
    private List<MessageData> addVrfToFilterCriteria(EIGRP entity, ValidationContext context) {
        // Looks up the router from the EIGRP's uuid and vrfId; the router's uuid becomes the
        // criterion value.
        VirtualRouter vrf = VRFValidationUtils.getParentVirtualRouter(EIGRP.class,
                entity.getUuid(), entity.getVrfId(), context);
        List<FilterCriteria> originalFilterCriteria = context.getParam().getFilterCriterias();
        // Creates and stores a list when the param has none, so the removal step later finds the
        // same list.
        if (Objects.isNull(originalFilterCriteria)) {
            originalFilterCriteria = new ArrayList<>();
            context.getParam().setFilterCriterias(originalFilterCriteria);
        }
        // Appended without checking for an existing vrfId entry, so repeated calls add repeated
        // criteria until the removal runs.
        FilterCriteria vrfFilter = new FilterCriteria(VRF_ID, vrf.getUuid(), ":");
        originalFilterCriteria.add(vrfFilter);
        // Returns no violations; it only prepares the param.
        return Collections.emptyList();
    }

    /**
     * This method removed VRF uuid from FilterCriteria.
     *
     * @param entity  EIGRP
     * @param context
     * @return
     */
    private List<MessageData> removeVRFFromFilterCriteria(EIGRP entity, ValidationContext context) {
        // A null list means nothing was added. Otherwise every vrfId-keyed criterion goes,
        // whatever its origin or letter case.
        if (Objects.nonNull(context.getParam().getFilterCriterias())) {
            context.getParam().getFilterCriterias()
                    .removeIf(criterion -> StringUtils.equalsIgnoreCase(criterion
                            .getKey(), VRF_ID));
        }
        return Collections.emptyList();
    }

    /**
     * The order of the four calls sets the order of violations in the result. One tracer is
     * shared, so every sub-validator reads the same traced EIGRP.
     */
    private List<MessageData> validateEIGRPProcess(EIGRP entity, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();
        Tracer<EIGRP> eigrpTracer = Tracer.of(entity, context, eigrpValidator);
        eigrpDistributeListVirtualRouterValidator.validate(violations, eigrpTracer, context);
        eigrpNeighborVirtualRouterValidator.validate(violations, eigrpTracer, context);
        eigrpRoutingInterfaceVirtualRouterValidator.validate(violations, eigrpTracer, context);
        eigrpRedistributeProtocolVirtualRouterValidator.validate(violations, eigrpTracer, context);
        return violations;
    }
}
