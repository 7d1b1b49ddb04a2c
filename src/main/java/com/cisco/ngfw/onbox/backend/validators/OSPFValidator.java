/*
 * Validates OSPF routing process entities when they are created, edited, deleted or affected by a
 * change to a referenced entity, after the base class has run its duplicate-name check; the base
 * class also skips its flex-config policy check for OSPF. Create first enforces a limit of two
 * stored processes, then runs the shared checks in validateProcess: a duplicate process id check,
 * then six sub-validators that all append to one violations list. Update reruns the shared checks
 * and also requires the process id to match the stored copy. Delete looks for OSPF and BGP
 * processes that redistribute or distribute-list this process and reports one violation per kind
 * of dependency found. Every lookup goes through the ValidationContext, scoped by
 * getContextParam().
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.distributelist.DistributeListValidator;
import com.cisco.ngfw.onbox.backend.validators.helpers.StringTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.ospf.AreaValidator;
import com.cisco.ngfw.onbox.backend.validators.ospf.NeighborValidator;
import com.cisco.ngfw.onbox.backend.validators.ospf.ProcessConfigurationValidator;
import com.cisco.ngfw.onbox.backend.validators.ospf.SummaryAddressValidator;
import com.cisco.ngfw.onbox.backend.validators.redistribute.RedistributeProtocolValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.distributelist.FilterProtocol;
import com.cisco.ngfw.onbox.models.routing.distributelist.OutgoingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeOSPF;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Spring bean under an explicit name with a class-based scoped proxy; all collaborators arrive
 * through the constructor below.
 */
@Scope(proxyMode= ScopedProxyMode.TARGET_CLASS)
@Component("OSPFValidator")
public class OSPFValidator extends SmartCLIEntityValidator<OSPF> {

    /**
     * Compared with >= against the number of processes the context returns, so with one stored
     * process a create passes, and with two stored a third is rejected.
     */
    private static final Integer MAX_OSPF_PROCESSES_ALLOWED = 2;

    private static final Logger LOGGER = Logger.getLogger(OSPFValidator.class);

    private ProcessConfigurationValidator processConfigurationValidator;
    private AreaValidator         areaValidator;
    private NeighborValidator           neighborValidator;
    private SummaryAddressValidator     summaryAddressValidator;
    private DistributeListValidator     distributeListValidator;
    private RedistributeProtocolValidator redistributeProtocolValidator;

    /**
     * Constructor injection; the six sub-validators are set once here and only read afterwards.
     */
    @Autowired
    public OSPFValidator(ProcessConfigurationValidator processConfigurationValidator,
                          AreaValidator areaValidator,
                          NeighborValidator neighborValidator,
                          SummaryAddressValidator summaryAddressValidator,
                          DistributeListValidator distributeListValidator,
                          RedistributeProtocolValidator redistributeProtocolValidator) {
        this.processConfigurationValidator = processConfigurationValidator;
        this.areaValidator = areaValidator;
        this.neighborValidator = neighborValidator;
        this.summaryAddressValidator = summaryAddressValidator;
        this.distributeListValidator = distributeListValidator;
        this.redistributeProtocolValidator = redistributeProtocolValidator;
    }

    /**
     * Shared by create, update and dependent change, so the duplicate id check must skip the
     * entity's own stored copy by uuid; otherwise every edit would clash with itself.
     */
    private void validateProcess(List<MessageData> violations, Tracer<OSPF> ospfTracer, ValidationContext context) {
        StringTracer processIdTracer = ospfTracer.getString(OSPF::getProcessId);
        Collection<OSPF> processes = context.getAll(OSPF.class, getContextParam());
        for (OSPF process : optional(processes)) {
            if (!StringUtils.equals(process.getUuid(), ospfTracer.getString(OSPF::getUuid).value())) {
                // StringUtils.equals is null-safe, so two processes with null ids also count as
                // duplicates; the loop stops at the first match, giving at most one duplicate
                // violation.
                if (StringUtils.equals(process.getProcessId(), processIdTracer.value())) {
                    LOGGER.error("Another OSPF process with same id exists in DB");
                    addViolation(violations, "VAL.invalidOspfDuplicateProcess", processIdTracer);
                    break;
                }
            }
        }

        // These run even when a duplicate id was found, in this fixed order, each adding its own
        // violations to the same list.
        processConfigurationValidator.validate(violations, ospfTracer, context);
        areaValidator.validate(violations, ospfTracer, context);
        neighborValidator.validate(violations, ospfTracer, context);
        summaryAddressValidator.validate(violations, ospfTracer, context);
        distributeListValidator.validateOSPF(violations, ospfTracer, context);
        redistributeProtocolValidator.validateOSPF(violations, ospfTracer, context);
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, Tracer<OSPF> entityTracer, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();

        // At any time no more that 2 OSPF entities can exist.
        Collection<OSPF> entities = context.getAll(OSPF.class, getContextParam());
        // Returning early means neither the duplicate check nor any sub-validator runs once the
        // limit is reached, so the caller sees only the limit violation.
        if (optional(entities).size() >= MAX_OSPF_PROCESSES_ALLOWED) {
            LOGGER.error("Exceeded maximum allowed number of OSPF processes");
            addViolation(violations, "VAL.invalidOspfExceededLimit", entityTracer.get(OSPF::getProcessId));
            return violations;
        }

        validateProcess(violations, entityTracer, context);
        return violations;
    }

