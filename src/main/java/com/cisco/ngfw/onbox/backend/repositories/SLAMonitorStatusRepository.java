/*
 * Reports the operational state of SLA monitors by matching each configured SLAMonitor with the
 * statuses parsed from the device's "show sla monitor operational-state" command. Both read paths
 * go through getSlaStatus. It asks the cache handler first, and only when the cache yields an
 * empty collection does it run the command through the processor and store the result. getAll does
 * one lookup with an empty id, getEntity looks up a single slaId, and creation is rejected.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.cli.SlaMonitorStateOperationalLinaCommandProcessor;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.SLAMonitor;
import com.cisco.ngfw.onbox.models.slamonitor.SLAMonitorStatus;
import com.cisco.ngfw.onbox.models.slamonitor.SLAOperationalCode;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SLAMonitorStatusRepository extends OperationalEntityRepository<SLAMonitorStatus> {

    /**
     * Filled with the slaId text; an empty id leaves only the base command followed by a space.
     */
    private static final String SLA_OPERATIONAL_STATE_LINA_CMD = "show sla monitor operational-state %s";

    @Autowired
    private SlaMonitorOperationalStateCacheHandler cacheHandler;

    @Autowired
    private SlaMonitorStateOperationalLinaCommandProcessor processor;

    @Autowired
    private ConfigurationEntityRepository repository;

    /**
     * Returns a list of {@link SLAMonitorStatus} entities, one per configured SLA Monitor.
     *
     * @param entityClass {@link Class} of {@link SLAMonitorStatus}.
     * @param sortBy      not used.
     * @param skip        not used.
     * @param limit       not used.
     * @param param       {@link RepositoryParam} repository operation parameters.
     *
     * @return {@link List} of {@link SLAMonitorStatus} entities wrapped in a {@link EntityList}.
     */
    public EntityList<SLAMonitorStatus> getAll(@NotNull Class<SLAMonitorStatus> entityClass,
                                               Collection<String> sortBy,
                                               Long skip,
                                               Long limit,
                                               @NotNull RepositoryParam param) {
        EntityList<SLAMonitorStatus> entityList = new EntityList<>();
        List<SLAMonitorStatus> allSlaMonitorStatuses = getAllSlaMonitorStatuses(param);
        entityList.setCount(allSlaMonitorStatuses.size());
        entityList.setEntities(allSlaMonitorStatuses);
        return entityList;
    }

    /**
     * Returns an instance of {@link SLAMonitorStatus} object by UUID.
     *
     * @param uuid - {@link SLAMonitor} object UUID.
     * @param param repository operation parameters.
     *
     * @return a found instance of {@link SLAMonitorStatus} object, or null if no such {@link SLAMonitor} exists.
     */
    @Override
    public SLAMonitorStatus getEntity(String uuid, RepositoryParam<?> param) {
        // The monitor lookup decides existence: an unknown uuid returns null without running the
        // device command or touching the cache.
        SLAMonitor slaMonitor = repository.getObjectByUuid(SLAMonitor.class, uuid, param);
        return Objects.isNull(slaMonitor) ? null : getSlaMonitorStatusById(uuid, slaMonitor);
    }

    /**
     * Not supported for this entity.
     */
    @Override
    public SLAMonitorStatus createEntity(@NotNull Class<SLAMonitorStatus> entityClass, @NotNull SLAMonitorStatus newObject, @NotNull RepositoryParam param) {
        throw new ApplicationException("VAL.operationalSLAAPIUnsupportedMethod");
    }

    private List<SLAMonitorStatus> getAllSlaMonitorStatuses(@NotNull RepositoryParam param) {
        // An empty id fetches statuses for all monitors in one call and caches them under the
        // empty-id key, which is the key removed after a deployment completes.
        Collection<SLAMonitorStatus> linaSlaMonitorsStatuses = getSlaStatus("");
        // Keyed by the device's slaId string; Collectors.toMap throws IllegalStateException if two
        // parsed statuses share an slaId.
        Map<String, SLAMonitorStatus> linaSlaMonitorsBySlaIdAndStatus
                = linaSlaMonitorsStatuses.stream().collect(Collectors.toMap(SLAMonitorStatus::getSlaId,
                Function.identity()));
        Collection<SLAMonitor> allSlaMonitors = repository.getAll(SLAMonitor.class,param).getEntities();
        // The result follows the configured monitors, not the device output: one entry per
        // SLAMonitor, and device entries with no matching monitor are dropped.
        return allSlaMonitors.stream()
                .map(m-> createSlaMonitorStatus(linaSlaMonitorsBySlaIdAndStatus, m))
                .collect(Collectors.toList());
    }


    private Collection<SLAMonitorStatus> getSlaStatus(String slaId) {
        // The cache key is per id, so an empty id and an id such as "7" are cached separately.
        Collection<SLAMonitorStatus> statuses = cacheHandler.getStatuses(cacheHandler.getCacheKey(slaId));
        // An empty collection counts as a miss, so a command that returns no statuses is rerun on
        // every call.
        if (cacheHandler.isNotValidCache(statuses)) {
            statuses = processor.processLinaCommandAndGetStatuses(String.format(SLA_OPERATIONAL_STATE_LINA_CMD,slaId));
            cacheHandler.loadCache(statuses,slaId);
        }
        return statuses;
    }

    private SLAMonitorStatus createSlaMonitorByIdWithUnknownStatus(String id) {
        SLAMonitorStatus status = new SLAMonitorStatus();
        // This uuid only holds the slaId text; getSlaMonitorStatusById replaces it with the
        // monitor uuid.
        status.setUuid(String.valueOf(id));
        status.setOperationalCode(SLAOperationalCode.UNKNOWN);
        return status;
    }

    private SLAMonitorStatus createSlaMonitorStatus(Map<String, SLAMonitorStatus> linaMonitorsByIdAndStatus, SLAMonitor monitor) {
        SLAMonitorStatus status = new SLAMonitorStatus();
        status.setUuid(monitor.getUuid());
        status.setOperationalCode(getSlaOperationalCode(linaMonitorsByIdAndStatus,monitor));
        return status;
    }

    private SLAOperationalCode getSlaOperationalCode(Map<String, SLAMonitorStatus> slaMonitorsByIdAndStatus, SLAMonitor monitor) {
        // The config slaId is an Integer while the device keys are strings, so it is converted
        // before lookup: slaId 42 looks up "42", and a missing key yields UNKNOWN.
        String slaId = String.valueOf(monitor.getSlaId());
        return slaMonitorsByIdAndStatus.containsKey(slaId)
                ? slaMonitorsByIdAndStatus.get(slaId).getOperationalCode()
               : SLAOperationalCode.UNKNOWN;
    }

    private SLAMonitorStatus getSlaMonitorStatusById(String uuid, SLAMonitor slaMonitor) {
        String slaId = String.valueOf(slaMonitor.getSlaId());
        // Only the first status of the per-id result is used, with UNKNOWN as the fallback; orElse
        // builds that fallback on every call, even when a status is found.
        SLAMonitorStatus status = getSlaStatus(slaId).stream()
                .findFirst()
                .orElse(createSlaMonitorByIdWithUnknownStatus(slaId));
        status.setUuid(uuid);
        return status;
    }

}
