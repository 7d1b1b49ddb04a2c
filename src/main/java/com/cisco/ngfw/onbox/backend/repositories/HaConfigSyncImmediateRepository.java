/*
 * Runs the HA configuration sync as a one-off, non-interruptible job through the
 * JobExecutionRepository flow. For each schedule it supplies a new HaConfigSyncManager on the
 * default scheduler, with a random UUID.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ha.HaConfigSyncManager;
import com.cisco.ngfw.onbox.models.HaConfigSyncImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("HaConfigSyncImmediateRepository")
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class HaConfigSyncImmediateRepository extends JobExecutionRepository<HaConfigSyncImmediate> {
    /**
     * Shared by all instances and schedules. Each save overwrites it, so only the most recently
     * scheduled sync future can be retrieved.
     */
    private static ScheduledFuture<?> oneShotFuture = null;

    @Override
    protected ScheduledFuture<?> getScheduledJob(HaConfigSyncImmediate schedule) {
        return oneShotFuture;
    }

    @Override
    protected void saveScheduledJob(HaConfigSyncImmediate schedule, ScheduledFuture<?> scheduleFuture) {
        oneShotFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(HaConfigSyncImmediate schedule) {
        return new HaConfigSyncManager(schedule);
    }

    @Override
    protected boolean isInterruptible(HaConfigSyncImmediate schedule) {
        return false;
    }

    @Override
    protected SchedulerId getSchedulerId(HaConfigSyncImmediate schedule) {
        return DEF_SCHED_ID;
    }

    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        // Ignores the type and generates a new UUID on every call.
        return UUIDUtils.generateUuid();
    }
}
