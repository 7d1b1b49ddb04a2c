/*
 * Overrides the job-execution repository hooks for an immediate eventing-cache refresh. Each
 * schedule becomes an EventingCacheRefreshManager job that runs under the default scheduler id and
 * cannot be interrupted. The job's future is kept in one shared slot, and each schedule type gets
 * a newly generated UUID.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.deployment.EventingCacheRefreshManager;
import com.cisco.ngfw.onbox.models.EventingCacheRefreshImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("EventingCacheRefreshImmediateRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EventingCacheRefreshImmediateRepository extends JobExecutionRepository<EventingCacheRefreshImmediate> {
    /**
     * Static, so one slot is shared by every instance and every schedule. Saving a new future
     * overwrites the previous one, and getScheduledJob returns the latest future whatever schedule
     * is passed.
     */
    private static ScheduledFuture<?> oneShotFuture = null;

    @Override
    protected ScheduledFuture<?> getScheduledJob(EventingCacheRefreshImmediate schedule) { return oneShotFuture; }

    @Override
    protected void saveScheduledJob(EventingCacheRefreshImmediate schedule, ScheduledFuture<?> scheduleFuture) {
        oneShotFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(EventingCacheRefreshImmediate schedule) {
        return new EventingCacheRefreshManager(schedule);
    }

    @Override
    protected boolean isInterruptible(EventingCacheRefreshImmediate schedule) {
            // Always false for this job type, whatever the schedule.
            return false;
    }
    
    @Override
    protected SchedulerId getSchedulerId(EventingCacheRefreshImmediate schedule) {
        return DEF_SCHED_ID;
    }
    
    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        // Ignores the schedule type; each call returns a new UUID from UUIDUtils.generateUuid.
        return UUIDUtils.generateUuid();
    }       
}
