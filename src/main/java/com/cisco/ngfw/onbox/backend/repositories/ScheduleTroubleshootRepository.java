/*
 * Plugs scheduled troubleshoot jobs into JobExecutionRepository. Each schedule runs as a new
 * TroubleshootManager, cannot be interrupted, and uses the default scheduler id. The future of the
 * job started last is kept in one static slot, and each new schedule gets a random UUID.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.TroubleshootManager;
import com.cisco.ngfw.onbox.models.ScheduleTroubleshoot;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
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
public class ScheduleTroubleshootRepository extends JobExecutionRepository<ScheduleTroubleshoot> {

    //  one shot jobs should have only one job at a time
    private static ScheduledFuture<?> oneShotFuture = null;

    @Override
    protected ScheduledFuture<?> getScheduledJob(ScheduleTroubleshoot schedule) {
        // The schedule argument is ignored; the same future is returned whichever schedule is
        // asked about.
        return oneShotFuture;
    }

    @Override
    protected void saveScheduledJob(ScheduleTroubleshoot schedule, ScheduledFuture<?> scheduleFuture) {
        oneShotFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(ScheduleTroubleshoot schedule) {
        // A new handler bound to the given schedule is created on every call.
        return new TroubleshootManager(schedule);
    }

    @Override
    protected boolean isInterruptible(ScheduleTroubleshoot schedule) {
        return false;
    }

    @Override
    protected JobExecutionRepository.SchedulerId getSchedulerId(ScheduleTroubleshoot schedule) {
        return DEF_SCHED_ID;
    }

    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        // The schedule type is ignored, and each call produces a fresh UUID.
        return UUIDUtils.generateUuid();
    }
}
