/*
 * Hooks extra BGP checks into BGPValidator for create and edit. At construction it registers one
 * eager handler and several lazy ones. The eager handler appends a vrfId filter criterion, built
 * from the BGP's parent virtual router, to the shared validation param. The lazy handlers check
 * IPv6 and redistribution rules, compare IPv4 address-family timers with the BGP general settings,
 * and finally strip every vrfId criterion again. The add and remove handlers share state only
 * through context.getParam().getFilterCriterias(), and each handler returns a list of MessageData
 * violations, empty when nothing is wrong.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.validators.helpers.BooleanTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.IntegerTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.redistribute.RedistributeBGPVirtualRouterValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.routing.RoutingProtocol;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFBase;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BGPVirtualRouterValidator {

    /**
     * Used only to log the IPv6 rejection in validateAddressFamilyIPv6forVRF.
     */
    private static final Logger LOGGER = Logger.getLogger(BGPVirtualRouterValidator.class);
    /**
     * Key of the criterion that addVrfToFilterCriteria adds and removeVRFFromFilterCriteria
     * matches ignoring case; both must use the same key or criteria would pile up on the param.
     */
    private static final String VRF_ID = "vrfId";

    /**
     * Owner of the handler registries, also passed to Tracer.of when building the traced BGP.
     */
    private BGPValidator bgpValidator;
    /**
     * Receives the same violations list as the IPv6 check, so its findings come back from
     * validateBGP.
     */
    private RedistributeBGPVirtualRouterValidator redistributeBGPVirtualRouterValidator;

    @Autowired
    public BGPVirtualRouterValidator(BGPValidator bgpValidator,
                                     RedistributeBGPVirtualRouterValidator
                                             redistributeBGPVirtualRouterValidator) {
        this.bgpValidator = bgpValidator;
        this.redistributeBGPVirtualRouterValidator = redistributeBGPVirtualRouterValidator;
        // Every handler here is registered for both CREATE and EDIT; the add step is the only
        // eager one, while the checks and the removal are lazy.
        bgpValidator.eagerRegister(ActionType.CREATE, this::addVrfToFilterCriteria);
        bgpValidator.eagerRegister(ActionType.EDIT, this::addVrfToFilterCriteria);
        bgpValidator.lazyRegister(ActionType.CREATE, this::validateBGP);
        bgpValidator.lazyRegister(ActionType.EDIT, this::validateBGP);
        // This reference resolves to the two-argument overload, the only validateCommonValues that
        // takes an entity and a context.
        bgpValidator.lazyRegister(ActionType.CREATE, this::validateCommonValues);
        bgpValidator.lazyRegister(ActionType.EDIT, this::validateCommonValues);


        // Remove VRF from FilterCriteria after validation.
        bgpValidator.lazyRegister(ActionType.CREATE, this::removeVRFFromFilterCriteria);
        bgpValidator.lazyRegister(ActionType.EDIT, this::removeVRFFromFilterCriteria);

    }

    /**
     * This method added vrf object uuid into FilterCriteria object that could be used to query further
     * base on list of criteria.
     *
     * @param entity VRF
     * @param context
     * @return
     */
    private List<MessageData> addVrfToFilterCriteria(BGP entity, ValidationContext context) {
        // Resolves the router from the BGP's own uuid and vrfId; the router's uuid becomes the
        // criterion value.
        VirtualRouter vrf = VRFValidationUtils.getParentVirtualRouter(BGP.class,
                entity.getUuid(), entity.getVrfId(), context);
        List<FilterCriteria> originalFilterCriteria = context.getParam().getFilterCriterias();
        // A null list is replaced and stored back on the param, so later readers of the param see
        // the same list this method appends to.
        if (Objects.isNull(originalFilterCriteria)) {
            originalFilterCriteria = new ArrayList<>();
            context.getParam().setFilterCriterias(originalFilterCriteria);
        }
        // Nothing checks for an existing entry, so each call appends one more vrfId criterion with
        // the ':' separator; the paired removal keeps the list from growing across validations.
        FilterCriteria vrfFilter = new FilterCriteria(VRF_ID, vrf.getUuid(), ":");
        originalFilterCriteria.add(vrfFilter);
        // Never reports violations; it only prepares the param.
        return Collections.emptyList();
    }

    /**
     * This method removed VRF uuid from FilterCriteria.
     *
     * @param entity VRF
     * @param context
     * @return
     */
    private List<MessageData> removeVRFFromFilterCriteria(BGP entity, ValidationContext context) {
        // Does nothing when no list exists; otherwise it drops every criterion keyed vrfId in any
        // letter case, including ones this class did not add.
        if (Objects.nonNull(context.getParam().getFilterCriterias())) {
            context.getParam().getFilterCriterias()
                    .removeIf(criterion -> StringUtils.equalsIgnoreCase(criterion
                            .getKey(), VRF_ID));
        }
        return Collections.emptyList();
    }

    /**
     * Collects IPv6 and redistribution violations into one list, with both checks reading the BGP
     * through the same tracer.
     */
    protected List<MessageData> validateBGP(BGP entity, ValidationContext context) {

        List<MessageData> violations = new ArrayList<>();
        Tracer<BGP> bgpTracer = Tracer.of(entity, context, bgpValidator);
        validateAddressFamilyIPv6forVRF(violations, bgpTracer, context);
        redistributeBGPVirtualRouterValidator.validate(violations, bgpTracer, context);
        return violations;
    }

    /**
     * Runs the timer comparison only for a BGP whose parent router exists, whose uuid differs from
     * the fixed UUID literal below, and which has an IPv4 address family; any other case returns
     * an empty list.
     */
    protected List<MessageData> validateCommonValues(BGP entity, ValidationContext context) {

        List<MessageData> violations = new ArrayList<>();
        VirtualRouter vrf = VRFValidationUtils.getParentVirtualRouter(BGP.class,
                entity.getUuid(), entity.getVrfId(), context);

        if (Objects.nonNull(vrf) && !Objects.equals("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6", vrf.getUuid())
                && Objects.nonNull(entity.getAddressFamilyIPv4())) {
            Tracer<BGP> bgpTracer = Tracer.of(entity, context, bgpValidator);
            // Calls the private overload, which appends to violations in place.
            validateCommonValues(violations, bgpTracer, context);
        }
        return violations;
    }

    /**
     * This methods Validate Common Values For Global and Forwarding virtual router.
     * <p>
     * BGPGeneral Settings common values for global and forwarding VRF
     *
     * @param violations
     * @param bgpTracer
     * @param context
     */
    private void validateCommonValues(List<MessageData> violations,
                                      Tracer<BGP> bgpTracer,
                                      ValidationContext context) {

        // Only the first BGPGeneralSettings found with the current param is used; if none is
        // found, no comparison runs.
        Optional<BGPGeneralSettings> generalSettings = context.getAll(BGPGeneralSettings.class, context.getParam())
                .stream().findFirst();
        Tracer<AFIPv4> addressFamilyIPv4Tracer = bgpTracer.get(BGP::getAddressFamilyIPv4);
        // Both the settings and the IPv4 family must be present; otherwise no violation is added.
        if (generalSettings.isPresent() && addressFamilyIPv4Tracer.isPresent()) {

            //General Settings
            BGPGeneralSettings bgpGeneralSettings = generalSettings.get();

            //Validate ScanTime
            IntegerTracer afScanTimeTracer = addressFamilyIPv4Tracer.getInteger(AFBase::getScanTime);
            // Only a set family value is compared. Example: general scan time 60 against family
            // scan time 30 adds VAL.invalidBgpScanTime, and a null family value adds nothing.
            // Objects.equals also flags a family value of 30 when the general value is null.
            if (Objects.nonNull(afScanTimeTracer.value()) &&
                    !Objects.equals(bgpGeneralSettings.getScanTime(), afScanTimeTracer.value())) {
                violations.add(new MessageData(
                        "VAL.invalidBgpScanTime", afScanTimeTracer.toString(), afScanTimeTracer));
            }

            //Validate Aggregate Timer
            IntegerTracer aggregateTimerTracer = addressFamilyIPv4Tracer
                    .getInteger(AFBase::getAggregateTimer);

            // The aggregate timer follows the same rule and is reported under a key ending in Vrf.
            if (Objects.nonNull(aggregateTimerTracer.value()) &&
                    !Objects.equals(bgpGeneralSettings.getAggregateTimer(), aggregateTimerTracer.value())) {
                violations.add(new MessageData(
                        "VAL.invalidBgpAggregateTimerVrf", aggregateTimerTracer.toString(),
                        aggregateTimerTracer));
            }


            //Bgp Next Hop Trigger Enable
            BooleanTracer nextHopDelayEnable = addressFamilyIPv4Tracer
                    .getBoolean(AFIPv4::getBgpNextHopTriggerEnable);

            // Booleans compare the same way: family false against general true is a violation, and
            // a null family value is skipped.
            if (Objects.nonNull(nextHopDelayEnable.value()) &&
                    !Objects.equals(bgpGeneralSettings.getBgpNextHopTriggerEnable(),
                            nextHopDelayEnable.value())) {
                violations.add(new MessageData(
                        "VAL.invalidBgpNextHopTriggerEnable", nextHopDelayEnable.toString(),
                        nextHopDelayEnable));
            }

            //Validate Next Hop Trigger Delay
            IntegerTracer nextHopDelayTracer = addressFamilyIPv4Tracer
                    .getInteger(AFIPv4::getBgpNextHopTriggerDelay);

            // The delay follows the same rule; enable and delay are checked independently, so both
            // may be reported for one BGP.
            if (Objects.nonNull(nextHopDelayTracer.value()) &&
                    !Objects.equals(bgpGeneralSettings.getBgpNextHopTriggerDelay(), nextHopDelayTracer.value())) {
                violations.add(new MessageData(
                        "VAL.invalidBgpNextHopTriggerDelay", nextHopDelayTracer.toString(),
                        nextHopDelayTracer));
            }
        }

    }

    /**
     * Adds a violation if the vrfid is present in user defined virtual router
     * and BGP has IPv6 configuration
     *
     * @param violations   existing list where new violations data is to be added
     * @param bgpTracer
     * @param context
     */
    protected void validateAddressFamilyIPv6forVRF(
            List<MessageData> violations, Tracer<BGP> bgpTracer,
            ValidationContext context) {

        // The uuid and vrfId come from the traced BGP and locate its parent router.
        String entityuuid = bgpTracer.getString(IdEntity::getUuid).value();
        String vrfId = bgpTracer.getString(RoutingProtocol::getVrfId).value();
        VirtualRouter virtualRouter = VRFValidationUtils.getParentVirtualRouter(
                BGP.class, entityuuid, vrfId, context);

        Tracer<AFIPv6> addressFamilyIPv6Tracer = bgpTracer.get(BGP::getAddressFamilyIPv6);
        // Any IPv6 address family on a BGP whose parent router uuid is not the fixed UUID literal
        // is rejected; a router with exactly that uuid accepts IPv6.
        if (addressFamilyIPv6Tracer.isPresent()
                && !virtualRouter.getUuid().equals("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6")) {
            // Logged at error level on every rejection, in addition to the returned violation.
            LOGGER.error("IPv6 address is not supported for user defined virtual router");
            violations.add(new MessageData("VAL.UnsupportedBgpAFIPv6Vrf",
                    addressFamilyIPv6Tracer.toString(), addressFamilyIPv6Tracer));
        }
    }


}
