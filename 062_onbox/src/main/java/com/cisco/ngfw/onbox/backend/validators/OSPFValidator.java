/*
 * Validates OSPF routing process configuration for create, update, delete and dependent-change
 * actions, returning a list of message-key violations instead of throwing. Create first enforces a
 * limit on the number of processes. It then shares one check with update and dependent change: the
 * process id must not clash with another stored process, followed by six delegated sub-validators
 * that append to the same list. Update also forbids changing the stored process id. Delete
 * searches the OSPF, BGP and EIGRP entities loaded from the validation context for redistribution
 * or outgoing distribute-list entries that still refer to this process.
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
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.distributelist.FilterProtocol;
import com.cisco.ngfw.onbox.models.routing.distributelist.OutgoingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpFilterProtocol;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpOutgoingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeOSPF;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeOSPF;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("OSPFValidator")
public class OSPFValidator extends SmartCLIEntityValidator<OSPF> {

    /**
     * Delegates run by validateProcess in a fixed order; each receives the same violations list
     * and tracer, so their messages accumulate rather than replace one another.
     */
    private ProcessConfigurationValidator processConfigurationValidator;
    private AreaValidator areaValidator;
    private NeighborValidator neighborValidator;
    private SummaryAddressValidator summaryAddressValidator;
    private DistributeListValidator distributeListValidator;
    private RedistributeProtocolValidator redistributeProtocolValidator;

    /**
     * Upper bound checked in validateCreate with >=: if the context already returns 2 processes, a
     * further create is refused.
     */
    private static final Integer MAX_OSPF_PROCESSES_ALLOWED = 2;
    private static final Logger LOGGER = Logger.getLogger(OSPFValidator.class);

    /**
     * Spring injects all six delegates through this constructor, and the fields are assigned only
     * here.
     */
    @Autowired
    public OSPFValidator(ProcessConfigurationValidator processConfigurationValidator, AreaValidator areaValidator,
            NeighborValidator neighborValidator, SummaryAddressValidator summaryAddressValidator,
            DistributeListValidator distributeListValidator,
            RedistributeProtocolValidator redistributeProtocolValidator) {
        this.processConfigurationValidator = processConfigurationValidator;
        this.areaValidator = areaValidator;
        this.neighborValidator = neighborValidator;
        this.summaryAddressValidator = summaryAddressValidator;
        this.distributeListValidator = distributeListValidator;
        this.redistributeProtocolValidator = redistributeProtocolValidator;
    }

    private void validateProcess(List<MessageData> violations, Tracer<OSPF> ospfTracer, ValidationContext context) {
        // This tracer is used both to compare the id and as the location attached to a duplicate
        // violation.
        StringTracer processIdTracer = ospfTracer.getString(OSPF::getProcessId);

        // Duplicate process check
        Collection<OSPF> processes = context.getAll(OSPF.class, context.getParam());
        // A process counts as a duplicate only when its uuid differs from the traced entity's uuid
        // and its process id matches. Comparing uuids keeps an updated entity from clashing with
        // its own stored copy. StringUtils.equals also treats two null ids as equal.
        for (OSPF process : optional(processes)) {
            if (!StringUtils.equals(process.getUuid(), ospfTracer.getString(OSPF::getUuid).value())
                    && StringUtils.equals(process.getProcessId(), processIdTracer.value())) {
                LOGGER.error("Another OSPF process with same id exists in DB");
                addViolation(violations, "VAL.invalidOspfDuplicateProcess", processIdTracer);
                // Stopping at the first clash means at most one duplicate violation is reported.
                break;
            }
        }

        // Delegation runs even after a duplicate is found, so one call can return the duplicate
        // message plus any messages from the sub-validators.
        processConfigurationValidator.validate(violations, ospfTracer, context);
        areaValidator.validate(violations, ospfTracer, context);
        neighborValidator.validate(violations, ospfTracer, context);
        summaryAddressValidator.validate(violations, ospfTracer, context);
        distributeListValidator.validateOSPF(violations, ospfTracer, context);
        redistributeProtocolValidator.validateOSPF(violations, ospfTracer, context);
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, Tracer<OSPF> entityTracer, ValidationContext context) {
        List<MessageData> violations = new ArrayList<MessageData>();
        Collection<OSPF> entities = context.getAll(OSPF.class, context.getParam());

        // Counts the processes the context returns for the same param. When the count reaches the
        // limit, for example 2 of 2, the create fails with this single violation, and the return
        // below skips validateProcess entirely.
        if (optional(entities).size() >= MAX_OSPF_PROCESSES_ALLOWED) {
            LOGGER.error("Exceeded maximum allowed number of OSPF processes");
            addViolation(violations, "VAL.invalidOspfExceededLimit", entityTracer.get(OSPF::getProcessId));
            return violations;
        }
        validateProcess(violations, entityTracer, context);
        return violations;
    }

    /**
     * Returns the first OSPF process, other than the one with ignoreUuid, that has any
     * RedistributeOSPF entry. The entry's own process id is not compared, so any OSPF-to-OSPF
     * redistribution in another process matches.
     */
    private Optional<OSPF> getRedistributingOSPFProcess(Collection<OSPF> entities, String ignoreUuid) {
        return optional(entities).stream()
                .filter(o -> !o.getUuid().equals(ignoreUuid))
                .filter(o -> optional(o.getRedistributeProtocols()).stream()
                        .anyMatch(r -> r instanceof RedistributeOSPF))
                .findFirst();
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, Tracer<OSPF> entityTracer,
            ValidationContext context) {
        List<MessageData> violations = new ArrayList<MessageData>();

        // The shared checks run first, so their violations appear ahead of the process-id change
        // violation in the returned list.
        validateProcess(violations, entityTracer, context);

        // The stored copy is read by the entity's uuid to obtain the process id as it was before
        // this update.
        OSPF repoEntity = (OSPF) context.getObjectByUuidFromDb(OSPF.class,
                Tracer.getString(entityTracer.get(OSPF::getUuid)), context.getParam());
        // The assert is evaluated only when the JVM runs with assertions enabled; otherwise
        // execution continues straight to the comparison below.
        assert (repoEntity != null) : "Something is wrong, an entity must've existed in DB but not found";

        // Example: stored id "1" and submitted id "2" differ, so the update is refused. Equal
        // strings, including two nulls, pass.
        if (!StringUtils.equals(repoEntity.getProcessId(), Tracer.getString(entityTracer.get(OSPF::getProcessId)))) {
            LOGGER.error("OSPF process id cannot be updated after ospf is created ");
            addViolation(violations, "VAL.invalidOspfProcessUpdated", entityTracer.get(OSPF::getProcessId));
        }
        return violations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, Tracer<OSPF> entityTracer, ValidationContext context) {
        // All six checks run with no early return. Deleting a process referenced by, say, one BGP
        // and one EIGRP process yields a violation from each check that finds a reference, and
        // each violation names the referencing entity.
        List<MessageData> violations = new ArrayList<MessageData>();

        validateRedistributingOSPF(entityTracer, context, violations);
        validateRedistributingBGP(entityTracer, context, violations);
        validateRedistributingEIGRP(entityTracer, context, violations);
        validateOSPFOutgoingDistributeList(entityTracer, context, violations);
        validateBGPOutgoingDistributeList(entityTracer, context, violations);
        validateEIGRPOutgoingDistributeList(entityTracer, context, violations);

        return violations;
    }

    private void validateEIGRPOutgoingDistributeList(Tracer<OSPF> entityTracer, ValidationContext context,
            List<MessageData> violations) {
        // EIGRP references are matched by the process id value, not by uuid.
        String thisProcessId = entityTracer.getString(OSPF::getProcessId).value();
        Collection<EIGRP> eirpEntities = context.getAll(EIGRP.class, context.getParam());

        getDistributeListEIGRPProcess(eirpEntities, thisProcessId).ifPresent(eigrp -> {
            LOGGER.error("OSPF process cannot be deleted when this process is being distributed in the BGP process");
            addViolation(violations, "VAL.invalidSmartCliActionDependency", entityTracer.get(OSPF::getProcessId),
                    eigrp.getName());
        });
    }

    /**
     * An EIGRP entity matches when one of its distribution list entries is an
     * EigrpOutgoingRouteFilter whose protocol is OSPF and whose process id equals processId; only
     * the first matching entity is returned.
     */
    private Optional<EIGRP> getDistributeListEIGRPProcess(Collection<EIGRP> eigrpEntities, String processId) {
        return optional(eigrpEntities).stream()
                .filter(o -> optional(o.getDistributionList()).stream()
                        .anyMatch(r -> r instanceof EigrpOutgoingRouteFilter
                                && EigrpFilterProtocol.OSPF.equals(((EigrpOutgoingRouteFilter) r).getProtocol())
                                && ((EigrpOutgoingRouteFilter) r).getProcessId().equals(processId)))
                .findFirst();
    }

    private void validateRedistributingEIGRP(Tracer<OSPF> entityTracer, ValidationContext context,
            List<MessageData> violations) {
        // The EIGRP redistribution lookup keys on the process id of the entity being deleted.
        String thisProcessId = entityTracer.getString(OSPF::getProcessId).value();
        Collection<EIGRP> eigrpEntities = context.getAll(EIGRP.class, context.getParam());
        Optional<EIGRP> bgpRedistributingProtocol = getRedistributingEIGRPProcess(eigrpEntities, thisProcessId);
        bgpRedistributingProtocol.ifPresent(bgp -> {
            LOGGER.error("OSPF process cannot be deleted when this process is being redistributed in the BGP process");
            addViolation(violations, "VAL.invalidSmartCliActionDependency", entityTracer.get(OSPF::getProcessId),
                    bgp.getName());
        });
    }

    /**
     * Matches EIGRP processes with an OSPF redistribution entry naming this OSPF process id.
     */
    private Optional<EIGRP> getRedistributingEIGRPProcess(Collection<EIGRP> eigrpEntities, String processId) {
        return optional(eigrpEntities).stream()
                .filter(b -> optional(b.getRedistributeProtocols()).stream()
                        .filter(EigrpRedistributeOSPF.class::isInstance) .map(EigrpRedistributeOSPF.class::cast)
                        .anyMatch(redistribution -> StringUtils.equals(redistribution.getProcessId(), processId)))
                .findFirst();
    }

    private void validateRedistributingOSPF(Tracer<OSPF> entityTracer, ValidationContext context,
            List<MessageData> violations) {
        // Unlike the BGP and EIGRP checks, this one uses the uuid, and only to skip the process
        // being deleted when scanning the OSPF list.
        String thisUuid = Tracer.getString(entityTracer.get(OSPF::getUuid));
        Collection<OSPF> entities = context.getAll(OSPF.class, context.getParam());
        Optional<OSPF> redistributingProcess = getRedistributingOSPFProcess(entities, thisUuid);
        redistributingProcess.ifPresent(ospf -> {
            LOGGER.error("OSPF process cannot be deleted when this process is being redistributed in another OSPF process");
            addViolation(violations, "VAL.invalidSmartCliActionDependency", entityTracer.get(OSPF::getProcessId),
                    ospf.getName());
        });
    }

    private void validateRedistributingBGP(Tracer<OSPF> entityTracer, ValidationContext context,
            List<MessageData> violations) {
        // BGP redistribution references are matched by process id value.
        String thisProcessId = entityTracer.getString(OSPF::getProcessId).value();
        Collection<BGP> bgpEntities = context.getAll(BGP.class, context.getParam());
        Optional<BGP> bgpRedistributingProtocol = getRedistributingBGPProcess(bgpEntities, thisProcessId);
        bgpRedistributingProtocol.ifPresent(bgp -> {
            LOGGER.error("OSPF process cannot be deleted when this process is being redistributed in the BGP process");
            addViolation(violations, "VAL.invalidSmartCliActionDependency", entityTracer.get(OSPF::getProcessId),
                    bgp.getName());
        });
    }

    /**
     * Only the IPv4 address family is inspected. The nonNull guard skips BGP entities with no IPv4
     * family before their redistribution list is read. A match needs a RedistributeOSPF entry
     * whose process id equals processId.
     */
    private Optional<BGP> getRedistributingBGPProcess(Collection<BGP> bgpEntities, String processId) {
        return optional(bgpEntities).stream()
                .filter(b -> Objects.nonNull(b.getAddressFamilyIPv4()) && optional(b.getAddressFamilyIPv4().getRedistributeProtocols())
                .stream()
                .anyMatch(r -> r instanceof RedistributeOSPF &&
                       ((RedistributeOSPF) r).getProcessId().equals(processId)))
                .findFirst();
    }

    private void validateOSPFOutgoingDistributeList(Tracer<OSPF> entityTracer, ValidationContext context,
            List<MessageData> violations) {
        // The uuid excludes the process being deleted from the scan of OSPF processes.
        String thisUuid = Tracer.getString(entityTracer.get(OSPF::getUuid));
        Collection<OSPF> entities = context.getAll(OSPF.class, context.getParam());
        getDistributeListOSPFProcess(entities, thisUuid).ifPresent(ospf -> {
            LOGGER.error("OSPF process cannot be deleted when this process is being distributed in another OSPF process");
            addViolation(violations, "VAL.invalidSmartCliActionDependency", entityTracer.get(OSPF::getProcessId),
                    ospf.getName());
        });
    }

    private void validateBGPOutgoingDistributeList(Tracer<OSPF> entityTracer, ValidationContext context,
            List<MessageData> violations) {
        // BGP distribute lists are matched by the process id of the entity being deleted.
        String thisProcessId = entityTracer.getString(OSPF::getProcessId).value();
        Collection<BGP> bgpEntities = context.getAll(BGP.class, context.getParam());
        getDistributeListBGPProcess(bgpEntities, thisProcessId).ifPresent(bgp -> {
            LOGGER.error("OSPF process cannot be deleted when this process is being distributed in the BGP process");
            addViolation(violations, "VAL.invalidSmartCliActionDependency", entityTracer.get(OSPF::getProcessId),
                    bgp.getName());
        });
    }

    /**
     * Returns the first other OSPF process holding an OutgoingRouteFilter with protocol OSPF.
     * Filters with a null protocol are dropped before comparison, and the filter's process id is
     * not compared.
     */
    private Optional<OSPF> getDistributeListOSPFProcess(Collection<OSPF> entities, String ignoreUuid) {
        return optional(entities).stream()
                .filter(o -> !o.getUuid().equals(ignoreUuid))
                .filter(o -> optional(o.getFilterRules()).stream()
                .filter(OutgoingRouteFilter.class::isInstance)
                .map(OutgoingRouteFilter.class::cast)
                .map(OutgoingRouteFilter::getProtocol)
                .filter(Objects::nonNull)
                .anyMatch(filterProtocol -> filterProtocol.equals(FilterProtocol.OSPF)))
                .findFirst();
    }

    /**
     * Searches the IPv4 family's distribute lists for an OutgoingRouteFilter with protocol OSPF
     * and a process id equal to processId. The nonNull check on getProtocol runs before equals, so
     * filters without a protocol simply fail to match.
     */
    private Optional<BGP> getDistributeListBGPProcess(Collection<BGP> bgpEntities, String processId) {
        return optional(bgpEntities).stream()
                .filter(b -> Objects.nonNull(b.getAddressFamilyIPv4()) &&
                        optional(b.getAddressFamilyIPv4().getDistributeLists()).stream()
                        .filter(OutgoingRouteFilter.class::isInstance) .map(OutgoingRouteFilter.class::cast)
                        .anyMatch(outFilter -> Objects.nonNull(outFilter.getProtocol()) &&
                                                        outFilter.getProtocol().equals(FilterProtocol.OSPF) &&
                                                        outFilter.getProcessId().equals(processId)))
                .findFirst();
    }

    /**
     * When a related entity changes, only the shared validateProcess checks run again; neither the
     * create limit nor the process-id check from validateUpdate is applied here.
     */
    @Override
    protected List<MessageData> validateDependentChange(Tracer<OSPF> entityTracer, ConfigEntity target, String relName,
            int traversalDepth, ValidationContext context) {
        List<MessageData> violations = new ArrayList<MessageData>();
        validateProcess(violations, entityTracer, context);
        return violations;
    }

}