    /**
     * Returns the first process, other than the one with ignoreUuid, whose redistribute list holds
     * any RedistributeOSPF entry, whatever process id that entry names; empty if none qualifies.
     */
    private Optional<OSPF> getRedistributingOSPFProcess(Collection<OSPF> entities, String ignoreUuid) {
        return optional(entities).stream()
                .filter(o -> !o.getUuid().equals(ignoreUuid))
                .filter(o -> optional(o.getRedistributeProtocols()).stream().anyMatch(r -> r instanceof RedistributeOSPF))
                .findFirst();
    }


    @Override
    protected List<MessageData> validateUpdate(ActionType action, Tracer<OSPF> entityTracer, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();

        // Runs before the immutability check below, so an edit can report both shared-check
        // violations and a changed process id.
        validateProcess(violations, entityTracer, context);

        // The stored copy is read by the edited entity's uuid so the incoming process id can be
        // compared with the saved one.
        OSPF repoEntity = context.getObjectByUuidFromDb(OSPF.class, Tracer.getString(entityTracer.get(IdEntity::getUuid)), getContextParam());
        assert repoEntity != null : "Something is wrong, an entity must've existed in DB but not found";
        // The process id is fixed after creation; for example, stored "1" and incoming "2" yields
        // an invalidOspfProcessUpdated violation on the processId field.
        if (!StringUtils.equals(repoEntity.getProcessId(), Tracer.getString(entityTracer.get(OSPF::getProcessId)))) {
            LOGGER.error("OSPF process id cannot be updated after ospf is created ");
            addViolation(violations, "VAL.invalidOspfProcessUpdated", entityTracer.get(OSPF::getProcessId));
        }

        return violations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, Tracer<OSPF> entityTracer, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();

        // The four dependency checks are independent and all run, so one delete can collect up to
        // four violations, each naming the first dependent process of that kind.
        validateRedistributingOSPF(entityTracer, context, violations);

        validateRedistributingBGP(entityTracer, context, violations);

        validateOSPFOutgoingDistributeList(entityTracer, context, violations);

        validateBGPOutgoingDistributeList(entityTracer, context, violations);

        return violations;
    }

    private void validateRedistributingOSPF(Tracer<OSPF> entityTracer, ValidationContext context, List<MessageData> violations) {
        // This process's uuid is passed as the one to ignore, so its own redistribute entries
        // cannot block its deletion.
        String thisUuid = Tracer.getString(entityTracer.get(IdEntity::getUuid));
        Collection<OSPF> entities = context.getAll(OSPF.class, getContextParam());
        Optional<OSPF> redistributingProcess = getRedistributingOSPFProcess(entities, thisUuid);
        redistributingProcess.ifPresent(ospf -> {
            LOGGER.error("OSPF process cannot be deleted when this process is being redistributed in another OSPF process");
            // The message gets this process's id and the name of the dependent OSPF process.
            addViolation(violations, "VAL.invalidSmartCliActionDependency", entityTracer.get(OSPF::getProcessId), ospf.getName());
        });
    }

