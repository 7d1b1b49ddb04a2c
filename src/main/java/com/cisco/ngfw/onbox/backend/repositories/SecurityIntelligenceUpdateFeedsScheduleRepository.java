/*
 * Schedules the recurring Security Intelligence feed download on top of the generic
 * JobExecutionRepository by supplying the hooks it calls. Every schedule maps to a new
 * SecurityIntelligenceUpdateFeedsManager handler, the default scheduler id and a non-interruptible
 * job. The running future is held in one static field. At startup, as an ordered post-construct
 * step, stored schedules are restarted.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.securityintelligence.SecurityIntelligenceUpdateFeedsManager;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceUpdateFeedsSchedule;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

@Component("SecurityIntelligenceUpdateFeedsScheduleRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SecurityIntelligenceUpdateFeedsScheduleRepository extends JobExecutionRepository<SecurityIntelligenceUpdateFeedsSchedule> {

    @Autowired
    private PlatformTransactionManager txManager;

    /**
     * Static and not keyed by entity, so one future is shared by every instance and every
     * schedule. Saving a new future replaces the reference to the previous one.
     */
    private static ScheduledFuture<?> repetitiveFuture = null;

    private static final Logger logger = LoggerFactory.getLogger(SecurityIntelligenceUpdateFeedsScheduleRepository.class);

    @Override
    protected ScheduledFuture<?> getScheduledJob(SecurityIntelligenceUpdateFeedsSchedule entity) {
        return repetitiveFuture;
    }

    @Override
    protected void saveScheduledJob(SecurityIntelligenceUpdateFeedsSchedule entity, ScheduledFuture<?> scheduleFuture) {
        repetitiveFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(SecurityIntelligenceUpdateFeedsSchedule schedule) {
        return new SecurityIntelligenceUpdateFeedsManager(schedule);
    }

    @Override
    protected boolean isInterruptible(SecurityIntelligenceUpdateFeedsSchedule schedule) {
        return false;
    }

    @Override
    protected SchedulerId getSchedulerId(SecurityIntelligenceUpdateFeedsSchedule schedule) {
        return DEF_SCHED_ID;
    }

    @Override
    public String getNewUuidForScheduleType(JobExecutionType type) {
        // Returns a newly generated uuid whatever the execution type.
        return UUIDUtils.generateUuid();
    }

    @Override
    public void orderedPostConstruct() {
        // fromClientRequest(false) marks the restart as not coming from a client request.
        RepositoryParam<?> param = new RepositoryParam().fromClientRequest(false);
        logger.info("Restarting scheduled Security Intelligence Feed download tasks");
        restartTask(SecurityIntelligenceUpdateFeedsSchedule.class, param);
    }

    @Override
    public int order() {
        // Position of this hook among the other ordered post-construct steps.
        return 9;
    }
}
