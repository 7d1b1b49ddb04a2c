/*
 * Runs the HA break cleanup as a one-off job through the JobExecutionRepository scheduling flow.
 * For each schedule it supplies a new HaBreakCleanupManager, the default scheduler id and a random
 * UUID, and it marks the job as not interruptible.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ha.HaBreakCleanupManager;
import com.cisco.ngfw.onbox.models.HaBreakCleanupImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("HaBreakCleanupImmediateRepository")
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class HaBreakCleanupImmediateRepository extends JobExecutionRepository<HaBreakCleanupImmediate> {
    /**
     * Static, so every instance and every schedule share one future. Each save replaces the
     * previous future, and each lookup returns the latest one regardless of which schedule is
     * passed.
     */
    private static ScheduledFuture<?> oneShotFuture = null;

    @Override
    protected ScheduledFuture<?> getScheduledJob(HaBreakCleanupImmediate schedule) {
        return oneShotFuture;
    }

    @Override
    protected void saveScheduledJob(HaBreakCleanupImmediate schedule, ScheduledFuture<?> scheduleFuture) {
        oneShotFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(HaBreakCleanupImmediate schedule) {
        return new HaBreakCleanupManager(schedule);
    }

    @Override
    protected boolean isInterruptible(HaBreakCleanupImmediate schedule) {
        return false;
    }

    @Override
    protected SchedulerId getSchedulerId(HaBreakCleanupImmediate schedule) {
        return DEF_SCHED_ID;
    }

    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        // The schedule type is ignored, so every request gets a freshly generated UUID.
        return UUIDUtils.generateUuid();
    }
}