    private void validateRedistributingBGP(Tracer<OSPF> entityTracer, ValidationContext context, List<MessageData> violations) {
        // BGP entries refer to OSPF by process id, not uuid, so the match uses the id read from
        // the tracer.
        String thisProcessId = entityTracer.getString(OSPF::getProcessId).value();
        Collection<BGP> bgpEntities = context.getAll(BGP.class, getContextParam());
        Optional<BGP> bgpRedistributingProtocol = getRedistributingBGPProcess(bgpEntities, thisProcessId);
        bgpRedistributingProtocol.ifPresent(bgp -> {
            LOGGER.error("OSPF process cannot be deleted when this process is being redistributed in the BGP process");
            addViolation(violations, "VAL.invalidSmartCliActionDependency", entityTracer.get(OSPF::getProcessId), bgp.getName());
        });
    }

    /**
     * Matches a BGP process only if it has an IPv4 address family whose redistribute list holds a
     * RedistributeOSPF with exactly this process id; a BGP redistributing OSPF "1" blocks deleting
     * process "1" but not process "2".
     */
    private Optional<BGP> getRedistributingBGPProcess(Collection<BGP> bgpEntities, String processId) {

        return optional(bgpEntities).stream()

                .filter(b -> b.getAddressFamilyIPv4() != null && optional(b.getAddressFamilyIPv4().getRedistributeProtocols()).stream()
                        .anyMatch(r -> r instanceof RedistributeOSPF && ((RedistributeOSPF) r).getProcessId().equals(processId)))
                .findFirst();
    }

    private void validateOSPFOutgoingDistributeList(Tracer<OSPF> entityTracer, ValidationContext context, List<MessageData> violations) {
        // As with redistribution, this process's uuid is excluded so its own filter rules do not
        // block its deletion.
        String thisUuid = Tracer.getString(entityTracer.get(IdEntity::getUuid));
        Collection<OSPF> entities = context.getAll(OSPF.class, getContextParam());
        getDistributeListOSPFProcess(entities, thisUuid).ifPresent(ospf -> {
            LOGGER.error("OSPF process cannot be deleted when this process is being distributed in another OSPF process");
            addViolation(violations, "VAL.invalidSmartCliActionDependency", entityTracer.get(OSPF::getProcessId), ospf.getName());
        });
    }

    private void validateBGPOutgoingDistributeList(Tracer<OSPF> entityTracer, ValidationContext context, List<MessageData> violations) {
        String thisProcessId = entityTracer.getString(OSPF::getProcessId).value();
        Collection<BGP> bgpEntities = context.getAll(BGP.class, getContextParam());
        getDistributeListBGPProcess(bgpEntities, thisProcessId).ifPresent(bgp -> {
            LOGGER.error("OSPF process cannot be deleted when this process is being distributed in the BGP process");
            addViolation(violations, "VAL.invalidSmartCliActionDependency", entityTracer.get(OSPF::getProcessId), bgp.getName());
        });
    }

    /**
     * Returns the first other OSPF process whose filter rules contain an outgoing route filter for
     * the OSPF protocol; the filter's process id is not compared here.
     */
    private Optional<OSPF> getDistributeListOSPFProcess(Collection<OSPF> entities, String ignoreUuid) {
        return optional(entities).stream()
                .filter(o -> !o.getUuid().equals(ignoreUuid))
                .filter(o -> optional(o.getFilterRules()).stream().anyMatch(r -> r instanceof OutgoingRouteFilter && FilterProtocol.OSPF.equals(((OutgoingRouteFilter)r).getProtocol())))
                .findFirst();
    }

    /**
     * Unlike the OSPF lookup, this one also requires the outgoing filter's process id to equal
     * this process's id, and skips BGP processes without an IPv4 address family.
     */
    private Optional<BGP> getDistributeListBGPProcess(Collection<BGP> bgpEntities, String processId) {
        return optional(bgpEntities).stream()
                .filter(b -> b.getAddressFamilyIPv4() != null && optional(b.getAddressFamilyIPv4().getDistributeLists()).stream()
                        .anyMatch(r -> r instanceof OutgoingRouteFilter && FilterProtocol.OSPF.equals(((OutgoingRouteFilter)r).getProtocol())&& ((OutgoingRouteFilter)r).getProcessId().equals(processId)))
                .findFirst();
    }

    /**
     * Called by the base class after it has prepared the changed target; rerunning the shared
     * checks revalidates the process against the target's new state.
     */
    @Override
    protected List<MessageData> validateDependentChange(Tracer<OSPF> entityTracer, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();
        validateProcess(violations, entityTracer, context);
        return violations;
    }
}
