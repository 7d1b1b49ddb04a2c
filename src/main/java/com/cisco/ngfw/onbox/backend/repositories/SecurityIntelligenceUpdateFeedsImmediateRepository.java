/*
 * Plugs immediate security-intelligence feed updates into JobExecutionRepository. Each schedule
 * runs as a new SecurityIntelligenceUpdateFeedsManager, cannot be interrupted, and uses the
 * default scheduler id. The future of the latest job sits in one static slot, and every new
 * schedule gets a random UUID.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.securityintelligence.SecurityIntelligenceUpdateFeedsManager;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceUpdateFeedsImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.apache.logging.log4j.core.config.Order;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("SecurityIntelligenceUpdateFeedsImmediateRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Order(100)
public class SecurityIntelligenceUpdateFeedsImmediateRepository extends JobExecutionRepository<SecurityIntelligenceUpdateFeedsImmediate> {

    // oneshot jobs should have only one job at a time
    private static ScheduledFuture<?> oneShotFuture = null;

    @Override
    protected ScheduledFuture<?> getScheduledJob(SecurityIntelligenceUpdateFeedsImmediate schedule) {
        // The schedule argument is ignored; the one stored future is returned for any schedule.
        return oneShotFuture;
    }

    @Override
    protected void saveScheduledJob(SecurityIntelligenceUpdateFeedsImmediate schedule, ScheduledFuture<?> scheduleFuture) {
        oneShotFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(SecurityIntelligenceUpdateFeedsImmediate schedule) {
        // A new manager is built per call, bound to the schedule it is given.
        return new SecurityIntelligenceUpdateFeedsManager(schedule);
    }

    @Override
    protected boolean isInterruptible(SecurityIntelligenceUpdateFeedsImmediate schedule) {
        return false;
    }

    @Override
    protected JobExecutionRepository.SchedulerId getSchedulerId(SecurityIntelligenceUpdateFeedsImmediate schedule) {
        return DEF_SCHED_ID;
    }


    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        // The schedule type is ignored, and each call returns a newly generated UUID.
        return UUIDUtils.generateUuid();
    }
}
