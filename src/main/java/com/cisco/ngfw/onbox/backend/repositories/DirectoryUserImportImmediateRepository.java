/*
 * Supplies the hooks a JobExecutionRepository needs to run a one-shot directory user import. Each
 * job gets a new DirectoryUserImportManager, is marked non-interruptible and uses the default
 * scheduler id. Its future lives in one static slot, so the schedule argument is ignored when
 * storing or reading it.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.DirectoryUserImportManager;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.models.DirectoryUserImportImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Repository for immediate (one-shot) directory user import jobs; the pending job future is kept in a single static field.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("DirectoryUserImportImmediateRepository")
@Order(100)
public class DirectoryUserImportImmediateRepository extends JobExecutionRepository<DirectoryUserImportImmediate> {
    
    /**
     * Static, so every instance of this bean shares it, and saving a second job's future
     * overwrites the first.
     */
    private static ScheduledFuture<?> oneShotFuture = null;

    @Override    
    protected ScheduledFuture<?> getScheduledJob(DirectoryUserImportImmediate schedule) {
        // Returns the same future whatever schedule is passed, or null before any save.
        return oneShotFuture;
    }

    @Override    
    protected void saveScheduledJob(DirectoryUserImportImmediate schedule, ScheduledFuture<?> scheduleFuture) {
        oneShotFuture = scheduleFuture;
    }

    @Override    
    protected ScheduleHandler getJob(DirectoryUserImportImmediate schedule) {
        return new DirectoryUserImportManager(schedule);
    }

    @Override
    protected boolean isInterruptible(DirectoryUserImportImmediate schedule) {
        return false;
    }

    @Override
    protected SchedulerId getSchedulerId(DirectoryUserImportImmediate schedule) {
        return DEF_SCHED_ID;
    }
    
    public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        // The job type is not used, and each call returns a freshly generated UUID.
        return UUIDUtils.generateUuid();
    }
}
