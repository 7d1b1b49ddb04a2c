/*
 * Plugs immediate pull-upgrade jobs into JobExecutionRepository. Each schedule runs as a new
 * PullUpgradeManager, cannot be interrupted, and uses the default scheduler id. The future of the
 * job started last is kept in one static slot, and every new schedule gets a random UUID.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.upgrade.PullUpgradeManager;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.models.upgrade.PullUpgradeImmediate;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Order(Ordered.LOWEST_PRECEDENCE)
public class PullUpgradeImmediateRepository extends JobExecutionRepository<PullUpgradeImmediate> {

    // oneshot jobs should have only one job at a time
    private static ScheduledFuture<?> oneShotFuture = null;

    @Override
    protected ScheduledFuture<?> getScheduledJob(PullUpgradeImmediate schedule) {
        // The schedule argument is ignored; every schedule sees the same stored future.
        return oneShotFuture;
    }

    @Override
    protected void saveScheduledJob(PullUpgradeImmediate schedule, ScheduledFuture<?> scheduleFuture) {
        oneShotFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(PullUpgradeImmediate schedule) {
        // A new handler is built for every call, bound to the schedule passed in.
        return new PullUpgradeManager(schedule);
    }

    @Override
    protected boolean isInterruptible(PullUpgradeImmediate schedule) {
        return false;
    }

    @Override
    protected JobExecutionRepository.SchedulerId getSchedulerId(PullUpgradeImmediate schedule) {
        return DEF_SCHED_ID;
    }


    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        // The schedule type is ignored, and each call returns a newly generated UUID.
        return UUIDUtils.generateUuid();
    }
}
