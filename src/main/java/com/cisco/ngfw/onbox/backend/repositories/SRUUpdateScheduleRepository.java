/*
 * Supplies JobExecutionRepository with the hooks for recurring SRU update schedules: a static
 * future slot, a new SRUUpdateManager per schedule, non-interruptible jobs and the default
 * scheduler ID. On orderedPostConstruct it restarts the persisted SRUUpdateSchedule tasks through
 * the inherited restartTask.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.update.sru.SRUUpdateManager;
import com.cisco.ngfw.onbox.models.SRUUpdateSchedule;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component("SRUUpdateScheduleRepository")
@Order(value = 6)
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SRUUpdateScheduleRepository extends
        JobExecutionRepository<SRUUpdateSchedule> {
    /**
     * The field is static, so all SRUUpdateSchedule instances share one slot, and each save
     * replaces the stored future.
     */
    private static ScheduledFuture<?> repetitiveFuture = null;
    private static final Logger logger = LoggerFactory
            .getLogger(SRUUpdateScheduleRepository.class);

    @Override
    protected ScheduledFuture<?> getScheduledJob(SRUUpdateSchedule schedule) {
        return repetitiveFuture;
    }

    @Override
    protected void saveScheduledJob(SRUUpdateSchedule schedule, ScheduledFuture<?> scheduleFuture) {
        repetitiveFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(SRUUpdateSchedule schedule) {
        return new SRUUpdateManager(schedule);
    }

    @Override
    protected boolean isInterruptible(SRUUpdateSchedule schedule) {
        return false;
    }

    @Override
    protected SchedulerId getSchedulerId(SRUUpdateSchedule schedule) {
        return DEF_SCHED_ID;
    }

    public void orderedPostConstruct() {
        RepositoryParam param = new RepositoryParam();
        // Marks the restart as an internal call rather than one coming from a client request.
        param.fromClientRequest(false);
        logger.info("Restarting scheduled Rule Update tasks");
        restartTask( SRUUpdateSchedule.class, param );
    }

    public int order() {
        return 9;
    }

    public String getNewUuidForScheduleType( JobExecutionType scheduleType) {
        // The schedule type is ignored; each call returns a freshly generated uuid.
        return UUIDUtils.generateUuid();
    }
}
